/*
 * Turns the recent tail of a raw sensor log into a labelled event log. onCreate preselects the
 * duration spinner from the intent and fixes the end timestamp and the user id. onSave shows a
 * progress dialog whose creation starts a background thread running save. save copies the lines of
 * the private file tmp.log whose leading timestamps fall in the chosen window into a
 * minute-stamped file under the external SensorLog folder. It then records that file through
 * DBHelper and posts one message to handler, which dismisses the dialog, toasts the text and
 * finishes the activity.
 */
package com.android.wm.sensorlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.wm.sensorlog.data.DBHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewEventActivity extends Activity {
	
	public static final String LOGDIR = "SensorLog";
	private static final String TAG = "NewEventActivity";
	/**
	 * Intent extra key for the end of the window; without it, the current time at onCreate is
	 * used.
	 */
	public static final String TIMESTAMP = "timestamp";
	public long timestamp;
	public long uid;
	
	static final int PROGRESS_DIALOG = 0;
    ProgressDialog progressDialog;
    Thread progressThread;
    
    /**
     * Receives the result message from save; msg.obj carries the text to toast.
     */
    final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissDialog(PROGRESS_DIALOG);
			Toast.makeText(NewEventActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
			finish();
		}
	};
  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate");
		
		setContentView(R.layout.newevent);
		
		long duration = getIntent().getLongExtra("duration", SensorLogControl.PROPS_DEFAULT_DURATION);
		
		int durationsKeys[] = getResources().getIntArray(R.array.durations_keys);

		for (int i = 0; i < durationsKeys.length; i++) {
			// Selects the spinner entry whose key equals the requested duration; if no key
			// matches, the spinner keeps its default entry.
			if (durationsKeys[i] == duration) {
				Spinner spinner = (Spinner) findViewById(R.id.newevent_spinner_duration);
				spinner.setSelection(i);
				break;
			}
		}
		
		timestamp = getIntent().getLongExtra(TIMESTAMP, System.currentTimeMillis());
		// The user id falls back from the intent extra to this activity's preferences, and then to
		// -1.
		uid = getIntent().getLongExtra("lastUser", -1);
		if (uid < 0) {
			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
			uid = prefs.getLong("lastUser", -1);
		}
	}

    @Override
    protected void onDestroy() {
    	Log.d(TAG, "onDestroy");
     	super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        // The framework creates a dialog once per id and reuses it, so save starts when this
        // dialog is first built.
        case PROGRESS_DIALOG:
            progressDialog = new ProgressDialog(NewEventActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(R.string.progress_message));
            progressDialog.setTitle(getString(R.string.progress_title));
            
            // Save in the background while the dialog is shown
           	progressThread = new Thread() {
                @Override
                public void run() {
                	save();
                }
            };
            progressThread.start();
            return progressDialog;
        default:
            return null;
        }
    }
	
	public void onSave(View v) {
		showDialog(PROGRESS_DIALOG);
	}
	
	void save() {
		
	    Resources r = getResources();
	    
		int durationsKeys[] = r.getIntArray(R.array.durations_keys);
		String activitiesKeys[] = r.getStringArray(R.array.activities_keys);
		
		long duration = durationsKeys[((Spinner) findViewById(R.id.newevent_spinner_duration)).getSelectedItemPosition()];
		String activity = activitiesKeys[((Spinner) findViewById(R.id.newevent_spinner_activity)).getSelectedItemPosition()];
		String comment = ((EditText) findViewById(R.id.newevent_comment)).getText().toString();
		
		// The window starts at timestamp minus 1000000 times duration. For example, timestamp
		// 5000000000 and duration 5 give 4995000000, so lines stamped from 4995000000 to
		// 5000000000 inclusive are kept.
		long firstTimestamp = timestamp - 1000000L*duration;
		long lastTimestamp = timestamp;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
		
		// The name comes from the time of saving, not from timestamp, so two saves in the same
		// minute share a file; the output stream below opens in append mode, so the second save
		// adds to the first.
		String filename = sdf.format(new Date()).concat(".log");
		
		try {
			Log.i(TAG, "Opening log file: tmp.log");
			FileInputStream streamIn= openFileInput("tmp.log");
			InputStreamReader reader = new InputStreamReader(streamIn);
			BufferedReader buffreader = new BufferedReader(reader);

			
			File logDir = new File(Environment.getExternalStorageDirectory(), LOGDIR);
			if (!logDir.exists())
				logDir.mkdirs();
			File file = new File(logDir, filename);
			
			
			Log.i(TAG, "Opening log file: " + file.getAbsolutePath());
			FileOutputStream streamOut = new FileOutputStream(file, true);
			OutputStreamWriter writer = new OutputStreamWriter(streamOut);

			String line;
			long tmpLong;
			while ((line=buffreader.readLine())!=null) {
				// Each line must start with a number followed by ':'. Lines are taken to be in
				// ascending time order, so earlier lines are skipped and the first line past the
				// window ends the copy.
				tmpLong = Long.parseLong(line.substring(0, line.indexOf(':')));
				if (tmpLong < firstTimestamp)
					continue;
				else if (tmpLong > lastTimestamp)
					break;
				
				writer.write(line + "\n");
			}

			buffreader.close();
			writer.close();
		} 
		catch (FileNotFoundException ex) {
			// A missing tmp.log or an output file that cannot be opened reports an error and skips
			// the database record.
			Log.e(TAG, "File access error:" + ex.getLocalizedMessage());
			handler.sendMessage(handler.obtainMessage(0, getString(R.string.newevent_error_notfound)));
			return;
		}
		catch (IOException ex) {
			Log.e(TAG, "File IO error:" + ex.getLocalizedMessage());			
			handler.sendMessage(handler.obtainMessage(0, getString(R.string.newevent_error_io)));
			return;
		}
		
		// Reached only after the copy finished without an IOException.
		DBHelper db = new DBHelper(this);
		db.addLog(uid, filename, String.valueOf(duration), activity, comment);
		db.close();
		
		handler.sendMessage(handler.obtainMessage(0, getString(R.string.newevent_saved)));
	}
}
