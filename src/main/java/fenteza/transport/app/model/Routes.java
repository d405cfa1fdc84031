/*
 * A bean for one route, filled by setters and read by AdapterRoutes to lay out one row. The
 * arrival and stop lists start as empty ArrayLists, so a route built without them has none rather
 * than null, while NEXT_DEPARTURES starts null. The setters keep the very list they are given, so
 * later changes to that list show in the route.
 */
package fenteza.transport.app.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A route serving a stop, with its live arrivals, its stops and its next scheduled departures.
 */
public class Routes {
    private String LINE_CODE;
    private String LINE_DESCR;
    private String ROUTE_DESCR;
    private int ROUTE_ID;
    /**
     * AdapterRoutes.getRouteText gives "Outbound" for 1, "Return" for 2 and empty text for any
     * other value.
     */
    private int ROUTE_TYPE;
    /**
     * Shown in list order, not sorted: the first becomes the large time and the rest a comma list,
     * e.g. 75, 60, 61 shows "1h 15m" then "60, 1h 1m".
     */
    private List<Arrivals> Route_Arrivals = new ArrayList<Arrivals>();
    private List<Stops> Route_Stops = new ArrayList<Stops>();
    /**
     * Used only when there are no live arrivals, and then at most two are shown; null stands for
     * no departures.
     */
    private List<Schedules> NEXT_DEPARTURES;

    public String getLINE_CODE() {
        return LINE_CODE;
    }

    public void setLINE_CODE(String LINE_CODE) {
        this.LINE_CODE = LINE_CODE;
    }

    public String getLINE_DESCR() {
        return LINE_DESCR;
    }

    public void setLINE_DESCR(String LINE_DESCR) {
        this.LINE_DESCR = LINE_DESCR;
    }

    public String getROUTE_DESCR() {
        return ROUTE_DESCR;
    }

    public void setROUTE_DESCR(String ROUTE_DESCR) {
        this.ROUTE_DESCR = ROUTE_DESCR;
    }

    public int getROUTE_ID() {
        return ROUTE_ID;
    }

    public void setROUTE_ID(int ROUTE_ID) {
        this.ROUTE_ID = ROUTE_ID;
    }

    public int getROUTE_TYPE() {
        return ROUTE_TYPE;
    }

    public void setROUTE_TYPE(int ROUTE_TYPE) {
        this.ROUTE_TYPE = ROUTE_TYPE;
    }

    public List<Arrivals> getRoute_Arrivals() {
        return Route_Arrivals;
    }

    public void setRoute_Arrivals(List<Arrivals> route_Arrivals) {
        Route_Arrivals = route_Arrivals;
    }

    public List<Stops> getRoute_Stops() {
        return Route_Stops;
    }

    public void setRoute_Stops(List<Stops> route_Stops) {
        Route_Stops = route_Stops;
    }

    public List<Schedules> getNEXT_DEPARTURES() {
        return NEXT_DEPARTURES;
    }

    public void setNEXT_DEPARTURES(List<Schedules> NEXT_DEPARTURES) {
        this.NEXT_DEPARTURES = NEXT_DEPARTURES;
    }
}
