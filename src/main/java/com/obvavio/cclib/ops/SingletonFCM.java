package com.obvavio.cclib.ops;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Process-wide holder for a single Volley request queue.
 */
public class SingletonFCM {
    private static SingletonFCM instance;
    private RequestQueue requestQueue;
    private Context ctx;
    private SingletonFCM(Context context) {
        ctx = context;
        requestQueue = getRequestQueue();

    }

    public static synchronized SingletonFCM getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept, and contexts passed later are ignored.
            instance = new SingletonFCM(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        try {
            // The queue is built lazily. If creation throws, null is returned and
            // addToRequestQueue drops the request.
            if (requestQueue == null) {
                requestQueue = Volley.newRequestQueue(ctx);
            }
        } catch (Exception ex)  {}
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        try {
            getRequestQueue().add(req);
        } catch (Exception ex)  {}
    }
}
