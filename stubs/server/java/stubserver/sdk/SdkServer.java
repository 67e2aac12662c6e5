/*
 * Stand-in for the server of the in-house audience SDK (com.welredor.android), which can't be had
 * here. Plain JDK HTTP handlers, no dependencies; state lives in memory. Mounted under a prefix
 * (the app's stand-in server uses "/sdk"), it serves:
 *   GET  script                      the segment script the SDK's engine runs
 *   GET  config                      the workspace's settings
 *   POST identify                    {userId, aliases:[{tag,identity}]} -> {welredorId, thirdPartyData}
 *   POST users/{id}/properties       {properties} -> {welredorId, properties}
 *   GET  users/{id}                  {welredorId, aliases:{tag:identity}, properties}
 *   GET  users/{id}/events?since=ms  the user's events after since, oldest first
 *   POST users/{id}/events           [events] stored for the user
 *   POST errors                      an error report;  GET errors: the reports received
 * Every request must name its workspace (header X-Workspace-Id).
 */
package stubserver.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class SdkServer {

    /** Query ids, segments and rules of the script follow the engine's contract: query_ids, init, process_events, update_environment. */
    static final String SCRIPT = """
            /*! v1.0.0 boat marketplace segments */
            var COUNTED = {
              searcher: { segment: 1001, min: 1, test: function (e) { return e.name === "page_view" && e.properties.page === "SearchResult"; } },
              engaged: { segment: 1002, min: 3, test: function (e) { return e.name === "page_view"; } }
            };
            var KNOWN_SEGMENT = 1003, LOOKALIKE_SEGMENT = 1004;
            var states = {};
            var env = { sessionId: null, traits: {}, entities: {} };

            function query_ids() { return ["searcher", "engaged", "known", "lookalike"]; }

            function merge(environment) {
              for (var key in environment) if (environment[key] !== null) env[key] = environment[key];
            }

            function member(id) {
              if (COUNTED[id]) return states[id].data.count >= COUNTED[id].min;
              if (id === "known") return !!(env.traits.aliases && env.traits.aliases.email_md5);
              var score = 0, own = env.traits["1p"] || {};
              for (var model in env.entities) {
                var weights = env.entities[model]["1p"] || {};
                for (var segment in weights) if (own[segment]) score += weights[segment];
              }
              return score >= 0.5;
            }

            function refresh(all) {
              var delta = {}, changed = false, ids = query_ids();
              for (var i = 0; i < ids.length; i++) {
                var id = ids[i], before = JSON.stringify(states[id]);
                var segment = COUNTED[id] ? COUNTED[id].segment : (id === "known" ? KNOWN_SEGMENT : LOOKALIKE_SEGMENT);
                states[id].segments = member(id) ? [segment] : [];
                if (all || JSON.stringify(states[id]) !== before) { delta[id] = states[id]; changed = true; }
              }
              if (changed) on_state_change(JSON.stringify(delta));
            }

            function count(events) {
              for (var i = 0; i < events.length; i++) {
                var e = events[i];
                if (!e.name) { on_errors("Event " + e.id + " has no name"); continue; }
                for (var id in COUNTED) if (COUNTED[id].test(e)) states[id].data.count++;
              }
            }

            function init(queryStates, environment, history) {
              merge(environment);
              states = {};
              var ids = query_ids(), rebuild = false;
              for (var i = 0; i < ids.length; i++) {
                states[ids[i]] = queryStates[ids[i]] || { segments: [], data: { count: 0 } };
                rebuild = rebuild || !queryStates[ids[i]];
              }
              if (rebuild) count(history);
              refresh(true);
            }

            function process_events(events) { count(events); refresh(false); }

            function update_environment(environment) { merge(environment); refresh(false); }
            """;

    static final String CONFIG = "{\"eventsCacheSizeLimit\":500,\"errorQuotaPeriodInSeconds\":3600,\"errorQuotaLimit\":10,"
            + "\"lookalikeModels\":[{\"id\":\"boat_buyers\",\"weights\":{\"1001\":0.6,\"1002\":0.4}}]}";

    private final Map<String, String> aliasOwners = new TreeMap<>();
    private final Map<String, Map<String, String>> userAliases = new TreeMap<>();
    private final Map<String, Map<String, Object>> userProperties = new TreeMap<>();
    private final Map<String, List<Object>> userEvents = new TreeMap<>();
    private final List<Object> errors = new ArrayList<>();

    private SdkServer() {
    }

    public static void mount(HttpServer http, String prefix) {
        SdkServer server = new SdkServer();
        http.createContext(prefix + "/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath().substring(prefix.length() + 1);
                server.handle(exchange, exchange.getRequestMethod() + " " + path);
            } catch (RuntimeException e) {
                send(exchange, 400, error(400, String.valueOf(e.getMessage())));
            } finally {
                exchange.close();
            }
        });
    }

    private synchronized void handle(HttpExchange exchange, String route) throws IOException {
        if (exchange.getRequestHeaders().getFirst("X-Workspace-Id") == null) {
            send(exchange, 401, error(401, "No workspace"));
            return;
        }
        String[] parts = route.split("/");
        if (route.equals("GET script")) {
            exchange.getResponseHeaders().set("Content-Type", "application/javascript");
            send(exchange, 200, SCRIPT);
        } else if (route.equals("GET config")) {
            send(exchange, 200, CONFIG);
        } else if (route.equals("POST identify")) {
            send(exchange, 200, Json.write(identify(Json.object(body(exchange)))));
        } else if (route.equals("POST errors")) {
            Map<String, Object> report = Json.object(body(exchange));
            if (!(report.get("errorMessage") instanceof String)) {
                send(exchange, 400, error(400, "errorMessage is required"));
                return;
            }
            errors.add(report);
            send(exchange, 204, null);
        } else if (route.equals("GET errors")) {
            send(exchange, 200, Json.write(errors));
        } else if (parts.length == 2 && parts[0].equals("GET users")) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("welredorId", parts[1]);
            user.put("aliases", userAliases.getOrDefault(parts[1], Map.of()));
            user.put("properties", userProperties.getOrDefault(parts[1], Map.of()));
            send(exchange, 200, Json.write(user));
        } else if (parts.length == 3 && parts[0].equals("POST users") && parts[2].equals("properties")) {
            Map<String, Object> properties = userProperties.computeIfAbsent(parts[1], id -> new TreeMap<>());
            properties.putAll(Json.object(Json.object(body(exchange)).get("properties")));
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("welredorId", parts[1]);
            answer.put("properties", properties);
            send(exchange, 200, Json.write(answer));
        } else if (parts.length == 3 && parts[0].equals("POST users") && parts[2].equals("events")) {
            userEvents.computeIfAbsent(parts[1], id -> new ArrayList<>()).addAll(Json.list(Json.parse(body(exchange))));
            send(exchange, 204, null);
        } else if (parts.length == 3 && parts[0].equals("GET users") && parts[2].equals("events")) {
            String query = exchange.getRequestURI().getQuery();
            long since = query != null && query.startsWith("since=") ? Long.parseLong(query.substring(6)) : 0;
            List<Object> events = new ArrayList<>();
            for (Object event : userEvents.getOrDefault(parts[1], List.of())) {
                if (((Number) Json.object(event).get("time")).longValue() > since) events.add(event);
            }
            events.sort(Comparator.comparingLong(event -> ((Number) Json.object(event).get("time")).longValue()));
            send(exchange, 200, Json.write(events));
        } else {
            send(exchange, 404, error(404, "No such endpoint: " + route));
        }
    }

    /** The user is the one any of the aliases already belongs to, else the one the device names; all the aliases join it. */
    private Map<String, Object> identify(Map<String, Object> body) {
        List<Object> aliases = Json.list(body.get("aliases"));
        String userId = (String) body.get("userId");
        for (Object alias : aliases) {
            String owner = aliasOwners.get(key(Json.object(alias)));
            if (owner != null) {
                userId = owner;
                break;
            }
        }
        Map<String, String> known = userAliases.computeIfAbsent(userId, id -> new TreeMap<>());
        for (Object item : aliases) {
            Map<String, Object> alias = Json.object(item);
            aliasOwners.put(key(alias), userId);
            known.put((String) alias.get("tag"), (String) alias.get("identity"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("welredorId", userId);
        answer.put("thirdPartyData", Map.of("aliases", new ArrayList<>(known.keySet())));
        return answer;
    }

    private static String key(Map<String, Object> alias) {
        return alias.get("tag") + ":" + alias.get("identity");
    }

    private static String error(int code, String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        return Json.write(error);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
