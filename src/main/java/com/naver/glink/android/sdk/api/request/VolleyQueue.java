/*
 * Keeps a single Volley RequestQueue for the whole process, created on the first getInstance call
 * and reused afterwards. getInstance is synchronized, so two threads cannot both create a queue.
 * Building it from the application context keeps the queue from holding on to an activity.
 */
package com.naver.glink.android.sdk.api.request;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the process, made on first use from the application context.
 */
public class VolleyQueue {

    private static VolleyQueue instance;

    private final RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context);
        }
        return instance;
    }

    public static RequestQueue getRequestQueue(Context context) {
        return getInstance(context).getRequestQueue();
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
