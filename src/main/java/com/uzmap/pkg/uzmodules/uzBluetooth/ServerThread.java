/*
 * Runs the receiving side on a thread of its own. It accepts one RFCOMM connection at a time on
 * the server socket opened in the constructor, reads frames back to back until a read fails, and
 * then returns to accept the next peer. A frame of type 0 is gathered in memory and passed on as
 * text. Any other type is written to a file in downLoadPath named by the frame's name. cancel
 * closes the sockets, so that whichever call the thread is blocked in fails and the loop ends.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

// Listens for the peer's ClientThread and reads its frames (name, type, size, body) until the
// connection ends: each body chunk is posted as 3, the end of a connection as 555.
public class ServerThread extends Thread {

	static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler handler;
	private final String downLoadPath;
	private BluetoothServerSocket serverSocket;
	private BluetoothSocket socket;

	public ServerThread(BluetoothAdapter adapter, Handler handler, String downLoadPath) {
		this.handler = handler;
		this.downLoadPath = downLoadPath;
		try {
			serverSocket = adapter.listenUsingRfcommWithServiceRecord("UzBlueTooth", MY_UUID);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		while (!isInterrupted()) {
			try {
				// accept blocks until a peer connects. When it fails, for example because cancel
				// closed the server socket, the thread ends.
				socket = serverSocket.accept();
			} catch (IOException e) {
				return;
			}
			try {
				DataInputStream input = new DataInputStream(socket.getInputStream());
				// Frames follow each other with no separator, so each receive must consume exactly
				// its own frame. The loop is left only by an IOException, such as the EOF that
				// follows the peer closing.
				while (true) {
					receive(input);
				}
			} catch (IOException e) {
				// the peer ended the connection
			}
			handler.sendEmptyMessage(555);
		}
	}

	private void receive(DataInputStream input) throws IOException {
		// Every length, type and size is 4 bytes big-endian, as Utils.intToByteArray writes them.
		byte[] name = new byte[input.readInt()];
		input.readFully(name);
		int type = input.readInt();
		int totalSize = input.readInt();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (type != 0) {
			// The folder must exist before FileOutputStream opens a file in it. Text never touches
			// the disk.
			new File(downLoadPath).mkdirs();
		}
		// The file is closed after its last chunk, and also when a read fails partway through the
		// body, which leaves a partial file.
		try (OutputStream output = type == 0 ? text
				: new FileOutputStream(new File(downLoadPath, new String(name)))) {
			byte[] buffer = new byte[UzBlueTooth.DEFAULT_BUFFER_SIZE];
			int remainingSize = totalSize;
			while (remainingSize > 0) {
				// The limit keeps the read inside this frame's body, so the next frame's header
				// stays in the stream. A body larger than the buffer takes several reads, and the
				// last one asks only for what remains.
				int n = input.read(buffer, 0, Math.min(buffer.length, remainingSize));
				if (n < 0) {
					// read gives -1 at end of stream, and turning that into an EOFException ends
					// the connection instead of looping on a body that never comes.
					throw new EOFException();
				}
				output.write(buffer, 0, n);
				remainingSize -= n;
				ProgressData data = new ProgressData();
				data.type = type;
				data.totalSize = totalSize;
				data.remainingSize = remainingSize;
				// For text, each message carries every byte received so far, so the last one holds
				// the whole body. For files this array stays empty. A body of size 0 posts no
				// message at all.
				data.strData = text.toByteArray();
				handler.obtainMessage(3, data).sendToTarget();
			}
		}
	}

	public void cancel() {
		try {
			// Both sockets are closed because the thread may be blocked in accept or in a read.
			serverSocket.close();
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		interrupt();
	}
}
