/*
 * Fills a plain list with one row per bonded device, name and address on two lines, and on a tap
 * cuts the address back out of that row's text and returns it to the caller, so the row format and
 * the cut must change together.
 */
package com.obvara.plugin;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Lists the paired Bluetooth devices; a tap on one finishes with RESULT_OK and its address under
 * EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends ListActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayAdapter<String> devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            devices.add(device.getName() + "\n" + device.getAddress());
        }
        setListAdapter(devices);
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        String info = (String) list.getItemAtPosition(position);
        // The address is the last 17 characters, after the device name.
        Intent result = new Intent().putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
        setResult(RESULT_OK, result);
        finish();
    }
}
