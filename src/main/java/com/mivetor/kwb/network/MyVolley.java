/*
 * Holds one process-wide RequestQueue, created lazily from the application context, and an
 * ImageLoader backed by an in-memory bitmap cache. getInstance and newInstance are synchronized on
 * the class and share sInstance. newInstance reuses the current queue, creating one through
 * getInstance first if none exists, so queued requests carry over while previously cached bitmaps
 * are dropped.
 */
package com.mivetor.kwb.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's request queue and image loader. newInstance keeps the queue and drops the image cache.
 */
public class MyVolley {

    private static MyVolley sInstance;

    private RequestQueue mRequestQueue;

    private ImageLoader mImageLoader;

    private MyVolley(RequestQueue queue) {
        mRequestQueue = queue;
        mImageLoader = new ImageLoader(queue, new ImageLoader.ImageCache() {
            // With LruCache's default entry size of one, this holds at most 60 bitmaps and evicts
            // the least recently used one.
            private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(60);

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }
        });
    }

    public static synchronized MyVolley getInstance(Context context) {
        if (sInstance == null) {
            // The application context keeps the long-lived queue from holding on to an activity.
            sInstance = new MyVolley(Volley.newRequestQueue(context.getApplicationContext()));
        }
        return sInstance;
    }

    public static synchronized MyVolley newInstance(Context context) {
        sInstance = new MyVolley(getInstance(context).mRequestQueue);
        return sInstance;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        mRequestQueue.add(req);
    }
}
