/*
 * Connects a BluetoothService to the Host's printer, waits for the connected state, prints a small
 * bitmap through ESCPOSApi and checks every byte the printer took.
 */
package com.obvara.plugin;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.zj.btsdk.BluetoothService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ESCPOSApiTest {

    @Test
    public void printsAnImageInBandsOf24Dots() throws Exception {
        Host host = new Host();
        host.ready();
        host.printer();
        List<Integer> states = new ArrayList<>();
        // The handler records arg1 of each message from the service; 3 is the connected state.
        BluetoothService service = new BluetoothService(host.activity, new Handler(Looper.getMainLooper(), message -> states.add(message.arg1)));
        service.connect(host.adapter.getRemoteDevice(Host.MAC));
        // BluetoothService drops writes until its output is set, which happens as state 3 is
        // dispatched, so printing earlier would send nothing.
        host.await(() -> states.contains(3));

        // Two dots wide and 25 tall: the second band holds one row of the image.
        Bitmap bitmap = Bitmap.createBitmap(2, 25, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, 0xFF000000);
        bitmap.setPixel(1, 0, 0xFF808080); // mid grey prints no dot
        bitmap.setPixel(0, 24, 0x80000000); // nor does half-transparent black
        bitmap.setPixel(1, 24, 0xFF000000);
        new ESCPOSApi(service).printImage(bitmap);

        // ESC @ and ESC 3 24, then per band ESC * 33 with width 2 (nL 2, nH 0) and three bytes per
        // column, the top dot in the top bit, ended by line feed 10: (0, 0) gives 0x80 in column 0
        // of band one, (1, 24), row 0 of band two, gives 0x80 in its column 1; then a line feed
        // and ESC 3 30.
        assertArrayEquals(new byte[] {
            0x1b, 0x40, 0x1b, 0x33, 24,
            0x1b, 0x2a, 33, 2, 0, (byte) 0x80, 0, 0, 0, 0, 0, 10,
            0x1b, 0x2a, 33, 2, 0, 0, 0, 0, (byte) 0x80, 0, 0, 10,
            10, 0x1b, 0x33, 30}, host.printed.toByteArray());
    }
}
