// Stand-in for com.google.firebase.firestore.ListenerRegistration (Cloud Firestore SDK), not the
// real one.
package com.google.firebase.firestore;

public interface ListenerRegistration {
}
