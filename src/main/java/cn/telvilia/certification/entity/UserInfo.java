/*
 * Holds a person's details together with the flag and error message of the reply that carried
 * them. All nine fields are strings with plain getters and setters and no validation.
 */
package cn.telvilia.certification.entity;

public class UserInfo {
    private String flag;
    private String err;
    private String Name;
    private String IDNo;
    private String Phone;
    private String Live;
    private String Unit;
    private String UID;
    private String Belonging;

    /**
     * Leaves every field null, to be filled in through the setters.
     */
    public UserInfo() {

    }

    /**
     * Builds the details with no reply flag or error, which stay null. UID is not among the
     * arguments and is only set through setUID.
     */
    public UserInfo(String Name, String IDNo, String Phone, String Live,
                    String Unit, String Belonging) {
        // Same as the default value, so both constructors leave UID null.
        this.UID = null;
        this.Name = Name;
        this.IDNo = IDNo;
        this.Phone = Phone;
        this.Live = Live;
        this.Unit = Unit;
        this.Belonging = Belonging;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public void setName(String name) {
        this.Name = name;
    }

    public void setIDNo(String iDNo) {
        this.IDNo = iDNo;
    }

    public void setPhone(String phone) {
        this.Phone = phone;
    }

    public void setLive(String live) {
        this.Live = live;
    }

    public void setUnit(String unit) {
        this.Unit = unit;
    }

    public void setUID(String uID) {
        this.UID = uID;
    }

    public void setBelonging(String belonging) {
        this.Belonging = belonging;
    }

    public String getFlag() {
        return this.flag;
    }

    public String getErr() {
        return this.err;
    }

    public String getName() {
        return this.Name;
    }

    public String getPhone() {
        return this.Phone;
    }

    public String getIDNo() {
        return this.IDNo;
    }

    public String getLive() {
        return this.Live;
    }

    public String getUnit() {
        return this.Unit;
    }

    public String getUID() {
        return this.UID;
    }

    public String getBelonging() {
        return this.Belonging;
    }

}
