/*
 * Runs the app's local mode end to end under Robolectric, with the test thread acting as the peer.
 * pair starts the service, shows the peer to ShadowP2pRadio and forms the group with the app as
 * owner. It then opens a socket to the app's server on 8988, sends its peer info and waits until
 * the service counts the peer as connected. Incoming tests write frames on that socket and wait
 * for the screen's broadcast, picked out of ScreenLog by its "d" code. Outgoing tests stop the
 * app's servers and bind the port themselves to catch the first frame the app sends. leaveGroup
 * undoes the pairing after every test.
 */
package com.lordedex.p2p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.lordedex.host.ScreenLog.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.lordedex.host.Host;
import com.lordedex.host.ScreenLog;
import com.lordedex.host.ShadowP2pRadio;
import com.lordedex.screen.StoragePaths;
import com.lordedex.service.LordedexService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/**
 * Local mode: the app pairs over Robolectric's Wi-Fi Direct radio with a peer on 127.0.0.1 that
 * speaks the app's frames (a type byte, a 4-byte length, the text).
 */
@RunWith(RobolectricTestRunner.class)
public class P2pPairingTest {
    private static final String PEER = "02:00:00:00:00:00";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with the test instance, before pair starts the service, so broadcasts sent while
     * pairing are kept.
     */
    private final ScreenLog screen = ScreenLog.listen();
    private LordedexService service;
    private Socket peer;

    @Before
    public void pair() throws Exception {
        service = Host.startService();
        // the radio sees the peer; the app, with the greater address, forms the group as owner
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = PEER;
        device.deviceName = "[Phone] Peer";
        device.status = WifiP2pDevice.AVAILABLE;
        ShadowP2pRadio.setPeers(device);
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Runs the peers-changed broadcast on the main looper before the group is formed.
        shadowOf(Looper.getMainLooper()).idle();
        Host.formGroup(true, device);
        // the peer joins the app's server with its peer info
        peer = retry(() -> new Socket("127.0.0.1", 8988));
        // The fields run together with no separator. Port 8989 is where the file test later
        // expects the app's file frame.
        send('d', "peer:" + PEER + "host:127.0.0.1port:8989", "");
        await(() -> service.isPeerConnected(PEER));
    }

    @After
    public void leaveGroup() throws IOException {
        peer.close();
        // Leaves the radio with an empty peer list for the next test.
        ShadowP2pRadio.setPeers();
        Host.leaveGroup();
        service.stopDemo(); // as the screen does when it closes
        service.onDestroy();
        screen.stop();
    }

    @Test
    public void pairingTellsTheScreen() {
        assertTrue(service.isPeerConnected(PEER));
        assertTrue(P2pController.getInstance().isGroupOwner());
        assertEquals(1, screen.get(13).size()); // the peer found, a connection is coming
        assertEquals(1, screen.get(11).size());
    }

    @Test
    public void peerCommandReachesTheScreenOnlyWithTheSessionCode() throws Exception {
        send('j', "command:30:2code:999order:0", "");
        send('j', "command:30:1code:1234order:0", "");
        // Frames are read in order, so the 999 command was handled before the 1234 one arrived. A
        // single broadcast shows it went no further, and extra "a" holds the text between
        // "command:" and "code:".
        await(() -> !screen.get(15).isEmpty());
        assertEquals(1, screen.get(15).size());
        assertEquals("30:1", screen.get(15).get(0).getStringExtra("a"));
    }

    @Test
    public void appCommandReachesThePeerAsJFrame() throws Exception {
        // One machine has one port 8988: the app's servers step aside for the peer's.
        ConnectionManager.getInstance().stopAll();
        // Retried in case the app's socket still holds the port just after stopAll.
        try (ServerSocket peerServer = retry(() -> new ServerSocket(8988))) {
            // With this timeout, accept throws after 5 s instead of blocking the test when the app
            // sends nothing.
            peerServer.setSoTimeout(5000);
            service.sendCommandToFirstPeer("30:4");
            try (Socket socket = peerServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                // read returns the type byte as an int, which is compared with the char's code.
                assertEquals('j', in.read());
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                // Only the prefix is checked, so the value after "order:" is not fixed here.
                assertTrue(new String(text).startsWith("command:30:4code:1234order:"));
            }
        }
    }

    @Test
    public void appCommandWithAnAccentReachesThePeerWhole() throws Exception {
        ConnectionManager.getInstance().stopAll();
        // frameAtPeer takes readInt as a byte count and decodes the text as UTF-8. So é, which is
        // two bytes, arrives whole only if the length the app writes counts bytes.
        assertEquals("jcommand:30:\u00e9code:1234order:0",
                frameAtPeer(8988, () -> service.sendCommandToFirstPeer("30:\u00e9")));
    }

    @Test
    public void appTextWithAnAccentReachesThePeerWhole() throws Exception {
        ConnectionManager.getInstance().stopAll();
        assertEquals("dpeer:caf\u00e9", frameAtPeer(8988,
                () -> ConnectionManager.getInstance().sendText("127.0.0.1", 8988, "peer:caf\u00e9")));
    }

