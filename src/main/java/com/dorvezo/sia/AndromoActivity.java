package com.dorvezo.sia;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * The base of the app's screens. onCreate sets the screen's content through {@link #setContentView()}
 * and makes the Toolbar R.id.toolbar the action bar, so the title and the options menu show in it,
 * with an Up arrow when a parent screen from {@link #getParentClassNamesArray()} can be reached.
 */
public abstract class AndromoActivity extends Activity {
	/** How long after onCreate {@link #onDelayedAdLoad()} runs, so the content shows before any ad. */
	private static final long AD_LOAD_DELAY_MILLIS = 1000L;

	/**
	 * Made with the activity, so it posts to the main thread's looper, where onDelayedAdLoad then
	 * runs.
	 */
	private final Handler adHandler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen has a parent it can go Up to. The parent is the first class named in
	 * the screen's {@link #getParentClassNamesArray()} that is an activity declared by the app; when
	 * that is the screen itself, the screen is at the top and has none. Up is offered in the
	 * "material" navigation style, the toolbar's Up arrow.
	 */
	public static class ParentNavigator {
		public boolean isReachable(Activity activity, String navigationStyle) {
			return "material".equals(navigationStyle) && findParent(activity) != null;
		}

		/**
		 * Null for a screen that is not an AndromoActivity, for a null array, or when no name
		 * resolves; null and empty names are skipped.
		 */
		static ComponentName findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
			if (classNames == null) {
				return null;
			}
			for (String className : classNames) {
				if (className == null || className.length() == 0) {
					continue;
				}
				// This form takes the package from the activity, so only classes declared in this
				// app's manifest resolve.
				ComponentName parent = new ComponentName(activity, className);
				try {
					activity.getPackageManager().getActivityInfo(parent, 0);
					// The first name that resolves ends the search: when it is this screen's own
					// class there is no parent, even if a later name would resolve.
					return className.equals(activity.getClass().getName()) ? null : parent;
				} catch (PackageManager.NameNotFoundException e) {
					// not an activity of this app: try the next name
				}
			}
			return null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before findViewById, which finds no toolbar until the layout is set.
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setActionBar(toolbar);
				ActionBar actionBar = getActionBar();
				// The Up arrow shows only when the screen says its parent is reachable;
				// onOptionsItemSelected handles it either way.
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
		// Posted on every creation; onDestroy removes it, so a screen closed within the delay
		// never loads an ad.
		adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
	}

	/**
	 * Once the screen has built its views, hands it the toolbar's colour and the text colour that
	 * reads on it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Toolbar toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
		Drawable background = toolbar != null ? toolbar.getBackground() : null;
		// Only a plain colour background yields a colour; any other drawable, or no toolbar, gets
		// neither the status bar colour nor the callback.
		if (background instanceof ColorDrawable) {
			int color = ((ColorDrawable) background).getColor();
			if (getHandleCustomWindowColor()) {
				getWindow().setStatusBarColor(color);
			}
			onToolbarSwatchReady(color, ThemeUtils.getContrastColor(color));
		}
	}

	@Override
	protected void onDestroy() {
		// Removed first, so the delayed load never runs on a destroyed screen.
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	/** Shows the title in the toolbar and as the activity's title. */
	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		}
	}

	/**
	 * Ends a screen's onCreateOptionsMenu once it has inflated its items with the inflater: the
	 * menu shows when it holds a visible item, or always when showWhenEmpty.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
		// False hides the menu; a false from Activity's own method always wins, even when
		// showWhenEmpty.
		return super.onCreateOptionsMenu(menu) && (showWhenEmpty || menu.hasVisibleItems());
	}

	/** Up from the toolbar: a detail screen goes back, any other screen opens its parent. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				// Finishing returns to whatever screen is below in the back stack, not to a parent
				// from the array.
				finish();
				return true;
			}
			ComponentName parent = ParentNavigator.findParent(this);
			if (parent != null) {
				Intent intent = new Intent().setComponent(parent);
				// When the parent is already in the task, the screens above it are closed rather
				// than a second copy being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				// Also finishes this screen when the parent was not in the task, so Back does not
				// return here.
				finish();
				return true;
			}
		}
		// Other items, and Up with no parent found, get the framework's handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Screens override the Custom method; this forwards to it, so theirs is the object the
		// framework keeps.
		return onRetainCustomNonConfigurationInstance();
	}

	/** What a screen keeps across a configuration change; called from onRetainNonConfigurationInstance. */
	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	/** Runs a while after onCreate, when the screen may load an ad. */
	public void onDelayedAdLoad() {
	}

	/** Called with the toolbar's colour and the text colour that reads on it. */
	protected void onToolbarSwatchReady(int primaryColor, int textColor) {
	}

	/** True when the status bar takes the toolbar's colour. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected abstract boolean isToolbarEnabled();

	/** A detail screen's Up goes back to the screen it came from. */
	protected abstract boolean isDetailActivity();

	/** The class names of the screens Up may lead to, in order of preference. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();
}
