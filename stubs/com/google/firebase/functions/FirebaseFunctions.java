// Stand-in for Firebase Functions' client (not served by the registries here): each call POSTs {"data": ...}
// to <origin>/<name> on a background thread, with the signed-in user's ID token; the origin is the system
// property dorravex.functions.origin.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseFunctions {
    /** The setting: origin (scheme://host:port[/path]) the callables are posted under. */
    public static final String ORIGIN_PROPERTY = "dorravex.functions.origin";

    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    final Executor executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "functions-call");
        thread.setDaemon(true);
        return thread;
    });

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(this, name);
    }

    /** Runs one call on the calling (background) thread and returns the decoded result. */
    Object post(String name, Object data) throws Exception {
        String origin = System.getProperty(ORIGIN_PROPERTY);
        if (origin == null) {
            throw new FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null,
                    new FirebaseNetworkException(ORIGIN_PROPERTY + " is not set"));
        }
        String token = null;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            try {
                token = Tasks.await(user.getIdToken(false)).getToken();
            } catch (ExecutionException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
        }
        // Data goes out through JSONObject.wrap, so a Long is a plain JSON number; the real client
        // sends a Long as an object tagged with the protobuf Int64Value @type and its digits as a
        // string.
        String body = new JSONObject().put("data", JSONObject.wrap(data)).toString();
        int status;
        String reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(origin + "/" + name).openConnection();
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(70_000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            reply = in == null ? "" : read(in);
        } catch (SocketTimeoutException e) {
            throw new FirebaseFunctionsException("DEADLINE_EXCEEDED", FirebaseFunctionsException.Code.DEADLINE_EXCEEDED, null, e);
        } catch (IOException e) {
            throw new FirebaseFunctionsException("UNAVAILABLE", FirebaseFunctionsException.Code.UNAVAILABLE, null,
                    new FirebaseNetworkException(String.valueOf(e.getMessage())));
        }
        JSONObject json;
        try {
            json = new JSONObject(reply);
        } catch (JSONException e) {
            throw new FirebaseFunctionsException("Response is not valid JSON object (HTTP " + status + ").",
                    FirebaseFunctionsException.Code.INTERNAL, null);
        }
        JSONObject error = json.optJSONObject("error");
        if (error != null) {
            FirebaseFunctionsException.Code code;
            try {
                code = FirebaseFunctionsException.Code.valueOf(error.optString("status"));
            } catch (IllegalArgumentException e) {
                code = FirebaseFunctionsException.Code.INTERNAL;
            }
            throw new FirebaseFunctionsException(error.optString("message", code.name()), code, decode(error.opt("details")));
        }
        // An HTTP 4xx or 5xx reply without an error object (or without a JSON body) ends as
        // INTERNAL here; the real client takes the code from the HTTP status first, for example
        // 404 as NOT_FOUND.
        if (status >= 400 || !json.has("result")) {
            throw new FirebaseFunctionsException("Response is missing data field (HTTP " + status + ").",
                    FirebaseFunctionsException.Code.INTERNAL, null);
        }
        return decode(json.get("result"));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** JSON value -> Map / List / Number / String / Boolean / null. */
    static Object decode(Object value) throws JSONException {
        // An object tagged with the protobuf Int64Value or UInt64Value @type stays a plain map
        // here, whereas the real client decodes it to a Long.
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(decode(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
