/*
 * Runs as a started Android service that compares the server's per-table version stamps with the
 * ones stored locally, then downloads and stores every table whose stamp differs. Control goes
 * from onStartCommand into start(), which checks the auto-update, wifi, once-per-day, database and
 * network conditions and then requests the server's version list. compareLocalVersionsWithWeb then
 * sends one request per changed table, and an AsyncDBUpdateData task writes each response to the
 * database. The shared counters numberOfItemsToUpdate and numberOfItemsFailedToUpdate track
 * outstanding and failed tables, and ckeckUpdateProcess ends the run when the first reaches zero.
 * Every exit stops the service and schedules its next start through setAlarmForEsavlUpdater, and
 * progress is reported as EsavlUpdateEvents on the default EventBus and as lines in LocalPrefs'
 * update log.
 */
package fenteza.transport.app.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.events.EsavlUpdateEvents;
import fenteza.transport.app.helpers.DateHelpers;
import fenteza.transport.app.helpers.NetworkHelpers;
import fenteza.transport.app.helpers.NumbersHelper;
import fenteza.transport.app.model.UVersions;
import fenteza.transport.app.model.data.DatabaseManager;
import fenteza.transport.app.model.data.LocalPrefs;
import fenteza.transport.app.network.volleyRequestSingletton;
import fenteza.transport.app.receivers.NetworkChangeReceiver;

import utils.GZipRequest;
import utils.MyUtils;

/**
 * Not bindable, since onBind returns null, so it runs only from start intents, including the one
 * fired by the alarm it schedules for itself.
 */
public class EsavlUpdater extends Service {

    private ApplicationController myApp;

    /**
     * Number of table updates still outstanding. It goes up once per dispatched download and down
     * when that download's request fails or its database task finishes or is cancelled;
     * ckeckUpdateProcess treats zero as the end of the run.
     */
    int numberOfItemsToUpdate;
    /**
     * Tables whose download or database write failed in this run. Any non-zero value at the end
     * makes ckeckUpdateProcess report failure and retry in two hours instead of recording today's
     * date.
     */
    private int numberOfItemsFailedToUpdate;


    /**
     * One task reference per table; each is replaced when that table's response arrives and the
     * task is started at once.
     */
    AsyncDBUpdateData routesAsyncDB;

    AsyncDBUpdateData linesAsyncDB;
    AsyncDBUpdateData stopsAsyncDB;
    AsyncDBUpdateData schedseriesAsyncDB;
    AsyncDBUpdateData SchedLineCatsAsyncDB;
    AsyncDBUpdateData SchedEntriesAsyncDB;
    AsyncDBUpdateData SchedCatsAsyncDB;
    AsyncDBUpdateData SchedMasterlinesAsyncDB;
    AsyncDBUpdateData SchedMasterlinesDetailsAsyncDB;
    AsyncDBUpdateData routeDetailsAsyncDB;
    AsyncDBUpdateData routeStopsAsyncDB;


    private String TAG = getClass().getSimpleName();

    /**
     * The service's own DatabaseManager, used here to read the stored versions in start(); each
     * AsyncDBUpdateData task fetches its own instance into a separate field.
     */
    private DatabaseManager db;

    Context context;
    /**
     * Versions read from the database in start(), kept in a field so the response listener can
     * compare them once the server list arrives.
     */
    List<UVersions> localVersions;

    /**
     * Set by compareLocalVersionsWithWeb when any table stamp differs; ckeckUpdateProcess posts
     * the updated-and-completed event only when it is true.
     */
    boolean needsUpdate = false;

    /**
     * Latest start intent. start() reads its "manual" extra to get past the auto-update setting
     * and the wifi-only rule; it can be null when the system restarts the sticky service.
     */
    Intent intent;

    @Override
    public void onCreate() {// The service is being created
        super.onCreate();

        Log.i(TAG, "onCreate");

        // The application context is what the request queue, the database tasks and the alarm
        // intent receive.
        context = getApplicationContext();
        db = DatabaseManager.getInstance(context);

        myApp = ApplicationController.getInstance(context);

    }

