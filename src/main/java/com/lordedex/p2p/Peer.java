/*
 * Pairs a Wi-Fi P2P device with a host and port set separately after construction, starting as an
 * empty string and 0.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

public class Peer {
	
	private WifiP2pDevice device = null;
	private String host = "";
	private int port = 0;
	
	public Peer(WifiP2pDevice dv) {
		device = dv;
	}
	
	public WifiP2pDevice getDevice() {
		return device;
	}
	
	public void setPort(int p) {
		port = p;
	}
	
	public void setDevice(WifiP2pDevice dv) {
		device = dv;
	}
	
	public void setHost(String h) {
		host = h;
	}
	
	public String getHost() {
		return host;
	}
	
	public int getPort() {
		return port;
	}
	
	@Override
	public String toString() {
		// Parts are joined with no separator, e.g. port 8988 ends the string in "port:8988";
		// device must be non-null here.
		return "peer:" + device.deviceAddress
				+ "host:" + host
				+ "port:" + port;
	}
}
