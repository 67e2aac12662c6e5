/*
 * Stand-in for the marketplace's REST API server, which can't be had here. Plain Java on the JDK's
 * own HTTP server, no dependencies. State lives in memory, seeded from stubs/server/data.json
 * (another file: system property stubserver.data). Paths are those of com.galmetra.util.Url, all
 * under one base address B: B+"oauth/token", B+"rest/boat/...", B+"rest/internal/...", B+"cmp/...",
 * B+"graphql", B+"dsa", B+"counter". Each resource family has its own file (UserApi, SearchApi,
 * AdApi, ContactApi, WebApi); this class holds the routing and the request/response plumbing.
 * Start: java -cp target/test-classes stubserver.ApiServer <port>   (listens on 127.0.0.1)
 * The app reaches it through the system property galmetra.api_base_url (see com.galmetra.util.Url).
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {
    private final HttpServer http;
    private final Store store;
    private final List<Object[]> routes = new ArrayList<>();

    private ApiServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    /** Starts on 127.0.0.1 at the given port (0: a free one). */
    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, Store.load(System.getProperty("stubserver.data", "stubs/server/data.json")));
        server.store.base = server.baseUrl();
        UserApi.routes(server, server.store);
        SearchApi.routes(server, server.store);
        AdApi.routes(server, server.store);
        ContactApi.routes(server, server.store);
        WebApi.routes(server, server.store);
        http.createContext("/", server::handle);
        stubserver.sdk.SdkServer.mount(http, "/sdk");
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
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

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** Registers a handler for a method and a path pattern (the path without its leading "/"). */
    void route(String method, String pathRegex, Handler h) {
        routes.add(new Object[]{method, Pattern.compile(pathRegex), h});
    }

    /** An error answer: the status code and the JSON body. */
    static final class ApiError extends RuntimeException {
        final int code;
        final Object body;

        ApiError(int code, Object body) {
            super(String.valueOf(body));
            this.code = code;
            this.body = body;
        }

        /** The OAuth style body {"error", "error_description"} the app reads. */
        static ApiError of(int code, String error, String description) {
            return new ApiError(code, Json.obj("status", String.valueOf(code), "error", error, "error_description", description));
        }
    }

    /** A non-JSON or non-200 answer. */
    static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final String location;

        Res(int code, String type, byte[] body, String location) {
            this.code = code;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Res json(int code, Object body) {
            return new Res(code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8), null);
        }

        static Res html(String page) {
            return new Res(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8), null);
        }
    }

    /** One request: method, path groups, query, headers and body. */
    static final class Req {
        final String method;
        final String[] groups;
        final Map<String, String> query;
        final Headers headers;
        final byte[] raw;

        Req(String method, String[] groups, Map<String, String> query, Headers headers, byte[] raw) {
            this.method = method;
            this.groups = groups;
            this.query = query;
            this.headers = headers;
            this.raw = raw;
        }

        String group(int n) {
            return groups[n];
        }

        String q(String name) {
            return query.getOrDefault(name, "");
        }

        String text() {
            return new String(raw, StandardCharsets.UTF_8);
        }

        /** The JSON object body; a missing or malformed one is a 400. */
        Map<String, Object> json() {
            Map<String, Object> m = Json.map(Json.tryParse(text()));
            if (m == null) throw ApiError.of(400, "invalid_request", "Body must be a JSON object");
            return m;
        }

        /** Fields of a url-encoded form or of a multipart body (files excluded). */
        Map<String, String> form() {
            String type = String.valueOf(headers.getFirst("Content-Type"));
            if (!type.startsWith("multipart/")) return parseQuery(text());
            Map<String, String> m = new LinkedHashMap<>();
            for (Part p : parts()) if (p.filename == null) m.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            return m;
        }

        /** The parts of a multipart/form-data body. */
        List<Part> parts() {
            List<Part> out = new ArrayList<>();
            Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(headers.getFirst("Content-Type")));
            if (!bm.find()) return out;
            String all = new String(raw, StandardCharsets.ISO_8859_1);
            String sep = "--" + bm.group(1);
            int at = all.indexOf(sep);
            while (at >= 0) {
                int start = at + sep.length();
                if (all.startsWith("--", start)) break;
                int next = all.indexOf(sep, start);
                if (next < 0) break;
                String part = all.substring(start, next);
                int split = part.indexOf("\r\n\r\n");
                if (split >= 0) {
                    String head = part.substring(0, split);
                    String body = part.substring(split + 4);
                    if (body.endsWith("\r\n")) body = body.substring(0, body.length() - 2);
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                    Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                    out.add(new Part(name.find() ? name.group(1) : "", file.find() ? file.group(1) : null,
                            body.getBytes(StandardCharsets.ISO_8859_1)));
                }
                at = next;
            }
            return out;
        }
    }

    static final class Part {
        final String name, filename;
        final byte[] data;

        Part(String name, String filename, byte[] data) {
            this.name = name;
            this.filename = filename;
            this.data = data;
        }
    }

    /** Splits "a=1&b=2" into decoded pairs; a repeated key joins its values with ",". */
    static Map<String, String> parseQuery(String q) {
        Map<String, String> m = new LinkedHashMap<>();
        if (q == null || q.isEmpty()) return m;
        for (String pair : q.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
            m.merge(k, v, (a, b) -> a + "," + b);
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            String path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
            path = decode(path.replace("+", "%2B"));
            String method = ex.getRequestMethod().toUpperCase();
            byte[] raw = readAll(ex.getRequestBody());
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            Object out = null;
            boolean pathKnown = false, done = false;
            for (Object[] r : routes) {
                Matcher m = ((Pattern) r[1]).matcher(path);
                if (!m.matches()) continue;
                pathKnown = true;
                if (!r[0].equals(method)) continue;
                String[] groups = new String[m.groupCount() + 1];
                for (int g = 0; g <= m.groupCount(); g++) groups[g] = m.group(g);
                synchronized (store) {
                    out = ((Handler) r[2]).handle(new Req(method, groups, query, ex.getRequestHeaders(), raw));
                }
                done = true;
                break;
            }
            if (!done) throw pathKnown ? ApiError.of(405, "method_not_allowed", method + " not allowed on /" + path)
                    : ApiError.of(404, "not_found", "No resource /" + path);
            res = out instanceof Res ? (Res) out : Res.json(200, out);
        } catch (ApiError e) {
            res = Res.json(e.code, e.body);
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, Json.obj("status", "500", "error", "server_error", "error_description", String.valueOf(e)));
        }
        if (res.location != null) ex.getResponseHeaders().set("Location", res.location);
        ex.getResponseHeaders().set("Content-Type", res.type);
        ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(res.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
        return bo.toByteArray();
    }
}
