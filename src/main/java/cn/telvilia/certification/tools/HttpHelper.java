/*
 * Sends all server requests, each to the base address from server() plus a path, and turns the
 * JSON replies into status objects through JsonHelper. Most requests share one FinalHttp client,
 * while the video upload uses an xUtils HttpUtils whose handle is kept for cancelling. Results
 * reach callers as Handler messages, mostly what = Constants.SUCCESS with a payload in obj, while
 * failures usually end in a toast; several replies also update saved preferences such as the ad
 * version, session key, credentials and config. requestLogin chains into requestResult, and
 * requestAdList runs a thread that cycles ad URLs until isRun is cleared or a newer thread
 * replaces it.
 */
package cn.telvilia.certification.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import cn.telvilia.certification.constants.Constants;
import cn.telvilia.certification.entity.AdListStatus;
import cn.telvilia.certification.entity.AdStatus;
import cn.telvilia.certification.entity.AddrStatus;
import cn.telvilia.certification.entity.ConfigStatus;
import cn.telvilia.certification.entity.ExitStatus;
import cn.telvilia.certification.entity.LoginStatus;
import cn.telvilia.certification.entity.ResultStatus;
import cn.telvilia.certification.entity.UploadStatus;
import cn.telvilia.certification.entity.User;
import cn.telvilia.certification.entity.UserInfo;
import cn.telvilia.certification.entity.VersionContainer;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class HttpHelper {

    /**
     * Created by the first getInstance call and reused after that, so every caller shares one
     * client, one upload handle and one ad-thread state.
     */
    private static HttpHelper httpInstance;

    private final String TAG = "HttpHelper";
    private FinalHttp finalHttp;
    /**
     * Handle of the most recent upload, replaced by each requestUpload call; cancelUpload stops
     * whichever upload it points to.
     */
    private HttpHandler<String> httpHandler;
    private JsonHelper jsonHelper;
    /**
     * Thread last started by requestAdList; volatile so that an older ad thread sees the
     * replacement on its next loop check and ends.
     */
    private volatile Thread adThread;
    /**
     * Read by the ad thread before each message; set to true by every successful ad-list reply and
     * cleared by stopAdThread, which cancelUpload also calls.
     */
    private volatile boolean isRun;

    private HttpHelper() {
        finalHttp = new FinalHttp();
        jsonHelper = new JsonHelper();
    }

    /**
     * 服务器地址，系统属性 certification.server 可将全部请求指向另一服务器
     */
    private static String server() {
        // The property is read on every call, so setting it affects every request built
        // afterwards; without it the built-in default address is used.
        return System.getProperty("certification.server", "http://api.certification.example");
    }

    public static HttpHelper getInstance() {
        if (httpInstance == null) {
            httpInstance = new HttpHelper();
        }
        return httpInstance;
    }

    /**
     * Sends the saved ad version and the platform name. On a success flag the image at the
     * returned URL is downloaded to the background path, and only when that download succeeds is
     * the value DigestHelper.check computes from the file saved as the new ad version; a network
     * failure only toasts and logs.
     */
    public void requestAd(final Context context) {
        String url = server() + "//auth_video/advertising";
        AjaxParams params = new AjaxParams();
        String version = SharedPreferencesHelper.getAdVersionFromXML(context);
        params.put("version", version);
        params.put("platform","android");
        finalHttp.post(url,params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Toast.makeText(context, "获取首页失败，请检查网络", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "获取首页失败, ErrorNo" + errorNo + ": " + strMsg);
            }
            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG, "获取首页成功：" + t.toString());
                final AdStatus adStatus = jsonHelper.getAd(t.toString());
                // A flag other than success skips the download entirely and is only logged, so the
                // saved ad version stays unchanged.
                if (adStatus.getFlag().equals("success")) {
                    finalHttp.download(adStatus.getUrl(), PathHelper.getBackGroundPath(context), new AjaxCallBack<File>() {
                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                              String strMsg) {
                            super.onFailure(t, errorNo, strMsg);
                            Log.i(TAG, "首页图片下载失败，ErrorNo" + errorNo + ": " + strMsg);
                        }


                        @Override
                        public void onSuccess(File t) {
                            super.onSuccess(t);
                            Log.i(TAG, "首页图片下载成功！");
                            // Because the version is written only here, a failed download keeps
                            // the old version in preferences, and the next requestAd sends that
                            // old value again.
                            SharedPreferencesHelper.saveAdVersionToXML(context, DigestHelper.check(PathHelper.getBackGroundPath(context)));
                        }
                    });
                } else {
                    Log.i(TAG, "获取首页成功:" + adStatus.getErr());
                }
            }
        });
    }

    /**
     * Sends the platform name and, on a success flag, passes the parsed VersionContainer to the
     * handler as obj with what = SUCCESS. A non-success flag or a network failure only toasts, so
     * the handler receives no message in those cases.
     */
    public void requestVersion(final Handler handler, final Context context) {
        String url = server() + "//auth_video/version";
        AjaxParams params = new AjaxParams();
        params.put("name", "android");
        finalHttp.post(url,params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                Toast.makeText(context, "获取版本更新失败，请检查网络", Toast.LENGTH_SHORT).show();
                Log.i(TAG, "ErrorNo" + errorNo + ": " + strMsg);
                Log.i(TAG, t.toString());
            }

            @Override
            public void onSuccess(Object t) {
                Log.i(TAG, "获取版本更新成功：" + t.toString());
                VersionContainer versionContainer = jsonHelper.getVersion(t.toString());
                if (versionContainer.getFlag().equals("success")) {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.SUCCESS;
                    msg.obj = versionContainer;
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(context, versionContainer.getErr()+"", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Only clears the flag: a sleeping ad thread finishes its current delay, then fails the loop
     * check and ends without sending again.
     */
    public void stopAdThread(){
        isRun = false;
    }

    /**
     * Sends name, password and the profile serialized by jsonHelper.infoToJSON. On a success flag
     * the handler gets the session key as obj with what = SUCCESS; unlike requestLogin, nothing is
     * saved to preferences and no result request follows.
     */
    public void requestReg(final Handler handler , User user , UserInfo userInfo , final Context context) {
        String url = server() + "//account/reg";
        AjaxParams params = new AjaxParams();
        params.put("name", user.getUserName());
        params.put("pwd", user.getPssWd());
        params.put("info", jsonHelper.infoToJSON(userInfo));
        finalHttp.post(url,params,new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG, "注册请求失败：" + errorNo + strMsg);
                Toast.makeText(context, "注册失败，请检查网络", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // the response carries the session key, so it is not logged
                Log.i(TAG, "注册请求成功:");
                LoginStatus loginStatus = jsonHelper.getLoginStatus(t.toString());
                if (loginStatus.getFlag().equals("success")) {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.SUCCESS;
                    msg.obj = loginStatus.getSessionKey();
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(context,loginStatus.getErr()+"",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Network failure and a non-success flag both send what = LOGIN_ERROR to the handler, each
     * with a toast. On success the session key and the user's name and password are saved before
     * requestResult is called with the same handler.
     */
    public void requestLogin(final Handler handler , final User user , final Context context){
        String url = server() + "//account/login";
        AjaxParams params = new AjaxParams();
        params.put("name", user.getUserName());
        params.put("pwd", user.getPssWd());
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG, "登陆请求失败:" + errorNo + strMsg);
                Toast.makeText(context, "登陆失败，请检查网络", Toast.LENGTH_SHORT).show();
                Message msg = handler.obtainMessage();
                msg.what = Constants.LOGIN_ERROR;
                handler.sendMessage(msg);
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                // the response carries the session key, so it is not logged
                Log.i(TAG, "登陆请求成功:");
                LoginStatus loginStatus = jsonHelper.getLoginStatus(t.toString());
                if(loginStatus.getFlag().equals("success")){
                    SharedPreferencesHelper.saveSessionKeyToXML(context, loginStatus.getSessionKey());
                    SharedPreferencesHelper.saveToXML(context, user.getUserName(), user.getPssWd());
                    // The handler's next SUCCESS message therefore comes from requestResult and
                    // carries the authentication status as obj, not the session key; if that
                    // request fails, the handler gets no message at all.
                    requestResult(handler, loginStatus.getSessionKey(), context);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.LOGIN_ERROR;
                    handler.sendMessage(msg);
                    Toast.makeText(context,loginStatus.getErr()+"",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the saved address-database version, then hands the reply and the context to
     * jsonHelper.getAddr on a separate thread rather than the callback's thread. Only a
     * non-success flag is reported, as a toast posted back to the main looper.
     */
    public void requestAddr(final Handler handler , final Context context){
        String url = server() + "//statuses/get_address";
        AjaxParams params = new AjaxParams();
        String version = SharedPreferencesHelper.getDbVersionFromXML(context);
        params.put("version" , version);
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"请求地址失败:"+errorNo+strMsg);
                Toast.makeText(context,"请求地址失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG,"请求地址成功:"+t.toString());
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        final AddrStatus addrStatus = jsonHelper.getAddr(t.toString(), context);
                        if (!addrStatus.getFlag().equals("success")) {
                            // toasts must be shown from the main thread
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context,addrStatus.getErr()+"",Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    }
                }.start();
            }
        });

    }

    /**
     * Sends the session key and, on a success flag, passes ResultStatus.getStatus() to the handler
     * as obj with what = SUCCESS. Callable directly, and also called by requestLogin after a
     * successful login; failures only toast.
     */
    public void requestResult(final Handler handler , String session_key , final Context context){
        String url = server() + "//user/auth_result";
        AjaxParams params = new AjaxParams();
        params.put("session_key", session_key);
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"请求认证结果失败:"+errorNo+strMsg);
                Toast.makeText(context,"请求结果失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG,"请求认证结果成功:"+t.toString());
                ResultStatus resultStatus = jsonHelper.getResult(t.toString());
                if (resultStatus.getFlag().equals("success")){
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.SUCCESS;
                    msg.obj = resultStatus.getStatus();
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(context,resultStatus.getErr()+"",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Asks the server to end the session; no handler is involved, a success reply is only logged,
     * and other flags or a network failure only toast, so the caller never learns the outcome.
     */
    public void requestExit(String session_key , final Context context){
        String url = server() + "//account/out";
        AjaxParams params = new AjaxParams();
        params.put("session_key",session_key);
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"退出请求失败："+errorNo+strMsg);
                Toast.makeText(context,"退出失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG,"退出请求成功："+t.toString());
                ExitStatus exitStatus = jsonHelper.getExitStatus(t.toString());
                if (!exitStatus.getFlag().equals("success")) {
                    Toast.makeText(context,exitStatus.getErr()+"",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * On a success flag the parsed UserInfo object itself goes to the handler as obj, since the
     * same type carries both the reply flag and the profile fields.
     */
    public void requestInfo(final Handler handler , String session_key , final Context context){
        String url = server() + "//user/info";
        AjaxParams params = new AjaxParams();
        params.put("session_key",session_key);
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"请求用户数据失败："+errorNo+strMsg);
                Toast.makeText(context,"请求数据失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG,"请求用户数据成功："+t.toString());
                UserInfo userInfo = jsonHelper.getInfo(t.toString());
                if(userInfo.getFlag().equals("success")) {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.SUCCESS;
                    msg.obj = userInfo;
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(context,userInfo.getErr()+"",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the session key and the profile as JSON. On a success flag a confirmation toast is
     * shown and the handler gets what = SUCCESS with no obj; other flags and network failures only
     * toast.
     */
    public void requestUpdateInfo(final Handler handler , String session_key , UserInfo userInfo , final  Context context){
        String url = server() + "//user/update_info";
        AjaxParams params = new AjaxParams();
        params.put("session_key",session_key);
        params.put("info",jsonHelper.infoToJSON(userInfo));
        Log.i(TAG, "更新的数据    身份证号：" + userInfo.getIDNo() + "归属地：" + userInfo.getBelonging());
        finalHttp.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"请求更新用户数据失败："+errorNo+strMsg);
                Toast.makeText(context,"更新数据失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG,"请求更新用户数据成功："+t.toString());
                // This local shadows the userInfo parameter: it holds the parsed reply, read only
                // for its flag and error, not the data that was sent.
                UserInfo userInfo = jsonHelper.getInfo(t.toString());
                if (userInfo.getFlag().equals("success")) {
                    Toast.makeText(context,"修改成功",Toast.LENGTH_SHORT).show();
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    Toast.makeText(context,userInfo.getErr()+"",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Posts with no parameters and, on a success flag, stores the whole ConfigStatus with
     * SharedPreferencesHelper.saveConfigToXML; nothing is passed back to the caller, and errors
     * only toast.
     */
    public void requestConfig(final Context context){
        String url = server() + "//auth_video/config";
        finalHttp.post(url, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"参数查询失败："+errorNo+strMsg);
                Toast.makeText(context,"参数查询失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG, "参数查询成功：" + t.toString());
                ConfigStatus configStatus = jsonHelper.getConfig(t.toString());
                if (configStatus.getFlag().equals("success")) {
                    SharedPreferencesHelper.saveConfigToXML(context, configStatus);
                } else {
                    Toast.makeText(context, configStatus.getErr() + "", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts a multipart body through xUtils HttpUtils: session_key, valid, and the file at path
     * under the name package. The returned handle is kept in httpHandler for cancelUpload. The
     * handler receives UPLOADING with a percent in obj during transfer, ERROR on network failure,
     * SUCCESS on a success flag, and FAILURE with the server's error text otherwise.
     */
    public void requestUpload(final Handler handler ,   String session_key , String valid , String path , final Context context) {
        RequestParams params = new RequestParams();
        params.addBodyParameter("session_key", session_key);
        params.addBodyParameter("valid", valid);
        params.addBodyParameter("package", new File(path));
        HttpUtils http = new HttpUtils();
        httpHandler = http.send(HttpRequest.HttpMethod.POST, server() + "//auth_video/upload_video", params, new RequestCallBack<String>() {
            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
                Log.i(TAG, "onLoading正在执行");
                Log.i(TAG, "total is:" + total + "current is:" + current);
                Message msg = handler.obtainMessage();
                msg.what = Constants.UPLOADING;
                // Percent as an int, computed in float and truncated: 2,500 of 10,000 bytes gives
                // 2,500 * 100 / 10,000 = 25, and 9,999 of 10,000 gives 99.99, sent as 99.
                msg.obj = (int) (current * 100.0F / total);
                handler.sendMessage(msg);
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                Log.i(TAG, "上传失败：" + message);
                exception.printStackTrace();
                Message msg = handler.obtainMessage();
                msg.what = Constants.ERROR;
                handler.sendMessage(msg);
                Toast.makeText(context, "上传失败，请检查网络\n" + "ErrorNoorNo:" + message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                Log.i(TAG, "上传请求成功：" + responseInfo.result);
                UploadStatus uploadStatus = jsonHelper.getUpload(responseInfo.result);
                if (uploadStatus.getFlag().equals("success")) {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.SUCCESS;
                    handler.sendMessage(msg);
                } else {
                    Message msg = handler.obtainMessage();
                    msg.what = Constants.FAILURE;
                    Log.i(TAG, uploadStatus.getErr());
                    msg.obj = uploadStatus.getErr();
                    handler.sendMessage(msg);
                    Toast.makeText(context, uploadStatus.getErr(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stops the upload through its xUtils handle and also ends ad cycling by clearing isRun, so
     * one call ends both background activities.
     */
    public void cancelUpload(){
        httpHandler.stop();
        stopAdThread();
    }

    /**
     * On a success flag starts a thread that sends each URL from the reply to the handler in turn
     * as obj with what = SUCCESS, wrapping back to the first after the last. The pause between
     * sends comes from the advertising_list preference; failures and other flags only toast.
     */
    public void requestAdList(final Handler handler , final Context context){
        String url = server() + "//auth_video/advertising_list";
        finalHttp.post(url, new AjaxCallBack<Object>() {
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                Log.i(TAG,"请求广告失败："+errorNo+strMsg);
                Toast.makeText(context,"请求广告失败，请检查网络",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(Object t) {
                super.onSuccess(t);
                Log.i(TAG,"请求广告成功："+t.toString());
                final AdListStatus adListStatus = jsonHelper.getAdList(t.toString());
                if (adListStatus.getFlag().equals("success")) {
                    final String[] urls = adListStatus.getUrls();
                    SharedPreferences sp = context.getSharedPreferences(Constants.XMLName , Context.MODE_PRIVATE);
                    // The preference holds seconds: an unset value falls back to 5, giving 5 *
                    // 1000 = 5,000 ms between images, and a stored 3 gives 3,000 ms.
                    final int delayMillis = 1000 * sp.getInt("advertising_list" , 5);
                    // Set before the thread starts so its first loop check passes; this also
                    // restarts cycling after an earlier stopAdThread.
                    isRun = true;
                    // Assigned before start() so the new thread already sees itself as adThread
                    // when it first checks the loop condition.
                    adThread = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            int i = 0;
                            // a later request starts another thread, and this one then ends
                            while(isRun && adThread == this) {
                                // Wraps the index: with three URLs the handler receives indices 0,
                                // 1, 2, 0, 1, and so on.
                                if (i == urls.length) {
                                    i = 0;
                                }
                                Message msg = handler.obtainMessage();
                                msg.what = Constants.SUCCESS;
                                msg.obj = urls[i];
                                Log.i(TAG, "测试图片地址：" + urls[i]);
                                handler.sendMessage(msg);
                                i++;
                                try {
                                    // An interrupt only cuts the current pause short; the loop
                                    // keeps going while isRun is set and this thread is still
                                    // adThread.
                                    sleep(delayMillis);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    };
                    adThread.start();
                } else {
                    Toast.makeText(context,adListStatus.getErr(),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
