/*
 * Launches the start screen under Robolectric against the local server that StandIn starts, waits
 * until it is ready, then prints its visible texts, its poster background and any alert dialog
 * still showing. It asserts nothing, so it fails only if startup throws or waitFor gives up after
 * its 20 seconds.
 */
package com.mm;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The README's start command (not part of the test run): starts the stand-in server and the
 * launcher, InitiationActivity, in Robolectric, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void launch() throws Exception {
		StandIn.start();
		ActivityController<InitiationActivity> controller =
				Robolectric.buildActivity(InitiationActivity.class).setup();
		final InitiationActivity activity = controller.get();
		final View button = activity.findViewById(R.id.butStart);
		// The button and the poster are awaited together so the printout below includes the loaded
		// poster.
		StandIn.waitFor(() -> button.getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.posterLayout).getBackground() != null);

		System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
		System.out.println(StandIn.screenText(activity.getWindow().getDecorView()));
		System.out.println("poster: " + activity.findViewById(R.id.posterLayout).getBackground());
		// The shadow returns the latest alert dialog built in this run, which may be null or
		// already dismissed, so both are checked before printing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("dialog: " + StandIn.screenText(dialog.getWindow().getDecorView()));
		}
	}
}
