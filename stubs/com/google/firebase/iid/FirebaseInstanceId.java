// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid), whose real token is
// minted by Google's servers. Not the real one: the token is a random UUID made once per install
// and kept in the app's own preferences file "instance_id".
//
// The callers' getInstance() gives no Context (the real SDK gets one from FirebaseApp, which a
// manifest provider and Google's project settings start), so the application is found through
// ActivityThread.currentApplication(), as on a device.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** Already complete: a listener added without an executor runs on the main thread. */
    public Task<InstanceIdResult> getInstanceId() {
        SharedPreferences preferences = application().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String token = preferences.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString("token", token).apply();
        }
        // The real task completes only after a server call and can fail; this one never fails.
        return Tasks.forResult(new InstanceIdResult(token));
    }

    private static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
