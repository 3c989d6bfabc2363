/*
 * Exercises the XlwDevice module library against loopback servers played by the test. A TCP server
 * on port 5000 plays the module, a UDP responder on 25000 answers searches, a socket on 25001
 * records smart-config datagrams, and a socket on 26000 plays the relay. State is shared
 * statically: events collects what the module reads and what the listener reports, and modulePeer
 * is the module's connection to answer on. xlw is the library singleton, fetched and configured
 * before each test and dropped after the class. Tests wait on background threads with await.
 */
package com.renrolor.util;

import static cn.daltetor.light.socket.SocketManagersTest.await;
import static cn.daltetor.light.socket.SocketManagersTest.receive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.daltetor.light.model.Light;
import cn.daltetor.light.model.LightManager;
import cn.daltetor.light.protocol.NanGuangProtocol;
import cn.daltetor.light.socket.MultiChannelSocketManager;
import cn.daltetor.light.socket.SocketManager;

@RunWith(RobolectricTestRunner.class)
public class XlwDeviceTest {
    /**
     * Twelve lowercase hex digits without separators; the relay header must carry its six bytes a0
     * b1 c2 d3 e4 f5.
     */
    static final String MAC = "a0b1c2d3e4f5";
    /**
     * Synchronized because reader threads and library callbacks add to it while the test thread
     * checks it.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<>());
    static ServerSocket module;
    /**
     * Written by a reader thread and read by the test thread to answer, hence volatile.
     */
    static volatile Socket modulePeer;
    static XlwDevice xlw;

    /** The module's TCP side on 127.0.0.1:5000: every connection it accepts is read into events. */
    @BeforeClass
    public static void startModule() throws IOException {
        // Set before the module server starts and before setUp first fetches the library, so every
        // host it contacts is loopback.
        System.setProperty("xlw.local.host", "127.0.0.1");
        System.setProperty("xlw.search.host", "127.0.0.1");
        System.setProperty("xlw.config.host", "127.0.0.1");
        module = new ServerSocket(5000, 50, InetAddress.getByName("127.0.0.1"));
        // One thread accepts connections until module is closed, and each connection is read on a
        // thread of its own.
        new Thread(() -> {
            try {
                while (true) {
                    Socket peer = module.accept();
                    new Thread(() -> {
                        byte[] data = new byte[64];
                        try {
                            // Each read that returns data also records peer as modulePeer, so
                            // modulePeer holds the latest connection that sent something. The loop
                            // ends when the stream ends or fails.
                            for (int n; (n = peer.getInputStream().read(data)) > 0; modulePeer = peer)
                                events.add("module " + Arrays.toString(Arrays.copyOf(data, n)));
                        } catch (IOException e) {
                        }
                    }).start();
                }
            } catch (IOException e) {
            }
        }).start();
    }

    /** Ends the library's threads, and drops the instance so that other tests get their own. */
    @AfterClass
    public static void stopLibrary() throws Exception {
        xlw.LibraryRelease();
        // Reflection sets the static m_inst to null, so the next getInstance creates a fresh
        // instance.
        Field field = XlwDevice.class.getDeclaredField("m_inst");
        field.setAccessible(true);
        field.set(null, null);
        // Closing the server ends the accept thread through its IOException.
        module.close();
    }

    @Before
    public void setUp() {
        xlw = XlwDevice.getInstance();
        // The user id set here is the one the relay header is expected to carry.
        xlw.SetServer("127.0.0.1");
        xlw.SetUerId("10000000000");
        events.clear();
    }

