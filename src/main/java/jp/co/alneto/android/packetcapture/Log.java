/*
 * Gives classes in this package d and i logging calls that drop every message and return 0.
 */
package jp.co.alneto.android.packetcapture;

public final class Log {

	// 実機動作時にログを出力しないように,android.util.Log と同じresult型を無理やり作成
	public static int d(String tag, String msg) {
		return 0;
	}


	public static int d(String tag, String msg, Throwable tr) {
		return 0;
	}


	public static int i(String tag, String msg) {
		return 0;
	}
}
