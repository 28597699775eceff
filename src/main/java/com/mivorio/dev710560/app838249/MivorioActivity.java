package com.mivorio.dev710560.app838249;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

// The base of every screen: lays out the screen's content, titles its toolbar and takes Up to the parent screen.
public abstract class MivorioActivity extends AppCompatActivity {

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	// The class names (in this package) of the screens that may be this screen's parent, the first existing one wins.
	public abstract String[] getParentClassNamesArray();

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			}
			actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent parent = getParentIntent();
			if (parent != null) {
				// CLEAR_TOP brings back an existing parent instance and removes the screens above
				// it.
				startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			// Finishes even with no parent, so Up always leaves this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// An intent for the first parent screen that the app has and that is not this one, or null.
	Intent getParentIntent() {
		for (String name : getParentClassNamesArray()) {
			Intent intent = IntentHelper.getScreenIntent(this, name);
			// A screen listing its own class is skipped, so Up never restarts the same screen.
			if (intent != null && !intent.getComponent().getClassName().equals(getClass().getName())) {
				return intent;
			}
		}
		return null;
	}

	public static class ActivityHelper {
		private Boolean reachable;

		public boolean isReachable(Activity activity, String navStyle) {
			// The result of the first call is kept, and later calls return it without reading
			// their arguments.
			if (reachable == null) {
				// The cast needs a MivorioActivity; any other activity throws ClassCastException.
				reachable = ((MivorioActivity) activity).getParentIntent() != null;
			}
			return reachable;
		}
	}
}
