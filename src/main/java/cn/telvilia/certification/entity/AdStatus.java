/*
 * Holds a flag, a URL and an error text as plain strings, which are set and read back through
 * paired setters and getters with no checks or defaults.
 */
package cn.telvilia.certification.entity;

public class AdStatus {
    private String flag;
    private String url;
    private String err;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getErr() {
        return err;
    }
}
