package com.lordedex.host;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wi-Fi Direct radio where Robolectric's ShadowWifiP2pManager has no answer:
 * discovery switches on and off, a peer request answers with the peers the radio sees, a
 * connect attempt can be cancelled, the device can be renamed, and connection and group info
 * describe the group the radio formed. Listeners are answered on the main looper, as the system
 * does.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pRadio extends ShadowWifiP2pManager {
    private static boolean discovering;
    private static final List<WifiP2pDevice> peers = new ArrayList<>();
    private static WifiP2pGroup group;
    private static WifiP2pInfo connection;

    public static boolean isDiscovering() {
        return discovering;
    }

    /** The devices the radio sees nearby. */
    public static void setPeers(WifiP2pDevice... devices) {
        peers.clear();
        for (WifiP2pDevice device : devices) {
            peers.add(device);
        }
    }

    /** The group the radio formed and its connection info; a null group is no group. */
    public static void setGroup(WifiP2pGroup formed, WifiP2pInfo info) {
        group = formed;
        connection = info;
    }

    @Resetter
    public static void reset() {
        ShadowWifiP2pManager.reset();
        discovering = false;
        peers.clear();
        group = null;
        connection = null;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Discovery always succeeds and finds nothing by itself, so peers come only from setPeers,
        // while the system reports what its scan finds and can fail with BUSY or ERROR.
        discovering = true;
        succeed(listener);
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        discovering = false;
        succeed(listener);
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(listener);
    }

    @Implementation
    protected void setDeviceName(WifiP2pManager.Channel channel, String name, WifiP2pManager.ActionListener listener) {
        // The name is ignored, so the device keeps the name Host broadcast, while the system
        // renames the device and broadcasts the change.
        succeed(listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<>(peers));
        new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(list));
    }

    @Implementation
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
        if (group == null) {
            super.requestConnectionInfo(channel, listener);
            return;
        }
        final WifiP2pInfo info = new WifiP2pInfo(connection);
        new Handler(Looper.getMainLooper()).post(() -> listener.onConnectionInfoAvailable(info));
    }

    @Implementation
    protected void requestGroupInfo(WifiP2pManager.Channel channel, final WifiP2pManager.GroupInfoListener listener) {
        if (group == null) {
            super.requestGroupInfo(channel, listener);
            return;
        }
        final WifiP2pGroup info = new WifiP2pGroup(group);
        new Handler(Looper.getMainLooper()).post(() -> listener.onGroupInfoAvailable(info));
    }

    private static void succeed(final WifiP2pManager.ActionListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }
    }
}