    @Override
    	public int onStartCommand(Intent _intent, int flags, int startId) {
	        // The service is starting, due to a call to startService()

        intent = _intent;
        Log.i(TAG, "onStartCommand");

        // Every run goes through start(), and each of its paths ends in stopSelf, either directly
        // or once ckeckUpdateProcess finds no work left.
        start();

        // START_STICKY lets the system recreate the service after it is killed and call
        // onStartCommand again, possibly with a null intent, which start() treats as a non-manual
        // run.
        return Service.START_STICKY;
    	}

    @Override
    public void onStart(Intent intent, int startId) {
	      super.onStart(intent, startId);
        // onStart only stores the intent and never calls start(); the run itself begins in
        // onStartCommand.
        this.intent = intent;

        Log.i(TAG, "onStart");
    }

    public void start(){
        LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL Service Started");
        Log.i(TAG, "start");

        // The run goes ahead when auto update is enabled in LocalPrefs, or when the start intent
        // carries the boolean extra "manual" set to true; otherwise the else branch reports
        // completion and stops without any network work.
        if ( LocalPrefs.getauto_update_enabled(getApplicationContext()) || ( this.intent != null && this.intent.getExtras() != null && this.intent.getExtras().getBoolean("manual") == true ) ){
            // The wifi-only preference applies only to non-manual runs, so a manual request
            // updates over any connection.
            if ( this.intent == null || this.intent.getExtras() == null || this.intent.getExtras().getBoolean("manual") != true ) {
                if ( LocalPrefs.getAuto_update_enabled_only_wifi(getApplicationContext()) && NetworkHelpers.wifiState(getApplicationContext()) == false ){
                    // Wifi is required but off: schedule the two-hour retry and stop without
                    // contacting the server.
                    setAlarmForEsavlUpdater( false );
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"Auto update enabled, but wifi is closed, so i am gonna try later.");
                    stopSelf();
                    return;
                }
            }

            // A run that already completed today is skipped, and the next alarm goes into the
            // following morning window instead of the two-hour retry.
            if ( LocalPrefs.getLast_updated_at(getApplicationContext()) == DateHelpers.getCurrentDay() ){
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL Service updated for today");
                setAlarmForEsavlUpdater( true );
                stopSelf();
                return;
            }
            try {
                // Reading the stored versions can throw when the database isn't ready; that case
                // posts a failure event, schedules the two-hour retry and stops.
                localVersions = db.getUVersions();
            }catch (Exception e){
                setAlarmForEsavlUpdater( false );
                error_in_service();
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL service database not ready");
                stopSelf();
                return;
            }

            // With no network the run fails at once. NetworkChangeReceiver is enabled as a
            // component through PackageManager, and DONT_KILL_APP keeps the process running while
            // the setting changes.
            if ( MyUtils.getInstance(this).isNetworkAvailable(this) == false ) {
                setAlarmForEsavlUpdater( false );
                error_in_service();
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL no internet");

                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"Enabling netowrk changed receiver");

                PackageManager pm       = getApplicationContext().getPackageManager();
                ComponentName compName  = new ComponentName(this, NetworkChangeReceiver.class);
                pm.setComponentEnabledSetting(
                        compName,
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP );

                stopSelf();
                return;
            }


            LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"?act=getUVersions start");
            // The server's version list is fetched as plain text; the two listeners below, not
            // this method, decide how the run continues.
            String  url = new StringBuilder()
                    .append("http://transport.example/api/")
                    .append("?act=").append("getUVersions")
                    .toString();

            StringRequest req = new StringRequest(url,
                    new Response.Listener<String>(){
                        @Override
                        public void onResponse(String res) {

                            try {
                                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"?act=getUVersions received");
                                // The response is expected to be a JSON array of objects, each
                                // with UV_LASTUPDATELONG read as a long and UV_DESCR as the table
                                // name; malformed JSON or a missing key throws into the catch
                                // below.
                                JSONArray array = new JSONArray(res);


                                List<UVersions> dataVersions = new ArrayList<UVersions>();

                                for ( int nn = 0; nn < array.length(); nn++ )
                                {
                                    JSONObject obj = array.getJSONObject(nn);
                                    UVersions temp = new UVersions();

                                    temp.setLASTUPDATE(obj.getLong("UV_LASTUPDATELONG"));
                                    temp.setDescr(obj.getString("UV_DESCR"));
                                    dataVersions.add(temp);
                                }


                                // The check time is stored before the comparison starts, so it is
                                // recorded even if every later table download fails.
                                LocalPrefs.setLongCheckForUpdate(getApplicationContext());
                                compareLocalVersionsWithWeb(dataVersions, localVersions);


                            } catch ( Throwable e) {
                                // Any parsing error, or any exception thrown inside
                                // compareLocalVersionsWithWeb, ends the run as a failure with a
                                // two-hour retry.
                                setAlarmForEsavlUpdater( false );
                                error_in_service();
                                stopSelf();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or HTTP failure of the version request: failure event, two-hour
                    // retry, stop.
                    error_in_service();
                    setAlarmForEsavlUpdater( false );
                    stopSelf();

                }
            });
            // The tag marks this request in the shared queue, where Volley can find or cancel
            // requests by tag.
            req.setTag("updateData");
            volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
        } else {
            // Auto update off and no manual flag: the run is reported as completed without
            // touching the server.
            LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL auto_update_disabled");
            EsavlUpdateEvents event = new EsavlUpdateEvents();
            event.setCompleted(true);
            EventBus.getDefault().post(event);
            stopSelf();
        }
    }
    /**
     * Posts only the failure event; each caller adds its own alarm and stopSelf.
     */
    public void error_in_service(){
        EsavlUpdateEvents event = new EsavlUpdateEvents();
        event.setFailed(true);
        EventBus.getDefault().post(event);
    }

    private void compareLocalVersionsWithWeb(List<UVersions> webVersions, List<UVersions> localVersions) {

        // Reset so that ckeckUpdateProcess sees only this comparison's result.
        needsUpdate = false;
        Log.d(TAG, "compareLocalVersionsWithWeb");


        // Every local entry is compared with every server entry, so a name the server lists twice
        // is dispatched and counted twice.
        for (UVersions local : localVersions)
            for (UVersions web : webVersions) {
                if (local.getDescr().compareTo(web.getDescr()) == 0) {
                    // Any difference triggers a download, whether the server stamp is newer or
                    // older.
                    if (local.getLASTUPDATE() != web.getLASTUPDATE()) {
                        needsUpdate = true;
                        String tableName = local.getDescr();

                        if (tableName.compareTo("LINES") == 0) {
                            Log.d(TAG, "need to update Lines");
                            updateLines(web);
                            // Each dispatched table adds one outstanding item, and its request or
                            // database task later removes it.
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("STOPS") == 0) {
                            Log.d(TAG, "need to update Stops");
                            updateStops(web);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("ROUTES") == 0) {
                            Log.d(TAG, "need to update Routes");
                            updateRoutes(web);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                            Log.d(TAG, "need to update ROUTE STOPS");
                            updateRouteStops(web);
                            numberOfItemsToUpdate++;

                        } else if (tableName.compareTo("MASTERLINES") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateMasterlines(web);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateMasterlinesDetails(web);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("SCHED_CATS") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateSchedCats(web);
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateSchedSeries(web);
                            numberOfItemsToUpdate++;
                            // schedule line categories are refreshed together with the series
                            UVersions uVersions = new UVersions();
                            uVersions.setDescr("SCHED_LINE_CATS");
                            // SCHED_LINE_CATS is not matched against any server entry. This built
                            // version object carries the fixed stamp set here, and its database
                            // task later passes this object to db.updateUVersions.
                            uVersions.setLASTUPDATE(1111111111L);

                            Log.d(TAG, "need to update SchedLineCats ");
                            updateSchedLineCats( uVersions );
                            // Second increment, so one SCHED_SERIES change adds two outstanding
                            // items.
                            numberOfItemsToUpdate++;
                        } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                            Log.d(TAG, "need to update " + tableName);
                            updateSchedEntries(web);
                            numberOfItemsToUpdate++;
                        }
                    }
                }
            }

            // Posted before any download completes, so the event tells only whether work was
            // dispatched, not whether it succeeded.
            if (needsUpdate == false){
                EsavlUpdateEvents event = new EsavlUpdateEvents();
                event.setNotNeedUpdate(true);
                EventBus.getDefault().post(event);
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL doesn't need update");
            } else {
                EsavlUpdateEvents event = new EsavlUpdateEvents();
                event.setNeedsUpdate(true);
                EventBus.getDefault().post(event);
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL needsUpdate");
            }

            // Covers the no-change case: with nothing dispatched the counter is 0, so the run
            // finishes now and records today as updated. While dispatched items remain, this call
            // returns at once.
            ckeckUpdateProcess();
    }

    /**
     * Downloads the routes table and hands the body to an AsyncDBUpdateData task, which removes
     * the outstanding item when it finishes. The argument is the server's version entry; it
     * travels with the task so its stamp can be stored after a successful write. The update
     * methods below follow the same pattern with their own action, tag and task field.
     */
    private void updateRoutes( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getRoutes").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        routesAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        routesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    // The decrement and the failure count both happen before ckeckUpdateProcess,
                    // so the final check sees them together.
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateRoutes");
        // 30-second initial timeout, with Volley's default retry count and backoff multiplier.
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }
    /**
     * Same flow as updateRoutes, for the ROUTE STOPS table.
     */
    private void updateRouteStops( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getRouteStops").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        routeStopsAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        routeStopsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateRouteStops");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Same flow, for the STOPS table, using the getStopsW action.
     */
    private void updateStops( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getStopsW").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        stopsAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        stopsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();

            }
        });
        req.setTag("updateStops");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Same flow, for the LINES table.
     */
    private void updateLines( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getLines").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        linesAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        linesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                numberOfItemsToUpdate--;
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                numberOfItemsFailedToUpdate++;
                ckeckUpdateProcess();
            }
        });

        req.setTag("updateLines");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Same flow, for SCHED_SERIES; compareLocalVersionsWithWeb always pairs it with
     * updateSchedLineCats.
     */
    private void updateSchedSeries( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getSched_series").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        schedseriesAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        schedseriesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedSeries");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Called with the built SCHED_LINE_CATS version rather than a server entry, so the stamp
     * stored after a successful write is the fixed one from compareLocalVersionsWithWeb.
     */
    private void updateSchedLineCats( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getSched_line_cats").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        SchedLineCatsAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        SchedLineCatsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedLineCats");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    private void updateSchedEntries( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getSched_entriesW").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        SchedEntriesAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        SchedEntriesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedEntries");
        // Unlike the other tables, retries are set to 0: one attempt with a 30-second timeout,
        // after which the error listener records the failure.
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Same flow, for SCHED_CATS.
     */
    private void updateSchedCats( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getSched_Cats").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        SchedCatsAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        SchedCatsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateSchedCats");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }


    /**
     * Same flow, for MASTERLINES.
     */
    private void updateMasterlines( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getMasterlines").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        SchedMasterlinesAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        SchedMasterlinesAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateMasterlines");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }
    /**
     * Same flow, for MASTERLINES_DETAIL.
     */
    private void updateMasterlinesDetails( final UVersions localVersion ) {
        String  url = new StringBuilder()
                .append("http://transport.example/api/")
                .append("?act=").append("getMasterlinesDetails").append("")
                .toString();

        GZipRequest req = new GZipRequest(url,
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String res) {
                        SchedMasterlinesDetailsAsyncDB = new AsyncDBUpdateData( context, localVersion, res);
                        SchedMasterlinesDetailsAsyncDB.execute();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    numberOfItemsToUpdate--;
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + localVersion.getDescr());
                    numberOfItemsFailedToUpdate++;
                    ckeckUpdateProcess();
            }
        });

        req.setTag("updateMasterlinesDetails");
        req.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        volleyRequestSingletton.getInstance(context).addToRequestQueue(req);
    }


    /**
     * Finishes the run once no items are outstanding. It is called after each item ends and once
     * after dispatch, and it returns early while any items remain. Example: three items are
     * dispatched and one fails. The counters go 3→2 (failed 1)→1→0, and the last call posts a
     * failure event and schedules the two-hour retry without recording today's date.
     */
    private void ckeckUpdateProcess() {
        if ( numberOfItemsToUpdate != 0 ){ return; }
        if ( numberOfItemsFailedToUpdate > 0 ){
            EsavlUpdateEvents event = new EsavlUpdateEvents();
            event.setFailed(true);
            EventBus.getDefault().post(event);
            setAlarmForEsavlUpdater( false );
            LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL failed to update one entity at least");
        } else {
            // needsUpdate is false only in a no-change run, which records today's date without a
            // further event; the not-needed event was already posted.
            if ( needsUpdate == true ) {
                EsavlUpdateEvents event = new EsavlUpdateEvents();
                event.setUpdatedAndCompleted(true);
                EventBus.getDefault().post(event);
                LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL updated successfully!");
            }
            // Storing today's day makes any later start on the same day exit early in start().
            LocalPrefs.setLast_updated_at_DateTime(new Date().getTime(), context);
            LocalPrefs.setLast_updated_at(DateHelpers.getCurrentDay(), context);

            // Success schedules the next run in the following morning window.
            setAlarmForEsavlUpdater( true );
        }
        Log.d(TAG, "numberOfItemsFailedToUpdate: "+numberOfItemsFailedToUpdate);
        // Every path past the early return stops the service, whether the run failed or succeeded.
        stopSelf();
    }



    /**
     * Writes one downloaded table in the background, then on the main thread removes the
     * outstanding item and runs the completion check. Its result string is fixed; success or
     * failure is passed on through numberOfItemsFailedToUpdate instead.
     */
    private class AsyncDBUpdateData extends AsyncTask<Object, String, String> {
        private WeakReference<Context> contextWeakRef;
        private DatabaseManager db;
        ApplicationController appControl;
        UVersions version;
        String res;

        Context context;
        private AsyncDBUpdateData(Context context, UVersions version, String res )
        {
            this.contextWeakRef = new WeakReference<Context>(context);
            this.appControl = ApplicationController.getInstance(null);
            this.version = version;
            this.res = res;
            this.context = context;
        }


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // onPreExecute runs on the calling thread before doInBackground starts, so db is set
            // before the background write uses it.
            db = DatabaseManager.getInstance(context);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A cancelled task still counts as finished, but not as failed, so the run can
            // complete.
            if( db!=null ) db.close();
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Reached whenever doInBackground returns, including after it caught an exception, so
            // each task that isn't cancelled removes its item exactly once.
            if( db!=null ) db.close();
            numberOfItemsToUpdate--;
            ckeckUpdateProcess();
        }

        @Override
        protected String  doInBackground(Object... params){
            try {
                // Picks the DatabaseManager insert method by table name; a name that matches none
                // leaves isEverythingGood true.
                String tableName = version.getDescr();
                boolean isEverythingGood = true;
                if (tableName.compareTo("LINES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateLines(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("STOPS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateStops(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateRoutes(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("ROUTE STOPS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateRouteStops(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                }  else if (tableName.compareTo("MASTERLINES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateMASTERLINES(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("MASTERLINES_DETAIL") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateMASTERLINESDetails(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_CATS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateSchedCats(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_SERIES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateSchedSeries(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_ENTRIES") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateSchedEntries(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                } else if (tableName.compareTo("SCHED_LINE_CATS") == 0) {
                    Log.d(TAG, "Start insert data for: " + tableName);
                    isEverythingGood = db.insertOrUpdateSchedLineCats(res);
                    Log.d(TAG, "End insert data for: " + tableName);
                }


                // A false result counts a failure and keeps the old local stamp, so the table
                // still differs from the server and is fetched again on the next run. Only a
                // successful write stores the new stamp through db.updateUVersions.
                if ( isEverythingGood == false ){
                    LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(), "ESAVL FAILED TO UPDATE " + version.getDescr());
                    numberOfItemsFailedToUpdate++;
                } else {
                    db.updateUVersions(version);
                }
            } catch (Exception e) {
                // An exception also counts as a failure, and the method still returns normally so
                // that onPostExecute runs.
                Log.d(TAG, e.toString());
                numberOfItemsFailedToUpdate++;

            }
            return "Executed";
        }
    }


    /**
     * Turns a delay into an absolute wall-clock time and registers an RTC_WAKEUP alarm with the
     * most precise call the API level offers: set below KITKAT, setExact from KITKAT up to M, and
     * from M setExactAndAllowWhileIdle, which can also fire while the device is idle.
     */
    private void registerExactAlarm(PendingIntent pi, long triggerInMilis) {
        int currentVersion = Build.VERSION.SDK_INT;
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        triggerInMilis = System.currentTimeMillis() + triggerInMilis;
        // Integer division drops the milliseconds; for example 5,123,456 becomes 5,123,000.
        triggerInMilis = triggerInMilis / 1000 * 1000;
        if(currentVersion < Build.VERSION_CODES.KITKAT) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerInMilis, pi);
        } else if (Build.VERSION_CODES.KITKAT <= currentVersion && currentVersion < Build.VERSION_CODES.M) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerInMilis, pi);
        } else if (currentVersion >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerInMilis, pi);
        }
    }

    /**
     * Works out a delay in minutes: true picks a random time in the morning window, false retries
     * in 120 minutes. Either way the delay is logged and a completed event is posted.
     */
    public void setAlarmForEsavlUpdater( boolean setOnceNextDay  ){
        long in_mins;
        if ( setOnceNextDay ) {
            Date today = new Date();

            Date alarm_date = new Date();

            Log.d(TAG, String.valueOf(today.getHours()));

            // before 4 am the alarm stays on the current day, otherwise it moves to the next one
            if ( today.getHours() < 4 && today.getHours() >= 0 ){
                alarm_date = today;
            } else {
                // Example: at 14:30 the date moves to tomorrow, while at 02:15 it stays today, and
                // the hour set next is still later than the current time.
                alarm_date.setDate(alarm_date.getDate() + 1);
            }
            // Hour and minute come from NumbersHelper.randomBetween(4, 11) and (1, 59), which
            // spreads runs over the morning; the seconds stay as they were in the current time.
            alarm_date.setHours( NumbersHelper.randomBetween(4, 11));
            alarm_date.setMinutes( NumbersHelper.randomBetween(1, 59));
            // The result of dateDifferenceFrom is treated as minutes, since it is multiplied by 60
            // * 1000 below.
            in_mins = DateHelpers.dateDifferenceFrom( alarm_date );
        } else {
            // Retry delay of 120 minutes, logged as "2 hours and 0 mins".
            in_mins = 120L;
        }
        Intent intent = new Intent(context, EsavlUpdater.class);
        // Request code 0 and an equal intent give the same PendingIntent each time, so
        // AlarmManager replaces any earlier alarm for this service instead of adding another.
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, 0);
        registerExactAlarm( alarmIntent, in_mins * 60 * 1000);
        long hours = in_mins/60;
        long mins = in_mins%60;
        LocalPrefs.addESAVL_UPDATE_LOG(getApplicationContext(),"ESAVL alarm set in "+ String.valueOf(hours)+" hours and "+String.valueOf(mins)+" mins");

        // Posted on every scheduling call, including failure paths that already posted a failure
        // event.
        EsavlUpdateEvents event = new EsavlUpdateEvents();
        event.setCompleted(true);
        EventBus.getDefault().post(event);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
