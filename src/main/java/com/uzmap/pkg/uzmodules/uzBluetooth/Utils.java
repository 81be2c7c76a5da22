/*
 * Encodes an int as the 4 bytes that frame lengths, types and sizes take on the wire: 5000 gives
 * 0, 0, 19, 136.
 */
package com.uzmap.pkg.uzmodules.uzBluetooth;

public class Utils {

	// Big-endian, as DataInputStream.readInt reads it back.
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >>> 24), (byte) (value >>> 16),
				(byte) (value >>> 8), (byte) value };
	}
}
