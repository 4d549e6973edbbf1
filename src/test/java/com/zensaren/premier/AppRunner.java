package com.zensaren.premier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.zensaren.premier.manager.CoreDataManager;
import com.zensaren.premier.manager.SettingsManager;
import com.zensaren.premier.services.MyApplication;
import com.zensaren.premier.ui.activites.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import schoolapi.SchoolApiServer;

/**
 * Runs the app as its host does: starts the stand-ins, launches SplashActivity, and follows every
 * activity that the app starts, so that the test sees the screen in front.
 */
public class AppRunner {

    public SchoolApiServer server;
    public Activity front;
    /** Every activity the runner built, so that those the app finishes get destroyed as on a device. */
    private final List<ActivityController<? extends Activity>> built = new ArrayList<>();

    /** Starts the school server stand-in and seeds the Firestore stand-in from stubs/data.json. */
    public AppRunner() throws Exception {
        FirebaseFirestore.clearAll();
        server = SchoolApiServer.start();
    }

    /**
     * Stores what LoginActivity.parseLoginResponse stores for a parent with one active child of
     * school 8, office 1, with the school's domain: the app then starts logged in.
     */
    public void storeLogin(int parent, int child, String name) {
        SettingsManager settings = new SettingsManager(RuntimeEnvironment.getApplication());
        settings.setFbDomain(server.getDomain());
        settings.setIdParentUser(parent);
        settings.setTheme(0);
        settings.setHasLogin(true);
        settings.setIdChildUser(child);
        settings.setIdSchool(8);
        settings.setIdBranchOffice(1);
        settings.setChildName(name);
        settings.setChildStatus("S");
        settings.setAvatarStatus("S");
        // The local database gets the same child, school, office and statuses as the settings.
        new CoreDataManager(RuntimeEnvironment.getApplication()).insertChild(child, 8, 1, name, "S", "S", "S");
    }

    /** The app's one Volley queue, which MyApplication keeps private. */
    public static RequestQueue requestQueue() throws ReflectiveOperationException {
        Method getQueue = MyApplication.class.getDeclaredMethod("getRequestQueue");
        // setAccessible is needed because getRequestQueue is private.
        getQueue.setAccessible(true);
        return (RequestQueue) getQueue.invoke(MyApplication.getInstance());
    }

    /** From now on, the URL of each request that the app queues (the queue tells on the main thread). */
    public List<String> recordRequests() throws ReflectiveOperationException {
        final List<String> urls = new ArrayList<>();
        // The listener runs on the main thread, so the list fills only while the looper runs; read
        // it after idle or waitFor.
        requestQueue().addRequestEventListener((Request<?> request, int event) -> {
            // Only the queued event counts, so each request is recorded once, whether it then
            // succeeds or fails.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) urls.add(request.getUrl());
        });
        return urls;
    }

    /** How many of the recorded URLs end with the path. */
    public static long count(List<String> urls, String path) {
        // The match is on the end of the URL, so a query string after the path keeps a request
        // from counting.
        return urls.stream().filter(url -> url.endsWith(path)).count();
    }

    public void stop() {
        server.stop();
    }

    /** A fresh launch from the launcher activity, past the splash delay. */
    public Activity launch() {
        front = build(SplashActivity.class, null);
        // This moves the looper clock 800 ms ahead; a splash delay longer than that would leave
        // the splash in front.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        return follow();
    }

    /**
     * Logs in from a fresh launch as a user does: once the offices have come, types the user and
     * password, picks the spinner row (0 nothing selected, 1 North Campus, 2 South Campus), taps
     * sign in and waits until the login screen finishes; returns the screen then in front
     * (StatsActivity, or BlockedActivity for a blocked parent).
     */
    public Activity login(String user, String password, final int officeRow) {
        final Activity login = launch();
        final Spinner spinner = login.findViewById(R.id.planets_spinner);
        // The count includes the "nothing selected" row, so row 2 needs a count of 3.
        waitFor(() -> spinner.getCount() > officeRow);
        ((TextView) login.findViewById(R.id.email)).setText(user);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        spinner.setSelection(officeRow);
        // Idling lets the selection listener run before the tap.
        idle();
        login.findViewById(R.id.email_sign_in_button).performClick();
        return waitFor(login::isFinishing);
    }

    /** Builds the activity through its resumed state and keeps it to be destroyed once finished. */
    public <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(type) : Robolectric.buildActivity(type, intent);
        built.add(controller);
        return controller.setup().get();
    }

    /** Destroys each built activity that has finished, as the system does after finish(). */
    public void destroyFinished() {
        for (ActivityController<? extends Activity> controller : built) {
            Activity activity = controller.get();
            // The isDestroyed check keeps a controller from being destroyed twice, since built is
            // never pruned.
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Opens every activity started since the last call, the last one ending in front. */
    public Activity follow() {
        destroyFinished();
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            // Intents for other apps or with no component are taken off the queue and skipped.
            if (next.getComponent() == null
                    || !next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue;
            }
            try {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                front = build(type, next);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each build lets anything that screen starts on creation be picked up in
            // this same loop.
            idle();
        }
        return front;
    }

    /** Runs the main looper's due tasks. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (Volley answers on its own threads and posts
     * to the main looper), then follows any activity started meanwhile.
     */
    public Activity waitFor(BooleanSupplier condition) {
        // The 10 s limit is wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + front.getClass().getSimpleName());
            }
            pause(20);
        }
        return follow();
    }

    /** Lets the app work for the given time, for what has nothing to wait on. */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pause(20);
        }
        return follow();
    }

    private void pause(long millis) {
        // Idling before and after the sleep runs what the Volley threads posted during it before
        // the condition is checked again.
        idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        idle();
    }
}
