/*
 * Drives the EsavlUpdater service end to end against TransitApiStub, which serves the JSON files
 * under stubs/transit-api/data. It checks what each run leaves behind: table rows and version
 * rows, the update-log preference, the EsavlUpdateEvents posted on the default EventBus, and the
 * next scheduled alarm. setUp starts a fresh stub and subscribes this object, so onEvent collects
 * every event, and tearDown undoes both before the next test. run hands the intent to
 * UpdateStart.runUntilStopped, and the assertions after it read what the service left.
 */
package fenteza.transport.app;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

import de.greenrobot.event.EventBus;
import fenteza.transport.app.events.EsavlUpdateEvents;
import fenteza.transport.app.helpers.DateHelpers;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.DatabaseManager;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.receivers.NetworkChangeReceiver;
import fenteza.transport.app.services.EsavlUpdater;
import transitapi.TransitApiStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EsavlUpdaterTest {
    /**
     * A relative path, resolved against the working directory, which must contain
     * stubs/transit-api/data; the same files give both the served data and the row counts the
     * tests expect.
     */
    private static final File DATA = new File("stubs/transit-api/data");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects every event posted during a test; equalVersionsNeedNoUpdate clears it so that only
     * its second run's events are inspected.
     */
    private final List<EsavlUpdateEvents> events = new ArrayList<EsavlUpdateEvents>();
    private TransitApiStub api;

    @Before
    public void setUp() throws Exception {
        // start also points the http.proxyHost and http.proxyPort system properties at this stub,
        // which is how the app's requests reach it.
        api = new TransitApiStub(DATA);
        api.start();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unsubscribes this instance so that it does not stay registered on the shared default bus
        // after its test.
        EventBus.getDefault().unregister(this);
        api.stop();
    }

    /**
     * EventBus finds subscriber methods by the name onEvent and their parameter type, so this
     * method must stay public and keep its name to receive EsavlUpdateEvents.
     */
    public void onEvent(EsavlUpdateEvents event) {
        events.add(event);
    }

    /**
     * With manual false the intent carries no "manual" extra at all;
     * autoUpdateOffStopsWithoutAsking is the only test that runs this way.
     */
    private void run(boolean manual) throws InterruptedException {
        Intent intent = new Intent(app, EsavlUpdater.class);
        UpdateStart.runUntilStopped(manual ? intent.putExtra("manual", true) : intent);
    }

    private String log() {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(LocalPrefs.ESAVL_UPDATE_LOG, "");
    }

    /**
     * Peeks at the soonest alarm on Robolectric's shadow AlarmManager, giving null when none is
     * set; the helpers call it twice and see the same alarm both times.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    /**
     * Passes when the alarm is in the future and falls between hours 4 and 11 of its day
     * inclusive, that is 04:00 to 11:59 local time; which day it falls on is not checked.
     */
    private void assertNextDayAlarm() {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm().getTriggerAtMs());
        assertTrue(alarm().getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 4 && at.get(Calendar.HOUR_OF_DAY) <= 11);
    }

    private void assertAlarmInTwoHours() {
        // Integer division truncates: an alarm set exactly 7,200,000 ms ahead reads 120, and 500
        // ms later it reads 119; the lower bound of 118 allows up to two minutes between
        // scheduling and this check.
        long minutes = (alarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000;
        assertTrue(minutes >= 118 && minutes <= 120);
    }

    /**
     * Matches on one of the event's boolean flags, for example EsavlUpdateEvents::isFailed; it is
     * false when no event arrived.
     */
    private boolean any(Predicate<EsavlUpdateEvents> flag) {
        return events.stream().anyMatch(flag);
    }

    @Test
    public void manualUpdateStoresEveryTableFromTheApi() throws Exception {
        run(true);

        SQLiteDatabase db = DatabaseManager.getInstance(app).getReadableDatabase();
        // For each act, the expected row count is the length of that act's JSON array. The table
        // name is the data set name with spaces turned into underscores, so "ROUTE STOPS" is
        // counted in ROUTE_STOPS. act[1] also serves as the failure message.
        for (String[] act : TransitApiStub.ACTS) {
            int rows = new JSONArray(new String(Files.readAllBytes(new File(DATA, act[0] + ".json").toPath()), "UTF-8")).length();
            assertEquals(act[1], rows, DatabaseUtils.queryNumEntries(db, act[1].replace(' ', '_')));
        }
        // Spot-checks one stop's name, so that non-ASCII text stored from the response must match
        // the data file exactly.
        assertEquals("ΣΥΝΤΑΓΜΑ", DatabaseUtils.stringForQuery(db, "SELECT STOP_DESCR FROM STOPS WHERE STOP_ID = 10", null));
        // After a full update no version row may keep LASTUPDATE 0; getDescr is the message, so a
        // failure names the data set.
        for (UVersions version : DatabaseManager.getInstance(app).getUVersions()) {
            assertNotEquals(version.getDescr(), 0L, version.getLASTUPDATE());
        }
        assertTrue(log().contains("ESAVL updated successfully!"));
        assertTrue(any(EsavlUpdateEvents::isUpdatedAndCompleted));
        // The current day stored here is what updatedTodayOnlySetsTheNextDayAlarm sets beforehand
        // to make a run stop early.
        assertEquals(DateHelpers.getCurrentDay(), LocalPrefs.getLast_updated_at(app));
        assertNextDayAlarm();
    }

    @Test
    public void equalVersionsNeedNoUpdate() throws Exception {
        // The first run brings every table up to the stub's versions. Resetting last_updated_at to
        // 0 keeps the second run from being treated as already done today, so it reaches the
        // version comparison.
        run(true);
        LocalPrefs.setLast_updated_at(0, app);
        events.clear();

        run(true);

        assertTrue(any(EsavlUpdateEvents::isNotNeedUpdate));
        assertFalse(any(EsavlUpdateEvents::isUpdatedAndCompleted));
        assertTrue(log().contains("ESAVL doesn't need update"));
    }

    @Test
    public void autoUpdateOffStopsWithoutAsking() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(LocalPrefs.AUTO_UPDATE_ENABLED, false).apply();

        run(false);

        assertTrue(log().contains("ESAVL auto_update_disabled"));
        assertTrue(any(EsavlUpdateEvents::isCompleted));
        // With auto-update off no alarm is scheduled at all. The version list already holds rows
        // before any update, and the first one still reads 0, so nothing was stored.
        assertNull(alarm());
        assertEquals(0L, DatabaseManager.getInstance(app).getUVersions().get(0).getLASTUPDATE());
    }

    @Test
    public void updatedTodayOnlySetsTheNextDayAlarm() throws Exception {
        LocalPrefs.setLast_updated_at(DateHelpers.getCurrentDay(), app);

        run(true);

        assertTrue(log().contains("ESAVL Service updated for today"));
        // The missing "getUVersions" text shows that the run never asked the API for versions.
        assertFalse(log().contains("getUVersions"));
        assertNextDayAlarm();
    }

    @Test
    public void noNetworkEnablesTheReceiverThatStartsTheUpdaterOnceItIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The connected NetworkInfo is kept so it can be restored later; setting the active
        // network to null is how the shadow reports no connection.
        android.net.NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PackageManager pm = app.getPackageManager();
        ComponentName receiver = new ComponentName(app, NetworkChangeReceiver.class);

        run(true);

        assertTrue(log().contains("ESAVL no internet"));
        assertTrue(any(EsavlUpdateEvents::isFailed));
        assertAlarmInTwoHours();
        // Besides the two-hour retry alarm, going offline enables NetworkChangeReceiver in the
        // package manager.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(receiver));

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // The restored network plus a CONNECTIVITY_ACTION broadcast wakes the enabled receiver;
        // idling the main looper delivers the broadcast before the checks below.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric records the started service without running it. The receiver must then have
        // disabled itself, so later network changes do not start the updater again.
        assertEquals(EsavlUpdater.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(receiver));
    }

    @Test
    public void failingApiGivesAFailedEventAndRetriesInTwoHours() throws Exception {
        // Binding port 0 and then closing the socket yields a local port with nothing listening.
        // Pointing http.proxyPort there makes every API request fail to connect while api still
        // runs, and the next setUp's start sets the property again.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));

        run(true);

        assertTrue(any(EsavlUpdateEvents::isFailed));
        // No "getUVersions received" in the log shows that the very first request failed.
        assertFalse(log().contains("getUVersions received"));
        assertAlarmInTwoHours();
    }

    @Test
    public void aTableThatFailsToStoreKeepsItsOldVersionSoTheNextRunAsksForItAgain() throws Exception {
        // The data is copied to a temporary folder so the shared files stay untouched.
        File data = Files.createTempDirectory("transit").toFile();
        for (File file : DATA.listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        // [7] is an array whose element is not an object, so storing LINES fails while the other
        // sets still load. Its changed bytes also give LINES a new CRC version in the stub.
        Files.write(new File(data, "getLines.json").toPath(), "[7]".getBytes("UTF-8"));
        // The old stub is stopped and a new one started on the copy, so the proxy properties point
        // at the new port.
        api.stop();
        api = new TransitApiStub(data);
        api.start();

        run(true);

        assertTrue(any(EsavlUpdateEvents::isFailed));
        assertTrue(log().contains("ESAVL FAILED TO UPDATE LINES"));
        for (UVersions version : DatabaseManager.getInstance(app).getUVersions()) {
            // Compares two booleans: a row has LASTUPDATE 0 exactly when it is LINES, so only the
            // failed table kept its old version.
            assertEquals(version.getDescr(), version.getDescr().equals("LINES"), version.getLASTUPDATE() == 0L);
        }
    }

    @Test
    public void storedRowsAreReplacedByKeyAndUnreadableDataIsRefused() {
        DatabaseManager db = DatabaseManager.getInstance(app);

        assertTrue(db.insertOrUpdateLines("[{\"LINE_ID\":1,\"LINE_CODE\":\"040\"}]"));
        assertTrue(db.insertOrUpdateLines("[{\"LINE_ID\":1,\"LINE_CODE\":\"041\",\"UNKNOWN\":2}]"));
        assertFalse(db.insertOrUpdateLines("[{\"LINE_ID\":2,\"LINE_CODE\":\"550\"}, 7]"));

        assertEquals("041", DatabaseUtils.stringForQuery(db.getReadableDatabase(), "SELECT group_concat(LINE_CODE) FROM LINES", null));
    }
}
