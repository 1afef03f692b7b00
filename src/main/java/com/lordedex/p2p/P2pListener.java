package com.lordedex.p2p;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * Activities that want to be informed of p2p events should implement this interface.
 */
public interface P2pListener {

    /**
     * Informs that Wifi P2P is enabled
     * 
     * @param enabled
     *            is true if Wifi P2P is enabled
     */
    void onP2pStateChanged(boolean enabled);

    /**
     * Informs that a peer advertising the service was found.
     */
    void onPeerFound(WifiP2pDevice device);
    
    void onThisDeviceChanged(WifiP2pDevice device);
 
    /**
     * Informs that the group changed.
     * 
     * @param isGroupOwner
     *            whether this device is the group owner
     */
    void onGroupChanged(boolean isGroupOwner);

    /**
     * Informs about p2p errors.
     * 
     * @param errorCode
     *            the error code
     */
    void onError(int errorCode);
 
    /**
     * Informs when disconnected
     */
    void onDisconnected();
    
}
