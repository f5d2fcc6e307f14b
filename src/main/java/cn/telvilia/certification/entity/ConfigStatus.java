/*
 * Plain holder for a configuration reply: a flag and an error message, four integer settings, and
 * an upload address. Each field has a matching getter and setter, and none of them validates or
 * converts its value.
 */
package cn.telvilia.certification.entity;

public class ConfigStatus {
    private String flag;
    /**
     * The int fields stay 0 until their setters are called, so an unset value can't be told apart
     * from a real 0.
     */
    private int advertising;
    private int prompt;
    private int recording;
    private int advertising_list;
    private String upload_url;
    private String err;

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    public void setAdvertising(int advertising) {
        this.advertising = advertising;
    }

    public int getAdvertising() {
        return advertising;
    }

    public void setPrompt(int prompt) {
        this.prompt = prompt;
    }

    public int getPrompt() {
        return prompt;
    }

    public void setRecording(int recording) {
        this.recording = recording;
    }

    public int getRecording() {
        return recording;
    }

    public void setAdvertising_list(int advertising_list) {
        this.advertising_list = advertising_list;
    }

    public int getAdvertising_list() {
        return advertising_list;
    }

    public void setUpload_url(String upload_url) {
        this.upload_url = upload_url;
    }

    public String getUpload_url() {
        return upload_url;
    }

    public void setErr(String err) {
        this.err = err;
    }

    public String getErr() {
        return err;
    }

}
