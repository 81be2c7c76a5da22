/*
 * Checks the module end to end against its Bluetooth link under Robolectric: the enable request,
 * picking a device and failing to connect, the frames sent for text, files and assets, the text
 * and files received, and that cancel stops reception. Sending tests read frames straight from the
 * client socket's sink with readFrame. Receiving tests use writeFrame to write frames into an
 * accepted connection, as the peer would. Each case relies on the host's setUp for a fresh module
 * with one bonded peer.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

public class UzBlueToothTest extends UzBlueToothHost {

	static String readFrame(BluetoothSocket client, String name, int type) throws Exception {
		DataInputStream in = new DataInputStream(shadowOf(client).getOutputStreamSink());
		// The client writes on its own thread, so the test waits until the first bytes are there
		// before it reads.
		waitFor(() -> in.available() > 0);
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		assertEquals(name, new String(bytes));
		assertEquals(type, in.readInt());
		// The body length is the size the module put in the header, and the body is read in full
		// against it.
		bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes);
	}

	static void writeFrame(OutputStream out, String name, int type, byte[] body) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		// length() counts chars and writeBytes keeps only each char's low byte, so the name must
		// be ASCII for the two to agree. 'a.bin' gives 5 and then 5 bytes.
		data.writeInt(name.length());
		data.writeBytes(name);
		data.writeInt(type);
		// The same layout that ServerThread.receive reads: name length, name, type, size, body.
		data.writeInt(body.length);
		data.write(body);
	}

	@Test
	public void connectAsksToEnableBluetooth() throws Exception {
		// Support is turned off only to see that path, then turned back on before the rest of the
		// test.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		module.jsmethod_connect(call("{}"));
		assertEquals("手机不支持蓝牙功能", ShadowToast.getTextOfLatestToast());
		ShadowBluetoothAdapter.setIsBluetoothSupported(true);

		module.jsmethod_connect(call("{}"));
		IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
		// The same requestCode is answered twice: first cancelled, then allowed.
		module.onActivityResult(enable.requestCode, Activity.RESULT_CANCELED, null);
		assertEquals("蓝牙打开失败", ShadowToast.getTextOfLatestToast());

		module.onActivityResult(enable.requestCode, Activity.RESULT_OK, null);
		// The success path posts to the main looper, so it has to run before the toast and the
		// device list can be checked.
		shadowOf(getMainLooper()).idle();
		assertEquals("蓝牙打开成功", ShadowToast.getTextOfLatestToast());
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// A non-null socket shows that the module opened its server through
		// listenUsingRfcommWithServiceRecord.
		assertNotNull(ShadowListeningAdapter.serverSocket);
	}

	@Test
	public void pickedDeviceConnectsAndFailureIsTold() throws Exception {
		pick(connect("{}"));
		// cancelling the first client closes the one socket that the shadow hands out
		module.onActivityResult(1, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, peer.getAddress()));
		// The second address reaches the module without the list, and its failure to connect shows
		// only as this toast.
		waitForToast("不能连接设备,请确定客户端已开启。或重启应用");
	}

	@Test
	public void sendsTextAsNameHeaderAndBody() throws Exception {
		pick(connect("{}"));
		module.jsmethod_send(call("{type: 'string', data: 'hello'}"));
		// For text, the frame's name is the text itself, the type is 0 and the body is the same
		// bytes.
		assertEquals("hello", readFrame(clientSocket(), "hello", 0));
		waitForResult("message", 100);
	}

	@Test
	public void sendAgainReconnectsAndSendsStoredFile() throws Exception {
		pick(connect("{}"));
		// a long first send is still going out when the next send reconnects
		BluetoothSocket first = clientSocket();
		// new char[5000] holds zero chars, and the replace turns them into 5000 'x'.
		String large = new String(new char[5000]).replace('\0', 'x');
		module.jsmethod_send(call("{type: 0, data: '" + large + "'}"));
		waitForResult("message", 100);
		// The file name is in mixed case, and the frame is expected under note.txt, so the name
		// sent is the lower-cased last part of the path.
		Files.write(new File(activity.getFilesDir(), "Note.TXT").toPath(), "a note".getBytes());
		File zip = new File(activity.getCacheDir(), "assets.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/widget/res/pic.png"));
			out.write("a picture".getBytes());
		}
		RuntimeEnvironment.getApplication().getAssets().addAssetPath(zip.getPath());
		String[][] sends = { { "file", "fs://Note.TXT", "note.txt", "a note" },
				{ "picture", "widget://res/pic.png", "pic.png", "a picture" } };
		for (String[] send : sends) {
			// Reset before each send, so each send connects with a socket of its own that the test
			// can read separately.
			ShadowBluetoothDevice.reset();
			BluetoothSocket socket = clientSocket();
			module.jsmethod_send(call("{type: '" + send[0] + "', data: '" + send[1] + "'}"));
			// The type is 1 for a file and 2 for a picture.
			assertEquals(send[3], readFrame(socket, send[2], send[0].equals("file") ? 1 : 2));
		}
		// The long text is read last, which shows it arrived whole on its own socket even though
		// other connections came after it.
		assertEquals(large, readFrame(first, large, 0));
	}

	@Test
	public void receivesTextInCodeType() throws Exception {
		// No pick here: only the server side is used.
		connect("{codeType: 'GBK'}");
		// The body is encoded in GBK, as codeType says, with spaces around the text.
		writeFrame(shadowOf(acceptPeer()).getInputStreamFeeder(), "t", 0, " 你好 ".getBytes("GBK"));
		JSONObject result = waitForResult("msg", 100);
		// message keeps the text as sent, spaces included, while msg is trimmed.
		assertEquals(" 你好 ", result.getString("message"));
		assertEquals("你好", result.getString("msg"));
	}

	@Test
	public void receivesFileIntoDownloadsThenNextConnection() throws Exception {
		connect("{}");
		// The module is expected to store received files in the Downloads folder under external
		// storage.
		String downloads = new File(Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
		byte[] body = new byte[5000];
		// A nonzero last byte shows that the whole body was written, not only its leading zeros.
		body[4999] = 7;
		OutputStream peerOut = shadowOf(acceptPeer()).getInputStreamFeeder();
		writeFrame(peerOut, "a.bin", 1, body);
		JSONObject result = waitForResult("msg", 100);
		assertEquals(downloads, result.getString("message"));
		assertEquals(downloads, result.getString("msg"));
		assertArrayEquals(body, Files.readAllBytes(new File(downloads, "a.bin").toPath()));
		// 5000 bytes arrive in more than one chunk, so at least one result has progress below 100.
		assertTrue(results.stream().anyMatch(r -> r.optInt("progress") < 100));

		// Closing the peer's stream ends the server's frame loop, so it posts 555 and goes back to
		// accept.
		peerOut.close();
		waitForToast("设备连接已断开");
		results.clear();
		// A new acceptPeer plays the next phone, which only works if the server is accepting
		// again.
		writeFrame(shadowOf(acceptPeer()).getInputStreamFeeder(), "t", 0, "next".getBytes());
		assertEquals("next", waitForResult("msg", 100).getString("msg"));
	}

	@Test
	public void cancelStopsTheServer() throws Exception {
		connect("{}");
		OutputStream peerOut = shadowOf(acceptPeer()).getInputStreamFeeder();
		module.jsmethod_cancel(call("{}"));
		// The sleeps give the server thread time to see its sockets closed, before the late write
		// and after it.
		Thread.sleep(500);
		try {
			// The write may fail or go through, depending on the state of the shadow stream.
			// Either way no result may follow.
			writeFrame(peerOut, "t", 0, "late".getBytes());
		} catch (IOException expected) {
			// the server no longer reads
		}
		Thread.sleep(500);
		shadowOf(getMainLooper()).idle();
		// Empty results show that nothing was received after cancel.
		assertTrue(results.isEmpty());
	}
}
