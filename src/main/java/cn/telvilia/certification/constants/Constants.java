/*
 * Holds integer codes and fixed strings that other classes compare against or build paths and
 * addresses from. The codes are plain ints and groups reuse the same values (SUCCESS and
 * STATUS_EXAMING are both 1), so a caller must know which group a value belongs to.
 */
package cn.telvilia.certification.constants;

public class Constants {

    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
    public static final int UPLOADING = 3;
    public static final int ERROR = 4;
    public static final int LOGIN_ERROR = 5;
    public static final int ZIP_FILE_SUCCESS = 17;
    public static final int ZIP_FILE_FAILURE = 18;
    public static final int STATUS_NO_VIDEO = 0;
    public static final int STATUS_EXAMING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAILURE = 3;

    public static final String BASE_FOLDER = "/.certification/";
    public static final String DB_NAME = "addr.db";
    public static final String XMLName = "DataXML";
    public static final int IS_FIRST_TIME_USE = 1;
    public static final String BASE_URL = "http://api.service.example/";
}
