// Stand-in for com.google.firebase.firestore.DocumentReference (Cloud Firestore SDK), not the real
// one: it reads, writes and listens to one document of the in-memory store in FirebaseFirestore.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /**
     * The document as it is now. The task is already complete, so a listener added without an
     * executor runs on the main thread, as with the real SDK; a missing document is a success
     * whose snapshot does not exist.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(FirebaseFirestore.read(path));
    }

    /**
     * Replaces the whole document with data. Every listener of the document hears the new
     * snapshot on the main thread, also when the data did not change.
     */
    public Task<Void> set(Map<String, Object> data) {
        // Applied at once; the real task completes only when the server acknowledges the write.
        FirebaseFirestore.write(path, data);
        return Tasks.forResult(null);
    }

    /**
     * The listener hears the document as it is now, then after each set(), always on the main
     * thread and never with an error, until remove() or FirebaseFirestore.clearAll().
     */
    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return FirebaseFirestore.listen(path, listener);
    }
}
