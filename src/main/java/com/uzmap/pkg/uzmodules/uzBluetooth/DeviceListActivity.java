/*
 * Shows one list of rows, each a name and an address, filled from two sources: the bonded devices,
 * added at once, and every device that discovery reports through an ACTION_FOUND broadcast while
 * the activity lives. A tap stops discovery and returns the row's address with RESULT_OK.
 * onDestroy stops discovery and unregisters the receiver that onCreate registered.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

// Lists the bonded devices, then those that discovery finds; a tap returns the device's address.
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter adapter;
	private ArrayAdapter<String> devices;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each broadcast adds a row, so a device that is found twice, or is both bonded and
			// found, appears twice.
			add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = BluetoothAdapter.getDefaultAdapter();
		devices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = new ListView(this);
		list.setAdapter(devices);
		list.setOnItemClickListener((parent, view, position, id) -> {
			adapter.cancelDiscovery();
			String info = devices.getItem(position);
			// The address is the row's last 17 characters, because add writes it after the name
			// and a newline: 'Phone\n00:11:22:33:44:55' gives '00:11:22:33:44:55'.
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS,
					info.substring(info.length() - 17)));
			finish();
		});
		setContentView(list);
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			add(device);
		}
		// The bonded rows are added before the receiver is registered, so they always come first.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		adapter.startDiscovery();
	}

	private void add(BluetoothDevice device) {
		devices.add(device.getName() + "\n" + device.getAddress());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}
}
