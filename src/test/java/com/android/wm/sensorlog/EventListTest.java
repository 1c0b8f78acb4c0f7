/*
 * Tests the event list screen, reached from the main screen, and DBHelper's queries directly,
 * under Robolectric. The first test seeds three empty log files on external storage and two logs,
 * one of them UPLOADED. It opens the list from the main screen and checks each row's text and
 * icon. It then refreshes, deletes the uploaded logs and deletes one log picked through a dialog,
 * checking the files and row counts after each step. The second test checks nick uniqueness and
 * how getLogs, getUploadedLogs and getNewLogs split NEW logs from UPLOADED ones.
 */
package com.android.wm.sensorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.wm.sensorlog.data.DBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EventListTest {

	@Test
	public void theListShowsEachLogAndDeletesUploadedOnesAndTappedOnes() throws Exception {
		AppHost host = new AppHost();
		host.register("ann");
		DBHelper db = new DBHelper(host.app);
		File dir = new File(Environment.getExternalStorageDirectory(), NewEventActivity.LOGDIR);
		dir.mkdirs();
		for (String name : new String[] { "a.log", "b.log", "c.log" })
			new File(dir, name).createNewFile();
		// uid 1 is ann's id from register in a fresh database. c.log has a file but gets no row
		// until after the list is open.
		db.addLog(1, "a.log", "30000", "walk", "park");
		db.setUploaded(db.addLog(1, "b.log", "10000", "run", "track"));

		SensorLogControl main = host.launch().get();
		main.findViewById(R.id.main_log_list).performClick();
		EventListActivity list = Robolectric.buildActivity(EventListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView rows = list.getListView();
		// The row shows 30000 ms as 30 seconds, the activity key walk as Walking, and the cancel
		// icon for a NEW log; the uploaded log gets the ok icon.
		assertEquals("a.log ann Walking 30 seconds park " + R.drawable.cancel, row(rows, 0));
		assertEquals("b.log ann Running 10 seconds track " + R.drawable.ok, row(rows, 1));

		db.addLog(1, "c.log", "60000", "sit", "");
		// Menu.FIRST reads the database again, so the log added after opening now shows, making
		// three rows.
		shadowOf(list).clickMenuItem(Menu.FIRST);
		assertEquals(3, rows.getCount());

		// Menu.FIRST + 1 removes the uploaded log b.log, both its file and its row, which leaves
		// a.log and c.log.
		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		assertFalse(new File(dir, "b.log").exists());
		assertEquals(2, rows.getCount());

		host.run();
		// Tapping row 1, which is c.log, opens a dialog whose first item deletes that log's file
		// and row, while a.log stays.
		rows.performItemClick(rows.getChildAt(1), 1, rows.getItemIdAtPosition(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertFalse(new File(dir, "c.log").exists());
		assertTrue(new File(dir, "a.log").exists());
		assertEquals(1, rows.getCount());
	}

	/**
	 * Renders the row through the adapter, joins its five texts with spaces, and ends with the
	 * resource id the icon was created from.
	 */
	private static String row(ListView rows, int position) {
		View row = rows.getAdapter().getView(position, null, rows);
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.eventlist_filename, R.id.eventlist_user, R.id.eventlist_activity, R.id.eventlist_duration, R.id.eventlist_comment })
			text.append(((TextView) row.findViewById(id)).getText()).append(' ');
		return text.append(shadowOf(((ImageView) row.findViewById(R.id.eventlist_icon)).getDrawable()).getCreatedFromResId()).toString();
	}

	@Test
	public void nicksAreUniqueAndLogsSplitIntoNewAndUploaded() {
		DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
		long ann = db.addUser("ann", "f", "30", "");
		assertFalse(db.checkFreeNick("ann"));
		assertTrue(db.checkFreeNick("bob"));

		// uid -1 matches no user, so the left join gives this log a null nick.
		long orphan = db.addLog(-1, "x.log", "30000", "sit", "");
		long sent = db.addLog(ann, "y.log", "30000", "walk", "");
		db.setUploaded(sent);

		Cursor all = db.getLogs();
		assertEquals(2, all.getCount());
		// getLogs orders by id, so the orphan, added first, is row 0; column 3 is the nick and
		// column 6 the status.
		assertTrue(all.moveToFirst());
		assertEquals(orphan, all.getLong(0));
		assertNull(all.getString(3));
		assertEquals("NEW", all.getString(6));

		Cursor uploaded = db.getUploadedLogs();
		assertTrue(uploaded.moveToFirst());
		assertEquals(1, uploaded.getCount());
		assertEquals(sent + " y.log", uploaded.getLong(0) + " " + uploaded.getString(1));

		// Only the orphan is returned, because the other log was marked UPLOADED; the left join
		// keeps logs that have no user.
		Cursor fresh = db.getNewLogs();
		assertTrue(fresh.moveToFirst());
		assertEquals(1, fresh.getCount());
		assertEquals(orphan, fresh.getLong(0));
	}
}
