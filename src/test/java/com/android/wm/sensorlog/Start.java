package com.android.wm.sensorlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app as its launcher does and prints what it shows: the main screen and, on first
 * use, the registration screen that it asks for. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() {
		AppHost host = new AppHost();
		SensorLogControl main = host.launch().get();
		System.out.print(AppHost.screen(main));

		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
			AlertDialog welcome = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			System.out.println("-- dialog: " + shadowOf(welcome).getTitle() + ": " + shadowOf(welcome).getMessage());
			System.out.print(AppHost.screen(register));
		}
	}
}
