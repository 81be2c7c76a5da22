/*
 * Runs the sending side of one connection on a thread of its own. run connects an RFCOMM socket to
 * the device, then makes the thread a looper, so that other threads hand it bytes as messages on
 * incomingHandler and it writes them to the socket one at a time. The socket and stream belong to
 * this thread. incomingHandler is only set after the connect succeeds, just before 1 is posted to
 * handler, so write can be used only from then on. The thread ends through finish or cancel.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

// Connects out to the peer's ServerThread and writes, in the order queued on incomingHandler,
// the file name, the header and the body.
public class ClientThread extends Thread {

	private final BluetoothDevice device;
	private final Handler handler;
	private BluetoothSocket socket;
	private OutputStream outputStream;
	public Handler incomingHandler;

	public ClientThread(BluetoothDevice device, Handler handler) {
		this.device = device;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			// The service UUID has to match the one ServerThread listens with, or the peer's
			// server never accepts this connection.
			socket = device.createRfcommSocketToServiceRecord(ServerThread.MY_UUID);
			socket.connect();
			outputStream = socket.getOutputStream();
		} catch (IOException e) {
			// A failed connect posts 81 and ends the thread before any looper exists, so
			// incomingHandler stays null and finish falls back to a direct cancel.
			handler.sendEmptyMessage(81);
			return;
		}
		// prepare must come before the Handler is built, so that the handler binds to this
		// thread's queue and every write runs here rather than on the caller's thread.
		Looper.prepare();
		incomingHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					// The name goes out length first as a 4-byte big-endian int: a 5-byte name is
					// sent as 0, 0, 0, 5 and then its five bytes, which ServerThread reads back
					// with readInt and readFully.
					case UzBlueTooth.SEND_FILE_NAME:
						byte[] name = (byte[]) msg.obj;
						outputStream.write(Utils.intToByteArray(name.length));
						outputStream.write(name);
						break;
					// Both arrays are written as given, type before size, so the sender must
					// already have encoded each as the 4 bytes that the reader's two readInt calls
					// expect.
					case UzBlueTooth.SEND_HEADER:
						outputStream.write(msg.getData().getByteArray("type"));
						outputStream.write(msg.getData().getByteArray("fileSize"));
						break;
					// Any other what, such as the 0 that write sends, is body bytes, written as
					// they are.
					default:
						outputStream.write((byte[]) msg.obj);
					}
				} catch (IOException e) {
					// A failed write is only printed, and the looper keeps taking the messages
					// after it.
					e.printStackTrace();
				}
			}
		};
		// Posted only once incomingHandler exists, so whoever receives 1 may start calling write.
		handler.sendEmptyMessage(1);
		Looper.loop();
	}

	public void write(byte[] buffer, int length) {
		// The copy gives the message bytes of its own, so the caller can reuse its buffer. A
		// 1024-byte buffer with 300 bytes filled becomes a 300-byte message.
		incomingHandler.obtainMessage(0, Arrays.copyOf(buffer, length)).sendToTarget();
	}

	// Ends the connection once the writes already queued have gone out.
	public void finish() {
		if (incomingHandler != null) {
			incomingHandler.post(this::cancel);
		} else {
			cancel();
		}
	}

	public void cancel() {
		if (incomingHandler != null) {
			// quit drops the messages still queued, which is why finish posts cancel instead of
			// calling it.
			incomingHandler.getLooper().quit();
		}
		try {
			if (outputStream != null) {
				outputStream.close();
			}
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
