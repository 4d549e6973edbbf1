// Stand-in for com.google.firebase.firestore.DocumentSnapshot (Cloud Firestore SDK), not the real
// one: a copy of one document of the in-memory store in FirebaseFirestore, taken when it was read.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class DocumentSnapshot {

    private final String path;
    /** Null when the document does not exist. */
    private final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data == null ? null : new HashMap<>(data);
    }

    public boolean exists() {
        return data != null;
    }

    /** The fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : new HashMap<>(data);
    }

    /** The field's value (integers are Long), or null when the field or document is missing. */
    public Object get(String field) {
        // A dotted name is a plain key here; the real SDK reads nested fields by path.
        return data == null ? null : data.get(field);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{path=" + path + ", data=" + data + "}";
    }
}
