/*
 * Drives ObvaraPrinter through Host: each test sets the Bluetooth state and calls print with a
 * MAC, an empty or null one, or a bad URL. It then plays Cordova's part by answering activity
 * results and permission requests, and checks the callback messages, started intents, toasts and
 * bytes the printer got. setUp makes a fresh Host and serves the same one-dot PNG bill for every
 * test.
 */
package com.obvara.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObvaraPrinterTest {

    // A 500 x 30 white bill with one black dot at (10, 5), printed 384 dots (48 bytes) wide
    private static final int BILL_LENGTH = 8 + 48 * 30 + 4;

    private Host host;
    private String billUrl;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        BufferedImage image = new BufferedImage(500, 30, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 500, 30);
        image.setRGB(10, 5, 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        billUrl = host.serve(png.toByteArray());
    }

    private void print(String mac) throws Exception {
        host.execute("print", mac, billUrl);
    }

    private void assertBills(int count) throws Exception {
        // Waits for at least count bills, then demands the exact length, so an extra or partial
        // print fails.
        host.await(() -> host.printed.size() >= count * BILL_LENGTH);
        byte[] printed = host.printed.toByteArray();
        assertEquals(count * BILL_LENGTH, printed.length);
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 48, 0, 30, 0}, Arrays.copyOf(printed, 8));
        // The dot at (10, 5) lands in row 5, byte 10 / 8 = 1, bit 0x80 >> (10 % 8) = 0x20, at
        // index 8 + 5 * 48 + 1 = 249.
        assertEquals(0x20, printed[8 + 5 * 48 + 1]);
        assertArrayEquals(new byte[] {10, 10, 0x1b, 'm'}, Arrays.copyOfRange(printed, BILL_LENGTH - 4, BILL_LENGTH));
    }

    @Test
    public void printsTheBillOnTheGivenPrinter() throws Exception {
        host.ready();
        host.printer();
        print(Host.MAC);
        assertBills(1);
        assertEquals(List.of("OK"), host.results);

        // The message is the one java.net.URL gives for a URL without a scheme, reported after the
        // first call's "OK".
        host.execute("print", Host.MAC, "bill.png");
        host.await(() -> host.results.size() > 1);
        assertEquals(List.of("OK", "Unable to get bill: no protocol: bill.png"), host.results);
    }

    @Test
    public void otherActionsAreUnknown() throws Exception {
        assertFalse(host.execute("scan", Host.MAC, billUrl));
    }

    @Test
    public void picksThePrinterOnceAndKeepsIt() throws Exception {
        host.ready();
        host.printer();
        // An empty mac starts the device picker with request code 1 instead of printing.
        print("");
        // A cancelled picker opens again on the next call.
        host.cordova.onActivityResult(1, Activity.RESULT_CANCELED, null);
        print("");
        // Discards the picker started by the first call, so the next one is the second call's.
        shadowOf(host.activity).getNextStartedActivityForResult();
        IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(1, picker.requestCode);
        host.cordova.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, Host.MAC));
        assertBills(1);
        assertEquals(List.of("OK"), host.results);

        // A null mac reuses the address picked above: no picker starts and a second bill follows
        // the first.
        print(null);
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
        assertBills(2);
    }

    @Test
    public void asksCordovaForTheBluetoothPermissions() throws Exception {
        shadowOf(host.adapter).setEnabled(true);
        String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        print(Host.MAC);
        // Handing back the request code Robolectric recorded lets Cordova route the answer to the
        // plugin; -1 is PERMISSION_DENIED for both permissions.
        host.cordova.onRequestPermissionResult(shadowOf(host.activity).getLastRequestedPermission().requestCode, permissions, new int[] {-1, -1});
        assertEquals(List.of("Bluetooth permissions denied"), host.results);

        print(Host.MAC);
        // The permissions are granted only now, before the answer 0, PERMISSION_GRANTED, and the
        // print asked for just above then goes ahead.
        host.ready();
        host.printer();
        host.cordova.onRequestPermissionResult(shadowOf(host.activity).getLastRequestedPermission().requestCode, permissions, new int[] {0, 0});
        assertBills(1);
    }

    @Test
    public void reportsMissingBluetoothOnEveryCall() throws Exception {
        host.ready();
        // With Bluetooth unsupported, getDefaultAdapter returns null; the same message on both
        // calls shows that the check runs on every call.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        print(Host.MAC);
        print(Host.MAC);
        assertEquals(List.of("Bluetooth ni na voljo", "Bluetooth ni na voljo"), host.results);
    }

    @Test
    public void asksToTurnBluetoothOnThenPrintsOnTheNextCall() throws Exception {
        host.ready();
        shadowOf(host.adapter).setEnabled(false);
        print(Host.MAC);
        IntentForResult request = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 2 marks the enable request, distinct from the picker's 1, so Cordova's
        // answers below reach the right branch.
        assertEquals(2, request.requestCode);
        host.cordova.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth open error", ShadowToast.getTextOfLatestToast());

        print(Host.MAC);
        shadowOf(host.adapter).setEnabled(true);
        host.cordova.onActivityResult(2, Activity.RESULT_OK, null);
        assertEquals("Bluetooth open successful", ShadowToast.getTextOfLatestToast());

        host.printer();
        print(Host.MAC);
        assertBills(1);
    }

    @Test
    public void connectsAnewAfterAFailedConnection() throws Exception {
        host.ready();
        // An address that is not valid fails in getRemoteDevice with IllegalArgumentException,
        // whose message follows "Unable to connect device: ".
        print("nonsense");
        // A closed socket refuses to connect.
        host.socket().close();
        print(Host.MAC);
        host.await(() -> host.results.size() > 1);
        assertEquals(List.of("Unable to connect device: nonsense is not a valid Bluetooth address", "Unable to connect device"), host.results);

        // Resets Robolectric's device state, so the socket that printer() and the next connection
        // get is not the one closed above.
        ShadowBluetoothDevice.reset();
        host.printer();
        print(Host.MAC);
        assertBills(1);
    }

    @Test
    public void reportsALostConnection() throws Exception {
        host.ready();
        // An unconnected pipe fails every write, as a dropped connection does.
        shadowOf(host.socket()).setOutputStream(new PipedOutputStream());
        print(Host.MAC);
        host.await(() -> host.results.contains("Device connection was lost"));
        assertTrue(host.results.contains("Device connection was lost"));

        // A fresh output stream lets the next call print a whole bill, so the lost connection does
        // not block later prints.
        host.printer();
        print(Host.MAC);
        assertBills(1);
    }
}
