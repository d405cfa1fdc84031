/*
 * Owns the app's SQLite timetable through a single SQLiteOpenHelper per application. onCreate
 * builds every table from SCHEMA and seeds a version row of 0 for each VERSIONED name; onUpgrade
 * drops everything and rebuilds, so any change of DATABASE_VERSION wipes the stored data and
 * versions. Each insertOrUpdate method loads one data set's JSON through insertOrReplace, and
 * updateUVersions records a version separately; recording it only after a load answered true keeps
 * a failed load from being marked current. The data methods synchronize on the one instance, so
 * loads and version writes never interleave.
 */
package fenteza.transport.app.model.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.UVersions;

/**
 * The offline timetable: one table a data set of the transit API, its columns named as the
 * API's JSON fields, and UVERSIONS with the version of each data set that is stored.
 */
public class DatabaseManager extends SQLiteOpenHelper {
    private static final String TAG = "DatabaseManager";

    /**
     * Each statement's third word is its table name, which onUpgrade splits out to drop the table,
     * so new entries must keep the "CREATE TABLE NAME (" form. The primary keys decide what
     * insertOrReplace overwrites: in ROUTE_STOPS a second row with the same ROUTE_ID and RS_ORDER
     * replaces the first.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE LINES (LINE_ID INTEGER PRIMARY KEY, LINE_CODE TEXT, LINE_DESCR TEXT)",
            "CREATE TABLE STOPS (STOP_ID INTEGER PRIMARY KEY, STOP_DESCR TEXT, STOP_LAT REAL, STOP_LNG REAL)",
            "CREATE TABLE ROUTES (ROUTE_ID INTEGER PRIMARY KEY, LINE_ID INTEGER, ROUTE_DESCR TEXT, ROUTE_TYPE INTEGER)",
            "CREATE TABLE ROUTE_STOPS (ROUTE_ID INTEGER, STOP_ID INTEGER, RS_ORDER INTEGER, PRIMARY KEY (ROUTE_ID, RS_ORDER))",
            "CREATE TABLE MASTERLINES (ML_ID INTEGER PRIMARY KEY, ML_CODE TEXT, ML_DESCR TEXT)",
            "CREATE TABLE MASTERLINES_DETAIL (ML_ID INTEGER, LINE_ID INTEGER, PRIMARY KEY (ML_ID, LINE_ID))",
            "CREATE TABLE SCHED_CATS (SDC_CODE INTEGER PRIMARY KEY, SDC_DESCR TEXT)",
            "CREATE TABLE SCHED_SERIES (SDS_CODE INTEGER PRIMARY KEY, ML_ID INTEGER, SDC_CODE INTEGER)",
            "CREATE TABLE SCHED_LINE_CATS (ML_ID INTEGER, SDC_CODE INTEGER, LINE_ID INTEGER, PRIMARY KEY (ML_ID, SDC_CODE, LINE_ID))",
            "CREATE TABLE SCHED_ENTRIES (SDE_CODE INTEGER PRIMARY KEY, SDS_CODE INTEGER, LINE_ID_GR TEXT, SDE_START1 TEXT)",
            "CREATE TABLE UVERSIONS (UV_DESCR TEXT PRIMARY KEY, UV_LASTUPDATELONG INTEGER)"
    };

    /** The data sets whose versions EsavlUpdater compares; each starts at version 0. */
    private static final String[] VERSIONED = {"LINES", "STOPS", "ROUTES", "ROUTE STOPS", "MASTERLINES",
            "MASTERLINES_DETAIL", "SCHED_CATS", "SCHED_SERIES", "SCHED_ENTRIES"};

    /**
     * Replaced by getInstance when it is asked for another application context.
     */
    private static DatabaseManager instance;
    /**
     * Always the application context, so the helper keeps no activity alive and getInstance can
     * compare it by identity.
     */
    private final Context context;

