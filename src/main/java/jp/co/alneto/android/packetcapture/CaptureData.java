/*
 * Static helpers for capture storage: the path of the app's external files directory, whether
 * external storage is mounted, and a file name built from the current time.
 */
package jp.co.alneto.android.packetcapture;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CaptureData {
	/**
	 * キャプチャデータ保存先のディレクトリ名を取得する．
	 * 
	 * @param context
	 *            コンテキスト
	 * @return ディレクトリ名 またはnull
	 */
	public static String getDumpDirName(Context context) {
		File dir = context.getExternalFilesDir(null);
		// getExternalFilesDir returns null when external storage is not available, so callers must
		// handle a null name.
		if (dir == null) {
			return null;
		}
		return dir.toString();
	}

	/**
	 * キャプチャデータ保存先のディレクトリが存在し，利用可能か否かを取得する．
	 * 
	 * @return true 利用可能 または false 利用不可能
	 */
	public static boolean isExternalDirAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * ダンプ・キャプチャデータのデータファイル名を取得する．
	 * 
	 * @return データファイル名
	 */
	public static String getDumpFileName() {
		Date date = new Date();
		// 24-hour pattern in local time, with no extension.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HHmmss");
		String datetime = sdf.format(date);
		return datetime;
	}
}
