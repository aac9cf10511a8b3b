/*
 * Stand-in for BluetoothService of the printer vendor's SDK (com.zj.btsdk), which no registry
 * serves: only the members that the plugin calls, over Android's Bluetooth API.
 */
package com.zj.btsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothService {

    // Serial port profile, which Bluetooth receipt printers offer.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler handler;
    private OutputStream output;

    public BluetoothService(Context context, Handler handler) {
        this.handler = handler;
    }

    public boolean isAvailable() {
        return adapter != null;
    }

    public boolean isBTopen() {
        return adapter.isEnabled();
    }

    public BluetoothDevice getDevByMac(String mac) {
        return adapter.getRemoteDevice(mac);
    }

    /**
     * Connects on another thread. The handler gets what 1 with arg1 2 (connecting), then arg1 3
     * (connected), or what 6 when the device can't be reached.
     */
    public void connect(final BluetoothDevice device) {
        handler.obtainMessage(1, 2, -1).sendToTarget();
        new Thread(() -> {
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                try {
                    socket.connect();
                } catch (IOException e) {
                    socket.close();
                    throw e;
                }
                OutputStream stream = socket.getOutputStream();
                // The connection counts as open from the moment the handler's thread learns state 3.
                handler.post(() -> {
                    output = stream;
                    handler.dispatchMessage(handler.obtainMessage(1, 3, -1));
                });
            } catch (IOException e) {
                handler.obtainMessage(6).sendToTarget();
            }
        }).start();
    }

    /** Sends data on the open connection; with none, nothing is sent. A failed write sends what 5. */
    public void write(byte[] data) {
        if (output == null) {
            return;
        }
        try {
            output.write(data);
        } catch (IOException e) {
            output = null;
            handler.obtainMessage(5).sendToTarget();
        }
    }
}
