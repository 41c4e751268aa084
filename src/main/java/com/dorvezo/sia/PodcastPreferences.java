package com.dorvezo.sia;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings kept in the app's default shared preferences. */
public final class PodcastPreferences {
	/**
	 * Package-visible, so code in this package can write the mode under the same key.
	 */
	static final String STREAM_MODE_KEY = "podcast_stream_mode";

	private PodcastPreferences() {
	}

	/** The saved stream mode; STREAM when none is saved or the saved name is not a mode. */
	public static StreamMode getStreamMode(Context context) {
		// A null default tells a missing setting apart from a saved one.
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString(STREAM_MODE_KEY, null);
		if (name != null) {
			try {
				// valueOf is case-sensitive: the saved value must be the exact constant name.
				return StreamMode.valueOf(name);
			} catch (IllegalArgumentException e) {
				// an unknown name falls back to the default
			}
		}
		return StreamMode.STREAM;
	}
}
