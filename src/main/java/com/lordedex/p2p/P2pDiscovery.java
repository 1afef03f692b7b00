/*
 * Holds the WifiP2pManager and channel that init stores, and issues peer discovery start and stop
 * requests with them; init ignores its listener, and startDiscovery needs init first because
 * manager starts null.
 */
package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pManager;

public class P2pDiscovery {
	private static P2pDiscovery instance = new P2pDiscovery();
	
	private WifiP2pManager manager = null;
	private WifiP2pManager.Channel channel = null;
	
	public static P2pDiscovery getInstance() {
		return instance;
	}
	
	private P2pDiscovery() {
	}
	
	public void setChannel(WifiP2pManager.Channel ch) {
		channel = ch;
	}
	
	public boolean init(P2pListener l, WifiP2pManager m, WifiP2pManager.Channel ch) {
		
		manager = m;
		channel = ch;
		
		return true;
	}
	
	public void startDiscovery() {
						
		manager.discoverPeers(channel, discoverListener);
	}
	
	public boolean stopDiscovery() {
						
		// The request completes asynchronously and stopListener ignores its outcome, so true only
		// means the request was issued.
		manager.stopPeerDiscovery(channel, stopListener);
		return true;
	}
		
	/***********************
	 * listeners           * 
	 ***********************/
	WifiP2pManager.ActionListener stopListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
	WifiP2pManager.ActionListener discoverListener = 
			new WifiP2pManager.ActionListener() { 
		
	    @Override
	    public void onSuccess() {
	    	
	    }

	    @Override
	    public void onFailure(int reason) {
	    	
	    }
	};
	
}
