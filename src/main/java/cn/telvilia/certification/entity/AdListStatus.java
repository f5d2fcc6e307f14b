/*
 * Holds a server reply carrying a flag, an error message and a list of URLs.
 */
package cn.telvilia.certification.entity;

public class AdListStatus {
    private String flag;
    private String err;
    private String[] urls;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }


    /**
     * Copies the array element by element, so later changes to the caller's array don't reach this
     * object; a null argument throws NullPointerException.
     */
    public void setUrls(String[] urls) {
        this.urls = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            this.urls[i] = urls[i];
        }
    }

    public String[] getUrls() {
        return urls;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getErr() {
        return err;
    }

}
