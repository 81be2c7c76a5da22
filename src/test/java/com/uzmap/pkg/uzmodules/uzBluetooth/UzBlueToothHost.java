/*
 * Gives every test a fresh Activity, a module on a web view over that Activity, an adapter with
 * one bonded peer, and a list that collects every JSON result the module returns through a call's
 * context. The helpers play the engine and the user in order: connect starts the module with
 * Bluetooth on, pick answers the device list it opens, and clientSocket and acceptPeer reach the
 * two ends of the shadow link. A test can therefore read what the module sends or write what it
 * should receive.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

// The engine's part under Robolectric: a page's Activity with a web view, the module on it,
// each call's results collected, and a bonded peer to pick in the device list.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UzBlueToothHost.ShadowListeningAdapter.class)
public abstract class UzBlueToothHost {

	// Keeps the server socket that the module listens on, so that the peer can connect to it.
	@Implements(BluetoothAdapter.class)
	public static class ShadowListeningAdapter extends ShadowBluetoothAdapter {
		/**
		 * Static because Robolectric creates the shadow itself. setUp clears it, so a test never
		 * sees the previous test's socket.
		 */
		static BluetoothServerSocket serverSocket;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid)
				throws IOException {
			// Delegates to the usual shadow and only keeps what it returns.
			return serverSocket = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	/**
	 * A copy-on-write list lets waitFor stream over the results while more are still being added.
	 */
	final List<JSONObject> results = new CopyOnWriteArrayList<>();
	Activity activity;
	UzBlueTooth module;
	BluetoothAdapter adapter;
	BluetoothDevice peer;

	@Before
	public void setUp() {
		ShadowListeningAdapter.serverSocket = null;
		activity = Robolectric.setupActivity(Activity.class);
		module = new UzBlueTooth(new UZWebView(activity));
		adapter = BluetoothAdapter.getDefaultAdapter();
		// The one bonded device. pick expects it as the first of the two rows listed.
		peer = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
	}

	@After
	public void tearDown() {
		// Ends the module as the engine does when the page goes away.
		module.onClean();
	}

	void onResult(JSONObject result) {
		results.add(result);
	}

	UZModuleContext call(String params) throws Exception {
		// Every result of the call comes back through onResult, which a subclass may override to
		// watch them.
		return new UZModuleContext(params, this::onResult);
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Tries up to 100 rounds. Each round waits up to 100 ms for work on the main looper and
		// then runs it, so posts from other threads are handled. After about 10 seconds the final
		// assertTrue fails the test.
		for (int i = 0; i < 100 && !done.call(); i++) {
			((ShadowPausedLooper) Shadow.extract(getMainLooper())).poll(100);
			shadowOf(getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	// the last result that has the key, once one with the key has reached the progress
	JSONObject waitForResult(String key, int progress) throws Exception {
		// Two steps, because one transfer gives several results with the key: the wait needs the
		// one at the given progress, but the answer is the last one seen. With progress 40 and
		// then 100, the second is returned.
		waitFor(() -> results.stream().anyMatch(r -> r.has(key) && r.optInt("progress") == progress));
		return results.stream().filter(r -> r.has(key)).reduce((a, b) -> b).get();
	}

	// connect with Bluetooth on: the server listens and the device list opens
	IntentForResult connect(String params) throws Exception {
		// With Bluetooth already on, the module skips the enable request and goes straight to
		// listening.
		shadowOf(adapter).setEnabled(true);
		module.jsmethod_connect(call(params));
		shadowOf(getMainLooper()).idle();
		IntentForResult list = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());
		return list;
	}

	// the peer, bonded, is tapped among the devices listed and returned to the module
	void pick(IntentForResult list) throws Exception {
		DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, list.intent)
				.setup().get();
		// A second device, found by discovery, so the list holds the bonded peer followed by the
		// found one.
		devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(
				BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("66:77:88:99:AA:BB")));
		shadowOf(getMainLooper()).idle();
		ListView view = (ListView) shadowOf(devices).getContentView();
		// Two rows show that both the bonded devices and the found broadcast reached the list.
		assertEquals(2, view.getCount());
		// Row 0 is the bonded peer, because bonded devices are added before the receiver is
		// registered.
		shadowOf(view).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
		// The result is passed back by hand, as the engine would pass it to the module.
		module.onActivityResult(list.requestCode, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
		// Waiting on the toast gives the client time to connect on its own thread before pick
		// returns.
		waitForToast("已经连接上设备");
	}

	// the socket that the module's next client connects with: the shadow hands out one for all
	BluetoothSocket clientSocket() throws IOException {
		// Tests use this to reach the same socket object that the module's client writes to.
		return peer.createRfcommSocketToServiceRecord(ServerThread.MY_UUID);
	}

	// the peer's side of a new connection to the module's server: what it writes is received
	BluetoothSocket acceptPeer() {
		// Each call completes one accept in ServerThread, so after closing a connection a test
		// calls it again to play the next peer.
		return shadowOf(ShadowListeningAdapter.serverSocket).deviceConnected(peer);
	}
}
