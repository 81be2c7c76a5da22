/*
 * Drives one whole session as a page would. It connects with Bluetooth off, allows the enable
 * request, picks the bonded peer, and then sends a string and a picture that the module's own
 * server receives and reports. Most steps are printed rather than asserted. The checks that can
 * fail are the ones inside the host's helpers.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

// The start: the page's calls as the engine makes them, with the second phone played by a
// loopback into the module's own server. Run: mvn -q test -Dtest=UzBlueToothExample
public class UzBlueToothExample extends UzBlueToothHost {

	@Override
	void onResult(JSONObject result) {
		System.out.println("callback: " + result);
		// The result is still stored, because waitForResult looks in the host's list.
		super.onResult(result);
	}

	static void toast() {
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	// the module's next client socket writes into a new connection to its own server
	void loopback() throws IOException {
		ShadowBluetoothDevice.reset();
		// Called before each send that opens a new client, so that the bytes that client writes
		// reach a fresh connection accepted by the server.
		shadowOf(clientSocket()).setOutputStream(shadowOf(acceptPeer()).getInputStreamFeeder());
	}

	@Test
	public void run() throws Exception {
		module.jsmethod_connect(call("{codeType: 'UTF-8'}"));
		IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		System.out.println("asks: " + enable.intent.getAction());
		// The adapter is turned on in the shadow before the module hears of the enable through
		// onActivityResult, as the engine would pass it on.
		shadowOf(adapter).setEnabled(true);
		module.onActivityResult(enable.requestCode, Activity.RESULT_OK, null);
		toast();
		// Runs the work that the result posted to the main looper, which starts the server and
		// opens the device list.
		shadowOf(getMainLooper()).idle();
		// Wired before the pick, because picking the device is what makes the module connect its
		// first client.
		loopback();
		pick(shadowOf(activity).getNextStartedActivityForResult());
		toast();

		module.jsmethod_send(call("{type: 'string', data: ' Hello, Bluetooth '}"));
		// Waits for a result with msg at progress 100, once the looped-back server has the whole
		// string.
		waitForResult("msg", 100);

		// Cleared so that the next wait cannot match the string's results.
		results.clear();
		File photo = new File(activity.getFilesDir(), "photo.jpg");
		Files.write(photo.toPath(), new byte[10000]);
		loopback();
		module.jsmethod_send(call("{type: 'picture', data: 'fs://photo.jpg'}"));
		// For a picture, msg holds the download folder rather than the content, so the file is
		// looked up by name inside it.
		String downloads = waitForResult("msg", 100).getString("msg");
		toast();
		System.out.println("received: " + new File(downloads, "photo.jpg").length() + " bytes");
		module.jsmethod_cancel(call("{}"));
	}
}
