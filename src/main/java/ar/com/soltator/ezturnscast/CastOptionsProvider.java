/*
 * Supplies the Cast framework with options naming the receiver application, whose ID string is
 * chosen from an array of resource IDs by a flag read from the user data store.
 */
package ar.com.soltator.ezturnscast;

import android.content.Context;

import ar.com.soltator.ezturnscast.utils.UserDataStore;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

import markers.AppDialogMarker;

public class CastOptionsProvider implements OptionsProvider,AppDialogMarker {

    private static final int[] CAST_APP_IDs = new int[] {
      R.string.cast_app_id,
      R.string.testing_app_id,
      R.string.nightly_app_id
    };
    private static final int PRODUCTION =0;
    private static final int TESTING =1;
    private static final int NIGHTLY =2;

    public static String getCurrentAppID(){

        // Defaults to the first entry; a null store, before it is set up, leaves this default.
        int selected = PRODUCTION;
        UserDataStore store = UserDataStore.instance;
        if( store != null && store.isAppStableVersion() ){
            selected = TESTING;
        }

        // Needs App.onCreate to have run first, since the string is resolved through App's static
        // instance.
        return App.getAppContext().getString(CAST_APP_IDs[selected]);
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        CastOptions castOptions = new CastOptions.Builder()
                .setReceiverApplicationId(getCurrentAppID())
                .build();
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
