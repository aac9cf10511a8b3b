/*
 * Builds a Cordova host for ObvaraPrinter around an activity that is built but never created, with
 * one pool thread for cordova's background work. Tests call ready and printer to set the scene,
 * serve to host a bill and execute to run an action. They then call await, which pumps the main
 * looper and the pool until the asserted state arrives, because callbacks and printer bytes reach
 * results and printed from other threads.
 */
package com.obvara.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/** Under Robolectric, the Cordova app and JavaScript around the plugin, the printer and the bill's server. */
class Host {

    static final String MAC = "AA:BB:CC:DD:EE:FF";

    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity, pool);
    final ObvaraPrinter plugin = new ObvaraPrinter();
    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Callbacks come from the pool, the main looper and the caller's thread, hence a list that
     * allows concurrent add and read.
     */
    final List<String> results = new CopyOnWriteArrayList<>();
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    Host() {
        plugin.privateInitialize("ObvaraPrinter", cordova, null, null);
    }

    /** Turns Bluetooth on and grants the Bluetooth permissions. */
    void ready() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /** The printer's socket, which every device shares. */
    BluetoothSocket socket() throws Exception {
        return adapter.getRemoteDevice(MAC).createRfcommSocketToServiceRecord(null);
    }

    /** Lets the printer's socket take the bytes into printed. */
    void printer() throws Exception {
        // OutputStream.write(byte[]) passes to this three-argument write, and the override never
        // touches the pipe, so no connected reader is needed.
        shadowOf(socket()).setOutputStream(new PipedOutputStream() {
            @Override
            public void write(byte[] bytes, int offset, int length) {
                printed.write(bytes, offset, length);
            }
        });
    }

    /** Serves the bill from 127.0.0.1 on a free port and returns its address. */
    String serve(byte[] bill) throws Exception {
        // Port 0 lets the system pick a free port, read back below; the context "/" answers every
        // path with the same bytes.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bill.length);
            exchange.getResponseBody().write(bill);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bill.png";
    }

    /** Calls the plugin as cordova.exec does, off the main thread, "mac" left out when null. */
    boolean execute(String action, String mac, String printUrl) throws Exception {
        // putOpt skips a null value, so a null mac sends no "mac" key, while an empty string is
        // sent as is.
        JSONObject params = new JSONObject().put("print_url", printUrl).putOpt("mac", mac);
        FutureTask<Boolean> call = new FutureTask<>(() -> plugin.execute(action, new JSONArray().put(params), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getStrMessage());
            }
        }));
        new Thread(call).start();
        // Blocks only for execute's return value; results sent later arrive while await runs.
        return call.get();
    }

    /**
     * Runs the main looper, where the connection reports, and the pool's tasks until done holds or
     * five seconds pass.
     */
    void await(BooleanSupplier done) throws Exception {
        // 500 rounds of 10 ms make the five seconds; on timeout it returns quietly and the
        // caller's asserts fail instead.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            // The pool has one thread and runs tasks in order, so waiting on an empty task waits
            // for every task queued before it.
            pool.submit(() -> {}).get();
        }
    }
}
