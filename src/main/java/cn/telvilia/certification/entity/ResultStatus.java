/*
 * Holds the flag, integer status and error message of a reply; status stays 0 if never set, which
 * is the same value as Constants.STATUS_NO_VIDEO.
 */
package cn.telvilia.certification.entity;

public class ResultStatus {
    private String flag;
    private int status;
    private String err;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getFlag() {
        return this.flag;
    }

    public int getStatus() {
        return this.status;
    }

    public String getErr() {
        return this.err;
    }
}
