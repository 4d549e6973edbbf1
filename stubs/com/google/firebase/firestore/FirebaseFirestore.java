// Stand-in for com.google.firebase.firestore.FirebaseFirestore (Cloud Firestore SDK), which no
// registry here serves and whose service is Google's. This is not the real SDK: it keeps the
// documents in memory, one store per process, keyed "collection/id".
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The entry point: getInstance().collection(name).document(id). The store is static, so every
 * instance and every screen sees the same documents; loadJson seeds it and clearAll empties it
 * (Robolectric tests share the process, so each test starts from clearAll).
 */
public class FirebaseFirestore {

    private static final FirebaseFirestore instance = new FirebaseFirestore();

    /** Document data by "collection/id"; a missing key is a document that does not exist. */
    private static final Map<String, Map<String, Object>> documents = new HashMap<>();
    /** Snapshot listeners by "collection/id". */
    private static final Map<String, List<Registration>> listeners = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        // Needs no FirebaseApp; the real getInstance() throws when the default app was not
        // initialized.
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        // No path check; the real SDK throws on a null path or one with an even number of
        // segments.
        return new CollectionReference(collectionPath);
    }

    /**
     * Writes every document of a JSON object shaped {"collection": {"id": {field: value}}}, e.g.
     * {"schools": {"8": {...}}, "users": {...}, "branchOffices": {...}}, as set() does (listeners
     * hear it). Documents not named are left as they are. Integer numbers are kept as Long and
     * JSON null as null, as Firestore returns them.
     */
    public static void loadJson(String json) throws JSONException {
        JSONObject collections = new JSONObject(json);
        Iterator<String> collectionNames = collections.keys();
        while (collectionNames.hasNext()) {
            String collectionName = collectionNames.next();
            JSONObject collectionDocuments = collections.getJSONObject(collectionName);
            Iterator<String> ids = collectionDocuments.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject fields = collectionDocuments.getJSONObject(id);
                Map<String, Object> data = new HashMap<>();
                Iterator<String> names = fields.keys();
                while (names.hasNext()) {
                    String name = names.next();
                    Object value = fields.get(name);
                    if (value == JSONObject.NULL) {
                        value = null;
                    } else if (value instanceof Integer || value instanceof Long) {
                        value = ((Number) value).longValue();
                    }
                    data.put(name, value);
                }
                instance.collection(collectionName).document(id).set(data);
            }
        }
    }

    /** Removes every document and every listener; events already posted are not delivered. */
    public static void clearAll() {
        synchronized (documents) {
            documents.clear();
            for (List<Registration> registrations : listeners.values()) {
                for (Registration registration : registrations) {
                    registration.active = false;
                }
            }
            listeners.clear();
        }
    }

    static DocumentSnapshot read(String path) {
        synchronized (documents) {
            return new DocumentSnapshot(path, documents.get(path));
        }
    }

    /** Replaces the document and posts the new snapshot to each of its listeners on main. */
    static void write(String path, Map<String, Object> data) {
        synchronized (documents) {
            // Only a shallow copy: a nested map or list stays shared with the caller, unlike the
            // real SDK, which converts the data at once.
            documents.put(path, new HashMap<>(data));
            List<Registration> registrations = listeners.get(path);
            if (registrations != null) {
                DocumentSnapshot snapshot = read(path);
                for (Registration registration : registrations) {
                    deliver(registration, snapshot);
                }
            }
        }
    }

    /** Adds the listener and posts it the document as it is now, as the real first event. */
    static ListenerRegistration listen(String path, EventListener<DocumentSnapshot> listener) {
        synchronized (documents) {
            Registration registration = new Registration(path, listener);
            List<Registration> registrations = listeners.get(path);
            if (registrations == null) {
                registrations = new ArrayList<>();
                listeners.put(path, registrations);
            }
            registrations.add(registration);
            deliver(registration, read(path));
            return registration;
        }
    }

    private static void deliver(final Registration registration, final DocumentSnapshot snapshot) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A listener removed after the post hears nothing more, as with the real SDK.
                if (registration.active) {
                    registration.listener.onEvent(snapshot, null);
                }
            }
        });
    }

    private static class Registration implements ListenerRegistration {
        final String path;
        final EventListener<DocumentSnapshot> listener;
        volatile boolean active = true;

        Registration(String path, EventListener<DocumentSnapshot> listener) {
            this.path = path;
            this.listener = listener;
        }

        @Override
        public void remove() {
            synchronized (documents) {
                active = false;
                List<Registration> registrations = listeners.get(path);
                if (registrations != null) {
                    registrations.remove(this);
                }
            }
        }
    }
}
