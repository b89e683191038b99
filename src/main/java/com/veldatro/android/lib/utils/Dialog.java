/*
 * Android dialog that uses the platform dialog theme and sets up its title bar and left icon when
 * it is built. Once content is set, it wraps the root view of that content in a UiQuery, and it
 * tells an optional listener when it closes. Each setContentView variant calls init after the base
 * call. So getUi stays null until content is set, and the icon drawable is applied only at that
 * point. Both dismiss and back handling lead to the listener.
 */
package com.veldatro.android.lib.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class Dialog extends android.app.Dialog {

	public interface DialogListener {

		void onDialogClose();
	}

	protected UiQuery ui;

	private int iconResID;

	protected DialogListener listener;

	public Dialog(Activity activity, String title, int iconResID) {

		super(activity, android.R.style.Theme_Dialog);

		if (title != null) {

			setTitle(title);
		} else {

			// Window features must be requested before any content is added, so the constructor
			// requests them and init does not.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		this.iconResID = iconResID;

		if (iconResID != 0) {

			requestWindowFeature(Window.FEATURE_LEFT_ICON);
		}
	}

	private void init(View view) {

		if (view == null) {

			ui = new UiQuery(getWindow().getDecorView().getRootView());
		} else {

			ui = new UiQuery(view.getRootView());
		}

		if (iconResID != 0) {

			// The icon feature was requested in the constructor, but its drawable can only be set
			// once content exists.
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, iconResID);
		}
	}

	@Override
	public void dismiss() {

		super.dismiss();

		if (listener != null) {
			listener.onDialogClose();
		}
	}

	@Override
	public void setContentView(int layoutResID) {

		super.setContentView(layoutResID);

		init(null);
	}

	@Override
	public void setContentView(View view) {

		super.setContentView(view);

		init(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {

		super.setContentView(view, params);

		init(view);
	}

	public UiQuery getUi() {
		return ui;
	}

	@Override
	public void onBackPressed() {

		// The base back handling normally dismisses, and dismiss tells the listener; else it is told here.
		super.onBackPressed();

		if (listener != null && isShowing()) {
			listener.onDialogClose();
		}
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public Dialog setListener(DialogListener listener) {

		this.listener = listener;

		return this;
	}
}
