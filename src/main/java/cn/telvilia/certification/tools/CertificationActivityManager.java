/*
 * Keeps one process-wide stack of open activities so screens can be closed one at a time or all at
 * once. pushActivity creates the shared static stack on first use, so it must run before
 * popActivity or exit. popActivity finishes and removes a given screen and returns the one now on
 * top, while exit finishes every recorded screen and then ends the process.
 */
package cn.telvilia.certification.tools;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

public class CertificationActivityManager {

    private static Stack<Activity> activityStack;
    private String TAG = "MyActivityManager";

    private static CertificationActivityManager instance;

    private CertificationActivityManager() {

    }

    public static CertificationActivityManager getInstance() {
        if (instance == null) {
            instance = new CertificationActivityManager();
        }
        return instance;
    }

    public Activity popActivity(Activity activity) {
        if (activity != null) {
            activity.finish();
            activityStack.remove(activity);
        }
        // no screen is left below this one, e.g. when the system restored only this one
        if (activityStack.isEmpty()) {
            return null;
        }
        Log.i(TAG, "返回的界面是：" + activityStack.elementAt(activityStack.size()-1));
        return activityStack.elementAt(activityStack.size() - 1);
    }

    public void pushActivity(Activity activity) {
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        // indexOf compares with equals, so pushing an activity that is already on the stack adds
        // no second entry.
        if (activityStack.indexOf(activity) == -1) {
            activityStack.add(activity);
        }
        Log.i(TAG, "添加界面后的界面数：" + activityStack.size());
    }

    /**
     * 退出应用程序。
     */
    public void exit() {
        for (Activity activity : activityStack) {
            Log.i(TAG, "关闭程序时候界面数目：" + activityStack.size());
            activity.finish();
        }
        System.exit(0);

    }
}
