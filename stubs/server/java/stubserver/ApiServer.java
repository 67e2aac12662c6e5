/*
 * Stand-in for the marketplace's REST API server, which can't be had here. Plain Java on the JDK's
 * own HTTP server, no dependencies. State lives in memory, seeded from stubs/server/data.json.
 * Start: java -cp <classes> stubserver.ApiServer <port>   (listens on 127.0.0.1)
 * The app reaches it through the system property galmetra.api_base_url (see com.galmetra.util.Url).
 */
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public final class ApiServer {
    private final HttpServer http;

    private ApiServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one). */
    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.start();
        return new ApiServer(http);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address the app's Url builds every endpoint from. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in server on " + server.baseUrl());
    }
}
