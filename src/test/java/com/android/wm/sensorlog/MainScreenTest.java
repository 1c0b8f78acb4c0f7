/*
 * Tests the main screen's first-use registration, its service bindings, the registration form's
 * checks, the remembered user and duration, and the help screen, all under Robolectric, with
 * AppHost supplying the services. Robolectric records the activities that the main screen starts
 * but does not run them. Each test therefore takes the recorded intent, builds the target activity
 * from it and hands any result back with receiveResult.
 */
package com.android.wm.sensorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.wm.sensorlog.data.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void firstUseAsksForARegistrationAndClosesWithoutOne() {
		// With no user stored, launching asks for RegisterActivity with request code 3. A
		// cancelled registration shows a dialog, and its positive button finishes the main screen.
		AppHost host = new AppHost();
		SensorLogControl main = host.launch().get();
		IntentForResult register = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), register.intent.getComponent().getClassName());
		// receiveResult below reuses this intent, so the result comes back under the same request
		// code.
		assertEquals(3, register.requestCode);

		Robolectric.buildActivity(RegisterActivity.class, register.intent).setup();
		// Started this way, the registration screen opens with the first-run dialog.
		assertEquals(main.getString(R.string.firstrun_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(main).receiveResult(register.intent, Activity.RESULT_CANCELED, null);
		AlertDialog finish = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.finish_nouser), shadowOf(finish).getMessage());
		finish.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// host.run lets the main thread process the dialog click before isFinishing is checked.
		host.run();
		assertTrue(main.isFinishing());
	}

	@Test
	public void closingBeforeTheServicesAnswerUnbindsThem() {
		AppHost host = new AppHost();
		// Destroying right after create, before the main looper runs, must still unbind connUpl,
		// even though writerService was never set.
		ActivityController<SensorLogControl> main = Robolectric.buildActivity(SensorLogControl.class).create();
		assertNull(main.get().writerService);
		main.destroy();
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(main.get().connUpl));
	}

	@Test
	public void registrationChecksItsInputAndTheMainScreenSelectsTheNewUser() {
		AppHost host = new AppHost();
		DBHelper db = new DBHelper(host.app);
		db.addUser("ann", "f", "30", "");
		SensorLogControl main = host.launch().get();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();

		// submit returns the latest toast. A nick of only a space and an age of only a space are
		// each rejected, then a nick already in the database, and the form stays open.
		assertEquals(main.getString(R.string.error_nick_empty), submit(register, " ", "41"));
		assertEquals(main.getString(R.string.error_age_empty), submit(register, "bob", " "));
		assertEquals(main.getString(R.string.error_nick_exists), submit(register, "ann", "41"));
		((Spinner) register.findViewById(R.id.register_spinner_sex)).setSelection(1);
		// Position 1 of the sex list stores m, as the query below shows; run processes the pending
		// selection before the submit.
		host.run();
		submit(register, "bob", "41");
		assertTrue(register.isFinishing());

		Intent result = shadowOf(register).getResultIntent();
		// The new user's id comes back in the UID extra; -1 here would mean the extra was missing.
		long uid = result.getLongExtra("UID", -1);
		Cursor user = db.getReadableDatabase().rawQuery("SELECT nick, sex, age FROM users WHERE _id = " + uid, null);
		assertTrue(user.moveToFirst());
		assertEquals("bob m 41", user.getString(0) + " " + user.getString(1) + " " + user.getString(2));

		// Given the result, the main screen's user list holds ann and bob, with bob selected.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
		Spinner users = (Spinner) main.findViewById(R.id.main_spinner_user);
		assertEquals(2, users.getCount());
		assertEquals(uid, users.getSelectedItemId());
	}

	/**
	 * Fills in nick and age, taps submit and returns the latest toast, which is still an earlier
	 * call's toast if this one shows none.
	 */
	private static CharSequence submit(RegisterActivity register, String nick, String age) {
		((EditText) register.findViewById(R.id.register_edit_nick)).setText(nick);
		((EditText) register.findViewById(R.id.register_edit_age)).setText(age);
		register.findViewById(R.id.register_submit).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void theChosenUserAndDurationComeBackAtTheNextStart() {
		AppHost host = new AppHost();
		host.register("ann");
		long bob = host.register("bob");
		ActivityController<SensorLogControl> first = host.launch();
		((Spinner) first.get().findViewById(R.id.main_spinner_user)).setSelection(0);
		// ann is chosen, and the new-log screen returns 60000 ms. Both must be kept when the
		// screen is destroyed, because the next launch reads them back.
		first.get().findViewById(R.id.main_new_log).performClick();
		IntentForResult newLog = shadowOf(first.get()).getNextStartedActivityForResult();
		// The duration comes back as a long in milliseconds.
		shadowOf(first.get()).receiveResult(newLog.intent, Activity.RESULT_OK, new Intent().putExtra("duration", 60000L));
		first.pause().stop().destroy();

		SensorLogControl main = host.launch().get();
		// ann was registered right before bob in a fresh database, so her id is bob - 1; the
		// spinner's item id is the user's _id.
		assertEquals(bob - 1, ((Spinner) main.findViewById(R.id.main_spinner_user)).getSelectedItemId());
		main.findViewById(R.id.main_new_log).performClick();
		// The new-log screen opens with the saved duration instead of the default.
		assertEquals(60000L, shadowOf(main).getNextStartedActivity().getLongExtra("duration", 0));
	}

	@Test
	public void helpOpensFromTheMainScreen() {
		AppHost host = new AppHost();
		host.register("ann");
		SensorLogControl main = host.launch().get();
		main.findViewById(R.id.main_help).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The help button starts exactly one activity.
		assertNull(shadowOf(main).getNextStartedActivity());

		String screen = AppHost.screen(Robolectric.buildActivity(HelpActivity.class, intent).setup().get());
		// screen puts each text view on its own line, so the new-log section's title and body must
		// sit next to each other, and the thanks text must come last.
		assertTrue(screen, screen.contains(main.getString(R.string.help_newlog_title) + "\n" + main.getString(R.string.help_newlog)));
		assertTrue(screen, screen.endsWith(main.getString(R.string.help_thanks) + "\n"));
	}
}
