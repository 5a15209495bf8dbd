/*
 * Ties a Bluetooth connection's socket, output stream and reader to an activity, and listens for
 * Bluetooth adapter state broadcasts through a receiver registered on that activity. The
 * constructor registers the receiver for adapter on/off changes. When the adapter reports it is
 * on, a pending callback receives true once and is then cleared. closeConnection releases the
 * streams and the socket and clears the fields. destroy closes the connection and then unregisters
 * the receiver, so it belongs at the end of the activity's use of the session.
 */
package app.printing;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import markers.AppDialogMarker;

/**
 * - Holds a Bluetooth connection
 * - Listens for Bluetooth state changes
 */
public class AppSession implements AppDialogMarker {

    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;
    InputStreamReader reader = null;

    //callbacks, events, etc
    private Callback callback = null;
    /**
     * The constructor's filter holds only ACTION_STATE_CHANGED, so that is the action this
     * receiver gets from that registration.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case BluetoothDevice.ACTION_FOUND:
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = device.getName();
                    String deviceHardwareAddress = device.getAddress(); // MAC address
                    break;

                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // An intent without the state extra yields BluetoothAdapter.ERROR, which
                    // matches neither case below.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (callback != null) {
                                callback.call(true);
                                // Clearing the field after the call makes each assigned callback
                                // fire at most once.
                                callback = null;
                            }
                            break;
                    }

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    break;
            }
        }
    };
    private Activity activity;

    /**
     * Set context, initialize things
     */
    public AppSession(Activity activity) {
        if (this.activity != null) {
            this.activity.unregisterReceiver(stateReceiver);
        }
        this.activity = activity;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED); //detects when bluetooth has been activated or deactivated
        // The receiver is bound to this activity and stays registered until destroy unregisters
        // it.
        activity.registerReceiver(stateReceiver, filter);
    }

    /**
     * Destroy the present connection, if one
     */
    public void closeConnection() {
        // The stream and reader are closed before the socket. An IOException from a stream close
        // may skip the reader close, but the socket is still closed and all fields are cleared.
        try {
            if (null != socket) {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } finally {
                    outputStream = null;
                    reader = null;
                    // Copying the socket to a local before clearing the field leaves the field
                    // null even if close throws.
                    BluetoothSocket toClose = socket;
                    socket = null;
                    toClose.close();
                }
            }
        } catch (IOException ignored) {
            // A failed close is only printed; the caller is not told.
            ignored.printStackTrace();
        }
    }

    /**
     * Any exception is swallowed here, including the IllegalArgumentException that
     * unregisterReceiver throws when the receiver is not registered, such as on a second destroy.
     */
    public void destroy() {
        try {
            closeConnection();
            activity.unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            //ignore
        }
    }
}