    /** Answers each req_search with the replies, %s taking the request's sn. */
    static DatagramSocket responder(String... replies) throws IOException {
        // Binding 25000 fails while another responder still holds it, which is why callers close
        // it with try-with-resources.
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25000));
        new Thread(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[256], 256);
            try {
                while (true) {
                    socket.receive(packet);
                    // Splitting on "=" or "," takes the text after the first "=":
                    // "req_search:sn=7,x" gives "7". Each reply then goes back to the sender with
                    // %s replaced by that sn.
                    String sn = new String(packet.getData(), 0, packet.getLength()).split("[=,]")[1];
                    for (String reply : replies) {
                        byte[] data = String.format(reply, sn).getBytes();
                        socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException e) {
            }
        }).start();
        return socket;
    }

    /** A search that the module answers, until the library holds its address. */
    static void findTheModule() throws Exception {
        try (DatagramSocket responder = responder("rsp_search:sn=%s,mac=" + MAC + ",ver=2.1,cap=rgb")) {
            // await polls until DeviceIpGet gives the loopback address for MAC. The responder is
            // then closed, freeing port 25000 for the next search.
            xlw.DeviceSearch(300);
            await(() -> xlw.DeviceIpGet(MAC).equals("127.0.0.1"));
        }
    }

    static SocketAddress sender;

    static byte[] datagram(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        socket.receive(packet);
        // Keeps the sender's address, so the test can answer on the socket the library sent from.
        sender = packet.getSocketAddress();
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void scanAddsTheModuleOnceAsALightThatMultiChannelConnects() throws Exception {
        // The manager is wired with the protocol and with a LightManager that takes found modules
        // as lights.
        MultiChannelSocketManager manager = new MultiChannelSocketManager(RuntimeEnvironment.getApplication());
        manager.setProtocol(new NanGuangProtocol());
        LightManager lights = new LightManager(RuntimeEnvironment.getApplication(), false);
        manager.setLightManager(lights);
        manager.start(null, 0);
        List<Intent> changed = receive(SocketManager.DEVICE_CONFIG_CHANGED);
        List<Intent> stopped = receive(SocketManager.STOP_WAIT);
        // Only the last reply is a well-formed rsp_search.
        try (DatagramSocket responder = responder("rsp_search:sn=%s,ver=1,mac=ffffffffffff,cap=x",
                "rsp_search:sn=%s,mac=eeeeeeeeeeee,ver=1", "req_search:sn=%s,",
                "rsp_search:sn=%s,mac=" + MAC + ",ver=2.1,cap=rgb")) {
            assertTrue(manager.startXlwScan());
            // Waits for STOP_WAIT and for DeviceDiscover to stop running, so the counts below are
            // final.
            await(() -> stopped.size() == 1 && !DeviceDiscover.getInstance().m_runFlag);
        }
        // The search ended by timeout with exactly one config change for MAC, even though the
        // responder answers every search and sends malformed replies first.
        assertTrue(stopped.get(0).getBooleanExtra("timeout", false));
        assertEquals(1, changed.size());
        assertEquals(MAC, changed.get(0).getStringExtra("mac"));
        assertEquals(1, xlw.DeviceCount());
        Light light = lights.getLight(0);
        // The found module becomes the only light, at the module's address and port 5000.
        assertEquals(Arrays.asList(1, MAC, "127.0.0.1", 5000),
                Arrays.asList(lights.getLightCount(), light.getMacAddr(), light.getIp(), light.getPort()));
        try {
            // openSockets opens one connection, and the light counts as connected once the module
            // server accepts it. closeSockets runs even on failure.
            assertEquals(1, manager.openSockets());
            await(() -> manager.isConnected(light));
        } finally {
            manager.closeSockets();
        }
    }

    @Test
    public void smartConfigCodesThePacketInDatagramLengthsUntilItsDeadlineOrStop() throws Exception {
        List<Integer> lengths = new ArrayList<>();
        try (DatagramSocket sink = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25001))) {
            // The 5 s receive timeout makes a missing datagram fail the test instead of hanging
            // it.
            sink.setSoTimeout(5000);
            xlw.SmartConfigStart("ab", "", 100);
            while (lengths.size() < 22) {
                int length = datagram(sink).length;
                // A symbol may go out as several datagrams of the same length, so only changes of
                // length are kept. This works because no two neighbouring symbols here share a
                // length.
                if (lengths.isEmpty() || lengths.get(lengths.size() - 1) != length)
                    lengths.add(length);
            }
            // 04 x8 05 06 07 08, ssid length 2, "ab", key length 0 (as 129), CRC-8 0x13 as 1 3,
            // 09 0a 0b 0c: even positions add 156, odd ones subtract from 156.
            assertEquals(Arrays.asList(160, 152, 160, 152, 160, 152, 160, 152, 161, 150, 163, 148,
                    158, 59, 254, 27, 157, 153, 165, 146, 167, 144), lengths);
            await(() -> !ConfigWireless.sendFlag);
            // Progress counts 20 per symbol, so 22 symbols give 440. "café" is three bytes longer
            // than "ab" in UTF-8, giving 25 symbols and 500.
            assertEquals(22 * 20, xlw.SmartConfigProgressGet());
            // A name in UTF-8 (63 61 66 c3 a9): a byte over 156 at an odd position goes out too.
            xlw.SmartConfigStart("caf\u00e9", "", 100);
            await(() -> !ConfigWireless.sendFlag);
            assertEquals(25 * 20, xlw.SmartConfigProgressGet());

            // A 60 s run is stopped once progress passes 40. Progress is read 50 ms after the stop
            // and must not move in the next 200 ms.
            xlw.SmartConfigStart("studio", "secret123", 60000);
            await(() -> xlw.SmartConfigProgressGet() > 40);
            xlw.SmartConfigStop();
            Thread.sleep(50);
            int progress = xlw.SmartConfigProgressGet();
            Thread.sleep(200);
            assertEquals(progress, xlw.SmartConfigProgressGet());
        }
    }

    @Test
    public void sendsGoLocallyToAFoundModuleElseThroughTheRelay() throws Exception {
        // The listener writes received data as "mac [bytes]" and send errors as "mac sn error"
        // lines in events.
        xlw.SetXlwDeviceListener(new XlwDevice.XlwDeviceListener() {
            public void onDeviceFound(String mac, String ip, String ver, String cap) {
            }

            public void onDeviceChange(String mac, String ip) {
            }

            public void onReceive(String mac, byte[] data, int length) {
                events.add(mac + " " + Arrays.toString(Arrays.copyOf(data, length)));
            }

            public void onSendError(String mac, int sn, int error) {
                events.add(mac + " " + sn + " " + error);
            }
        });
        findTheModule();
        // DeviceUse refuses a MAC the search has not found and returns 1 for the found one.
        assertEquals(XlwDevice.ERR_DEVICE_NOT_EXIST, xlw.DeviceUse("000000000000"));
        assertEquals(1, xlw.DeviceUse(MAC));
        assertEquals(0, xlw.DoSendLocal(MAC, new byte[] {1, 2, 3}, 3));
        await(() -> events.contains("module [1, 2, 3]"));
        // The module answers "ok", which the listener gets as bytes 111 and 107. The library then
        // reports MAC as its local connection.
        modulePeer.getOutputStream().write("ok".getBytes());
        await(() -> events.contains(MAC + " [111, 107]"));
        assertEquals(MAC, xlw.DeviceLocalConnectedGet());
        // With the local connection up, DoSend goes to the module.
        assertEquals(0, xlw.DoSend(MAC, new byte[] {4}, 1));
        await(() -> events.contains("module [4]"));

        // Release forgets found modules and drops the local connection. After LibraryInit no
        // module is found, so the DoSend below goes to the relay and returns the command's sn.
        xlw.LibraryRelease();
        assertEquals(0, xlw.DeviceCount());
        await(() -> xlw.DeviceLocalConnectedGet().isEmpty());
        xlw.LibraryInit();
        try (DatagramSocket relay = new DatagramSocket(new InetSocketAddress("127.0.0.1", 26000))) {
            relay.setSoTimeout(5000);
            int sn = xlw.DoSend(MAC, new byte[] {5, 6}, 2);
            byte[] command = datagram(relay);
            // 24-byte header: 0x14, sn, the MAC's 6 bytes, the user id padded to 16 bytes.
            byte[] header = new byte[24];
            header[0] = 0x14;
            header[1] = (byte) sn;
            System.arraycopy(new byte[] {(byte) 0xa0, (byte) 0xb1, (byte) 0xc2, (byte) 0xd3,
                    (byte) 0xe4, (byte) 0xf5}, 0, header, 2, 6);
            // The 11-byte user id fills bytes 8 to 18, and the rest of its 16 bytes stay zero.
            System.arraycopy("10000000000".getBytes(), 0, header, 8, 11);
            assertArrayEquals(header, Arrays.copyOf(command, 24));
            assertArrayEquals(new byte[] {5, 6}, Arrays.copyOfRange(command, 24, command.length));
            // A second relay send is refused with -1 at this point, before the first command has
            // been answered.
            assertEquals(-1, xlw.DoSendServer(MAC, new byte[] {7}, 1));

            // The device's answer, pushed with the command's sn, twice: each push is acked with
            // 0x19, the repeat is not delivered again.
            command[0] = 0x18;
            // The answer keeps the command's header with type 0x18 and sets payload byte 25 to 9,
            // so the pushed payload is [5, 9].
            command[25] = 9;
            for (int i = 0; i < 2; i++) {
                relay.send(new DatagramPacket(command, command.length, sender));
                byte[] ack;
                // Repeats of the 0x14 command may arrive on the same socket and are skipped. The
                // first other datagram must be the 24-byte 0x19 ack.
                do
                    ack = datagram(relay);
                while (ack[0] == 0x14);
                command[0] = 0x19;
                assertArrayEquals(Arrays.copyOf(command, 24), ack);
                command[0] = 0x18;
            }
            await(() -> events.contains(MAC + " [5, 9]"));
            // Counting exact matches shows that the second push of the same sn was acked but not
            // delivered again.
            assertEquals(1, events.stream().filter(e -> e.equals(MAC + " [5, 9]")).count());

            // A payload as long as a local one may be (past 104 bytes) goes out whole.
            int offline = xlw.DoSendServer(MAC, new byte[200], 200);
            command = datagram(relay);
            assertEquals(24 + 200, command.length);
            // Answering with only the 24-byte header marked 0x1A makes the listener report
            // ERR_DEVICE_OFFLINE with that send's sn.
            command[0] = 0x1A;
            relay.send(new DatagramPacket(command, 24, sender));
            await(() -> events.contains(MAC + " " + offline + " " + XlwDevice.ERR_DEVICE_OFFLINE));

            // With a 300 ms timeout and no answer, the listener gets ERR_TIMER_OUT for that sn.
            // The timeout is then set back to 10000.
            xlw.SetSendTimerout(300);
            int unanswered = xlw.DoSendServer(MAC, new byte[] {9}, 1);
            await(() -> events.contains(MAC + " " + unanswered + " " + XlwDevice.ERR_TIMER_OUT));
            xlw.SetSendTimerout(10000);
        }

        // With the module gone a local send stays pending, and the module is busy until it ends.
        module.close();
        // The responder still reports the module at loopback, though nothing listens on 5000 now.
        findTheModule();
        assertEquals(0, xlw.DoSendLocal(MAC, new byte[] {1}, 1));
        assertEquals(XlwDevice.ERR_BUSY, xlw.DeviceUse(MAC));
        // Reopens the module on port 5000 for tests that run later and for the close in
        // stopLibrary.
        startModule();
    }
}
