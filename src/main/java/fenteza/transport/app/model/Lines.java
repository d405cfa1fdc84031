/*
 * A bean with only a line's code, passed with a MasterLine to AdapterScheds to tell which
 * timetable entries belong to another line.
 */
package fenteza.transport.app.model;

public class Lines {
    private String LINE_CODE;

    public String getLINE_CODE() {
        return LINE_CODE;
    }

    public void setLINE_CODE(String LINE_CODE) {
        this.LINE_CODE = LINE_CODE;
    }
}
