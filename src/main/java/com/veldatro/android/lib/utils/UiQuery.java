package com.veldatro.android.lib.utils;

import android.app.Activity;
import android.view.View;

import com.androidquery.AbstractAQuery;

/**
 * The library's view query: android-query's AbstractAQuery under its own name.
 */
public class UiQuery extends AbstractAQuery<UiQuery> {

	public UiQuery(Activity activity) {

		super(activity);
	}

	public UiQuery(View view) {

		super(view);
	}
}
