// Stand-in for the office backend (see README): a JDK HTTP server on 127.0.0.1 with the doors and the
// Google accounts it is given. Its tokens last an hour, and it logs each request with its answer.
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfficeBackend {
    private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000;
    private static final Pattern DOOR_OPEN = Pattern.compile("/api/door/(\\d+)/open");

    private final Map<Integer, String> doorSecrets;
    private final Set<String> googleIdTokens;
    private final Map<String, Long> tokenExpiries = new ConcurrentHashMap<>();
    private final HttpServer server;
    /** Each request as its path and answer, e.g. "/api/door/12/open 204" for door 12 opened. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public OfficeBackend(int port, Map<Integer, String> doorSecrets, Set<String> googleIdTokens) throws IOException {
        this.doorSecrets = doorSecrets;
        this.googleIdTokens = googleIdTokens;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokenExpiries.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        return token;
    }

    private boolean isValid(String token) {
        return token != null && tokenExpiries.getOrDefault(token, 0L) > System.currentTimeMillis();
    }

    private static String field(JsonObject body, String name) {
        return body != null && body.has(name) ? body.get(name).getAsString() : null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        Matcher door = DOOR_OPEN.matcher(path);
        int status;
        if (path.equals("/api/user/login/google")) {
            status = googleIdTokens.contains(auth) && auth.equals(field(body, "idToken")) ? 200 : 401;
        } else if (path.equals("/api/user/extend")) {
            status = isValid(auth) ? 200 : 401;
            if (status == 200)
                tokenExpiries.remove(auth);
        } else if (door.matches()) {
            String secret = doorSecrets.get(Integer.valueOf(door.group(1)));
            status = !isValid(auth) ? 401 : secret == null ? 404 : !secret.equals(field(body, "secret")) ? 403 : 204;
        } else {
            status = 404;
        }
        log.add(path + " " + status);
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        String token = issueToken();
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("expiresAt", tokenExpiries.get(token));
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
