// Stand-in for com.google.firebase.firestore.CollectionReference (Cloud Firestore SDK), not the
// real one: it only names a collection of the in-memory store in FirebaseFirestore.
package com.google.firebase.firestore;

public class CollectionReference {

    private final String collectionPath;

    CollectionReference(String collectionPath) {
        this.collectionPath = collectionPath;
    }

    public DocumentReference document(String documentPath) {
        // No path check here; the real SDK throws on a null or empty id.
        return new DocumentReference(collectionPath + "/" + documentPath);
    }
}
