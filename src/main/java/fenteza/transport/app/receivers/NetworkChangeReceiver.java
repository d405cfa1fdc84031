/*
 * A broadcast receiver that does its work only while enabled and only once a network is connected:
 * it starts EsavlUpdater again and then disables its own component, so later network changes stop
 * reaching it until it is enabled once more.
 */
package fenteza.transport.app.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import fenteza.transport.app.services.EsavlUpdater;

import utils.MyUtils;

/**
 * Enabled by EsavlUpdater when it finds no network: once the network is back, starts the updater
 * again and disables itself.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast for a lost network is ignored and the receiver stays enabled for the next
        // one.
        if (!MyUtils.getInstance(context).isNetworkAvailable(context)) {
            return;
        }
        context.startService(new Intent(context, EsavlUpdater.class));
        // DONT_KILL_APP keeps the app's process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, NetworkChangeReceiver.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
