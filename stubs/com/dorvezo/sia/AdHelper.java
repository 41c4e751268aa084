/*
 * STAND-IN: the app's ad service is not rebuilt. This stand-in keeps the calls the screens make
 * and shows no ad: the ad slot stays empty and hidden.
 */
package com.dorvezo.sia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {
	private AdHelper() {
	}

	/** Shows no ad: the layout that would hold it is emptied and hidden. */
	public static void loadContentAd(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
			adLayout.setVisibility(View.GONE);
		}
	}

	/** Nothing to refresh: the stand-in holds no ads. */
	public static void reset() {
	}
}
