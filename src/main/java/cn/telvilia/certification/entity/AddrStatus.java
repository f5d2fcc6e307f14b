/*
 * Plain holder for a reply made of a flag, an error message and a version string, with a getter
 * and setter for each and no checks on the values.
 */
package cn.telvilia.certification.entity;

public class AddrStatus {
    private String flag;
    private String err;
    private String version;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFlag() {
        return flag;
    }

    public String getErr() {
        return err;
    }

    public String getVersion() {
        return version;
    }
}
