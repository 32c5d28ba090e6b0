/*
 * Stand-in for the four key shops' feed servers (www.scdkey.com, www.cdkeys.com, hrkgame.com,
 * www.gamivo.com), which can't be reached from here. It serves the file, in a folder, named by the
 * request's first path segment, the query ignored, and 404 when there is no such file.
 */
package feeds;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class FeedServer {

    /** Starts it on a free loopback port over dir; gives the value for the system property "feeds". */
    public static String start(File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath().substring(1).split("/")[0]);
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }
}
