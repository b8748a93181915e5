// Stand-in for the product's backend (its callable functions are not rebuilt here): a plain HTTP server on
// 127.0.0.1 that answers each callable name with the result or error its host registered (NOT_FOUND when
// none) and records every request; start() points the Functions setting (dorravex.functions.origin) at it.
package backend;

import com.google.firebase.functions.FirebaseFunctions;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalBackend {
    /** One received call: callable name, its data (org.json value) and the bearer token (null if none). */
    public static final class Request {
        public final String name;
        public final Object data;
        public final String token;

        Request(String name, Object data, String token) {
            this.name = name;
            this.data = data;
            this.token = token;
        }

        @Override
        public String toString() {
            return name + " " + data + (token == null ? "" : " (token " + token + ")");
        }
    }

    private final Map<String, String> replies = new ConcurrentHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private HttpServer server;

    /** Starts on an ephemeral port, sets the Functions origin setting and returns the origin. */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        String origin = origin();
        System.setProperty(FirebaseFunctions.ORIGIN_PROPERTY, origin);
        return origin;
    }

    public synchronized String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The callable answers {"result": result}; result is any JSON-able value (Map, List, JSONObject, ...). */
    public void reply(String name, Object result) {
        replies.put(name, json("result", JSONObject.wrap(result)));
    }

    /** The callable answers {"error": {"status", "message", "details"}}. */
    public void fail(String name, String status, String message, Object details) {
        replies.put(name, error(status, message, details));
    }

    /** Every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    private static String error(String status, String message, Object details) {
        try {
            JSONObject error = new JSONObject().put("status", status).put("message", message);
            if (details != null) error.put("details", JSONObject.wrap(details));
            return json("error", error);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static String json(String key, Object value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        // The token is only recorded and never checked, while a callable function verifies it and
        // answers a bad one with UNAUTHENTICATED.
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Object data;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            data = new JSONObject(body.toString("UTF-8")).opt("data");
        } catch (JSONException e) {
            // A body that is not a JSON object is recorded with null data and still answered, as
            // is one without data, while callable functions reject both with INVALID_ARGUMENT.
            data = null;
        }
        synchronized (requests) {
            requests.add(new Request(name, data, token));
        }
        String reply = replies.get(name);
        if (reply == null) reply = error("NOT_FOUND", "No reply registered for " + name, null);
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Every error is answered with HTTP 400 here, while callable functions send the HTTP code
        // that matches the error's status, such as 404 for NOT_FOUND.
        exchange.sendResponseHeaders(reply.startsWith("{\"error\"") ? 400 : 200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
