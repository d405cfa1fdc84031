/*
 * A bean for one timetable entry that AdapterScheds turns into a row title: the start time is
 * shown, a line_id_gr other than the row's line is added in brackets, hasMessage adds " *", and
 * next colours the title project_color instead of l_blue, as AdaptersTest checks.
 */
package fenteza.transport.app.model;

/**
 * One scheduled departure.
 */
public class Schedules {
    private String line_id_gr;
    private String sde_start1;
    private boolean hasMessage;
    private boolean next;

    public String getLine_id_gr() {
        return line_id_gr;
    }

    public void setLine_id_gr(String line_id_gr) {
        this.line_id_gr = line_id_gr;
    }

    public String getSde_start1() {
        return sde_start1;
    }

    public void setSde_start1(String sde_start1) {
        this.sde_start1 = sde_start1;
    }

    public boolean isHasMessage() {
        return hasMessage;
    }

    public void setHasMessage(boolean hasMessage) {
        this.hasMessage = hasMessage;
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }
}
