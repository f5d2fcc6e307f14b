/*
 * Pairs a user name with a password as plain strings; the no-argument constructor leaves both
 * null, and the setters and getters store and return them unchanged.
 */
package cn.telvilia.certification.entity;

public class User {

    private String UserName;
    private String PssWd;

    public User() {
        this.UserName = null;
        this.PssWd = null;
    }

    public User(String strUserName, String strPssWd) {
        this.UserName = strUserName;
        this.PssWd = strPssWd;
    }

    public void setUserName(String UserName) {
        this.UserName = UserName;
    }

    public String getUserName() {
        return this.UserName;
    }

    public void setPssWd(String PssWd) {
        this.PssWd = PssWd;
    }

    public String getPssWd() {
        return this.PssWd;
    }

}
