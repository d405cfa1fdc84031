/*
 * A bean holding a stop's id, used both for the stop a list is shown for and for each stop along a
 * route.
 */
package fenteza.transport.app.model;

public class Stops {
    private int STOP_ID;

    public int getSTOP_ID() {
        return STOP_ID;
    }

    public void setSTOP_ID(int STOP_ID) {
        this.STOP_ID = STOP_ID;
    }
}
