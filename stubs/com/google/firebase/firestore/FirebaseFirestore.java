// Stand-in for Cloud Firestore's FirebaseFirestore (not served by the registries here): an in-memory database per
// process. Snapshot listeners get the current result at once and again after every write that changes it, on the
// main looper. Setting (system property): dorravex.firestore.offline=true makes reads come from the cache
// (isFromCache) and get(Source.SERVER) fail with UNAVAILABLE. Host hook: failListeners(path, code) fails the listeners
// of a document or collection path as the backend/network would, until called again with a null code.
package com.google.firebase.firestore;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    private final Application app;
    final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Watch<?>> watches = new ArrayList<>();
    private final Map<String, FirebaseFirestoreException.Code> failing = new TreeMap<>();

    private FirebaseFirestore(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseFirestore getInstance() {
        Application app = ActivityThread.currentApplication();
        // A new, empty database replaces the held one whenever the current Application differs
        // from the one it was made for; the real getInstance() instead keeps its instance per
        // default FirebaseApp.
        if (instance == null || instance.app != app) instance = new FirebaseFirestore(app);
        return instance;
    }

    /**
     * Here any path is taken unchecked, while the real collection() throws on a null path or on
     * one with an even number of segments.
     */
    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized void write(String path, Map<String, Object> data) {
        documents.put(path, (Map<String, Object>) copy(data));
        for (Watch<?> watch : new ArrayList<>(watches)) watch.check();
    }

    /** Calls listener with read(previous) now and after each write, whenever read gives a snapshot (not null). */
    synchronized <T> ListenerRegistration listen(String path, UnaryOperator<T> read, EventListener<T> listener) {
        Watch<T> watch = new Watch<>(path, read, listener);
        watches.add(watch);
        if (failing.containsKey(path)) watch.fail(failing.get(path));
        else watch.check();
        return watch;
    }

    /**
     * The backend/network fails every snapshot listener of the document or collection at path with code: each gets
     * the error once and nothing after. Listeners added there later fail the same way until code is null.
     */
    public synchronized void failListeners(String path, FirebaseFirestoreException.Code code) {
        if (code == null) {
            failing.remove(path);
            return;
        }
        failing.put(path, code);
        for (Watch<?> watch : new ArrayList<>(watches)) if (watch.path.equals(path)) watch.fail(code);
    }

    static boolean offline() {
        return Boolean.getBoolean("dorravex.firestore.offline");
    }

    /** A deep copy in the types Firestore hands back: whole numbers as Long, Float as Double, Date as Timestamp. */
    static Object copy(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) out.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
            return out;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object item : (List<?>) value) out.add(copy(item));
            return out;
        }
        return value;
    }

    private final class Watch<T> implements ListenerRegistration {
        private final String path;
        private final UnaryOperator<T> read;
        private final EventListener<T> listener;
        private final Handler main = new Handler(Looper.getMainLooper());
        private volatile boolean active = true;
        private T last;

        Watch(String path, UnaryOperator<T> read, EventListener<T> listener) {
            this.path = path;
            this.read = read;
            this.listener = listener;
        }

        void check() {
            T snapshot = read.apply(last);
            if (snapshot == null) return;
            last = snapshot;
            main.post(() -> {
                if (active) listener.onEvent(snapshot, null);
            });
        }

        void fail(FirebaseFirestoreException.Code code) {
            watches.remove(this);
            FirebaseFirestoreException error = new FirebaseFirestoreException("Listen for " + path + " failed: " + code, code);
            main.post(() -> {
                if (active) listener.onEvent(null, error);
            });
        }

        @Override
        public void remove() {
            active = false;
            synchronized (FirebaseFirestore.this) {
                watches.remove(this);
            }
        }
    }
}
