/*
 * Shows every log record from DBHelper.getLogs in a list, turning stored activity and duration
 * keys into readable labels through two maps built from parallel resource arrays. Tapping or
 * long-pressing a row opens a context menu whose single entry deletes that log's file under the
 * external SensorLog folder and its database row. The options menu either requeries the list or
 * removes all uploaded logs the same way. Each deletion requeries the shared cursor cLogs so the
 * list redraws, and onDestroy closes that cursor and the helper opened in onCreate.
 */
package com.android.wm.sensorlog;

import android.app.ListActivity;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.wm.sensorlog.data.DBHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class EventListActivity extends ListActivity {
	
	/**
	 * Maps an activity key to its display label; filled in onCreate and read by the adapter's
	 * setViewText.
	 */
	protected Map<String, String> act;
	/**
	 * Maps a duration key to its display label; built and used the same way as act.
	 */
	protected Map<Integer, String> dur;
	/**
	 * Cursor behind the list; it is requeried after every delete and on refresh, so rows appear or
	 * vanish without rebuilding the adapter.
	 */
	private Cursor cLogs;
	DBHelper db;
	
	private final int MENU_REFRESH = Menu.FIRST;
	private final int MENU_DELETE_DONE = Menu.FIRST + 1;
	private final int MENU_DELETE_ITEM = Menu.FIRST + 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eventlist);
		
		db = new DBHelper(this);
		
		cLogs = db.getLogs();
		startManagingCursor(cLogs);
		
		
	    Resources r = getResources();
	    
		String[] activities = r.getStringArray(R.array.activities);
		String[] activitiesKeys = r.getStringArray(R.array.activities_keys);
		
		String[] durations = r.getStringArray(R.array.durations);
		int durationKeys [] = r.getIntArray(R.array.durations_keys);

		act = new HashMap<String, String>();
		// Pairs activitiesKeys[i] with activities[i], so both arrays must list entries in the same
		// order, and the label array must be at least as long as the key array.
		for (int i = 0; i < activitiesKeys.length; i++)
			act.put(activitiesKeys[i], activities[i]);

		dur = new HashMap<Integer, String>();
		for (int i = 0; i < durationKeys.length; i++)
			dur.put(durationKeys[i], durations[i]);

		SimpleCursorAdapter scaLogs = new SimpleCursorAdapter(this, R.layout.eventlist_entry, cLogs, 
				new String[] {"filename", "duration", "nick", "activity", "comment", "status"}, 
				new int[] {R.id.eventlist_filename, R.id.eventlist_duration, R.id.eventlist_user, R.id.eventlist_activity, R.id.eventlist_comment, R.id.eventlist_icon } ) {
					
					// Handles the status column bound to the icon: "NEW" shows the cancel
					// drawable, "UPLOADED" shows the ok drawable, and any other value leaves the
					// image as it was.
					public void setViewImage(ImageView v, String value) {
						if (value.equals("NEW"))
							v.setImageResource(R.drawable.cancel);
						else if (value.equals("UPLOADED"))
							v.setImageResource(R.drawable.ok);
					}

					// The activity and duration columns hold keys, not labels. For example, a
					// duration text of "5" is parsed to 5 and shown as the durations entry whose
					// key is 5. Other columns pass through unchanged.
					public void setViewText(TextView v, String text) {
						if (v.getId() == R.id.eventlist_activity)
							text = act.get(text);
						
						else if (v.getId() == R.id.eventlist_duration)
							text = dur.get(Integer.parseInt(text));
							
						super.setViewText(v, text);
					}
					   	
		};
		
		setListAdapter(scaLogs);
		
		// After this call, long presses on rows open the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}
	
	@Override
	protected void onDestroy() {
		cLogs.close();
		db.close();
		super.onDestroy();
	}
	
	public void deleteDone() {		
		DBHelper db = new DBHelper(this);
		Cursor logs = db.getUploadedLogs();
		// On an empty result moveToFirst fails and isAfterLast is true, so the loop runs zero
		// times.
		logs.moveToFirst();
		
		File logDir = new File(Environment.getExternalStorageDirectory(), "SensorLog");
		
		while (!logs.isAfterLast()) {
			// Column 1 is used as the file name under SensorLog, and column 0 as the row id for
			// deleteLog.
			File file = new File(logDir, logs.getString(1));
			file.delete();
			// The row is removed whether or not the file deletion succeeded, since the result of
			// delete is not checked.
			db.deleteLog(logs.getLong(0));
			logs.moveToNext();
		}
		
		logs.close();
		db.close();
		
		// Refreshes the list so the deleted rows disappear.
		cLogs.requery();
	}
	
	public void deleteItem(long id) {		
		DBHelper db = new DBHelper(this);
		
		String filename = db.getLogFilename(id);
		
		File logDir = new File(Environment.getExternalStorageDirectory(), "SensorLog");
		File file = new File(logDir, filename);
		
		file.delete();
		db.deleteLog(id);
		db.close();
		
		cLogs.requery();
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.add(0, MENU_DELETE_ITEM, 0, R.string.menu_delete_item);
	}
	
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case MENU_DELETE_ITEM:
				// info.id is the row id the cursor adapter reported for the pressed row, which
				// deleteItem then passes to getLogFilename and deleteLog.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
				deleteItem(info.id);
				break;
			default:
				ret = super.onContextItemSelected(item);
		}
		
		return ret;
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(0, MENU_REFRESH, 0, R.string.menu_refresh).setIcon(android.R.drawable.ic_menu_rotate);
		menu.add(0, MENU_DELETE_DONE, 0, R.string.menu_delete_done).setIcon(android.R.drawable.ic_menu_delete);
		
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()) {
		case MENU_REFRESH:
			cLogs.requery();
			return true;
		case MENU_DELETE_DONE:
			deleteDone();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}  
	   
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Turns a normal tap into a long click, so a single tap also opens the delete context
		// menu.
		v.performLongClick();
	}
}
