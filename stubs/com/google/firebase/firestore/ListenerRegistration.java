// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore SDK), not the
// real one.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    /** Stops the listener; an event already posted to the main thread is not delivered. */
    void remove();
}
