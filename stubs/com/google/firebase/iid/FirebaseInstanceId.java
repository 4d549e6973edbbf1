// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid), whose real token is
// minted by Google's servers. Not the real one: the token is a random UUID made on the first call.
//
// The id is kept in memory, once per process, not in the app's preferences: saving it needs a
// Context, and the callers' getInstance() gives none (the real SDK gets one from FirebaseApp,
// which is started by a manifest provider and Google's project settings that this app does not
// have). So after each restart the app gets a new token; the callers compare it with the one in
// SettingsManager and send it to the server again (api/v2/token/upd/), which is what they do
// whenever the real token changes.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Already complete: a listener added without an executor runs on the main thread. */
    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(new InstanceIdResult(token));
    }
}
