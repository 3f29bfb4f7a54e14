/*
 * Checks whether the running app is the paid edition by its package name, and opens the store
 * details page for that edition's package through an app chooser.
 */
package jp.co.alneto.android.packetcapture.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.alneto.android.packetcapture.R;

public class AppUtil {
	private static final String PRO_VERSION_PACKAGE_NAME_SUFFIX = "pro";
	private static final String GOOGLE_PLAY_MARKET_URL = "https://play.google.com/store";
	private static final String GOOGLE_PLAY_MARKET_DETAIL_URL_SUFFIX = "/apps/details?id=";

	public static String getGooglePlayStoreDetailUrl(String packageName) {
		return GOOGLE_PLAY_MARKET_URL + GOOGLE_PLAY_MARKET_DETAIL_URL_SUFFIX
				+ packageName;
	}

	/**
	 * Only the ending is checked, so any package name ending in "pro" counts, with or without a
	 * dot before it.
	 */
	public static boolean isProVersion(Context context) {
		return context.getPackageName().endsWith(PRO_VERSION_PACKAGE_NAME_SUFFIX);
	}

	public static void showProVersionGooglePlayStorePage(Context context) {
		String packageName;
		if (isProVersion(context)) {
			packageName = context.getPackageName();
		} else {
			// The suffix is appended with no separator, e.g. "a.b.app" becomes "a.b.apppro".
			packageName = context.getPackageName() + PRO_VERSION_PACKAGE_NAME_SUFFIX;
		}
		Uri uri = Uri.parse(getGooglePlayStoreDetailUrl(packageName));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		String chooserTitle = context.getString(R.string.menu_pro);
		// The chooser lets the user pick which installed app opens the store URL.
		Intent chooserIntent = Intent.createChooser(intent, chooserTitle);
		context.startActivity(chooserIntent);
	}
}
