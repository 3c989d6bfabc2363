// Stand-in for the light controller (a device), not the real one. It listens on TCP
// 127.0.0.1:5000, prints each connection and each 15-byte packet it gets, decoded: light id,
// mode, bytes 4-10, and whether the sum of bytes 4-10 and its complement hold.
// Run on its own: java stubs/LightController.java
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LightController {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(5000, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("light controller stand-in on 127.0.0.1:5000");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("connected " + peer);
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] packet = new byte[15];
            while (true) {
                in.readFully(packet);
                System.out.println(decode(packet));
            }
        } catch (IOException e) {
            System.out.println("closed " + peer);
        }
    }

    static String decode(byte[] p) {
        short sum = 0;
        StringBuilder fields = new StringBuilder();
        for (int i = 4; i < 11; i++) {
            sum += p[i];
            fields.append(String.format(" %02x", p[i] & 0xff));
        }
        int sent = ((p[11] & 0xff) << 8) | (p[12] & 0xff);
        int complement = ((p[13] & 0xff) << 8) | (p[14] & 0xff);
        boolean ok = (p[0] & 0xff) == 0xfd && sent == (sum & 0xffff) && complement == (~sum & 0xffff);
        return String.format("light %d mode %02x bytes4-10%s checksum %s",
                ((p[1] & 0xff) << 8) | (p[2] & 0xff), p[3] & 0xff, fields, ok ? "ok" : "BAD");
    }
}
