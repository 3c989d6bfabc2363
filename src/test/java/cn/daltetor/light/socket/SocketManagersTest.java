/*
 * Drives the socket managers against real loopback server sockets, where the test's ServerSocket
 * plays the controller and the manager connects out to it. Results are checked through bytes read
 * from the accepted peer, state broadcasts caught by a receiver, and the packets the recording
 * protocol reports as rebuilt. Every wait is bounded to about five seconds, so a hung socket fails
 * the test instead of stalling it.
 */
package cn.daltetor.light.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;
import cn.daltetor.light.protocol.NanGuangProtocol;
import cn.daltetor.light.socket.LightSocketClient.LightChannel;
import cn.daltetor.nanguang.LightApplication;

@RunWith(RobolectricTestRunner.class)
public class SocketManagersTest {
    /** Polls cond, idling the main looper, for at most 5 s. */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        // 250 tries of 20 ms make up the 5 s. Idling the main looper between tries lets broadcasts
        // and main-thread posts be delivered, which a bare sleep would not.
        for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more, so a timeout fails with an assertion instead of returning quietly.
        assertTrue(cond.getAsBoolean());
    }

    public static ServerSocket listen(int port) throws IOException {
        // Callers pass 0 so the system picks a free port, read back with getLocalPort. The 5 s
        // timeout makes accept throw rather than hang.
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        return server;
    }

    public static Socket accept(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        // Reads on the accepted socket also time out after 5 s.
        socket.setSoTimeout(5000);
        return socket;
    }

    public static byte[] read(Socket socket, int n) throws IOException {
        byte[] data = new byte[n];
        // readFully waits for exactly n bytes, so a packet split across TCP segments is still read
        // whole. It throws if the stream ends first.
        new DataInputStream(socket.getInputStream()).readFully(data);
        return data;
    }

    /** Records the intents of these actions that reach a receiver on the main thread. */
    public static List<Intent> receive(String... actions) {
        List<Intent> got = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // The receiver stays registered for the rest of the run. The list fills on the main
        // thread, which is why await idles the main looper.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }

    public static long count(List<Intent> intents, String action, String key, int value) {
        // A missing extra reads as 0, so a value of 0 would also count intents without the key.
        // Callers use 1, 2 and -1.
        return intents.stream().filter(i -> i.getAction().equals(action)
                && i.getIntExtra(key, 0) == value).count();
    }

    public static Light light(LightManager lights, String mac, int port, int brightness) {
        // addLight ignores its first argument. With a MAC that is already listed, the same light
        // comes back and its values are overwritten.
        Light light = lights.addLight((byte) 0, mac, "127.0.0.1");
        light.setPort(port);
        // Mode and values give updateState something to encode. The reads below expect every
        // resulting packet to be 15 bytes.
        light.setMode(NanGuangProtocol.BI_B_CHANNEL);
        light.setBrightness((byte) brightness);
        light.setCCT((byte) 100);
        return light;
    }

    /**
     * Builds the expected bytes separately from the managers' own protocol instance.
     */
    final NanGuangProtocol protocol = new NanGuangProtocol();
    /**
     * Filled from the managers' receive threads and read by await on the test thread, hence the
     * synchronized list.
     */
    final List<Object> parsed = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile, so a new delay set by the test reaches the receive thread.
     */
    volatile long parseMillis;

    /** Records each packet the managers rebuild, with its light for the multi-channel one. */
    final NanGuangProtocol recording = new NanGuangProtocol() {
        @Override
        public int parse(SocketManager channel, int pos, byte[] data, int size) {
            parsed.add(Arrays.toString(Arrays.copyOf(data, size)));
            try {
                Thread.sleep(parseMillis);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return 0;
        }

        @Override
        public int parse(SocketManager channel, Light light, byte[] data, int size) {
            // Multi-channel path: the light's MAC is prefixed, so packets from two lights can be
            // told apart.
            parsed.add(light.getMacAddr() + Arrays.toString(Arrays.copyOf(data, size)));
            return 0;
        }
    };

    @Test
    public void singleChannelConnectsSendsRebuildsReconnectsStopsAndStartsAgain() throws Exception {
        LightApplication app = (LightApplication) RuntimeEnvironment.getApplication();
        // Uses the application's own single-channel manager and mono light manager rather than
        // fresh ones.
        SingleChannelSocketManager manager = (SingleChannelSocketManager) app.mSingleChannelManager;
        // Set before start, so received packets reach the recording protocol.
        manager.setProtocol(recording);
        List<Intent> got = receive(SocketClient.SOCKET_STATE_CHANGED, SocketClient.SOCKET_STATE_ERROR);
        // Empty MAC and port 0, because this manager gets its host and port from start.
        Light light = light(app.mMonoLightManager, "", 0, 50);
        byte[] packet = protocol.updateState(light);
        try (ServerSocket server = listen(0)) {
            int port = server.getLocalPort();
            assertTrue(manager.start("127.0.0.1", port));
            Socket peer = accept(server);
            // A state-1 broadcast is counted after each connect and a state-2 broadcast after each
            // drop.
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 1) == 1);
            // A second start while connected is refused with false.
            assertFalse(manager.start("127.0.0.1", port));
            // updateLightState needs mSendHandler, which appears only some time after the
            // connection, so the test waits for it.
            await(() -> manager.mSendHandler != null);
            manager.updateLightState(light);
            assertArrayEquals(packet, read(peer, 15));

            // Noise before the header is skipped; a packet split over two reads is rebuilt.
            peer.getOutputStream().write(new byte[] {1, 2, (byte) 0xfd, 0, 1});
            // The pause makes it likely that the first write is read on its own, leaving the
            // header at the end of one read.
            Thread.sleep(100);
            // rest holds packet bytes 3 to 14 (12 bytes), padded to 27. The whole packet is then
            // copied in at offset 12, so rest completes the first packet and carries a second
            // whole one.
            byte[] rest = Arrays.copyOf(Arrays.copyOfRange(packet, 3, 15), 27);
            System.arraycopy(packet, 0, rest, 12, 15);
            peer.getOutputStream().write(rest);
            await(() -> parsed.size() == 2);
            // Two identical entries: one rebuilt from the split, one read whole.
            assertEquals(Collections.nCopies(2, Arrays.toString(packet)), parsed);

            // Closing the peer gives the receive thread an end of stream. The manager reports
            // state 2 and connects again, which the accept below picks up.
            peer.close();
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 2) == 1);
            peer = accept(server);
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 1) == 2);
            // A reset (a read error, not an end of stream) closes and reconnects too.
            peer.setSoLinger(true, 0);
            peer.close();
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 2) == 2);
            peer = accept(server);
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 1) == 3);

            // Stopped mid-parse, the receive thread ends before start makes another.
            parseMillis = 500;
            // parse now sleeps 500 ms, so stop arrives while the receive thread is inside parse.
            peer.getOutputStream().write(packet);
            await(() -> parsed.size() == 3);
            // Taken before stop, so the old threads can still be checked after it.
            Thread sendThread = manager.mSendThread;
            Thread recvThread = manager.mSocketClient.mRecvThread;
            manager.stop();
            // The -1 shows the manager closed its side of the socket.
            assertEquals(-1, peer.getInputStream().read());
            // join waits at most 2 s, and isAlive then shows the send thread really ended.
            sendThread.join(2000);
            assertFalse(sendThread.isAlive());
            assertFalse(manager.isConnected());

            assertTrue(manager.start("127.0.0.1", port));
            // By the time start returns, the receive thread stopped mid-parse has ended, so no two
            // receive threads share a socket.
            assertFalse(recvThread.isAlive());
            peer = accept(server);
            // Also checks that the handler runs on the send thread created by this start.
            await(() -> manager.isConnected()
                    && manager.mSendHandler.getLooper().getThread() == manager.mSendThread);
            manager.updateLightState(light);
            assertArrayEquals(packet, read(peer, 15));
            manager.stop();

            // With the server closed, the connection is refused, and an error broadcast with error
            // -1 is expected.
            server.close();
            manager.start("127.0.0.1", port);
            await(() -> count(got, SocketClient.SOCKET_STATE_ERROR, "error", -1) > 0);
        } finally {
            // Stopped in finally as well, so a failed assertion does not leave threads
            // reconnecting during later tests.
            manager.stop();
        }
    }

    @Test
    public void multiChannelSendsAndRebuildsPerLightAndCloses() throws Exception {
        LightApplication app = (LightApplication) RuntimeEnvironment.getApplication();
        // A fresh manager and light list, unlike the first test.
        MultiChannelSocketManager manager = new MultiChannelSocketManager(app);
        manager.setProtocol(recording);
        LightManager lights = new LightManager(app, false);
        manager.setLightManager(lights);
        List<Intent> got = receive(SocketClient.SOCKET_STATE_CHANGED);
        try (ServerSocket serverA = listen(0); ServerSocket serverB = listen(0)) {
            // Each light points to its own server by port, and the MACs tell the lights apart in
            // parsed.
            Light a = light(lights, "00000000000a", serverA.getLocalPort(), 10);
            Light b = light(lights, "00000000000b", serverB.getLocalPort(), 20);
            assertFalse(manager.isConnected(a));
            // No host or port is passed, since each channel is reached at its light's own address
            // and port.
            manager.start(null, 0);
            // One socket per light.
            assertEquals(2, manager.openSockets());
            Socket peerA = accept(serverA);
            Socket peerB = accept(serverB);
            await(() -> manager.isConnected(a) && manager.isConnected(b));
            // One state-1 broadcast per light.
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 1) == 2);

            // Sent in reverse order, yet each peer still receives only its own light's packet.
            manager.updateLightState(b);
            manager.updateLightState(a);
            byte[] packetA = protocol.updateState(a);
            byte[] packetB = protocol.updateState(b);
            assertArrayEquals(packetA, read(peerA, 15));
            assertArrayEquals(packetB, read(peerB, 15));

            // Each channel keeps its own partial packet.
            peerA.getOutputStream().write(packetA, 0, 7);
            peerB.getOutputStream().write(packetB, 0, 4);
            // A's packet is split 7 + 8 and B's 4 + 11, and B completes first. Rebuilding still
            // must not mix bytes between the channels.
            Thread.sleep(100);
            peerB.getOutputStream().write(packetB, 4, 11);
            peerA.getOutputStream().write(packetA, 7, 8);
            await(() -> parsed.size() == 2);
            assertTrue(parsed.contains("00000000000a" + Arrays.toString(packetA)));
            assertTrue(parsed.contains("00000000000b" + Arrays.toString(packetB)));

            manager.closeSockets();
            assertFalse(manager.isConnected(a));
            assertEquals(-1, peerA.getInputStream().read());
            assertEquals(-1, peerB.getInputStream().read());
            // One state-2 broadcast per light.
            await(() -> count(got, SocketClient.SOCKET_STATE_CHANGED, "state", 2) == 2);
            // Entries 0 and 1 are the connects, so entry 2 is the first close, and it carries
            // light a's MAC.
            assertEquals("00000000000a", got.get(2).getStringExtra("mac"));

            // A light still connecting (its peer gone) keeps its one receive thread.
            serverA.close();
            // openChannel returns the light's channel, which the light also keeps as its tag.
            Thread connecting = manager.openChannel(a).mClient.mRecvThread;
            // A second open while the first is still trying to connect.
            manager.openChannel(a);
            // The receive thread is unchanged, showing no second connect attempt was started.
            assertSame(connecting, ((LightChannel) a.getTag()).mClient.mRecvThread);
        } finally {
            manager.closeSockets();
        }
    }

    @Test
    public void nioChannelReceivesWithItsAttachmentSendsAndCloses() throws Exception {
        // The listener gets the selection key, whose attachment is the first argument given to
        // open.
        NioSocketManager nio = new NioSocketManager();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        nio.SetChannelClientListener((key, data, len) -> got.add(key.attachment() + ":" + new String(data, 0, len)));
        assertTrue(nio.start());
        try (ServerSocket server = listen(0)) {
            // Attaches "light1" to the channel's key, and the listener reports it with the data.
            SocketChannel channel = nio.open("light1", "127.0.0.1", server.getLocalPort(), 1000);
            Socket peer = accept(server);
            peer.getOutputStream().write("hello".getBytes());
            await(() -> got.size() == 1);
            assertEquals("light1:hello", got.get(0));
            // send reports success, and the peer reads exactly those 3 bytes.
            assertTrue(nio.send(channel, "abc".getBytes()));
            assertEquals("abc", new String(read(peer, 3)));
            // checkConnect is true while the channel is open and false after close.
            assertTrue(nio.checkConnect(channel));
            nio.close(channel);
            assertEquals(-1, peer.getInputStream().read());
            assertFalse(nio.checkConnect(channel));
        }
    }

    /** A channel that its peer ends or resets is closed; one closed while selected is skipped; the rest are served. */
    @Test
    public void nioClosesAChannelAtItsPeersEndAndServesTheOthers() throws Exception {
        NioSocketManager nio = new NioSocketManager();
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        Map<Object, SocketChannel> channels = new ConcurrentHashMap<>();
        // hold keeps the selector thread inside the listener, so a and b can both become readable
        // before the next select.
        CountDownLatch hold = new CountDownLatch(1);
        // Runs on the selector thread, where the text decides whether it blocks or closes another
        // channel.
        nio.SetChannelClientListener((key, data, len) -> {
            String text = new String(data, 0, len);
            got.add(key.attachment() + ":" + text);
            try {
                if (text.equals("1"))
                    hold.await(); // holds the thread while a and b get data
                else if (text.equals("2")) // a and b are selected together: close the other one
                    nio.close(channels.get(key.attachment().equals("a") ? "b" : "a"));
            } catch (InterruptedException e) {
            }
        });
        assertTrue(nio.start());
        try (ServerSocket server = listen(0)) {
            Map<Object, Socket> peers = new HashMap<>();
            // Four channels to the same server, each accept paired with the open just before it.
            for (String name : new String[] {"a", "b", "c", "d"}) {
                channels.put(name, nio.open(name, "127.0.0.1", server.getLocalPort(), 1000));
                peers.put(name, accept(server));
            }
            // A plain close gives the channel an end of stream.
            peers.get("c").close();
            await(() -> !channels.get("c").isOpen());
            // A linger of 0 makes close send a reset, which reaches the channel as a read error
            // rather than an end of stream.
            peers.get("d").setSoLinger(true, 0);
            peers.get("d").close();
            await(() -> !channels.get("d").isOpen());
            // The pause leaves time for any further callbacks to show.
            Thread.sleep(200);
            // An ended or reset channel calls the listener once with no data, then is closed.
            assertEquals(Arrays.asList("c:", "d:"), got);

            // a's '1' blocks the selector thread in hold.await.
            peers.get("a").getOutputStream().write('1');
            await(() -> got.size() == 3);
            // While the thread is blocked, both a and b get '2', so both are ready in the same
            // select.
            for (String name : new String[] {"a", "b"})
                peers.get(name).getOutputStream().write('2');
            Thread.sleep(200);
            // Releases the thread. Whichever of a and b is served first closes the other, so only
            // four entries arrive.
            hold.countDown();
            await(() -> got.size() == 4);
            // The channel served first, a or b, is the one still open.
            String kept = got.get(3).substring(0, 1);
            nio.close(channels.get("c")); // the caller closes the channel that its peer ended
            // Data from the kept channel still arrives, so closing its partner during the
            // selection did not stop the loop.
            peers.get(kept).getOutputStream().write("go".getBytes());
            await(() -> got.contains(kept + ":go"));
        }
    }
}
