package com.dorvezo.sia;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the current theme, and the text colours that read on a
 * background colour.
 */
public final class ThemeUtils {
	/** Primary text on a dark background: white, 87% opaque. */
	private static final int LIGHT_TEXT = 0xdfffffff;
	/** Primary text on a light background: black, 87% opaque. */
	private static final int DARK_TEXT = 0xde000000;
	/** Secondary text alpha on a dark and on a light background. */
	private static final int LIGHT_SECONDARY_ALPHA = 0xb3;
	/**
	 * 0xb3 is 179/255, about 70% opaque; 0x8a is 138/255, about 54%.
	 */
	private static final int DARK_SECONDARY_ALPHA = 0x8a;

	private ThemeUtils() {
	}

	/** The colour the context's theme gives the attribute, 0 when it gives none. */
	public static int getColorAttribute(Context context, int attr) {
		// Recycled in finally, so the array is returned even when the lookup throws.
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getColor(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The resource id (a style, a layout ...) the context's theme gives the attribute, 0 when none. */
	public static int getResourceAttribute(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		try {
			return values.getResourceId(0, 0);
		} finally {
			values.recycle();
		}
	}

	/** The primary colour of the theme themeRes laid over the context's theme. */
	public static int getThemeColor(Context context, int themeRes) {
		return getColorAttribute(new ContextThemeWrapper(context, themeRes), R.attr.colorPrimary);
	}

	/** The text colour that reads on the colour: light on a dark colour, dark on a light one. */
	public static int getContrastColor(int color) {
		return isLight(color) ? DARK_TEXT : LIGHT_TEXT;
	}

	/** The accent toned down for secondary icons and text on the colour. */
	public static int getSecondaryColor(int color, int accent) {
		int alpha = isLight(color) ? DARK_SECONDARY_ALPHA : LIGHT_SECONDARY_ALPHA;
		// Keeps the accent's RGB and replaces its alpha: accent 0xff2196f3 on a light colour gives
		// 0x8a2196f3.
		return (alpha << 24) | (accent & 0x00ffffff);
	}

	private static boolean isLight(int color) {
		int red = (color >> 16) & 0xff;
		int green = (color >> 8) & 0xff;
		int blue = color & 0xff;
		// Weighted brightness 0.299 R + 0.587 G + 0.114 B, times 1000 to stay in ints, against
		// 128000, just over half of 255000. Yellow (255, 255, 0) gives 225930, light; pure blue
		// gives 29070, dark. Alpha is ignored.
		return 299 * red + 587 * green + 114 * blue >= 128000;
	}
}
