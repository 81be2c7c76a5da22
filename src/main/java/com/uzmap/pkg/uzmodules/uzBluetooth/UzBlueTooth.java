/*
 * Exposes Bluetooth connect, send and cancel calls to script through the module context.
 * Connecting turns on the adapter if needed, then starts a ServerThread that reports received data
 * to serverHandler, then opens DeviceListActivity. The address picked there starts a ClientThread
 * bound to clientHandler. Sending turns a string or a file path into an InputStream, queues a name
 * message and a type/size header on the client thread's incomingHandler, then streams the bytes on
 * a background thread. Send progress and received data are both reported through the context saved
 * by the last connect call.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "DefaultLocale" })
public class UzBlueTooth extends UZModule {

	/**
	 * monitor blueTooth
	 * 
	 * @param webView
	 */
	public UzBlueTooth(UZWebView webView) {
		super(webView);
	}

	// Context of the last connect call. Both the send worker thread and serverHandler report
	// through it, using success(ret, false).
	private UZModuleContext moduleContext;
	private BluetoothAdapter adapter;
	private ClientThread clientThread;
	private BluetoothDevice device;
	// Request codes for onActivityResult. REQUEST_ENABLE_BT is also the message code that handler
	// uses to open the device list.
	private static final int REQUEST_ENABLE_BT = 0;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	// Set true only when a device is picked and a ClientThread is started from the activity
	// result. jsmethod_send clears it at the end of every call.
	private boolean isConnect;

	// Created with the default constructor, so it is bound to the looper of the thread that builds
	// the module. Its only case starts the device picker.
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REQUEST_ENABLE_BT:
				// Launch the DeviceListActivity to see devices and do scan
				Intent serverIntent = new Intent(mContext,
						DeviceListActivity.class);
				startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				break;
			}
		}
	};

	/**
	 * connect
	 * 
	 * @param moduleContext
	 *            data information
	 */
	@UzJavascriptMethod
	public void jsmethod_connect(UZModuleContext moduleContext) {
		this.moduleContext = moduleContext;

		// When codeType is given, it replaces the default UTF-8 charset used by serverHandler to
		// decode received strings.
		if (!moduleContext.isNull("codeType")) {
			charset = moduleContext.optString("codeType");
		}

		// Public Downloads folder. It is handed to ServerThread and echoed back as the message in
		// progress results.
		downLoadPath = new File(Environment.getExternalStorageDirectory(),
				Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(mContext, "手机不支持蓝牙功能", Toast.LENGTH_SHORT).show();
		} else {
			// If Bluetooth is off, the user is asked to enable it. onActivityResult then runs the
			// same init and device-list steps on success.
			if (!adapter.isEnabled()) {
				Intent intent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intent, REQUEST_ENABLE_BT);
			} else {
				init();
				// The device list is opened from handler once this queued message is processed,
				// after init has already started the server thread.
				Message msg = new Message();
				msg.what = REQUEST_ENABLE_BT;
				handler.sendMessage(msg);
			}
		}
	}

	// Creates ProgressData once and restarts the server side. It is called from both the
	// already-enabled path and the enable-result path.
	private void init() {
		if (progressData == null) {
			progressData = new ProgressData();
		}
		initSocket();
	}

	@Override
	protected void onClean() {
		stop();
	}

	// Any running client and server threads are cancelled before a new ServerThread starts, so
	// repeated connects leave one server thread referenced here.
	private void initSocket() {
		// stop client thread
		if (clientThread != null) {
			clientThread.cancel();
			clientThread = null;
		}
		// stop server thread
		if (serverThread != null) {
			serverThread.cancel();
			serverThread = null;
		}
		// init ServerThread
		serverThread = new ServerThread(adapter, serverHandler, downLoadPath);
		serverThread.start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				Toast.makeText(mContext, "蓝牙打开成功", Toast.LENGTH_SHORT).show();
				init();
				Message msg = new Message();
				msg.what = REQUEST_ENABLE_BT;
				handler.sendMessage(msg);
			} else {
				Toast.makeText(mContext, "蓝牙打开失败", Toast.LENGTH_SHORT).show();
			}
			break;
		// get client device
		case REQUEST_CONNECT_DEVICE:
			if (resultCode == Activity.RESULT_OK) {
				// The picked device address comes back in the result extras under
				// DeviceListActivity.EXTRA_DEVICE_ADDRESS.
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				device = adapter.getRemoteDevice(address);
				// A previous client thread is cancelled before the new one replaces the field.
				if (clientThread != null) {
					clientThread.cancel();
				}
				if (device != null) {
					clientThread = new ClientThread(device, clientHandler);
					clientThread.start();
					isConnect = true;
				}
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	// True for null, empty or all-whitespace text. For example, "  " gives true and " a" gives
	// false.
	public boolean isBlank(CharSequence cs) {
		int strLen;
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	// Cancels and drops both threads, skipping any that are null. It runs on module cleanup and
	// from jsmethod_cancel.
	public void stop() {
		if (clientThread != null) {
			clientThread.cancel();
			clientThread = null;
		}
		if (serverThread != null) {
			serverThread.cancel();
			serverThread = null;
		}
	}

	// Message 444 stores the pending send context, 1 sends it, and 81 shows a connection-failure
	// toast.
	Handler clientHandler = new Handler() {

		// Set by the 444 message that jsmethod_send queues, so a later message 1 can send the
		// deferred data.
		UZModuleContext sendContext;

		@SuppressLint("DefaultLocale")
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// send pending data
			case 1:
				if (!isConnect) {
					int type = getType(sendContext);
					String data = sendContext.optString("data");
					switch (type) {
					// send string
					case 0:
						sendData(toInputStream(data), type, data);
						break;
					case 1:
					case 2:
					case 3:
						// file
						InputStream input = generatePath(data);
						// The file name is the part after the last slash, lower-cased, so
						// "/sdcard/A.PNG" gives "a.png". With no slash, lastIndexOf returns -1 and
						// the whole path is used.
						int slashPosition = data.lastIndexOf('/');
						String fileName = data.substring(slashPosition + 1,
								data.length()).toLowerCase();
						try {
							sendData(input, type, fileName);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;

					default:
						break;
					}
				} else {
					Toast.makeText(mContext, "已经连接上设备", Toast.LENGTH_SHORT).show();
				}
				break;
			// connection failed
			case 81:
				Toast.makeText(mContext, "不能连接设备,请确定客户端已开启。或重启应用",
						Toast.LENGTH_SHORT).show();
				break;

			// store the context of the send request
			case 444:
				sendContext = (UZModuleContext) message.obj;
				break;

			default:

				break;
			}
		}

	};

	/**
	 * 
	 * @param moduleContext
	 *            {type,data}
	 * <br>
	 *            type 0 string 1 file 2 picture 3 video<br>
	 *            data string or file path
	 */
	@SuppressLint("DefaultLocale") 
	@UzJavascriptMethod
	public void jsmethod_send(UZModuleContext moduleContext) {
		

		// The context is queued before any client thread is started here. So it is handled ahead
		// of messages that thread later posts to clientHandler.
		Message message = new Message();
		message.what = 444;
		message.obj = moduleContext;
		clientHandler.sendMessage(message);
		
		// When not marked connected, the old client thread is finished and a new one is started
		// for the last picked device. The data then goes out later from clientHandler's case 1.
		// Otherwise it is sent at once.
		if (!isConnect) {
			if (clientThread != null) {
				clientThread.finish();
			}
			if (device != null) {
				clientThread = new ClientThread(device, clientHandler);
				clientThread.start();
			}
		} else {
			int type = getType(moduleContext);
			String data = moduleContext.optString("data");
			switch (type) {
			// send string
			case 0:
				sendData(toInputStream(data), type, data);
				break;
			case 1:
			case 2:
			case 3:
				// file
				InputStream input = generatePath(data);
				int slashPosition = data.lastIndexOf('/');
				String fileName = data.substring(slashPosition + 1, data.length())
						.toLowerCase();
				try {
					sendData(input, type, fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			default:
				break;
			}
		}
		// Cleared after every send, so the next send takes the reconnect path.
		isConnect = false;
	}

	// Maps type to 0-3. A one-character value goes through Integer.valueOf, such as "2". Otherwise
	// the names string, file, picture and video are matched. Empty or unknown names give 0.
	private int getType(UZModuleContext moduleContext) {
		int type = 0;
		String typeStr = moduleContext.optString("type");
		if (!TextUtils.isEmpty(typeStr)) {
			if (typeStr.length() == 1) {
				type = Integer.valueOf(typeStr);
			} else if (typeStr.equals("string")) {
				type = 0;
			} else if (typeStr.equals("file")) {
				type = 1;
			} else if (typeStr.equals("picture")) {
				type = 2;
			} else if (typeStr.equals("video")) {
				type = 3;
			}
		}
		return type;
	}

	/**
	 * string to input
	 * 
	 * @param input
	 * @return
	 */
	public InputStream toInputStream(String input) {
		// Encodes with the platform default charset.
		return new ByteArrayInputStream(input.getBytes());
	}

	/**
	 * send message
	 * 
	 * @param input
	 * @param type
	 *            0 string, 1 file, 2 picture, 3 video
	 * @param fileName
	 */
	private void sendData(final InputStream input, final int type,
			String fileName) {
		// Does nothing when there is no client thread or it has no incomingHandler yet.
		if (clientThread != null && clientThread.incomingHandler != null) {
			try {
				// The size is read before any bytes are consumed, so it is the full length of a
				// fresh stream.
				int remainingSize = input.available();
				Message fileNameMessage = new Message();
				// The name goes first as SEND_FILE_NAME. Then a Bundle with type and size, each
				// turned into bytes by Utils.intToByteArray, goes as SEND_HEADER.
				fileNameMessage.what = SEND_FILE_NAME;
				fileNameMessage.obj = fileName.getBytes();
				clientThread.incomingHandler.sendMessage(fileNameMessage);
				// send header
				Message header = new Message();
				Bundle bundle = new Bundle();
				bundle.putByteArray("type", Utils.intToByteArray(type));
				bundle.putByteArray("fileSize",
						Utils.intToByteArray(remainingSize));
				header.setData(bundle);
				header.what = SEND_HEADER;
				clientThread.incomingHandler.sendMessage(header);

				// The body is copied in DEFAULT_BUFFER_SIZE chunks on a new thread, so the caller
				// does not block on the writes.
				new Thread() {
					@Override
					public void run() {
						byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
						try {
							int totalSize = input.available();
							int remainSize = input.available();
							int n;
							while (-1 != (n = input.read(buffer))) {
								clientThread.write(buffer, n);
								remainSize -= n;
								// send file and return progress
								double pctDone = 100
										- (((double) remainSize / totalSize) * 100);
								JSONObject ret = new JSONObject();
								ret.put("progress", (int)Math.floor(pctDone));
								ret.put("message", downLoadPath);
								moduleContext.success(ret, false);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The input is closed whether the streaming ends normally or throws.
							try {
								input.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					};
				}.start();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// Message codes that sendData posts to ClientThread.incomingHandler.
	static final int SEND_FILE_NAME = 111;

	static final int SEND_HEADER = 333;

	private ServerThread serverThread;

	// Replaced by each ProgressData that arrives in serverHandler.
	private ProgressData progressData;

	private String downLoadPath;

	private String charset = "UTF-8";

	public InputStream generatePath(String pathname) {
		String path = UZUtility.makeRealPath(pathname, getWidgetInfo());
		try {
			InputStream inputStream = null;
			if (path.contains("android_asset")) {
				int slashPosition = path.lastIndexOf('/');
				String fileName = path.substring(slashPosition + 1, path.length())
						.toLowerCase();
				File file = new File(mContext.getExternalCacheDir(), fileName);
				inputStream = UZUtility.guessInputStream(path);
				copy(inputStream, file);
				// the asset stream is closed by copy, read the cached copy instead
				inputStream = new FileInputStream(file);

			} else {
				String sharePath = path;
				if (path.contains("file://")) {
					sharePath = substringAfter(path, "file://");
				}
				inputStream = UZUtility.guessInputStream(sharePath);
			}
			return inputStream;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Returns the byte count, or -1 when it is above Integer.MAX_VALUE, as with a 3 GB stream.
	public int copy(InputStream input, OutputStream output) throws IOException {
		long count = copyLarge(input, output);
		if (count > Integer.MAX_VALUE) {
			return -1;
		}
		return (int) count;
	}

	// Counts in a long, so streams past 2 GB still add up. Neither stream is closed here.
	public static long copyLarge(InputStream input, OutputStream output)
			throws IOException {
		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		long count = 0;
		int n = 0;
		while (-1 != (n = input.read(buffer))) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	static final int DEFAULT_BUFFER_SIZE = 1024 * 4;

	public boolean isEmpty(CharSequence cs) {
		return (cs == null) || (cs.length() == 0);
	}

	public String substringAfter(String str, String separator) {
		if (isEmpty(str)) {
			return str;
		}
		if (separator == null) {
			return "";
		}
		int pos = str.indexOf(separator);
		if (pos == -1) {
			return "";
		}
		return str.substring(pos + separator.length());
	}

	// Creates the target if needed and copies it in 1 KB chunks. The finally block closes both
	// streams.
	private void copy(InputStream inputStream, File output) throws IOException {
		OutputStream outputStream = null;
		try {
			if (!output.exists())
				output.createNewFile();
			outputStream = new FileOutputStream(output);
			byte[] bytes = new byte[1024];
			int read = 0;

			while ((read = inputStream.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} finally {
					if (outputStream != null) {
						outputStream.close();
					}
				}
			}

			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	// Message 3 carries a ProgressData for incoming data. Message 555 shows a disconnect toast.
	Handler serverHandler = new Handler() {

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			// receive data
			case 3:
				progressData = (ProgressData) message.obj;
				// progress
				double pctDone = 100
						- (((double) progressData.remainingSize / progressData.totalSize) * 100);
				switch (progressData.type) {
				// string
				case 0:
					try {
						// Decoded with the charset chosen in connect. msg holds the trimmed text.
						String data = new String(progressData.strData, charset);
						JSONObject ret = new JSONObject();
						ret.put("message", data);
						ret.put("msg", data.trim());
						ret.put("progress", (int)Math.floor(pctDone));
						moduleContext.success(ret, false);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// file, picture, video
				case 1:
				case 2:
				case 3:
					// For file types only the download folder path is reported, not the received
					// content.
					JSONObject fileRet = new JSONObject();
					try {
						fileRet.put("progress", (int)Math.floor(pctDone));
						fileRet.put("message", downLoadPath);
						fileRet.put("msg", downLoadPath);
						moduleContext.success(fileRet, false);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;
				}
				break;
			// device disconnected
			case 555:
				Toast.makeText(mContext, "设备连接已断开", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * cancel blueTooth
	 * 
	 * @param moduleContext
	 */
	@UzJavascriptMethod
	public void jsmethod_cancel(UZModuleContext moduleContext) {
		// Stops both threads. The saved context and device stay set, so a later send can restart a
		// client thread.
		stop();
	}

}
