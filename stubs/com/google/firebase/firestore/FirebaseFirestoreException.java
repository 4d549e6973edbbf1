// Stand-in for com.google.firebase.firestore.FirebaseFirestoreException (Cloud Firestore SDK), not
// the real one. The in-memory store never fails, so nothing here raises it; listeners only name
// the type.
package com.google.firebase.firestore;

import com.google.firebase.FirebaseException;

public class FirebaseFirestoreException extends FirebaseException {

    /**
     * The real class takes a Code as well and offers getCode().
     */
    public FirebaseFirestoreException(String detailMessage) {
        super(detailMessage);
    }
}
