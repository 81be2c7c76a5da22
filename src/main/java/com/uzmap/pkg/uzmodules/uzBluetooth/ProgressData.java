/*
 * ServerThread.receive fills one of these for each chunk it reads and posts it to its handler as
 * message 3.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

// One received chunk: the type sent, the whole size, what is still to come and, for text, the
// bytes received so far.
public class ProgressData {
	public int type;
	public int totalSize;
	public int remainingSize;
	public byte[] strData;
}
