/*
 * Builds the app's folder and file paths on external storage and copies bundled defaults into
 * place. getBasePath makes the base folder, and getTmpPath makes a hidden ".tmp" folder under it.
 * The video and image paths sit in that temp folder. copyBackGround and copyAddrDB copy a resource
 * or asset only when the target file is missing. copyAddrDB also swaps in a newaddr.db written by
 * JsonHelper.getAddr.
 */
package cn.telvilia.certification.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import cn.telvilia.certification.R;
import cn.telvilia.certification.constants.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PathHelper {
	private static final String TAG = "PathHelper";

	public static String getVideoPath(Context context) {
		File fileFolder = new File(getTmpPath(context));
		// The result is the temp folder path followed by /VIDEO.mp4.
		File fileVideo = new File(fileFolder + "/VIDEO.mp4");
		return "" + fileVideo;
	}

	/**
	 * 获取基础本地文件路径
	 * 
	 * @param context
	 * @return 基础本地文件路径
	 */
	public static String getBasePath(Context context) {
		File fileFolder = new File(Environment.getExternalStorageDirectory()
				+ Constants.BASE_FOLDER);
		if (!fileFolder.exists()) {
			// mkdir creates only the last folder, so the parent of Constants.BASE_FOLDER must
			// already exist. Its result is not checked.
			fileFolder.mkdir();
		}
		return "" + fileFolder;
	}

	/**
	 * 获取临时文件的本地存储路径
	 * 
	 * @param context
	 * @return 临时文件的本地存储路径
	 */
	public static String getTmpPath(Context context) {
		File fileFolder = new File(getBasePath(context) + "/.tmp/");
		if (!fileFolder.exists()) {
			fileFolder.mkdir();
		}
		return "" + fileFolder;
	}

	/**
	 * 获取图片本地存储的主路径
	 * 
	 * @param context
	 * @return 图片本地存储的主路径
	 */
	public static String getImagePath(Context context) {
		// Images share the temp folder with the video.
		File fileFolder = new File(getTmpPath(context));
		return "" + fileFolder;
	}

	/**
	 * 若本地不存在背景图，则将资源中的默认背景图复制到对应文件路径下
	 * 
	 * @param context
	 */
	public static void copyBackGround(Context context) {

		try {
			String bgPath = getBasePath(context) + "/welcome.jpg";
			File file = new File(bgPath);
			if (!file.exists()) {
				InputStream is = context.getResources().openRawResource(
						R.drawable.welcome);
				FileOutputStream fos = new FileOutputStream(bgPath);
				byte[] buffer = new byte[8192];
				int count = 0;
				// Copies in 8192-byte blocks until read returns -1 at end of stream.
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
				// The ad version is stored only right after a fresh copy, as the value
				// DigestHelper.check gives for the copied file.
				SharedPreferencesHelper.saveAdVersionToXML(context, DigestHelper
						.check(getBasePath(context) + "/welcome.jpg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String getBackGroundPath(Context context) {
		return getBasePath(context) + "/welcome.jpg";
	}

	/**
	 * 若数据库不存在，则将Assets中的数据库复制到应用的数据库目录下
	 * 
	 * @param context
	 */
	public static void copyAddrDB(Context context) {
		File dbFile = context.getDatabasePath(Constants.DB_NAME);
		Log.i(TAG, "数据库文件是否存在：" + dbFile.exists());
		if (!dbFile.exists()) {
			InputStream is = null;
			try {
				try {
					is = context.getAssets().open(Constants.DB_NAME);
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Opening and closing the database first creates the database folder, which
				// FileOutputStream needs before it can write dbFile.
				SQLiteDatabase db = context.openOrCreateDatabase(Constants.DB_NAME,
						Context.MODE_PRIVATE, null);
				db.close();
				FileOutputStream fos;

				fos = new FileOutputStream(dbFile);
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				// a partial copy is dropped, to be made again on the next call
				dbFile.delete();
				return;
			}

			Log.i(TAG, "数据库复制完成：" + dbFile.exists());
			// The initial version is recorded only when addr.db has been copied from assets.
			String initDbVersion = "023fe2282a2e2c9a4f2917f9b5607f75";
			SharedPreferencesHelper.saveDbVersionToXML(context, initDbVersion);
		}

		// 若已下载新的地址数据库，则用其替换旧数据库
		File newFile = context.getDatabasePath("newaddr.db");
		if (newFile.exists()) {
			// The old file is deleted before the rename. This swap runs on every call, whether or
			// not a copy just happened.
			dbFile.delete();
			newFile.renameTo(dbFile);
		}

	}

	public static String getZipPath(Context context) {
		File file = new File(getBasePath(context) + "/cert.zip");
		if (!file.exists()) {
			try {
				// Creates an empty file if none exists, so that once creation succeeds, the
				// returned path names an existing file.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "" + file;

	}

	/**
	 * 删除目录下的文件及该目录
	 * 
	 * @param sPath
	 * @return 是否删除成功
	 */
	public static boolean deleteDirectory(String sPath) {
		// 如果sPath不以文件分隔符结尾，自动添加文件分隔符
		if (!sPath.endsWith(File.separator)) {
			sPath = sPath + File.separator;
		}
		File dirFile = new File(sPath);
		// 如果dir对应的文件不存在，或者不是一个目录，则退出
		if (!dirFile.exists() || !dirFile.isDirectory()) {
			return false;
		}
		boolean flag = true;
		// 删除文件夹下的所有文件
		File[] files = dirFile.listFiles();
		// Only direct children are deleted. A child folder that still has contents fails to delete
		// and sets flag to false, which leaves this folder in place.
		for (int i = 0; i < files.length; i++) {
			// 删除子文件
			if (!files[i].delete()) {
				flag = false;
			}
		}
		// 删除当前目录
		if (flag && dirFile.delete()) {
			return true;
		} else {
			return false;
		}
	}
}
