/*
 * Downloads text from the URL given in the starting intent and reports the outcome through the
 * ResultReceiver passed in the same intent. It sends code 1 with the text under "result", or code
 * 0 with an empty bundle on failure. onHandleIntent runs on the IntentService worker thread, so
 * the blocking download is kept off the main thread.
 */
package ar.com.soltator.ezturnscast.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import ar.com.soltator.ezturnscast.utils.AppUtils;

import markers.AppDialogMarker;

public class DownloadTextService extends IntentService implements AppDialogMarker {
    //region Implementation

    public DownloadTextService() {
        super(DownloadTextService.class.getName());
    }

    //endregion

    //region IntentService
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final ResultReceiver receiver = intent.getParcelableExtra("receiver");
            final String url = intent.getStringExtra("url");
            // Unless both extras are present nothing is sent, and the caller gets no reply at all.
            if ((receiver != null) && (url != null)) {
                String result = AppUtils.downloadText(url);
                Bundle bundle = new Bundle();
                // A null download result counts as failure.
                if (result == null) {
                    receiver.send(0, Bundle.EMPTY);
                }
                else {
                    bundle.putString("result", result);
                    receiver.send(1, bundle);
                }
            }
        }
    }
    //endregion
}
