/*
 * Checks the library Dialog under Robolectric: a title and icon are shown when a title is given,
 * the window has no title feature when the title is null, and the close listener runs both on
 * dismiss and on the back key.
 */
package com.veldatro.android.lib.utils;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.Window;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void titleOrNone() {
		Dialog titled = new Dialog(activity, "Title", android.R.drawable.ic_dialog_info);
		titled.setContentView(new TextView(activity));
		titled.show();
		assertEquals("Title", ((ShadowDialog) org.robolectric.shadow.api.Shadow.extract(titled)).getTitle());
		assertNotNull(titled.getUi());

		// A null title with icon 0 must leave the window without a title bar.
		Dialog plain = new Dialog(activity, null, 0);
		plain.setContentView(new TextView(activity));
		assertTrue(plain.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
	}

	@Test
	public void listenerOnDismissAndBack() {
		// A one-element array, because the lambda can only capture a variable that is effectively
		// final.
		final int[] closed = new int[1];
		// setListener returns the dialog itself, which is why the call can be chained onto the
		// constructor.
		Dialog dialog = new Dialog(activity, null, 0).setListener(() -> closed[0]++);
		dialog.setContentView(new TextView(activity));
		dialog.show();
		dialog.dismiss();
		assertEquals(1, closed[0]);

		dialog.show();
		// Back must both close the dialog and count as a second close, bringing the counter from 1
		// to 2.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
		assertEquals(2, closed[0]);
	}
}
