/*
 * Runs the service in cloud mode against a local CloudServer and checks both roles. As group
 * owner, discovery brings back the device another phone registered, until the server stops. As
 * respondent, the server's pushes set up the session, wrong refCodes give error screens, and a
 * matching capTimeReq gives screen 15. post plays a second phone using the same server. deliver
 * feeds the queued pushes back through GcmReceiver and the service's onStartCommand.
 */
package com.lordedex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lordedex.host.ScreenLog.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;

import com.lordedex.cloud.server.CloudServer;
import com.lordedex.screen.Screen;
import com.lordedex.host.ScreenLog;
import com.lordedex.service.LordedexService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Cloud mode (preference "a" false) against the server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CloudModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScreenLog screen = ScreenLog.listen();
    private CloudServer server;
    private ServiceController<LordedexService> controller;
    private LordedexService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() then gives the address the client is
        // pointed at through the system property.
        server = new CloudServer(0);
        System.setProperty(MessageClient.SERVER_PROPERTY, server.url());
        // commit writes synchronously, so cloud mode is in place before the service is created on
        // the next line.
        app.getSharedPreferences("LORDEDEX_SHARED_PREFS", 0).edit().putBoolean("a", false).commit();
        controller = Robolectric.buildService(LordedexService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        screen.stop();
        server.stop();
    }

    @Test
    public void groupOwnerDiscoveryBringsBackTheDevicesUntilTheServerIsGone() throws Exception {
        // This phone's scan and the other phone's UPDATE name the same access point, aabbcc000001.
        scan("aa:bb:cc:00:00:01");
        CloudMessage other = new CloudMessage("regReq");
        other.put("UPDATE", Arrays.asList("aabbcc000001:-60"));
        other.put("deviceInfo", "M;X;aa:bb:cc:dd:ee:ff");
        post(other);

        assertTrue(service.startDemoSession(true, Screen.PONG.getCode(), null));
        assertTrue(waitForScreen(23).getBooleanExtra("n", false));
        // The peer's MAC, the last field of its deviceInfo, is the one placed at order 1.
        assertEquals("aa:bb:cc:dd:ee:ff", service.getMacForOrder(1));

        server.stop();
        service.startDemoSession(true, Screen.PONG.getCode(), null);
        // With the server gone, the second discovery fails and screen 21 carries Error 006.
        assertEquals("Error 006", waitForScreen(21).getStringExtra("o"));
    }

    @Test
    public void respondentSyncsFromTheServersPushesAndRefusesOtherRefCodes() throws Exception {
        scan("aa:bb:cc:00:00:02");
        CloudMessage disc = new CloudMessage("discReq");
        disc.put("deviceInfo", "M;O;aa:bb:cc:dd:ee:00");
        disc.put("appType", Screen.PONG.getCode());
        for (String key : new String[] {"magnitude", "startFreq", "endFreq", "durationMs", "wuLenMs", "cdLenMs"}) {
            disc.put(key, 100);
        }
        disc.put("apCnt", 1);
        disc.put("wifi0", "aabbcc000002:-45");
        post(disc);

        // Pushes are found by this phone's manufacturer and model, the leading fields of a
        // deviceInfo. The first is initiatorParams and the second respondentParams, and only after
        // both does screen 23 show n false with the initiator's MAC at order 0.
        List<Map<String, String>> pushes =
            server.pushesFor(Build.MANUFACTURER + ";" + Build.MODEL + ";");
        deliver(pushes.get(0)); // initiatorParams
        deliver(pushes.get(1)); // respondentParams
        assertFalse(waitForScreen(23).getBooleanExtra("n", true));
        assertEquals("aa:bb:cc:dd:ee:00", service.getMacForOrder(0));

        // A copy of respondentParams that differs only in refCode is refused with Error 003.
        Map<String, String> stale = new HashMap<String, String>(pushes.get(1));
        stale.put("refCode", "other");
        deliver(stale);
        assertEquals("Error 003", waitForScreen(21).getStringExtra("o"));
        // Clearing the log makes waitForScreen wait for an event from the next delivery, not
        // return the earlier one.
        screen.clear();
        deliver(Map.of("msgType", "measReq", "refCode", "other"));
        assertEquals("Error 004", waitForScreen(21).getStringExtra("o"));

        screen.clear();
        deliver(Map.of("msgType", "capTimeReq", "refCode", "other", "origOrder", "1", "diff1", "3", "diff2", "-2"));
        // deliver has already idled the main looper, so an empty log here means a capTimeReq with
        // a foreign refCode is dropped without any screen event.
        assertTrue(screen.isEmpty());
        deliver(Map.of("msgType", "capTimeReq", "refCode", pushes.get(1).get("refCode"),
                       "origOrder", "1", "diff1", "3", "diff2", "-2"));
        // With the session's refCode the values come out in the order code 15, diff1 3, diff2 -2,
        // origOrder 1, and the latest wake lock has been released by then.
        assertEquals("15:3:-2:1", waitForScreen(15).getStringExtra("a"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** A changed scan is registered; the reply to the registration saves the scan as "k0". */
    private void scan(String bssid) throws InterruptedException {
        ScanResult ap = new ScanResult();
        ap.BSSID = bssid;
        ap.level = -50;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
            .setScanResults(new ArrayList<ScanResult>(Arrays.asList(ap)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // aa:bb:cc:00:00:01 at level -50 is saved as aabbcc000001:-50, the same form as the UPDATE
        // and wifi0 entries.
        String saved = bssid.replace(":", "") + ":-50";
        await(() -> saved.equals(app.getSharedPreferences("LORDEDEX_SHARED_PREFS", 0).getString("k0", null)));
    }

    /** Another phone's request to the server. */
    private void post(CloudMessage msg) throws InterruptedException {
        final List<Object> replies = new ArrayList<Object>();
        // A separate MessageClient, as another phone would use, sends through the same server;
        // post passes only if a reply comes back and not an IOException.
        new MessageClient(app).send(msg, new ResponseCallback<CloudMessage>() {
            @Override
            public void onResponse(CloudMessage response) {
                replies.add(response);
            }

            @Override
            public void onError(IOException e) {
                replies.add(e);
            }
        });
        await(() -> !replies.isEmpty());
        assertTrue(replies.get(0) instanceof CloudMessage);
    }

    /** Delivers a push as GCM would: through GcmReceiver, which starts the service. */
    private void deliver(Map<String, String> data) {
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE");
        for (Map.Entry<String, String> extra : data.entrySet()) {
            gcm.putExtra(extra.getKey(), extra.getValue());
        }
        new GcmReceiver().onReceive(app, gcm);
        // The receiver only asks for the service to start. The test hands that started-service
        // intent to the service it already created, then idles the main looper so the work the
        // command posted runs.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent waitForScreen(int d) throws InterruptedException {
        await(() -> !screen.get(d).isEmpty());
        List<Intent> found = screen.get(d);
        // The latest event with code d is returned. The wait only needs the list to be non-empty,
        // so callers clear the log first when an earlier event with that code would otherwise
        // satisfy it.
        return found.get(found.size() - 1);
    }
}