    @Test
    public void appFileWithAnAccentedNameReachesThePeerWhole() throws Exception {
        File file = new File(StoragePaths.cachePath + "caf\u00e9.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes());
        }
        ConnectionManager.getInstance().stopAll();
        // The file frame has type 'e' and the text "size:<bytes>name:<name>". frameAtPeer reads
        // only that text, not the file's body.
        assertEquals("esize:5name:caf\u00e9.txt", frameAtPeer(8989,
                () -> P2pController.getInstance().sendFile(file.getPath(), PEER)));
    }

    @Test
    public void appCommandReachesThePeerOnceItListensAfterAFailedSend() throws Exception {
        ConnectionManager.getInstance().stopAll();
        // Nothing listens, so this send fails. The frame caught next must be the later 30:4, so
        // the failed command does not arrive ahead of it.
        service.sendCommandToFirstPeer("30:1"); // nobody listens on 8988 yet
        assertEquals("jcommand:30:4code:1234order:0",
                frameAtPeer(8988, () -> service.sendCommandToFirstPeer("30:4")));
    }

    @Test
    public void serversStopWhenTheBackupPortIsTaken() throws Exception {
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.stopAll();
        try (ServerSocket taken = retry(() -> new ServerSocket(8989))) {
            // 8989 stays held for the whole block. There is no assertion, so the test passes when
            // these calls and the connection to 8988 return without throwing.
            manager.startServers(8988, 8989);
            retry(() -> new Socket("127.0.0.1", 8988)).close();
            manager.stopAll();
        }
    }

    @Test
    public void peerFrameOfAnIgnoredTypeIsSkipped() throws Exception {
        // A frame whose type the app skips. The command after it still arrives only if the skipped
        // frame's length-prefixed text is consumed too.
        send((char) 102, "progress", "");
        send('j', "command:30:1code:1234order:0", "");
        await(() -> !screen.get(15).isEmpty());
    }

    @Test
    public void peerFrameWithItsSizeSplitAcrossReadsArrives() throws Exception {
        String command = "command:30:1code:1234order:0";
        OutputStream out = peer.getOutputStream();
        // Sends the type and the first two bytes of the big-endian size. The command is 28
        // characters long, so the last size byte holds the whole length.
        out.write(new byte[] {'j', 0, 0});
        Thread.sleep(200); // the app reads the first half of the size
        out.write(new byte[] {0, (byte) command.length()});
        out.write(command.getBytes());
        await(() -> !screen.get(15).isEmpty());
    }

    @Test
    public void peerFileWithoutSizeIsReportedAndTheNextFrameRead() throws Exception {
        // A file frame whose text gives no size. One broadcast with d 14 is expected, and the
        // command behind it is still read.
        send('e', "name:hello.txt", "");
        send('j', "command:30:1code:1234order:0", "");
        await(() -> !screen.get(15).isEmpty());
        assertEquals(1, screen.get(14).size());
    }

    @Test
    public void peerGoneMidFileIsReportedAsFailed() throws Exception {
        // The text promises 10 bytes, but only 5 follow before the socket closes. The broadcast
        // with d 14 names the file in extra "c".
        send('e', "size:10name:cut.txt", "hello");
        peer.close();
        await(() -> !screen.get(14).isEmpty());
        assertEquals("cut.txt", screen.get(14).get(0).getStringExtra("c"));
    }

    @Test
    public void peerFileLandsInTheCacheFolder() throws Exception {
        send('e', "size:5name:hello.txt", "hello");
        // frames are read in order: once this command is in, so is the file
        send('j', "command:30:1code:1234order:0", "");
        await(() -> !screen.get(15).isEmpty());
        assertEquals(5, new File(StoragePaths.cachePath + "hello.txt").length());
        assertTrue(screen.get(14).isEmpty()); // no transfer failure
    }

    private void send(char type, String text, String content) throws IOException {
        // The frame is built in memory and then written with a single call.
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(frame);
        out.write(type);
        // The length is text.length(), counted in chars, and writeBytes keeps only the low byte of
        // each char, so this helper frames only ASCII text correctly. content follows outside the
        // counted length, as a file's body does.
        out.writeInt(text.length());
        out.writeBytes(text + content);
        peer.getOutputStream().write(frame.toByteArray());
    }

    /** The type and text of the first frame that the peer's server on port gets from the app. */
    private static String frameAtPeer(int port, Runnable appSends) throws Exception {
        try (ServerSocket peerServer = retry(() -> new ServerSocket(port))) {
            peerServer.setSoTimeout(5000);
            appSends.run();
            try (Socket socket = peerServer.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                char type = (char) in.read();
                byte[] text = new byte[in.readInt()];
                in.readFully(text);
                return type + new String(text, StandardCharsets.UTF_8);
            }
        }
    }

    private static <T> T retry(Callable<T> open) throws Exception {
        // Makes up to 101 attempts 50 ms apart, about 5 s in all. Only IOException is retried, and
        // the last one is rethrown.
        for (int i = 0; ; i++) {
            // Idling the main looper on each attempt lets the app's posted work, such as starting
            // its servers, go ahead.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                return open.call();
            } catch (IOException e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }
}
