/*
 * A bean for one UVERSIONS row; descr is the key updateUVersions matches on, so it must equal a
 * seeded UV_DESCR for a write to change anything.
 */
package fenteza.transport.app.model;

/**
 * The version of one data set of the timetable: its name and when it was last changed.
 */
public class UVersions {
    private String descr;
    private long LASTUPDATE;

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public long getLASTUPDATE() {
        return LASTUPDATE;
    }

    public void setLASTUPDATE(long LASTUPDATE) {
        this.LASTUPDATE = LASTUPDATE;
    }
}
