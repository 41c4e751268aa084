package com.dorvezo.sia;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/** The app's name, as the manifest's android:label gives it. */
public final class AppInfo {
	private AppInfo() {
	}

	/** The string resource of the app's label, 0 when the label is plain text. */
	public static int getAppNameResId(Context context) {
		// Android gives 0 here when android:label is a literal string or absent.
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name: the string resId when it is one, else the manifest's label. */
	public static String getAppName(Context context, int resId) {
		// 0 falls back to loadLabel, which returns the literal label, or the package name when
		// there is no label.
		if (resId > 0) {
			return context.getString(resId);
		}
		ApplicationInfo info = context.getApplicationInfo();
		return info.loadLabel(context.getPackageManager()).toString();
	}
}
