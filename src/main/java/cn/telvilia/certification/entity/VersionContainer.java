/*
 * Holds a version reply: flag, version string, error message and an update address. The address is
 * stored in the field url but read and written through setUpdateUrl and getUpdateUrl.
 */
package cn.telvilia.certification.entity;

public class VersionContainer {
    private String flag;
    private String version;
    private String err;
    private String url;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return this.flag;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setUpdateUrl(String url) {
        this.url = url;
    }

    public String getUpdateUrl() {
        return this.url;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getErr() {
        return this.err;
    }

}
