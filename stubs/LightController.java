// Stand-in for the light controller (a device) and its Wi-Fi module, not the real ones.
// - TCP 127.0.0.1:5000: prints each connection and each 15-byte packet it gets, decoded: light id,
//   mode, bytes 4-10, and whether the sum of bytes 4-10 and its complement hold; other bytes (sent
//   through the module library's DoSendLocal) are printed as they are.
// - UDP 127.0.0.1:25000: answers each "req_search:sn=N," with
//   "rsp_search:sn=N,mac=<MAC>,ver=1.0,cap=light" (MAC: the first argument, else 0c1d2e3f4a5b).
// - UDP 127.0.0.1:25001: takes the smart-config datagrams, whose lengths code the config packet,
//   decodes them back into the SSID and key, checks the packet's CRC-8 and prints them.
// Run on its own: java stubs/LightController.java [mac]
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LightController {
    public static void main(String[] args) throws IOException {
        String mac = args.length > 0 ? args[0] : "0c1d2e3f4a5b";
        DatagramSocket search = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25000));
        DatagramSocket config = new DatagramSocket(new InetSocketAddress("127.0.0.1", 25001));
        ServerSocket server = new ServerSocket(5000, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> answerSearch(search, mac)).start();
        new Thread(() -> decodeConfig(config)).start();
        System.out.println("light controller stand-in on 127.0.0.1: TCP 5000, UDP 25000 (search, mac "
                + mac + "), UDP 25001 (smart config)");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("connected " + peer);
        try (InputStream in = socket.getInputStream()) {
            byte[] buffer = new byte[1024];
            int count = 0;
            for (int n; (n = in.read(buffer, count, buffer.length - count)) > 0; ) {
                count += n;
                int used = 0;
                while (used < count && !((buffer[used] & 0xff) == 0xfd && count - used < 15)) {
                    int end = used + 1;
                    if ((buffer[used] & 0xff) == 0xfd) {
                        end = used + 15;
                        System.out.println(decode(Arrays.copyOfRange(buffer, used, end)));
                    } else {
                        while (end < count && (buffer[end] & 0xff) != 0xfd)
                            end++;
                        System.out.println("bytes" + hex(buffer, used, end));
                    }
                    used = end;
                }
                System.arraycopy(buffer, used, buffer, 0, count - used);
                count -= used;
            }
        } catch (IOException e) {
        }
        System.out.println("closed " + peer);
    }

    static String hex(byte[] data, int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++)
            text.append(String.format(" %02x", data[i] & 0xff));
        return text.toString();
    }

    static String decode(byte[] p) {
        short sum = 0;
        for (int i = 4; i < 11; i++)
            sum += p[i];
        int sent = ((p[11] & 0xff) << 8) | (p[12] & 0xff);
        int complement = ((p[13] & 0xff) << 8) | (p[14] & 0xff);
        boolean ok = (p[0] & 0xff) == 0xfd && sent == (sum & 0xffff) && complement == (~sum & 0xffff);
        return String.format("light %d mode %02x bytes4-10%s checksum %s",
                ((p[1] & 0xff) << 8) | (p[2] & 0xff), p[3] & 0xff, hex(p, 4, 11), ok ? "ok" : "BAD");
    }

    static void answerSearch(DatagramSocket socket, String mac) {
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        try {
            while (true) {
                socket.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
                if (!request.startsWith("req_search:sn="))
                    continue;
                String sn = request.substring(14).split(",")[0];
                if (sn.equals("0"))
                    System.out.println("search from " + packet.getSocketAddress());
                byte[] reply = ("rsp_search:sn=" + sn + ",mac=" + mac + ",ver=1.0,cap=light").getBytes();
                socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each byte of the config packet comes as about 20 datagrams of one length: at even positions
     * 156 + byte, at odd ones 156 - byte (156 + byte for a byte over 156), a zero byte counting as
     * 129. So a new length is the next byte. The packet: 04 x8, 05 06 07 08, SSID length and
     * bytes, key length and bytes, CRC-8 of those as two nibbles, 09 0a 0b 0c.
     */
    static void decodeConfig(DatagramSocket socket) {
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int last = -1;
        try {
            while (true) {
                socket.receive(packet);
                int length = packet.getLength();
                if (length == last)
                    continue;
                last = length;
                int value = length > 156 ? length - 156 : 156 - length;
                bytes.write(value == 129 ? 0 : value);
                byte[] b = bytes.toByteArray();
                int n = b.length;
                if (n >= 4 && b[n - 4] == 5 && b[n - 3] == 6 && b[n - 2] == 7 && b[n - 1] == 8)
                    bytes.reset();
                else if (n >= 4 && b[n - 4] == 9 && b[n - 3] == 10 && b[n - 2] == 11 && b[n - 1] == 12) {
                    bytes.reset();
                    int ssid = b[0] & 0xff;
                    if (n < ssid + 8 || n != ssid + (b[ssid + 1] & 0xff) + 8) {
                        System.out.println("smart config: a packet of bad length");
                        continue;
                    }
                    int key = b[ssid + 1] & 0xff;
                    int crc = (b[n - 6] << 4) | b[n - 5];
                    System.out.printf("smart config from %s: ssid \"%s\" key \"%s\" crc %s%n",
                            packet.getAddress().getHostAddress(),
                            new String(b, 1, ssid, StandardCharsets.UTF_8),
                            new String(b, ssid + 2, key, StandardCharsets.UTF_8),
                            crc8(b, n - 6) == crc ? "ok" : "BAD");
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** CRC-8, polynomial x^8+x^2+x+1 taken bit-reversed (0xe0), starting from 0. */
    static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xe0 : crc >>> 1;
        }
        return crc;
    }
}
