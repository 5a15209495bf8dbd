package scanner;

import android.media.Image;
import android.os.Handler;
import android.os.Looper;

import app.printing.Callback;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.otaliastudios.cameraview.frame.Frame;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import com.otaliastudios.cameraview.size.Size;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Reads QR codes from camera frames. Added to a camera view as a frame processor, it hands each
 * frame to the ML Kit barcode scanner and passes the first code the filter accepts to the result
 * callback, on the main thread. After stop, frames are ignored and no more results are delivered.
 */
public class QrScanner implements FrameProcessor {

    /**
     * Decides which scanned values are results.
     */
    public interface ResultFilter {
        boolean accept(String value);
    }

    private final BarcodeScanner barcodeScanner = BarcodeScanning.getClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile ResultFilter filter;
    private volatile Callback<String> resultCallback;
    private volatile boolean stopped = false;

    /**
     * Without a filter every value is a result.
     */
    public void setFilter(ResultFilter filter) {
        this.filter = filter;
    }

    public void setResultCallback(Callback<String> resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void stop() {
        stopped = true;
        barcodeScanner.close();
    }

    /**
     * Runs on the camera's frame thread. A byte[] frame or the first plane of an Image is scanned
     * with rotation 0; other data classes are skipped. Tasks.await blocks until the scanner
     * finishes, so frames are scanned one at a time while the frame's data is still valid.
     */
    @Override
    public void process(Frame frame) {
        if (stopped) return;
        InputImage image = null;
        Size size = frame.getSize();
        if (frame.getDataClass() == byte[].class) {
            image = InputImage.fromByteArray((byte[]) frame.getData(), size.getWidth(), size.getHeight(),
                    0, frame.getFormat());
        } else if (frame.getDataClass() == Image.class) {
            image = InputImage.fromByteBuffer(((Image) frame.getData()).getPlanes()[0].getBuffer(),
                    size.getWidth(), size.getHeight(), 0, frame.getFormat());
        }
        if (image == null) return;

        List<Barcode> barcodes;
        try {
            barcodes = Tasks.await(barcodeScanner.process(image));
        } catch (ExecutionException e) {
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        for (Barcode barcode : barcodes) {
            final String value = barcode.getRawValue();
            ResultFilter currentFilter = filter;
            if (value != null && (currentFilter == null || currentFilter.accept(value))) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again here, as the callback of an earlier frame may have stopped
                        // the scanner meanwhile.
                        Callback<String> callback = resultCallback;
                        if (!stopped && callback != null) {
                            callback.call(value);
                        }
                    }
                });
                break;
            }
        }
    }
}
