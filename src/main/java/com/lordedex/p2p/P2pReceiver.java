/*
 * Maps five Wi-Fi Direct broadcast actions onto controller callbacks and ignores all others. It
 * holds no state of its own. A lost group triggers onGroupChanged(false) and then onDisconnected,
 * in that order.
 */
package com.lordedex.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Turns the Wi-Fi Direct broadcasts that P2pController registers for into the controller's calls.
 */
public class P2pReceiver extends BroadcastReceiver {

	private P2pController controller;

	public P2pReceiver(P2pController controller) {
		this.controller = controller;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// A missing extra reads as disabled.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
					WifiP2pManager.WIFI_P2P_STATE_DISABLED);
			// Any state but enabled, including the default, passes false.
			controller.onP2pStateChanged(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);

		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			// A missing info extra is treated as no group formed.
			boolean groupFormed = (info != null && info.groupFormed);
			controller.onGroupChanged(groupFormed);
			if (!groupFormed) {
				controller.onDisconnected();
			}

		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// the controller keeps this device through onThisDeviceChanged
			WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			controller.onThisDeviceChanged(device);

		} else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(action)) {
			// the controller keeps the discovery state through onError; isConnected reads it
			controller.onError(intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE,
					WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED));

		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// onDisconnected asks the manager for the peer list, which returns in onPeersAvailable
			controller.onDisconnected();
		}
	}
}
