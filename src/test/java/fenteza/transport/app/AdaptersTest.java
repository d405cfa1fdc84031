/*
 * Robolectric tests pinning the row text, colour and visibility that AdapterRoutes and
 * AdapterScheds produce, plus DateUtils day names, the GCMUtils token and ApplicationController's
 * tracker. Rows are built from AdaptersExample's factories and rendered one at a time, and the
 * helpers look views up by id, so renaming a layout id breaks them. Two tests change
 * ApplicationController's static flags, and restoreFlags resets them after every test so the order
 * of tests does not matter.
 */
package fenteza.transport.app;

import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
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

import static fenteza.transport.app.AdaptersExample.arrival;
import static fenteza.transport.app.AdaptersExample.departure;
import static fenteza.transport.app.AdaptersExample.route;
import static fenteza.transport.app.AdaptersExample.stop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * JUnit makes a new instance per test, so these are set again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The stop every route row is shown for; tests place it first or last among a route's stops.
     */
    private final Stops here = stop(10);

    @After
    public void restoreFlags() {
        // Statics outlive a test, so the values the other tests rely on, isOASA false and
        // MasterLinesNotUsedForUI true, are put back here.
        ApplicationController.isOASA = false;
        ApplicationController.MasterLinesNotUsedForUI = true;
    }

    private View routeRow(Routes route) {
        // Position 0 with no convertView, so each call inflates a fresh row.
        return new AdapterRoutes(app, R.layout.row_routes, Arrays.asList(route), here).getView(0, null, new ListView(app));
    }

    private TextView title(List<Schedules> items, String masterCode, String lineCode) {
        MasterLine master = new MasterLine();
        master.setCode(masterCode);
        Lines line = new Lines();
        line.setLINE_CODE(lineCode);
        // Only the first entry is rendered; the timetable tests read just its title view.
        View row = new AdapterScheds(app, R.layout.row_scheds, items, master, line).getView(0, null, new ListView(app));
        return (TextView) row.findViewById(R.id.title);
    }

    private static String text(View row, int id) {
        // Throws, failing the test, if the row lacks the id or the view there is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void routeRowShowsLiveArrivals() {
        // here is the last stop, and three arrivals give one leading time plus a two-item list.
        View row = routeRow(route("040", 100, Arrays.asList(arrival(5), arrival(12), arrival(20)), Arrays.asList(stop(11), here), null));

        assertEquals("040: Line 040", text(row, R.id.line_number));
        assertEquals("Route 100", text(row, R.id.line_desc));
        assertEquals("5", text(row, R.id.first_arrival_time));
        // Under an hour the unit sits in its own view as "min".
        assertEquals("min", text(row, R.id.min));
        assertEquals("12, 20", text(row, R.id.arrival_time));
        assertEquals(View.VISIBLE, visibility(row, R.id.text3));
        // next is null here, and with live arrivals the departures view stays hidden anyway.
        assertEquals(View.GONE, visibility(row, R.id.next_departures));
    }

    @Test
    public void timetableRowShowsTheStartAndMarksTheNextDeparture() {
        // Same line and no message add nothing to the time; next=true alone changes the colour.
        TextView title = title(Arrays.asList(departure("06:30", "040", false, true)), "040", "040");

        assertEquals("06:30", title.getText().toString());
        assertEquals(app.getResources().getColor(R.color.project_color), title.getCurrentTextColor());
    }

    @Test
    public void dayNamesFollowCalendarDays() {
        // DateUtils takes Calendar's day constants, SUNDAY being 1, so 0 names no day and gives
        // empty text.
        assertEquals("Sunday", DateUtils.getDayName(Calendar.SUNDAY, app));
        assertEquals("Wednesday", DateUtils.getDayName(Calendar.WEDNESDAY, app));
        assertEquals("", DateUtils.getDayName(0, app));
    }

    @Test
    public void pushTokenIsMadeForTheAppsSender() throws Exception {
        String token = GCMUtils.getToken(app);

        // Only parts of the token are checked: the app's sender id from resources and the text
        // "GCM".
        assertTrue(token.contains(app.getString(R.string.gcm_defaultSenderId)));
        assertTrue(token.contains("GCM"));
    }

    @Test
    public void appTrackerIsMadeOnce() {
        ApplicationController controller = (ApplicationController) app;

        assertNotNull(controller.getAppTracker());
        // assertSame compares references, so a getter that made a new tracker on each call would
        // fail here.
        assertSame(controller.getAppTracker(), controller.getAppTracker());
    }

    @Test
    public void timesOverAnHourCarryTheirOwnUnits() {
        // Arrivals are not sorted: 75 leads as "1h 15m" (60 + 15), 60 stays "60" and 61 becomes
        // "1h 1m", so the hour form starts only above 60 minutes. A leading time with its own
        // units empties the min and text1 views.
        View row = routeRow(route("040", 100, Arrays.asList(arrival(75), arrival(60), arrival(61)), Arrays.asList(here), null));

        assertEquals("1h 15m", text(row, R.id.first_arrival_time));
        assertEquals("", text(row, R.id.min));
        assertEquals("60, 1h 1m", text(row, R.id.arrival_time));
        assertEquals("", text(row, R.id.text1));
    }

    @Test
    public void oneArrivalHidesLaterArrivalsAndTheNoticeShowsOnlyAtTheLastStop() {
        // single has one arrival with here as its first stop; last has two arrivals with here as
        // its last stop, and only last shows the notice.
        View single = routeRow(route("550", 200, Arrays.asList(arrival(7)), Arrays.asList(here, stop(13)), null));
        View last = routeRow(route("550", 201, Arrays.asList(arrival(7), arrival(9)), Arrays.asList(stop(13), here), null));

        // With one arrival there is no list of later times to show.
        assertEquals(View.GONE, visibility(single, R.id.arrival_time));
        assertEquals(View.GONE, visibility(single, R.id.text1));
        assertEquals(View.GONE, visibility(single, R.id.text3));
        assertEquals(View.GONE, visibility(single, R.id.notice_container));
        assertEquals(View.VISIBLE, visibility(last, R.id.notice_container));
    }

    @Test
    public void withoutArrivalsAtMostTwoDeparturesShowWithOtherLinesNamed() {
        // Three departures are given but only the first two show; the second gets "(224B)" because
        // its line differs from the route's 224.
        View row = routeRow(route("224", 300, new ArrayList<Arrivals>(), Arrays.asList(here),
                Arrays.asList(departure("10:15", "224", false, false), departure("10:45", "224B", false, false),
                        departure("11:15", "224", false, false))));

        assertEquals("10:15, 10:45(224B)", text(row, R.id.next_departures));
        assertEquals(View.VISIBLE, visibility(row, R.id.next_departures_label));
        // Without arrivals the arrival time is hidden and the departures take its place.
        assertEquals(View.GONE, visibility(row, R.id.first_arrival_time));
        assertEquals(View.GONE, visibility(row, R.id.notice_container));
    }

    @Test
    public void aRecycledRowWithoutArrivalsOrDeparturesKeepsNoneOfTheLastRoutes() {
        AdapterRoutes adapter = new AdapterRoutes(app, R.layout.row_routes, Arrays.asList(
                route("224", 300, new ArrayList<Arrivals>(), Arrays.asList(here), Arrays.asList(departure("10:15", "224", false, false))),
                route("550", 200, new ArrayList<Arrivals>(), Arrays.asList(here), null)), here);
        ListView parent = new ListView(app);

        // Row 0 is rendered first and passed back as convertView for row 1, as a ListView recycles
        // rows; route 550 has no departures, so 224's "10:15" must be cleared rather than kept.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);

        assertEquals("", text(row, R.id.next_departures));
    }

    @Test
    public void routeTextFollowsTheRouteType() {
        // An empty list is enough, since getRouteText reads only the route it is given.
        AdapterRoutes adapter = new AdapterRoutes(app, R.layout.row_routes, new ArrayList<Routes>(), here);
        Routes route = new Routes();

        route.setROUTE_TYPE(1);
        assertEquals("Outbound", adapter.getRouteText(route));
        route.setROUTE_TYPE(2);
        assertEquals("Return", adapter.getRouteText(route));
        route.setROUTE_TYPE(3);
        assertEquals("", adapter.getRouteText(route));
    }

    @Test
    public void timetableMarksOtherLinesMessagesAndOtherDepartures() {
        TextView title = title(Arrays.asList(departure("06:00", "040A", true, false)), "040", "040");

        // Another line's id goes in brackets and a message adds " *"; not being next leaves the
        // title l_blue.
        assertEquals("06:00 (040A) *", title.getText().toString());
        assertEquals(app.getResources().getColor(R.color.l_blue), title.getCurrentTextColor());
    }

    @Test
    public void masterLineCodeLosesItsLeadingZeroOnlyWithoutAnOperatorSet() {
        // With master lines used for the UI, the entry's "40" is compared with the master code
        // "040": while isOASA is false the two count as the same line and no bracket shows, but
        // with isOASA true the leading zero stays and "(40)" appears. restoreFlags resets both
        // flags afterwards.
        ApplicationController.MasterLinesNotUsedForUI = false;
        List<Schedules> items = Arrays.asList(departure("07:00", "40", false, false));

        assertEquals("07:00", title(items, "040", "040").getText().toString());
        ApplicationController.isOASA = true;
        assertEquals("07:00 (40)", title(items, "040", "040").getText().toString());
    }
}
