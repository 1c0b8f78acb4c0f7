/*
 * Tests the main screen's upload button against the UploadServer stub, which runs on a free
 * loopback port. The tests check the result dialog, which log rows move from new to uploaded, and
 * what the server stored. mainWithLogs must run first: it registers a user, sets the device id and
 * upload URL, writes log files and their database rows, then launches. upload then presses the
 * button and waits for the work to end.
 */
package com.android.wm.sensorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.wm.sensorlog.data.DBHelper;
import com.android.wm.sensorlog.service.UploaderService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

	/**
	 * Set by mainWithLogs; upload relies on host and the assertions on db.
	 */
	private AppHost host;
	private DBHelper db;

	/** A main screen with NEW logs of the given files, uploading to the given port of this machine. */
	private SensorLogControl mainWithLogs(int port, String... files) throws Exception {
		host = new AppHost();
		long uid = host.register("ann");
		// The server keeps one record per device id, so every upload in a test goes to the same
		// record.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("61");
		PreferenceManager.getDefaultSharedPreferences(host.app).edit()
				.putString(UploaderService.PREFS_UPLOAD_URL, "http://localhost:" + port + "/upload").commit();
		db = new DBHelper(host.app);
		addLogs(uid, files);
		return host.launch().get();
	}

	private void addLogs(long uid, String... files) throws Exception {
		// Each file holds one sample line, and its addLog row names it with duration 30000,
		// activity walk and comment park.
		File dir = new File(Environment.getExternalStorageDirectory(), NewEventActivity.LOGDIR);
		dir.mkdirs();
		for (String name : files) {
			FileWriter out = new FileWriter(new File(dir, name));
			out.write("1000:1.0:2.0:3.0\n");
			out.close();
			db.addLog(uid, name, "30000", "walk", "park");
		}
	}

	/** Presses the upload button and returns the message of the result dialog. */
	private String upload(SensorLogControl main) throws Exception {
		View button = main.findViewById(R.id.main_upload_logs);
		button.performClick();
		// The button stays disabled while an upload runs, so waiting for it to be enabled again
		// marks the end after host.run().
		assertFalse(button.isEnabled());
		host.run();
		assertTrue(host.waitFor(button::isEnabled));
		// The result dialog's view is a TextView holding the message.
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
	}

	@Test
	public void theUploadButtonSendsTheNewLogsAndShowsTheRecord() throws Exception {
		File stored = Files.createTempDirectory("uploads").toFile();
		HttpServer server = UploadServer.start(0, stored);
		try {
			SensorLogControl main = mainWithLogs(server.getAddress().getPort(), "a.log", "b.log");
			String message = upload(main);
			// A device's first upload gets record 1, so the message shows " 1. " and no update
			// note.
			assertTrue(message, message.contains(" 1. ") && message.contains("http://sensorlog.example/view/aaaaaaaaa9"));
			assertFalse(message, message.contains(main.getString(R.string.uploadservice_result_update)));
			assertEquals(0, db.getNewLogs().getCount());
			assertEquals(2, db.getUploadedLogs().getCount());
			// The server files each log under a folder named by the record id, next to a
			// .properties file of the other form fields.
			assertEquals("1000:1.0:2.0:3.0\n", new String(Files.readAllBytes(new File(stored, "1/b.log").toPath())));
			Properties sent = new Properties();
			sent.load(new FileReader(new File(stored, "1/b.log.properties")));
			assertEquals("61 ann f 30 walk 30000 park", String.join(" ", sent.getProperty("device"), sent.getProperty("nick"),
					sent.getProperty("sex"), sent.getProperty("age"), sent.getProperty("activity"), sent.getProperty("duration"), sent.getProperty("comment")));

			// A later upload from the same device is answered with -1, so the message ends with
			// the update note and the file still lands in folder 1.
			addLogs(1, "c.log");
			message = upload(main);
			assertTrue(message, message.contains(" 1. ") && message.endsWith(main.getString(R.string.uploadservice_result_update)));
			assertTrue(new File(stored, "1/c.log").exists());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void withTheServerUnreachableTheLogsStayNew() throws Exception {
		HttpServer server = UploadServer.start(0, Files.createTempDirectory("uploads").toFile());
		// Stopping the server right away leaves a port with no listener, so the upload fails and
		// both logs must stay new.
		server.stop(0);
		upload(mainWithLogs(server.getAddress().getPort(), "a.log", "b.log"));
		assertEquals(2, db.getNewLogs().getCount());
	}
}
