// Stand-in for the robot's Wi-Fi module (a device). Start: java stubs/WifiModule.java <version>
package stubs;

import java.io.InputStream;
import java.net.*;

public class WifiModule {

    public static volatile String version;

    public static void main(String[] args) throws Exception {
        version = args[0];
        DatagramSocket socket = new DatagramSocket(12002);
        while (true) {
            DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
            socket.receive(p);
            String cmd = new String(p.getData(), 0, p.getLength()).trim();
            String reply = cmd.startsWith("version:?") ? "version:" + version + ","
                    : cmd.startsWith("upgrade:") ? "upgrade:" + fetch(cmd.substring(8)) : null;
            if (reply != null) socket.send(new DatagramPacket(reply.getBytes(), reply.length(), p.getSocketAddress()));
        }
    }

    private static String fetch(String url) {
        long n = 0;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = c.getInputStream()) {
                n = in.readAllBytes().length;
            }
            return c.getResponseCode() == 200 && n > 0 && n == c.getContentLengthLong() ? "ok" : "fail";
        } catch (Exception e) {
            return "fail";
        } finally {
            System.out.println(url + ": " + n + " bytes");
        }
    }
}
