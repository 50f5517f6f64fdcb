/*
 * Checks the static ProgressDialog helper: showDialog shows a dialog carrying the given text, and
 * closeDialog hides it. The second test has the user cancel a cancellable dialog and then shows
 * one for another activity. It expects the new dialog to belong to that activity, not to the
 * cancelled one.
 */
package com.brinetec.android.plugin.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.widget.TextView;

import com.brinetec.android.plugin.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProgressDialogTest {

	@Test
	public void showsTheMessageUntilClosed() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog.showDialog(activity, "正在加载", false);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		TextView text = dialog.findViewById(ResourceUtils.getId(activity, "brinetec_loading_text"));
		assertEquals("正在加载", text.getText().toString());

		ProgressDialog.closeDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aDialogTheUserCancelledIsNotShownAgainForTheNextActivity() {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog.showDialog(first, "正在加载", true);
		ShadowDialog.getLatestDialog().cancel();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		ProgressDialog.showDialog(next, "正在加载", false);
		// The dialog's context wraps the activity, so its base context shows which activity the
		// dialog was built for.
		assertEquals(next, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
		ProgressDialog.closeDialog();
	}
}
