/*
 * Holds a flag and an error text as plain strings, set and read back through paired accessors
 * without checks.
 */
package cn.telvilia.certification.entity;

public class UploadStatus {
    private String flag;
    private String err;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getErr() {
        return err;
    }
}
