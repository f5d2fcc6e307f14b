/*
 * Keeps the app's small persistent values in one private SharedPreferences file named by XMLName:
 * encrypted login credentials, a database version, an advertising MD5, a session key, a question
 * number, four upload MD5s, config flags and a first-use flag. Every method is static and opens
 * the same file through the passed Context, so all keys share one namespace and each caller sees
 * the last committed value. Getters return ERROR when a key has never been written. Writes go
 * through commit, so each save is written synchronously before the method returns.
 */
package cn.telvilia.certification.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.telvilia.certification.entity.ConfigStatus;
import cn.telvilia.certification.entity.User;

public class SharedPreferencesHelper {
	/** 安全码 **/
	private final static String seed = "327749336";
	/** 测试用Class名称 **/
	private final static String TAG = "SharedPreferencesHelper";
	/** XML文件名称 **/
	private final static String XMLName = "DataXML";
	/** 错误信息 **/
	public final static String ERROR = "No Data";

	/**
	 * 将用户名和密码保存到XML文件中
	 * 
	 * @param context
	 * @param userName
	 * @param pssWd
	 */
	public static void saveToXML(Context context, String userName, String pssWd) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		// Both values are encrypted before anything is put; if either encryption throws, the
		// method returns before commit, so nothing is written and the stored pair is never
		// half-updated.
		try {
			userName = AESEncryptor.encrypt(seed, userName);
			pssWd = AESEncryptor.encrypt(seed, pssWd);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Log.i(TAG, "存入转码用户名：" + userName);
		localEditor.putString("UserName", userName);
		localEditor.putString("PssWd", pssWd);
		localEditor.commit();
	}

	/**
	 * 将用户名和密码从XML文件中取出
	 * 
	 * @param context
	 * @return User (userName, pssWd)
	 */
	public static User getFromXML(Context context) {
		User user = new User();
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		Log.i(TAG, "userData is:" + userData);
		String userName = userData.getString("UserName", ERROR);
		String pssWd = userData.getString("PssWd", ERROR);
		Log.i(TAG, "取出转码用户名：" + userName);
		// Decryption runs only when both keys were found; otherwise the User is returned with no
		// fields set by this method.
		if (userName != ERROR && pssWd != ERROR) {
			try {
				userName = AESEncryptor.decrypt(seed, userName);
				pssWd = AESEncryptor.decrypt(seed, pssWd);
			} catch (Exception e) {
				// A decrypt failure is only printed; the fields are still set from whatever the
				// variables hold at that moment, so pssWd may remain in its stored form.
				e.printStackTrace();
			}
			user.setUserName(userName);
			user.setPssWd(pssWd);
		}
		return user;
	}

