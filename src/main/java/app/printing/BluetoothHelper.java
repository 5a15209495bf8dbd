/*
 * Manages one outgoing Bluetooth RFCOMM connection to a bonded device and sends byte data over it
 * in paced chunks. The lazily created single instance holds the socket. connect closes any
 * previous socket before opening a new one, write sends through the current socket, and disconnect
 * closes the output stream at once and the socket one second later on the main thread. The
 * constructor registers a receiver for adapter state and ACL disconnect broadcasts on the activity
 * held in activityRef, if one is alive then. A pending callback gets true once when the adapter
 * turns on.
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
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import markers.AppDialogMarker;

public final class BluetoothHelper implements AppDialogMarker {
    /**
     * Service UUID used to create the RFCOMM socket; the remote device must offer a service record
     * under this UUID for connect to succeed.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Weak, so the helper does not keep a finished activity alive; it is read only when the
     * instance is first built.
     */
    private static WeakReference<Activity> activityRef;
    private static BluetoothHelper instance = null;
    private BluetoothSocket socket = null;
    private Callback callback = null;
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
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            if (callback != null) {
                                callback.call(true);
                                callback = null;
                            }
                            break;
                    }

                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    break;
            }
        }
    };

    private BluetoothHelper() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        IntentFilter filter1 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        // With no live activity at construction no receiver is registered, and because the
        // instance is cached this is not retried later.
        Activity activity = activityRef != null ? activityRef.get() : null;
        if (activity != null) {
            activity.registerReceiver(stateReceiver, filter);
            activity.registerReceiver(stateReceiver, filter1);
        }
    }

    /**
     * Returns a connected socket, or null when there is no adapter, the socket cannot be created
     * or connect fails. A socket whose connect failed is closed first. An invalid address makes
     * getRemoteDevice throw before the try, so that exception reaches the caller.
     */
    private BluetoothSocket openSocket(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            try {
                BluetoothSocket tmp = device.createRfcommSocketToServiceRecord(sppUuid);
                try {
                    // connect blocks until the link is made or fails, so this must not run on the
                    // main thread.
                    tmp.connect();
                    return tmp;
                } catch (IOException connectException) {
                    try {
                        tmp.close();
                    } catch (IOException closeException) {
                        closeException.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    /**
     * The old socket is closed even when the new one then fails to open; in that case the field
     * becomes null and null is returned.
     */
    public BluetoothSocket connect(String address) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        socket = openSocket(address);
        return socket;
    }

    public void disconnect() {
        if (null != socket) {
            try {
                OutputStream os = socket.getOutputStream();
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }

            // Close the socket one second later
            final BluetoothSocket closing = socket;
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        closing.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Clears the field only if no new connect replaced the socket during the
                    // delay, so a newer connection is kept.
                    if (socket == closing) {
                        socket = null;
                    }
                }
            }, 1000);
        }
    }

    /**
     * Each pair is name, then hardware address; the result is null with no adapter and empty when
     * nothing is bonded.
     */
    public List<Pair<String, String>> listBondedDevices() {
        List<Pair<String, String>> strings = new LinkedList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice device : devices) {
                String deviceName = device.getName();
                String deviceHardwareAddress = device.getAddress(); // MAC address
                strings.add(new Pair<>(deviceName, deviceHardwareAddress));
            }
        } else {
            strings = null;
        }
        return strings;
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Requires a socket from connect; with none, getOutputStream throws a NullPointerException
     * that the IOException catch does not handle. It blocks the calling thread 500 ms per chunk
     * and returns 0 on every path that returns.
     */
    public int write(byte[] data) {
        try {
            OutputStream pipe = socket.getOutputStream();
            // send the data in chunks, pausing after each one
            int DEFAULT_CHUNK_SIZE = 4096;
            for (int i = 0; i < data.length; ) {
                // Example: 10000 bytes go out as 4096, 4096 and 1808, with a pause after each,
                // about 1.5 s in all.
                int nextChunksize = data.length - i > DEFAULT_CHUNK_SIZE ? DEFAULT_CHUNK_SIZE : data.length - i;
                pipe.write(data, i, nextChunksize);
                i += nextChunksize;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            pipe.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }
}
