package com.zensaren.premier.services;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * The application object named in the manifest. It keeps itself as the shared instance, owns the
 * one Volley queue every screen posts to, and starts Fresco before any screen shows an image.
 */
public class MyApplication extends Application {

    private static MyApplication mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line runs.
        mInstance = this;
        Fresco.initialize(this);
    }

    /**
     * synchronized only guards the read; the field is written once, in onCreate.
     */
    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    /**
     * The queue is made on first use, with the application context so it outlives every screen.
     */
    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // The first add creates the queue.
        getRequestQueue().add(req);
    }
}
