/*
 * Stand-in for SelvoVik's update server, which can't be had here. Run it as
 *     java stubs/UpdateServer.java LATEST PORT
 * It listens on the loopback address and answers a GET for /version2.php with LATEST as the first
 * line of the body, printing each query it gets. SelvoVik reaches it as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the address in the code stays as it is.
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        final byte[] body = (args[0] + "\n").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.createContext("/version2.php", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update server on " + server.getAddress() + ", newest version " + args[0]);
    }
}
