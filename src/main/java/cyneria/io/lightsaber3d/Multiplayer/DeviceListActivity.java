/*
 * Lets the user pick a Bluetooth device for the duel. Paired devices are listed at once, a
 * discovery scan adds others as ACTION_FOUND broadcasts arrive, and a tap returns the chosen
 * address to the caller. The result starts as RESULT_CANCELED, so leaving without a tap reports a
 * cancel. The receiver is registered in onCreate and unregistered in onDestroy, and discovery is
 * stopped both on a tap and on destroy.
 */
package cyneria.io.lightsaber3d.Multiplayer;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cyneria.io.lightsaber3d.R;

/**
 * Lists the paired devices and scans for others. A tap finishes with RESULT_OK and the device's
 * address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevicesArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        // Set before anything else, so Back or any early exit reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        mDevicesArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView devices = (ListView) findViewById(R.id.devices);
        devices.setAdapter(mDevicesArrayAdapter);
        devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                mBtAdapter.cancelDiscovery();
                // Each row ends with the 17-character MAC address
                String info = ((TextView) v).getText().toString();
                Intent intent = new Intent();
                // Rows are built as name, newline, address. A row such as Phone followed by
                // 00:11:22:33:44:55 yields just the address, since that form is exactly 17
                // characters.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.length() - 17));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });

        // Registered before discovery starts, so no early ACTION_FOUND broadcast is missed.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices()) {
            // A device with no name shows as "null" followed by its address; the address can still
            // be taken from the end of the row.
            mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
        }
        mBtAdapter.startDiscovery();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }

    // Devices found by the scan, other than the paired ones already listed
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Paired devices were already added from getBondedDevices. An unpaired device reported
            // more than once is added once per broadcast.
            if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                mDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };
}
