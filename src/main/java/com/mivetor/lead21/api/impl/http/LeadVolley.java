/*
 * Holds one Volley RequestQueue for the whole process. The first getInstance call builds it from
 * the application context; later calls return that same instance whatever context they pass.
 * addToRequestQueue hands each request to that shared queue.
 */
package com.mivetor.lead21.api.impl.http;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class LeadVolley {

    private static LeadVolley sInstance;

    private RequestQueue mRequestQueue;

    private LeadVolley(Context context) {
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized LeadVolley getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LeadVolley(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
