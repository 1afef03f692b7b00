package com.lordedex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.lordedex.demo.pong.PongActivity;
import com.lordedex.main.SplashActivity;
import com.lordedex.service.LordedexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;

/**
 * Stand-in for the parts that Android itself plays around this app and that Robolectric skips:
 * the Wi-Fi Direct radio's sticky broadcasts about this device and its group, creating
 * LordedexService and handing its binder to the activity that binds it, and following the launcher
 * activity to the screen it starts.
 */
public final class Host {
    public static final String DEVICE_ADDRESS = "02:00:00:00:00:01";

    private Host() {
    }

    /** The radio is on, names this device and is in no group, as the system's sticky broadcasts say. */
    public static void announceRadio() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, thisDevice()));
        groupChanged(null, new WifiP2pInfo());
    }

    /**
     * The radio forms a group of this device and the peer, owned by this device when asOwner, the
     * owner reached on this machine; returns once the app has had the broadcast and its answers.
     */
    public static void formGroup(boolean asOwner, WifiP2pDevice peer) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setOwner(asOwner ? thisDevice() : peer);
        group.addClient(asOwner ? peer : thisDevice());
        group.setIsGroupOwner(asOwner);
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.isGroupOwner = asOwner;
        // The group owner is reached on loopback here, while on a real Wi-Fi Direct group the
        // owner's address is on the group's own subnet, usually 192.168.49.1.
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        groupChanged(group, info);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The radio leaves its group; returns once the app has had the broadcast. */
    public static void leaveGroup() {
        groupChanged(null, new WifiP2pInfo());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WifiP2pDevice thisDevice() {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = DEVICE_ADDRESS;
        device.deviceName = "[Phone] Robolectric";
        return device;
    }

    private static void groupChanged(WifiP2pGroup group, WifiP2pInfo info) {
        ShadowP2pRadio.setGroup(group, info);
        RuntimeEnvironment.getApplication().sendStickyBroadcast(
                new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                        .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
    }

    /** Creates the real service and hands its binder to whoever binds it. */
    public static LordedexService startService() {
        announceRadio();
        Application app = RuntimeEnvironment.getApplication();
        LordedexService service = Robolectric.buildService(LordedexService.class).create().get();
        // onBind gets a null intent here, while Android passes it the intent the client bound
        // with.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LordedexService.class), service.onBind(null));
        // Clients get onServiceConnected inside bindService itself, whereas Android always
        // delivers it later on the main thread.
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(true);
        return service;
    }

    /** Launches SplashActivity as the launcher would and follows it to the activity it starts. */
    public static PongActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(PongActivity.class, next).setup().get();
    }
}
