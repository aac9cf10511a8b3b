/*
 * Cordova plugin that prints an image downloaded from a URL on a Bluetooth printer. A print call
 * stores its parameters and callback, checks Bluetooth permissions on API 31 and up, then print()
 * creates a BluetoothService whose handler watches the connection. The printer comes from the mac
 * parameter, from an earlier call, or from DeviceListActivity through onActivityResult. Once the
 * handler sees the connected state, printBill runs on the Cordova thread pool, downloads the
 * image, renders it through PrintPic and writes it. The service is kept between calls and cleared
 * whenever a connection is lost, fails or cannot be set up, so the next call reconnects.
 */
package com.obvara.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObvaraPrinter extends CordovaPlugin {

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    public static final byte[] INIT = { 0x1B, 0x40 };
    public static byte[] FEED_LINE = { 10 };
    public static byte[] SELECT_FONT_A = { 0x1B, 0x21, 0x00 };
    public static byte[] SET_BAR_CODE_HEIGHT = { 0x1D, 0x68, 100 };
    public static byte[] PRINT_BAR_CODE_1 = { 0x1D, 0x6B, 2 };
    public static byte[] SEND_NULL_BYTE = { 0x00 };
    public static byte[] SELECT_PRINT_SHEET = { 0x1B, 0x63, 0x30, 0x02 };
    public static byte[] FEED_PAPER_AND_CUT = { 0x1D, 0x56, 66, 0x00 };
    public static byte[] SELECT_CYRILLIC_CHARACTER_CODE_TABLE = { 0x1B, 0x74, 0x11 };

    /**
     * -1 is the byte 0xFF, so the low and high width bytes give 255 + 0*256 = 255 columns.
     */
    public static byte[] SELECT_BIT_IMAGE_MODE = { 0x1B, 0x2A, 33, -1, 0 };

    public static byte[] SET_LINE_SPACING_24 = { 0x1B, 0x33, 24 };
    public static byte[] SET_LINE_SPACING_30 = { 0x1B, 0x33, 30 };
    public static byte[] TRANSMIT_DLE_PRINTER_STATUS = { 0x10, 0x04, 0x01 };
    public static byte[] TRANSMIT_DLE_OFFLINE_PRINTER_STATUS = { 0x10, 0x04, 0x02 };
    public static byte[] TRANSMIT_DLE_ERROR_STATUS = { 0x10, 0x04, 0x03 };
    public static byte[] TRANSMIT_DLE_ROLL_PAPER_SENSOR_STATUS = { 0x10, 0x04, 0x04 };
    /**
     * Permission request code, checked only in onRequestPermissionResult; the two codes above
     * belong to activity results.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 1001;

    // Member object for the services
    private BluetoothService mService = null;
    /**
     * Kept across calls: it is set from the mac parameter or from the picker result, so later
     * calls connect to the same printer without asking.
     */
    private String printerMacAddress;
    /**
     * This field and callbackContext both come from the latest print call, so a call made while
     * another is pending replaces the earlier parameters and callback.
     */
    private JSONObject printParams;

    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Only the print action is handled; for any other action this returns false, which Cordova
        // reports as an invalid action. getJSONObject throws JSONException if the first argument
        // is not a JSON object.
        if (action.equals("print")) {
            this.printParams = args.getJSONObject(0);
            this.callbackContext = callbackContext;
            requestPermissionsBeforePrint();
            return true;
        }
        return false;
    }

    private void requestPermissionsBeforePrint() {
        // From API 31 the Bluetooth connect and scan permissions are granted at run time; if
        // either is missing, printing resumes in onRequestPermissionResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(cordova.getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                cordova.requestPermissions(this, REQUEST_BLUETOOTH_PERMISSIONS, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
            } else {
                print();
            }
        } else {
            print();
        }
    }

    // Uporaba Cordova plugina za klic metode onRequestPermissionResult
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other request codes go straight to the superclass call below.
        if (requestCode == REQUEST_BLUETOOTH_PERMISSIONS) {
            boolean allPermissionsGranted = true;
            // An empty grantResults array leaves the flag true, and printing goes ahead.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }
            if (allPermissionsGranted) {
                print();
            } else {
                callbackContext.error("Bluetooth permissions denied");
            }
        }
        try {
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
        } catch (JSONException e) {
            e.printStackTrace();
            callbackContext.error("An error occurred while processing permissions: " + e.getMessage());
        }
    }


    private void print() {
        // The Handler that gets information back from the BluetoothService, on the main thread
        final Handler handler = new Handler(Looper.getMainLooper()) {

            // A new handler is built on each print() call, but it reaches a service only when one
            // is created below; an existing service keeps the handler it was built with.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: // Communication connection status
                        switch (msg.arg1) {
                            case 3: // Android connected to other bluetooth device
                                Log.d("BluetoothService", "Connect successful");
                                // Printing starts only once the connection reaches state 3, on a
                                // pool thread, as the main thread may not download.
                                cordova.getThreadPool().execute(ObvaraPrinter.this::printBill);

                                break;
                            case 2: // When Android is connected to other bluetooth devices
                                Log.d("BluetoothService", "Connecting.....");
                                break;
                            case 1: // Listening for incoming connections
                            case 0: // We didn't do anything
                                Log.d("BluetoothService", "Listen.....");
                                break;
                        }
                        break;
                    case 5: // Communication connection disconnected
                        mService = null;
                        callbackContext.error("Device connection was lost");
                        break;
                    case 6: // Communication cannot connect
                        // Clearing the service makes the next print call build a new one and
                        // reconnect, as after a lost connection (case 5).
                        mService = null;
                        callbackContext.error("Unable to connect device");
                        break;
                }
            }
        };


        Activity activity = cordova.getActivity();

        Context context = activity.getApplicationContext();
        // A missing service means there is no connection yet: one is created, and the handler's
        // connected state later starts printing.
        if (mService == null) {
            try {
                mService = new BluetoothService(context, handler);

                if (!mService.isAvailable()) {
                    Log.d("Print", "Bluetooth ni na voljo");
                    callbackContext.error("Bluetooth ni na voljo");
                    // Cleared so that a later call starts again from scratch.
                    mService = null;
                    return;
                } else {
                    if (!mService.isBTopen()) {
                        Log.d("Print", "Request BT enable");
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        cordova.startActivityForResult(this, enableBtIntent,
                                REQUEST_ENABLE_BT);
                        // The job stops here: the enable result only shows a toast in
                        // onActivityResult, so printing needs a new print call once Bluetooth is
                        // on.
                        mService = null;
                    } else {
                        String printerMac = this.printParams.optString("mac");
                        // A non-empty mac replaces the remembered address; without one, the
                        // earlier address is reused.
                        if(!printerMac.isEmpty()) { this.printerMacAddress = printerMac; }

                        if (printerMacAddress != null) {

                            Log.d("Print", "Get dev by Mac");
                            BluetoothDevice dev = mService.getDevByMac(printerMacAddress);
                            // Printing does not start here; it waits for the handler to report
                            // state 3.
                            mService.connect(dev);
                        } else {
                            Log.d("Print", "No printer set, promt user to select device");
                            // The picker's result arrives in onActivityResult, which connects
                            // using the kept mService.
                            Intent serverIntent = new Intent(context, DeviceListActivity.class);
                            cordova.startActivityForResult(this, serverIntent,
                                    REQUEST_CONNECT_DEVICE);
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while creating the service or connecting drops the service and fails
                // the call.
                Log.d("Print", "Exception", e);
                mService = null;
                callbackContext.error("Unable to connect device: " + e.getMessage());
            }
        } else {
            // An existing service is reused without checking that it is still connected.
            cordova.getThreadPool().execute(this::printBill);
        }

    }

    private void printBill() {
        try {
            // A missing print_url throws and ends as the "Unable to get bill" error from the outer
            // catch, as do download failures in getBill.
            String printUrl = this.printParams.getString("print_url");
            Activity activity = cordova.getActivity();
            Context context = activity.getApplicationContext();
            String bill = getBill(context, printUrl);

            try {
                // Failures while rendering or sending land in this inner catch instead, with their
                // own message.
                PrintPic pg = new PrintPic();
                // The image is drawn at the top-left corner of a canvas 384 wide.
                pg.initCanvas(384);
                pg.initPaint();
                pg.drawImage(0, 0, bill);
                // The temporary file is removed once drawn, so each download lasts for only one
                // print.
                new File(bill).delete();
                byte[] sendData = pg.printDraw();
                // The rendered data is followed by two line feeds and then the two bytes in
                // cutPaper. Success is reported only after all writes return.
                mService.write(sendData);
                mService.write(ESCPOSApi.PRINT_AND_FEED_PAPER);
                mService.write(ESCPOSApi.PRINT_AND_FEED_PAPER);
                byte[] cutPaper = {0x1b, 'm'};
                mService.write(cutPaper);
                callbackContext.success();
            } catch (Exception ex) {
                Log.d("getBill", "Exception", ex);
                callbackContext.error("Unable to print bill: " + ex.getMessage());
            }
        } catch (Exception e) {
            Log.d("Print", "Exception", e);
            callbackContext.error("Unable to get bill: " + e.getMessage());
        }
    }

    /**
     * Streams the URL body into a new temp file in the app cache, 1024 bytes at a time, and
     * returns its path. Both streams are closed even when a read or write fails, and the
     * IOException goes to the caller.
     */
    private String getBill(Context context, String printUrl) throws IOException {
        Log.i("bill_url", printUrl);

        // Get the print url
        URL url = new URL(printUrl);
        // download the file
        URLConnection connection = url.openConnection();
        connection.connect();



        // createTempFile adds a unique part to the name, so concurrent downloads do not overwrite
        // each other.
        File outputFile = File.createTempFile("to-do-random-name", "png", context.getCacheDir());
        InputStream input = new BufferedInputStream(connection.getInputStream());
        OutputStream output = new FileOutputStream(outputFile);
        byte data[] = new byte[1024];
        int count;

        try {
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.flush();
        } finally {
            output.close();
            input.close();
        }


        return outputFile.getPath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE: // When DeviceListActivity returns the connected device to
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen address in its extras under
                    // EXTRA_DEVICE_ADDRESS, and it is kept for later calls too.
                    Bundle bundle = data.getExtras();
                    printerMacAddress = bundle.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    BluetoothDevice dev = mService.getDevByMac(printerMacAddress);
                    mService.connect(dev);
                    // mService was created in print() before the picker opened, so it is not null
                    // here; printing starts once it reports the connection.
                } else {
                    // Without a printer the next print call opens the picker again.
                    mService = null;
                }
                break;
            // This case only shows a toast; it does not resume the print job.
            case REQUEST_ENABLE_BT: // When the request to activate Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now Enabled
                    Toast.makeText(cordova.getActivity(), "Bluetooth open successful", Toast.LENGTH_LONG).show();
                } else {
                    // User did not enable Bluetooth or an error occured
                    Toast.makeText(cordova.getActivity(), "Bluetooth open error", Toast.LENGTH_LONG).show();
                }
        }
    }
}
