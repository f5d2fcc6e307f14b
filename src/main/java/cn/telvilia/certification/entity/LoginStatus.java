/*
 * Holds the flag, session key and error message of a login reply, with constants for the two flag
 * values a caller compares against.
 */
package cn.telvilia.certification.entity;

public class LoginStatus {
    public static final String success = "success";
    public static final String error = "error";
    private String flag;
    private String session_key;
    private String err;

    public LoginStatus() {
    }

    /**
     * Copies all three fields from another instance. They are immutable strings, so the copy
     * shares no changeable state with the source; a null source throws NullPointerException.
     */
    public LoginStatus(LoginStatus status) {
        this.flag = status.flag;
        this.session_key = status.session_key;
        this.err = status.err;
    }

    public void setSessionKey(String session_key) {
        this.session_key = session_key;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getSessionKey() {
        return this.session_key;
    }

    public String getFlag() {
        return this.flag;
    }

    public String getErr() {
        return this.err;
    }
}
