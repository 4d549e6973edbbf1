// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid), not the real one: it
// carries the id made by the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

public class InstanceIdResult {

    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    /**
     * The real result also gives getId(), the instance id.
     */
    public String getToken() {
        return token;
    }
}
