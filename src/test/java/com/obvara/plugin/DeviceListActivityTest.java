/*
 * Pairs two devices under Robolectric, opens the picker, checks that both are listed, taps the
 * second and checks that the activity finishes with RESULT_OK and that device's address.
 */
package com.obvara.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {

    @Test
    public void returnsTheTappedPairedDevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A LinkedHashSet keeps the given order, so Host.MAC lands at position 1, the row tapped
        // below.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(adapter.getRemoteDevice("00:11:22:33:44:55"), adapter.getRemoteDevice(Host.MAC))));
        DeviceListActivity activity = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        ListView list = activity.getListView();
        // Makes the ListView build its rows as views, so that performItemClick has a row to click.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(1).toString().endsWith(Host.MAC));

        shadowOf(list).performItemClick(1);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The full address coming back shows that the last-17-characters cut lines up with the row
        // text.
        assertEquals(Host.MAC, shadowOf(activity).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
