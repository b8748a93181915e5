// Stand-in for Cloud Firestore's DocumentSnapshot: a document's id and fields as read at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;
import java.util.Map;
import java.util.Objects;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;
    private final SnapshotMetadata metadata;

    DocumentSnapshot(String id, Map<String, Object> data, boolean fromCache) {
        this.id = id;
        this.data = data;
        this.metadata = new SnapshotMetadata(fromCache);
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return data != null;
    }

    public Map<String, Object> getData() {
        return data;
    }

    /** The field's value; a dotted name reaches into nested maps. */
    public Object get(String field) {
        Object value = data;
        for (String part : field.split("\\.")) {
            if (!(value instanceof Map)) return null;
            value = ((Map<?, ?>) value).get(part);
        }
        return value;
    }

    public <T> T get(String field, Class<T> valueType) {
        Object value = get(field);
        // Only an exact instance passes; Firebase's get(field, Class) maps values through its
        // class mapper, so a Map field can become a POJO there but throws here.
        if (value != null && !valueType.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + valueType.getName());
        }
        return valueType.cast(value);
    }

    public String getString(String field) {
        return get(field, String.class);
    }

    public Timestamp getTimestamp(String field) {
        return get(field, Timestamp.class);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    boolean same(DocumentSnapshot other) {
        return id.equals(other.id) && Objects.equals(data, other.data);
    }
}
