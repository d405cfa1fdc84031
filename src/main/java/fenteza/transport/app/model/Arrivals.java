/*
 * A bean with one int, the minutes to an arrival, which AdapterRoutes lays out in list order, as
 * AdaptersTest shows.
 */
package fenteza.transport.app.model;

/**
 * A live arrival of a bus at a stop.
 */
public class Arrivals {
    /** Minutes until the bus arrives. */
    private int BTime2;

    public int getBTime2() {
        return BTime2;
    }

    public void setBTime2(int BTime2) {
        this.BTime2 = BTime2;
    }
}