    private DatabaseManager(Context context) {
        // Name and version come from ApplicationController; opening a file stored at a lower
        // version runs onUpgrade.
        super(context, ApplicationController.DATABASE_NAME, null, ApplicationController.DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The one manager of the given context's application.
     */
    public static synchronized DatabaseManager getInstance(Context context) {
        // Comparing application contexts makes every caller in one process share one helper, while
        // a different application context closes the old helper before a new one is made.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            if (instance != null) {
                instance.close();
            }
            instance = new DatabaseManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves no
        // half-built schema.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
        // updateUVersions only updates and never inserts, so these seeded rows are what let a data
        // set's version be recorded at all.
        for (String descr : VERSIONED) {
            ContentValues values = new ContentValues();
            values.put("UV_DESCR", descr);
            values.put("UV_LASTUPDATELONG", 0L);
            db.insert("UVERSIONS", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String sql : SCHEMA) {
            // split(" ")[2] takes the name from each statement, e.g. "LINES" from "CREATE TABLE
            // LINES (...)"; IF EXISTS lets an older file lack some tables.
            db.execSQL("DROP TABLE IF EXISTS " + sql.split(" ")[2]);
        }
        // Rebuilding reseeds every version at 0, so nothing stored before the upgrade counts as
        // current.
        onCreate(db);
    }

    public synchronized List<UVersions> getUVersions() {
        List<UVersions> versions = new ArrayList<UVersions>();
        // No ORDER BY, so callers must match versions by descr, not by position; an empty table
        // gives an empty list.
        Cursor cursor = getReadableDatabase().query("UVERSIONS",
                new String[]{"UV_DESCR", "UV_LASTUPDATELONG"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                UVersions version = new UVersions();
                version.setDescr(cursor.getString(0));
                version.setLASTUPDATE(cursor.getLong(1));
                versions.add(version);
            }
        } finally {
            // Closed in finally so a failing read leaves no open cursor.
            cursor.close();
        }
        return versions;
    }

    /**
     * Stores the version of a data set that has a row in UVERSIONS.
     */
    public synchronized void updateUVersions(UVersions version) {
        ContentValues values = new ContentValues();
        values.put("UV_LASTUPDATELONG", version.getLASTUPDATE());
        // The update count is ignored: a descr with no row leaves the table unchanged and raises
        // no error.
        getWritableDatabase().update("UVERSIONS", values, "UV_DESCR = ?", new String[]{version.getDescr()});
    }

    /**
     * Each wrapper only names its table, so the JSON field names must equal that table's column
     * names exactly, case included, or those fields are not stored.
     */
    public boolean insertOrUpdateLines(String json) {
        return insertOrReplace("LINES", json);
    }

    public boolean insertOrUpdateStops(String json) {
        return insertOrReplace("STOPS", json);
    }

    public boolean insertOrUpdateRoutes(String json) {
        return insertOrReplace("ROUTES", json);
    }

    public boolean insertOrUpdateRouteStops(String json) {
        return insertOrReplace("ROUTE_STOPS", json);
    }

    public boolean insertOrUpdateMASTERLINES(String json) {
        return insertOrReplace("MASTERLINES", json);
    }

    public boolean insertOrUpdateMASTERLINESDetails(String json) {
        return insertOrReplace("MASTERLINES_DETAIL", json);
    }

    public boolean insertOrUpdateSchedCats(String json) {
        return insertOrReplace("SCHED_CATS", json);
    }

    public boolean insertOrUpdateSchedSeries(String json) {
        return insertOrReplace("SCHED_SERIES", json);
    }

    public boolean insertOrUpdateSchedEntries(String json) {
        return insertOrReplace("SCHED_ENTRIES", json);
    }

    public boolean insertOrUpdateSchedLineCats(String json) {
        return insertOrReplace("SCHED_LINE_CATS", json);
    }

    /**
     * Stores each object of a JSON array as a row of the table, replacing the row with the same
     * key, all or nothing; a field that the table has no column for is left out. Answers false
     * when the array could not be read or stored.
     */
    private synchronized boolean insertOrReplace(String table, String json) {
        SQLiteDatabase db = getWritableDatabase();
        // Everything until setTransactionSuccessful is rolled back by endTransaction if any step
        // throws, so a bad object midway leaves the table as it was and the rows commit together
        // or not at all.
        db.beginTransaction();
        try {
            JSONArray rows = new JSONArray(json);
            // Limit "0" returns no rows but still reports the table's column names, which choose
            // the JSON fields to store; an unknown table throws here and so answers false.
            Cursor empty = db.query(table, null, null, null, null, null, null, "0");
            String[] columns = empty.getColumnNames();
            empty.close();
            // An empty array stores nothing and still answers true.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                for (String column : columns) {
                    // A column the object lacks is left out, and since a replace deletes the old
                    // row first, that column comes back NULL rather than keeping its old value.
                    if (row.has(column)) {
                        // Values go in as text and SQLite's column affinity turns "12" into the
                        // integer 12 in an INTEGER column; an explicit JSON null stores NULL,
                        // whereas getString would give the text "null".
                        values.put(column, row.isNull(column) ? null : row.getString(column));
                    }
                }
                // CONFLICT_REPLACE swaps out a row with the same key, e.g. a second LINE_ID 5
                // overwrites the first; rows no longer in the JSON are kept.
                db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // Only marks the work to commit; endTransaction in the finally does the commit.
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            // Malformed JSON, an element that is not an object or a SQLite error all end here: the
            // error is logged, false is answered, and the finally's endTransaction rolls back.
            Log.e(TAG, "could not store " + table, e);
            return false;
        } finally {
            db.endTransaction();
        }
    }
}
