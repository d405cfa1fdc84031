/*
 * Custom Application that starts crash reporting, the default font and local preferences when the
 * process starts. It exposes the application context through a static field and creates analytics
 * trackers lazily. It also holds process-wide constants and mutable static flags, such as isOASTH,
 * isOASA and MasterLinesNotUsedForUI, which adapters read while binding rows.
 */
package fenteza.transport.app.application;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.android.volley.RequestQueue;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;

import fenteza.oasa.oasa_pilot224.R;
import fenteza.transport.app.model.data.LocalPrefs;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class ApplicationController extends Application {
    public final String TAG = getClass().getSimpleName();
    public String font = "fonts/Arimo-Regular.ttf";
    public static final String DATABASE_NAME = "data.db";
    public static final int DATABASE_VERSION = 1;
    public static boolean directionsEsavl = false;
    public static final boolean directionsHidden = true;
    public static final boolean directionsEnabled = false;
    public static final boolean directionsInHouse = false;
    /**
     * Operator switches read by AdapterScheds; when both are false, a leading zero is stripped
     * from master line codes.
     */
    public static boolean isOASTH = false;
    public static boolean isOASA = false;
    public static final String WebServer = "http://transit-api.example/api/";
    public static final String getRouteStops = "getRouteStops";
    public static final String getStops = "getStopsW";
    public static final String getSched_entries = "getSched_entriesW";
    public static final String getSched_series = "getSched_series";
    public static final String getSched_line_cats = "getSched_line_cats";
    public static final String getSched_Cats = "getSched_Cats";
    public static final String getRoute_Detail = "getRoute_Detail";
    public static final String getLines = "getLines";
    public static final String getRoutes = "getRoutes";
    public static final String getMasterlines =  "getMasterlines";
    public static final String getMasterlinesDetails =  "getMasterlinesDetails";
    public static boolean isIndexableListViewShown = false;
    public static boolean isFundingShown = false;
    public static boolean isReminderEnabled = false;

    private RequestQueue mRequestQueue;
    private static ApplicationController sInstance;
    public LocalPrefs localPrefs;
    private static Context mContext;
    private boolean firstInstall;
    public static boolean GCMENabled = false;
    /**
     * When true, AdapterScheds compares schedule line ids with the user's selected line instead of
     * the master line code.
     */
    public static boolean MasterLinesNotUsedForUI = true;
    /**
     * Cache of trackers keyed by name, filled on first request so each name gets at most one
     * Tracker.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    public enum TrackerName {
	  	APP_TRACKER // Tracker used only in this app.
    }

    public ApplicationController() {
    }
    /**
     * Only sets the static context; the object built here is separate from the Application
     * instance Android creates through the no-argument constructor.
     */
    public ApplicationController(Context ctx) {
	  mContext = ctx;
    }

    /**
     * Gets the default {@link Tracker} for this {@link Application}.
     * @return tracker
     */
    synchronized public Tracker getAppTracker() {
  	  return getTracker(TrackerName.APP_TRACKER);
    }

    /**
     * Reached through the synchronized getAppTracker, so two threads cannot both find the key
     * missing and build duplicate trackers.
     */
    private Tracker getTracker(TrackerName trackerId) {
	  if (!mTrackers.containsKey(trackerId)) {
         GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
         GoogleAnalytics.getInstance(this).enableAutoActivityReports(this);
	  	 Tracker t =null;
	  	 // Only APP_TRACKER is built from the app_tracker XML; any other name would store and
	  	 // return null.
	  	 if (trackerId == TrackerName.APP_TRACKER){
	  		 t = analytics.newTracker(R.xml.app_tracker);
	  	 }

	      mTrackers.put(trackerId, t);
	    }
	    return mTrackers.get(trackerId);
	 }

    /**
     * Builds the instance lazily on first call and also overwrites mContext with the application
     * context of the given one.
     */
    public static ApplicationController getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new ApplicationController(ctx.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must install here, before onCreate, so classes in secondary dex files can be
        // loaded during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // From here on, getContext returns this Application.
        mContext = this;
        // Set up Crashlytics
        Crashlytics crashlyticsKit = new Crashlytics.Builder().disabled(false).build();
        // Initialize Fabric with Crashlytics.
        Fabric.with(this, crashlyticsKit);
        // Sets the default typeface from the font field, read through the fontPath attribute.
        CalligraphyConfig.initDefault(font, R.attr.fontPath);
        // Runs on every process start, after mContext has been set just above.
        LocalPrefs.setInitializedForCurrentVersionOnce(mContext);
    }
    /**
     * Returns null until onCreate or getInstance has assigned the context.
     */
    public static Context getContext(){
        return mContext;
    }
}
