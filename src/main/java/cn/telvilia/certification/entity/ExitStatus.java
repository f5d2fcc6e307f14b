/*
 * Holds the flag and error message of an exit reply; the two constants are the flag values a
 * caller can compare getFlag against with equals.
 */
package cn.telvilia.certification.entity;

public class ExitStatus {
    public static final String success = "success";
    public static final String error = "error";
    private String flag;
    private String err;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getFlag() {
        return flag;
    }

    public String getErr() {
        return err;
    }
}
