/*
 * Plays the Unity host against the service. It installs a StringQueue as MessageQueue.queue and
 * sends commands as local broadcasts "b", with the text in extra "a". Controller events are posted
 * straight to the CallbackHandler singleton, and the test polls the queue for the statuses the
 * service enqueues. Each helper idles the main looper after sending, so the handling is finished
 * before the next assertion.
 */
package com.lordedex.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.host.Host;
import com.lordedex.host.ShadowP2pRadio;
import com.lordedex.service.CallbackHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Does the Unity host's part: assigns the queue, sends commands on broadcast "b", reads the queue. */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void unity(String command) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("b").putExtra("a", command));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the message with arg2 set to 0 and one string in its data bundle.
     */
    private void controllerEvent(int what, int arg1, String key, String value) {
        Message msg = CallbackHandler.getInstance().obtainMessage(what, arg1, 0);
        msg.getData().putString(key, value);
        // A 110 message also carries code "1234" and order 1, the session values the service
        // checks.
        if (what == 110) {
            msg.getData().putString("code", "1234");
            msg.getData().putInt("order", 1);
        }
        msg.sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sessionPeerCommandAndStopReachTheQueueInOrder() {
        MessageQueue.queue = new StringQueue(8);
        Host.startService();

        unity("UNITY_SYNC_START");
        assertTrue(ShadowP2pRadio.isDiscovering());

        // the peer's info arrives: the controller reports one connected peer
        controllerEvent(123, 1, "macAddr0", "02:00:00:00:00:02");
        assertEquals("UNITY_CONNECT_COMPLETE", MessageQueue.queue.poll());

        // a command from the peer carrying the session's refCode
        controllerEvent(110, 0, "command", "UNITY_CMD:serve");
        assertEquals("UNITY_CMD:serve", MessageQueue.queue.poll());

        unity("UNITY_DISCONNECT");
        // the radio reports the group gone, as the system does after removeGroup
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, new WifiP2pInfo()));
        // Delivers the system broadcast just sent, not a local one; its fresh WifiP2pInfo reports
        // no group formed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("UNITY_DISCONNECT_COMPLETE", MessageQueue.queue.poll());
        // The queue must be empty now, so nothing beyond the three statuses was enqueued.
        assertNull(MessageQueue.queue.poll());
    }

    @Test
    public void aFullQueueDropsTheNewestStatus() {
        MessageQueue.queue = new StringQueue(3);
        MessageQueue.enqueue("first");
        MessageQueue.enqueue("second");
        // Capacity 3 already refuses this third string, so the queue holds at most two. Once
        // "first" is polled, "third" fits again.
        MessageQueue.enqueue("dropped");
        assertEquals("first", MessageQueue.queue.poll());
        MessageQueue.enqueue("third");
        assertEquals("second", MessageQueue.queue.poll());
        assertEquals("third", MessageQueue.queue.poll());
        assertNull(MessageQueue.queue.poll());
    }
}