	/**
	 * 数据库版本存入xml
	 * 
	 * @param context
	 * @param dbVersion
	 */
	public static void saveDbVersionToXML(Context context, String dbVersion) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		localEditor.putString("DbVersion", dbVersion);
		localEditor.commit();
	}

	/**
	 * 数据库版本从xml中取出
	 * 
	 * @param context
	 * @return dbVersion
	 */
	public static String getDbVersionFromXML(Context context) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		// Returns ERROR before the first save and again after deleteDbVersionFromXML removes the
		// key.
		return userData.getString("DbVersion", ERROR);
	}

	/**
	 * 数据库版本从xml中删除
	 * 
	 * @param context
	 */
	public static void deleteDbVersionFromXML(Context context) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		localEditor.remove("DbVersion");
		localEditor.commit();
	}

	/**
	 * 保存配置信息到XML文件中
	 * 
	 * @param context
	 * @param configStatus
	 */
	public static void saveConfigToXML(Context context,
			ConfigStatus configStatus) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		// Stores four int flags and the upload URL under their own keys, read straight from
		// configStatus, so a null configStatus throws before anything is committed.
		localEditor.putInt("advertising", configStatus.getAdvertising());
		localEditor.putInt("prompt", configStatus.getPrompt());
		localEditor.putInt("recording", configStatus.getRecording());
		localEditor.putInt("advertising_list",
				configStatus.getAdvertising_list());
		localEditor.putString("upload_url", configStatus.getUpload_url());
		localEditor.commit();
	}

	/**
	 * 从XML中获取广告的MD5
	 * 
	 * @param context
	 * @return 已下载的广告MD5
	 */
	public static String getAdVersionFromXML(Context context) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		// ERROR here means no advertising MD5 has been saved yet.
		String version = userData.getString("AdVersion", ERROR);
		return version;
	}

	/**
	 * 将广告的MD5存入XML
	 * 
	 * @param context
	 * @param MD5
	 */
	public static void saveAdVersionToXML(Context context, String MD5) {
		Log.i(TAG, "保存到XML中的广告MD5：" + MD5);
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		localEditor.putString("AdVersion", MD5);
		localEditor.commit();
	}

	/**
	 * 将session_key存入XML
	 * 
	 * @param context
	 * @param sessionKey
	 */
	public static void saveSessionKeyToXML(Context context, String sessionKey) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		localEditor.putString("session_key", sessionKey);
		localEditor.commit();
	}

	/**
	 * 从XML里获取session_key
	 * 
	 * @param context
	 * @return sessionKey
	 */
	public static String getSessionKeyFromXML(Context context) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		return userData.getString("session_key", ERROR);
	}

	/**
	 * 删除XML里面的session_key
	 * 
	 * @param context
	 */
	public static void deleteSessionKeyFromXML(Context context) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		// Once removed, getSessionKeyFromXML returns ERROR again.
		localEditor.remove("session_key");
		localEditor.commit();
	}

	/**
	 * 将问题序号存入XML
	 * 
	 * @param context
	 * @param valid
	 */
	public static void saveValidToXML(Context context, String valid) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		localEditor.putString("valid", valid);
		localEditor.commit();
	}

	/**
	 * 从XML中获取问题序号
	 * 
	 * @param context
	 * @return valid
	 */
	public static String getValidFromXML(Context context) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		return userData.getString("valid", ERROR);
	}

	/**
	 * 将每次上传后的参数保存到XML
	 * 
	 * @param context
	 * @param videoMD5
	 * @param img1MD5
	 * @param img2MD5
	 * @param img3MD5
	 */
	public static void saveMD5ToXML(Context context, String videoMD5,
			String img1MD5, String img2MD5, String img3MD5) {
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = userData.edit();
		localEditor.putString("videoMD5", videoMD5);
		localEditor.putString("img1MD5", img1MD5);
		localEditor.putString("img2MD5", img2MD5);
		localEditor.putString("img3MD5", img3MD5);
		localEditor.commit();
	}

	/**
	 * 取出上次上传的参数
	 * 
	 * @param context
	 * @return
	 */
	public static String[] getMD5FromXML(Context context) {
		// Slot order matches the parameters of saveMD5ToXML: video first, then img1 to img3; any
		// slot never saved holds ERROR.
		String[] MD5 = new String[4];
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		MD5[0] = userData.getString("videoMD5", ERROR);
		MD5[1] = userData.getString("img1MD5", ERROR);
		MD5[2] = userData.getString("img2MD5", ERROR);
		MD5[3] = userData.getString("img3MD5", ERROR);
		return MD5;
	}

	/**
	 * 检查是否是第一次使用
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isFirstTimeUse(Context context) {
		// Reading the flag also clears it: the first call finds no key, gets true, stores false
		// and returns true; every later call reads false and skips the write. So only the first
		// check returns true until the app's data is cleared, and a second check in the same flow
		// already gets false.
		boolean isFirst = true;
		SharedPreferences userData = context.getSharedPreferences(XMLName,
				Context.MODE_PRIVATE);
		isFirst = userData.getBoolean("isFirstTimeUse", isFirst);
		if (isFirst) {
			SharedPreferences.Editor localEditor = userData.edit();
			localEditor.putBoolean("isFirstTimeUse", false);
			localEditor.commit();
		}
		return isFirst;
	}
}
