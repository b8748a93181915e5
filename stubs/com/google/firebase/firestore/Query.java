// Stand-in for Cloud Firestore's Query: equality filters, ordering and limits evaluated over the in-memory database.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String collection;
    private final List<Object[]> filters;
    private final List<Object[]> orders;
    private final long limit;
    private final boolean fromEnd;

    Query(FirebaseFirestore db, String collection) {
        this(db, collection, new ArrayList<>(), new ArrayList<>(), -1, false);
    }

    private Query(FirebaseFirestore db, String collection, List<Object[]> filters, List<Object[]> orders, long limit, boolean fromEnd) {
        this.db = db;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.fromEnd = fromEnd;
    }

    public Query whereEqualTo(String field, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[] {field, FirebaseFirestore.copy(value)});
        return new Query(db, collection, more, orders, limit, fromEnd);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[] {field, direction});
        return new Query(db, collection, filters, more, limit, fromEnd);
    }

    /**
     * No check on the argument here: 0 yields no documents and a negative value means no limit,
     * where the real limit() throws unless the limit is positive.
     */
    public Query limit(long limit) {
        return new Query(db, collection, filters, orders, limit, false);
    }

    /**
     * No orderBy is required here, but real Firestore throws IllegalStateException on get() or
     * listen for a limitToLast query without one.
     */
    public Query limitToLast(long limit) {
        return new Query(db, collection, filters, orders, limit, true);
    }

    public Task<QuerySnapshot> get() {
        return get(Source.DEFAULT);
    }

    public Task<QuerySnapshot> get(Source source) {
        boolean offline = FirebaseFirestore.offline();
        if (offline && source == Source.SERVER) {
            return Tasks.forException(new FirebaseFirestoreException(
                    "Failed to get documents from server. (However, these documents may exist in the local cache.)",
                    FirebaseFirestoreException.Code.UNAVAILABLE));
        }
        return Tasks.forResult(run(null, offline || source == Source.CACHE));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return db.listen(collection, previous -> {
            QuerySnapshot snapshot = run(previous, FirebaseFirestore.offline());
            return previous != null && snapshot.getDocumentChanges().isEmpty()
                    && previous.getDocuments().size() == snapshot.getDocuments().size() ? null : snapshot;
        }, listener);
    }

    private QuerySnapshot run(QuerySnapshot previous, boolean fromCache) {
        List<DocumentSnapshot> documents = new ArrayList<>();
        synchronized (db) {
            for (Map.Entry<String, Map<String, Object>> entry : db.documents.entrySet()) {
                int slash = entry.getKey().lastIndexOf('/');
                if (slash < 0 || !entry.getKey().substring(0, slash).equals(collection)) continue;
                DocumentSnapshot document = new DocumentSnapshot(entry.getKey().substring(slash + 1),
                        (Map<String, Object>) FirebaseFirestore.copy(entry.getValue()), fromCache);
                if (matches(document)) documents.add(document);
            }
        }
        Comparator<DocumentSnapshot> order = (a, b) -> 0;
        boolean descending = false;
        for (Object[] by : orders) {
            String field = (String) by[0];
            descending = by[1] == Direction.DESCENDING;
            Comparator<DocumentSnapshot> next = (a, b) -> compare(a.get(field), b.get(field));
            order = order.thenComparing(descending ? next.reversed() : next);
        }
        Comparator<DocumentSnapshot> byId = Comparator.comparing(DocumentSnapshot::getId);
        documents.sort(order.thenComparing(descending ? byId.reversed() : byId));
        if (limit >= 0 && documents.size() > limit) {
            int size = documents.size();
            documents = new ArrayList<>(fromEnd ? documents.subList(size - (int) limit, size) : documents.subList(0, (int) limit));
        }
        List<DocumentChange> changes = new ArrayList<>();
        for (DocumentSnapshot document : documents) {
            boolean seen = false;
            for (DocumentSnapshot old : previous == null ? new ArrayList<DocumentSnapshot>() : previous.getDocuments()) {
                seen |= old.same(document);
            }
            // Only new or altered documents become changes; a removed document adds none here,
            // while the real getDocumentChanges() also lists REMOVED entries.
            if (!seen) changes.add(new DocumentChange(document));
        }
        return new QuerySnapshot(documents, changes, new SnapshotMetadata(fromCache));
    }

    private boolean matches(DocumentSnapshot document) {
        for (Object[] filter : filters) {
            Object value = document.get((String) filter[0]);
            if (compare(value, filter[1]) != 0) return false;
        }
        for (Object[] by : orders) {
            if (document.get((String) by[0]) == null) return false;
        }
        return true;
    }

    /** Orders values as Firestore does across types: null, booleans, numbers, timestamps, strings, then the rest. */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0 || a == null) return rank;
        if (a instanceof Boolean) return ((Boolean) a).compareTo((Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return ((String) a).compareTo((String) b);
        // Lists, maps and other values are ordered by their toString() here, whereas real
        // Firestore sorts bytes, references, geopoints, arrays and maps by type and then by
        // content.
        return a.equals(b) ? 0 : a.toString().compareTo(b.toString());
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        return 5;
    }
}
