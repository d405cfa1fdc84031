/*
 * Renders sample rows through AdapterRoutes and AdapterScheds with the app's row layouts and
 * prints each row, depth first, as a flat list of view names, texts and hidden markers. The static
 * factories at the end build the sample routes, arrivals, stops and departures and are imported by
 * AdaptersTest, so changing their defaults changes both. The three routes cover several arrivals
 * including one over an hour, a single far arrival, and no arrivals with scheduled departures; the
 * three timetable entries cover a plain one, another line's with a message, and the next
 * departure.
 */
package fenteza.transport.app;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fenteza.oasa.oasa_pilot224.R;
import fenteza.transport.app.adapter.AdapterRoutes;
import fenteza.transport.app.adapter.AdapterScheds;
import fenteza.transport.app.application.ApplicationController;
import fenteza.transport.app.model.Arrivals;
import fenteza.transport.app.model.Lines;
import fenteza.transport.app.model.MasterLine;
import fenteza.transport.app.model.Routes;
import fenteza.transport.app.model.Schedules;
import fenteza.transport.app.model.Stops;

import utils.DateUtils;
import utils.GCMUtils;

/**
 * The example: renders the rows of both list adapters with the app's layouts and prints them,
 * then the day names, a push token and whether the app's tracker is kept.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersExample {

    @Test
    public void example() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stop the routes are shown for; each route lists it either first or last among its
        // stops.
        Stops here = stop(10);

        System.out.println("Routes at stop 10:");
        List<Routes> routes = Arrays.asList(
                route("040", 100, Arrays.asList(arrival(5), arrival(12), arrival(75)), Arrays.asList(stop(11), stop(10)), null),
                route("550", 200, Arrays.asList(arrival(95)), Arrays.asList(stop(10), stop(13)), null),
                route("224", 300, new ArrayList<Arrivals>(), Arrays.asList(stop(10), stop(14)),
                        Arrays.asList(departure("10:15", "224", false, false), departure("10:45", "224B", false, false))));
        print(new AdapterRoutes(app, R.layout.row_routes, routes, here), app);

        System.out.println("Timetable of line 040:");
        MasterLine master = new MasterLine();
        master.setCode("040");
        Lines line = new Lines();
        line.setLINE_CODE("040");
        // Each entry shows one kind of mark: none, another line with a message, and the next
        // departure's colour.
        List<Schedules> times = Arrays.asList(departure("05:30", "040", false, false),
                departure("06:00", "040A", true, false), departure("06:30", "040", false, true));
        print(new AdapterScheds(app, R.layout.row_scheds, times, master, line), app);

        // Calendar counts SUNDAY 1 to SATURDAY 7, so 0 lies outside and prints the empty text
        // AdaptersTest expects.
        for (int day = 0; day <= 7; day++) {
            System.out.println("getDayName(" + day + ") = \"" + DateUtils.getDayName(day, app) + "\"");
        }
        System.out.println("GCM token: " + GCMUtils.getToken(app));
        ApplicationController controller = (ApplicationController) app;
        // Calling getAppTracker twice in one expression shows whether it keeps its tracker rather
        // than making a new one on each call.
        System.out.println("getAppTracker gives the same tracker twice: "
                + (controller.getAppTracker() != null && controller.getAppTracker() == controller.getAppTracker()));
    }

    private static void print(Adapter adapter, Application app) {
        // Each row gets a ListView parent, as a real list passes, and a null convertView, so every
        // row is freshly inflated.
        ListView parent = new ListView(app);
        for (int position = 0; position < adapter.getCount(); position++) {
            StringBuilder row = new StringBuilder("  row " + position + ":");
            describe(adapter.getView(position, null, parent), app, row);
            System.out.println(row);
        }
    }

    private static void describe(View view, Application app, StringBuilder out) {
        // Views with an id print their resource entry name; a hidden one prints "(gone)" and the
        // check below skips its children.
        if (view.getId() != View.NO_ID) {
            out.append(' ').append(app.getResources().getResourceEntryName(view.getId()));
            if (view.getVisibility() != View.VISIBLE) {
                out.append("(gone)");
            } else if (view instanceof TextView) {
                out.append("=\"").append(((TextView) view).getText()).append('"');
                if (view.getId() == R.id.title) {
                    // & 0xFFFFFF drops the alpha byte, so an opaque 0xFF112233 prints as #112233.
                    out.append(String.format(" colour #%06X", ((TextView) view).getCurrentTextColor() & 0xFFFFFF));
                }
            }
        } else if (view instanceof TextView) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), app, out);
            }
        }
    }

    static Routes route(String code, int id, List<Arrivals> arrivals, List<Stops> stops, List<Schedules> next) {
        Routes route = new Routes();
        route.setLINE_CODE(code);
        route.setLINE_DESCR("Line " + code);
        route.setROUTE_DESCR("Route " + id);
        route.setROUTE_ID(id);
        route.setRoute_Arrivals(arrivals);
        route.setRoute_Stops(stops);
        route.setNEXT_DEPARTURES(next);
        return route;
    }

    static Arrivals arrival(int minutes) {
        Arrivals arrival = new Arrivals();
        arrival.setBTime2(minutes);
        return arrival;
    }

    static Stops stop(int id) {
        Stops stop = new Stops();
        stop.setSTOP_ID(id);
        return stop;
    }

    /**
     * Arguments are start time, line id, message flag and next flag, in that order.
     */
    static Schedules departure(String start, String lineId, boolean hasMessage, boolean next) {
        Schedules schedule = new Schedules();
        schedule.setSde_start1(start);
        schedule.setLine_id_gr(lineId);
        schedule.setHasMessage(hasMessage);
        schedule.setNext(next);
        return schedule;
    }
}
