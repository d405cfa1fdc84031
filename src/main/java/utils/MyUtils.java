/*
 * A lazily made shared instance with one connectivity check; getInstance ignores its context, and
 * the check uses only the context passed to it.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class MyUtils {
    private static MyUtils instance;

    public MyUtils() {
    }

    public static synchronized MyUtils getInstance(Context context) {
        if (instance == null) {
            instance = new MyUtils();
        }
        return instance;
    }

    /**
     * Whether the device has a connected network.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, and a network still
        // connecting counts as unavailable.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
