/*
 * Runs a full manual timetable update the way Android would: starts TransitApiStub on the folder
 * named by the transit.data property or its default, runs EsavlUpdater until it stops itself, and
 * stops the server even when the run throws. It then prints the update log read straight from its
 * preference key and the row count of every app table listed in sqlite_master. runUntilStopped is
 * public and static so other runs can start the service the same way.
 */
package fenteza.transport.app;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import fenteza.transport.app.model.data.DatabaseManager;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.services.EsavlUpdater;
import transitapi.TransitApiStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: runs a timetable update by hand in Robolectric against the transit API
 * stand-in, then prints the update log and the rows of each table. The stand-in serves
 * -Dtransit.data, or the sample data in stubs/transit-api/data.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateStart {

    @Test
    public void start() throws Exception {
        TransitApiStub api = new TransitApiStub(new File(System.getProperty("transit.data", "stubs/transit-api/data")));
        api.start();
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EsavlUpdater.class);
            // The boolean extra "manual" travels with the start intent to EsavlUpdater.
            runUntilStopped(intent.putExtra("manual", true));
        } finally {
            // In finally so the server is stopped even when the update run throws.
            api.stop();
        }
        System.out.println("Update log:");
        System.out.print(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString(LocalPrefs.ESAVL_UPDATE_LOG, ""));
        System.out.println("Rows:");
        // With the same application context getInstance keeps one helper, so this opens the same
        // database file the update wrote.
        SQLiteDatabase db = DatabaseManager.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // Sorted by name so the printout is stable; the LIKE filters drop Android's
        // android_metadata and SQLite's own tables.
        Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'android_%' AND name NOT LIKE 'sqlite_%' ORDER BY name", null);
        while (tables.moveToNext()) {
            System.out.println(tables.getString(0) + " " + DatabaseUtils.queryNumEntries(db, tables.getString(0)));
        }
        tables.close();
    }

    /**
     * Starts EsavlUpdater as Android does and runs the main looper until the service has stopped
     * itself, for 60 seconds at most.
     */
    public static EsavlUpdater runUntilStopped(Intent intent) throws InterruptedException {
        // create then startCommand with flags 0 and start id 1 runs onCreate and onStartCommand on
        // the main thread, as startService would.
        ServiceController<EsavlUpdater> controller = Robolectric.buildService(EsavlUpdater.class, intent)
                .create().startCommand(0, 1);
        // The 60 s cap keeps a service that never stops itself from hanging the run; the service
        // is then returned still running.
        long end = System.currentTimeMillis() + 60000;
        while (!shadowOf(controller.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
            // Idling the main looper runs work posted back from other threads, such as Volley's
            // response deliveries, which the service needs to go on; the 20 ms sleep gives those
            // threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return controller.get();
    }
}
