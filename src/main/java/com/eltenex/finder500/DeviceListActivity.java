/*
 * Builds a single-choice list of bonded Bluetooth devices and returns the tapped one's address to
 * the caller.
 */
package com.eltenex.finder500;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.eltenex.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Lists the paired devices by name and address, with the one given in the "mac_address" extra
 * marked, and returns the picked one's address under EXTRA_DEVICE_ADDRESS with RESULT_OK. Back
 * returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        setTitle(R.string.select_device);
        // Set before any choice is made, so leaving the screen without a tap reports
        // RESULT_CANCELED to the caller.
        setResult(Activity.RESULT_CANCELED);

        // Parallel to the adapter rows: row i shows the device whose address is addresses.get(i),
        // which both the preselection and the click handler rely on.
        final ArrayList<String> addresses = new ArrayList<>();
        ArrayAdapter<String> devicesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // The adapter gives no set while Bluetooth is off.
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                devicesAdapter.add(device.getName() + "\n" + device.getAddress());
                addresses.add(device.getAddress());
            }
        }

        ListView lvPairedDevices = findViewById(R.id.lvPairedDevices);
        lvPairedDevices.setEmptyView(findViewById(R.id.tvNoDevices));
        lvPairedDevices.setAdapter(devicesAdapter);
        lvPairedDevices.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // indexOf gives -1 when the extra is missing or the stored device is no longer paired, and
        // then no row is checked.
        int current = addresses.indexOf(getIntent().getStringExtra("mac_address"));
        if (current >= 0) {
            lvPairedDevices.setItemChecked(current, true);
        }
        // A tap returns at once, so the check mark set above only ever shows the previously chosen
        // device.
        lvPairedDevices.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
            setResult(Activity.RESULT_OK, intent);
            finish();
        });
    }
}
