// Stand-in for the Wi-Fi module's cloud relay (a server that passes commands on to the modules),
// not the real one. It listens on UDP 127.0.0.1:26000 for the module library's commands
// (XlwDevice.DoSendServer): a 24-byte header (0x14, sn, the module's 6-byte MAC, the user id in 16
// bytes) and the payload. It prints each command and answers it:
// - a MAC given as an argument counts as offline: the answer is the header with 0x1a;
// - else the module "answers" with the command's payload (a stand-in has no module behind it),
//   pushed as 0x18 with the command's sn and MAC; the library acks each push with 0x19 (printed).
// Run on its own: java stubs/CloudRelay.java [offline-mac ...]
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

public class CloudRelay {
    public static void main(String[] args) throws IOException {
        List<String> offline = Arrays.asList(args);
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 26000));
        System.out.println("cloud relay stand-in on UDP 127.0.0.1:26000, offline: " + offline);
        DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        while (true) {
            socket.receive(packet);
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            if (data.length < 24) {
                System.out.println("short datagram of " + data.length + " bytes from " + packet.getSocketAddress());
                continue;
            }
            StringBuilder mac = new StringBuilder();
            for (int i = 2; i < 8; i++)
                mac.append(String.format("%02x", data[i] & 0xff));
            int sn = data[1] & 0xff;
            StringBuilder payload = new StringBuilder();
            for (int i = 24; i < data.length; i++)
                payload.append(String.format(" %02x", data[i] & 0xff));
            if (data[0] == 0x19) {
                System.out.printf("ack of push sn %d for %s%n", sn, mac);
            } else if (data[0] != 0x14) {
                System.out.printf("message %02x sn %d for %s ignored%n", data[0], sn, mac);
            } else {
                String user = new String(data, 8, 16).replace("\0", "");
                boolean down = offline.contains(mac.toString());
                System.out.printf("command sn %d for %s from user %s:%s -> %s%n", sn, mac, user, payload,
                        down ? "offline (1a)" : "pushed back (18)");
                data[0] = (byte) (down ? 0x1a : 0x18);
                socket.send(new DatagramPacket(data, down ? 24 : data.length, packet.getSocketAddress()));
            }
        }
    }
}
