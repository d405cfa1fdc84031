/*
 * A bean with a single code, which AdapterScheds compares with entries' line ids when master lines
 * are used for the UI, per AdaptersTest.
 */
package fenteza.transport.app.model;

public class MasterLine {
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
