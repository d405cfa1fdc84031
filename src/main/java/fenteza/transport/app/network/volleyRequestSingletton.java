/*
 * Lazily makes one Volley RequestQueue for the process on the first getInstance and hands requests
 * to it; later calls ignore the context they pass.
 */
package fenteza.transport.app.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue.
 */
public class volleyRequestSingletton {
    private static volleyRequestSingletton instance;
    private final RequestQueue requestQueue;

    private volleyRequestSingletton(Context context) {
        // The application context lets the queue, which lives as long as the process, keep no
        // activity alive.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized volleyRequestSingletton getInstance(Context context) {
        if (instance == null) {
            instance = new volleyRequestSingletton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // add returns at once; the request runs on Volley's threads and its listeners are called
        // back on the main thread.
        requestQueue.add(request);
    }
}
