/*
 * Big-endian int packing for socket frame headers, plus a route lookup that finds which local
 * address would be used to reach a host.
 */
package com.lordedex.p2p;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Frame lengths travel as 4 bytes, most significant byte first.
 */
public class AddressUtil {

	public static byte[] intToBytes(int value) {
		// Example: 262 becomes {0, 0, 1, 6}. The unsigned shifts keep the top byte right for
		// negative values too.
		return new byte[] {
				(byte) (value >>> 24),
				(byte) (value >>> 16),
				(byte) (value >>> 8),
				(byte) value };
	}

	public static int bytesToInt(byte[] bytes) {
		// Masking with 0xff undoes sign extension of bytes above 127. The array must hold at least
		// four bytes.
		return ((bytes[0] & 0xff) << 24)
				| ((bytes[1] & 0xff) << 16)
				| ((bytes[2] & 0xff) << 8)
				| (bytes[3] & 0xff);
	}

	/**
	 * The address of this device on the interface that reaches host, or null when there is none.
	 * Connecting a datagram socket sends nothing; it only picks the route.
	 */
	public static String getLocalAddress(String host) {
		try {
			DatagramSocket socket = new DatagramSocket();
			// An unresolvable host throws UnknownHostException, which is an IOException, so it
			// also yields null.
			socket.connect(InetAddress.getByName(host), 8988);
			String address = socket.getLocalAddress().getHostAddress();
			socket.close();
			return address;
		} catch (IOException e) {
			return null;
		}
	}
}
