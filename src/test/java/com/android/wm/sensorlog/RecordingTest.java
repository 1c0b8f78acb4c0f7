/*
 * Tests recording end to end: the new-log countdown, the writer's timed and manual runs, the main
 * screen's toggle state, and saving an event into a log file and a database row. AppHost starts
 * the services the app asks for and feeds accelerometer events. The tests advance the main
 * looper's clock with idleFor or pass to trigger countdowns and timeouts. Saving reads tmp.log
 * from the app's private files and copies the lines inside the event's window to external storage.
 * The last two tests check this with hand-written tmp.log contents and with no file at all.
 */
package com.android.wm.sensorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.wm.sensorlog.data.DBHelper;
import com.android.wm.sensorlog.service.SensorWriterService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

	/** Runs a new log of ten seconds from the main screen up to the writer's start. */
	private static NewLogActivity startTimedLog(AppHost host, SensorLogControl main) {
		main.findViewById(R.id.main_new_log).performClick();
		IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		NewLogActivity newLog = Robolectric.buildActivity(NewLogActivity.class, request.intent).setup().get();
		Spinner durations = (Spinner) newLog.findViewById(R.id.newlog_spinner_duration);
		// The duration list starts at position 1. Position 0 is the ten-second choice used here,
		// as the 10000 ms timeout below confirms.
		assertEquals(1, durations.getSelectedItemPosition());
		durations.setSelection(0);
		newLog.findViewById(R.id.newlog_start).performClick();
		// Once the countdown starts, the duration list and the start button are both disabled.
		assertFalse(durations.isEnabled() || newLog.findViewById(R.id.newlog_start).isEnabled());

		// After 9 of the 10 seconds, the timer shows 1 and the screen is still open; the tenth
		// second finishes it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		assertEquals("1", ((TextView) newLog.findViewById(R.id.newlog_timer)).getText().toString());
		assertFalse(newLog.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(newLog.isFinishing());
		// The screen's result is passed to the main screen by hand, because Robolectric does not
		// deliver it. This result is what makes the main screen queue the writer's start.
		shadowOf(main).receiveResult(request.intent, shadowOf(newLog).getResultCode(), shadowOf(newLog).getResultIntent());
		return newLog;
	}

	/**
	 * Checks every sign of the writer's state at once: the toggle's text and top icon, which of
	 * new event and new log is enabled, and the status the bound writer reports.
	 */
	private static void assertRunning(SensorLogControl main, boolean running) throws Exception {
		Button toggle = (Button) main.findViewById(R.id.main_toggle_daemon);
		assertEquals(main.getString(running ? R.string.main_toggle_daemon_stop : R.string.main_toggle_daemon_start), toggle.getText());
		assertEquals(running ? R.drawable.ic_menu_flags : R.drawable.ic_menu_tractor,
				shadowOf(toggle.getCompoundDrawables()[1]).getCreatedFromResId());
		assertEquals(running, main.findViewById(R.id.main_new_event).isEnabled());
		assertEquals(!running, main.findViewById(R.id.main_new_log).isEnabled());
		assertEquals(running ? SensorWriterService.STATUS_COLLECTING : SensorWriterService.STATUS_STOPPED, main.writerService.getStatusCode());
	}

	private static String tmpLog(AppHost host) throws Exception {
		// Decodes with the platform default charset, which is enough for these ASCII lines.
		return new String(Files.readAllBytes(host.app.getFileStreamPath(SensorWriterService.TMP_LOG).toPath()));
	}

	@Test
	public void aNewLogCountsDownAndStartsTheWriterForTheChosenTime() throws Exception {
		AppHost host = new AppHost();
		host.register("ann");
		SensorLogControl main = host.launch().get();
		NewLogActivity newLog = startTimedLog(host, main);

		assertEquals("0", ((TextView) newLog.findViewById(R.id.newlog_timer)).getText().toString());
		assertEquals(Activity.RESULT_OK, shadowOf(newLog).getResultCode());
		// The start is only queued, with the chosen 10000 ms as its timeout extra; host.run below
		// delivers it to the writer.
		assertEquals(10000L, shadowOf(host.app).peekNextStartedService().getLongExtra("timeout", 0));
		host.run();
		assertRunning(main, true);
	}

	@Test
	public void backDuringTheCountdownStartsNothing() {
		AppHost host = new AppHost();
		host.register("ann");
		SensorLogControl main = host.launch().get();
		main.findViewById(R.id.main_new_log).performClick();
		ActivityController<NewLogActivity> newLog = Robolectric.buildActivity(NewLogActivity.class,
				shadowOf(main).getNextStartedActivity()).setup();
		newLog.get().findViewById(R.id.newlog_start).performClick();
		// Back during the countdown, followed by destroying the screen, must drop its pending
		// timer, so ten more seconds queue no writer start.
		newLog.get().onBackPressed();
		newLog.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aTimedLogEndsByItselfAndOpensTheEvent() throws Exception {
		AppHost host = new AppHost();
		long uid = host.register("ann");
		SensorLogControl main = host.launch().get();
		startTimedLog(host, main);
		host.run();
		// Two readings, at 1000 and 2000 ns, go to the file; 2000 is the timestamp that the
		// timeout reports.
		host.sense(1000, 1, 2, 3);
		host.sense(2000, 4, 5, 6);

		// One millisecond before the 10000 ms timeout, the writer still runs. The last millisecond
		// stops it, and its callback makes the main screen open the event screen.
		host.pass(Duration.ofMillis(9999));
		assertRunning(main, true);
		host.pass(Duration.ofMillis(1));
		assertRunning(main, false);
		assertEquals("1000:1.0:2.0:3.0\n2000:4.0:5.0:6.0\n", tmpLog(host));
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(NewEventActivity.class.getName(), event.getComponent().getClassName());
		// The event carries the last written timestamp, the run's duration in milliseconds and the
		// selected user.
		assertEquals(2000, event.getLongExtra("timestamp", 0));
		assertEquals(10000, event.getLongExtra("duration", 0));
		assertEquals(uid, event.getLongExtra("lastUser", 0));
	}

	@Test
	public void theToggleStartsAndStopsTheWriter() throws Exception {
		AppHost host = new AppHost();
		host.register("ann");
		SensorLogControl main = host.launch().get();
		assertRunning(main, false);

		main.findViewById(R.id.main_toggle_daemon).performClick();
		// A start from the toggle has no timeout extra, so the writer runs until it is stopped;
		// five minutes later it is still running.
		assertFalse(shadowOf(host.app).peekNextStartedService().hasExtra("timeout"));
		host.run();
		assertRunning(main, true);
		host.sense(1000, 1, 2, 3);
		host.pass(Duration.ofMinutes(5));
		assertRunning(main, true);

		main.findViewById(R.id.main_toggle_daemon).performClick();
		// The toggle asks the system to stop the writer, and the state reads as stopped right
		// away, before the looper runs.
		assertEquals(SensorWriterService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		assertRunning(main, false);
		// Closing the file flushed the first reading into it. The reading sent after the stop is
		// dropped, so the file is unchanged.
		assertEquals("1000:1.0:2.0:3.0\n", tmpLog(host));
		host.sense(2000, 4, 5, 6);
		assertEquals("1000:1.0:2.0:3.0\n", tmpLog(host));
	}

	@Test
	public void aManualEventFlushesTheWriterAndOpensTheEventNow() throws Exception {
		AppHost host = new AppHost();
		host.register("ann");
		SensorLogControl main = host.launch().get();
		main.findViewById(R.id.main_toggle_daemon).performClick();
		host.run();
		// The reading uses the current nanoTime, and the event's timestamp checked below must not
		// be earlier than it.
		long sensed = System.nanoTime();
		host.sense(sensed, 1, 2, 3);

		main.findViewById(R.id.main_new_event).performClick();
		// Pressing new event flushes the writer, so the line is in the file while the writer keeps
		// collecting.
		assertEquals(sensed + ":1.0:2.0:3.0\n", tmpLog(host));
		assertRunning(main, true);
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(NewEventActivity.class.getName(), event.getComponent().getClassName());
		assertTrue(event.getLongExtra("timestamp", 0) >= sensed);
		// A manual event uses the default duration, not a chosen one.
		assertEquals(SensorLogControl.PROPS_DEFAULT_DURATION, event.getLongExtra("duration", 0));
	}

	/**
	 * Opens the event screen for a 10-second window ending at 50e9 ns and picks activity position
	 * 1, which is run, with the comment track. It then saves and waits for the save thread, and
	 * runs the main looper so the toast and the finish have happened.
	 */
	private static NewEventActivity save(AppHost host, long uid) throws Exception {
		Intent intent = new Intent(host.app, NewEventActivity.class).putExtra("timestamp", 50_000_000_000L)
				.putExtra("duration", 10000L).putExtra("lastUser", uid);
		NewEventActivity event = Robolectric.buildActivity(NewEventActivity.class, intent).setup().get();
		((Spinner) event.findViewById(R.id.newevent_spinner_activity)).setSelection(1);
		((EditText) event.findViewById(R.id.newevent_comment)).setText("track");
		event.findViewById(R.id.newevent_save).performClick();
		// Joining progressThread makes the copied file and the new row exist before the checks.
		event.progressThread.join();
		host.run();
		assertTrue(event.isFinishing());
		return event;
	}

	@Test
	public void savingAnEventCopiesTheWindowBeforeItsTimestampAndAddsTheLog() throws Exception {
		AppHost host = new AppHost();
		long uid = host.register("ann");
		// Mode 0 is MODE_PRIVATE, and this writes the same private file the writer uses.
		FileOutputStream tmp = host.app.openFileOutput(SensorWriterService.TMP_LOG, 0);
		// the window is [40e9, 50e9]; a line after it ends the copy
		tmp.write("39999999999:0\n40000000000:1\n45000000000:2\n50000000000:3\n50000000001:4\n45000000001:5\n".getBytes());
		tmp.close();

		// 39999999999 lies before the window and is skipped. The three lines from 40000000000 to
		// 50000000000 are kept, and 50000000001 stops the copy, so 45000000001 is never read.
		NewEventActivity event = save(host, uid);
		assertEquals(event.getString(R.string.newevent_saved), ShadowToast.getTextOfLatestToast());
		Cursor log = new DBHelper(host.app).getNewLogs();
		assertTrue(log.moveToFirst());
		// Columns 2 to 5 of getNewLogs are duration, activity, comment and nick; the saved
		// activity is the key run, not its label.
		assertEquals("10000 run track ann", log.getString(2) + " " + log.getString(3) + " " + log.getString(4) + " " + log.getString(5));
		// The copy is stored under LOGDIR on external storage, under the name in the row's
		// filename column.
		File copy = new File(new File(Environment.getExternalStorageDirectory(), NewEventActivity.LOGDIR), log.getString(1));
		assertEquals("40000000000:1\n45000000000:2\n50000000000:3\n", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void savingWithoutARecordingStoresNothing() throws Exception {
		AppHost host = new AppHost();
		// A fresh run has no tmp.log, so saving reports not found and adds no log.
		NewEventActivity event = save(host, host.register("ann"));
		assertEquals(event.getString(R.string.newevent_error_notfound), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new DBHelper(host.app).getLogs().getCount());
	}
}
