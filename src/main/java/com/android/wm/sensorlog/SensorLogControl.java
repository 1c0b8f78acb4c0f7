/*
 * Main control screen for sensor logging: it binds to a writer service and an uploader service,
 * keeps the buttons in step with their status, and opens the screens for users, logs, events and
 * help. Both services call back through one shared callback stub. Each callback is posted to a
 * handler, which either opens a new event screen or shows the upload result. The last selected
 * user and the log duration are stored in private preferences on pause and stop, and read back on
 * create.
 */
package com.android.wm.sensorlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.wm.sensorlog.data.DBHelper;
import com.android.wm.sensorlog.service.ISensorWriterService;
import com.android.wm.sensorlog.service.IServiceCallback;
import com.android.wm.sensorlog.service.IUploaderService;
import com.android.wm.sensorlog.service.SensorWriterService;
import com.android.wm.sensorlog.service.UploaderService;

public class SensorLogControl extends Activity {
	/**
	 * Alphabet for the base-65 device code built in uploaded: 26 lower-case letters, 26 upper-case
	 * letters, 10 digits and three symbols.
	 */
	private static final String CODING_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-=_";
	public final static String TAG = "SensorLog";
	public final static String PROPS_LAST_USER = "lastUser";
	public final static String PROPS_DURATION = "duration";
	/**
	 * Fallback duration, used when no duration is stored yet and when a NewLogActivity result
	 * lacks one.
	 */
	public final static long PROPS_DEFAULT_DURATION = 30000;

	ISensorWriterService writerService;
	IUploaderService uploaderService;
	DBHelper db = null;
	Cursor cNicks = null;

	/**
	 * Duration passed to the new log and new event screens; it is updated from NewLogActivity
	 * results and saved by savePrefs.
	 */
	long duration;

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Once the writer is bound, the button is switched to its running look unless the
			// service reports stopped, so a collection that is already running shows correctly
			// when the screen is recreated.
			writerService = ISensorWriterService.Stub.asInterface(service);
			try {
				writerService.registerCallback(serviceCallback);
				if (writerService.getStatusCode() != SensorWriterService.STATUS_STOPPED)
					toggleServiceButton(true);
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	ServiceConnection connUpl = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			uploaderService = IUploaderService.Stub.asInterface(service);
			try {
				uploaderService.registerCallback(serviceCallback);
				// An upload that is still running keeps the upload button disabled until the
				// uploaded callback enables it again.
				if (uploaderService.getStatusCode() == UploaderService.STATUS_UPLOADING) {
					// make upload button down
					Button btn = (Button) findViewById(R.id.main_upload_logs);
					btn.setText(R.string.main_upload_logs_running);
					btn.setEnabled(false);
				}
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
		}
	};

	private IServiceCallback serviceCallback = new IServiceCallback.Stub() {
		public void runCallback(int servicesBroadcastTag, long timestamp) throws RemoteException {
			Log.d(TAG, "runCallback");

			// The callback arrives on a binder thread, so it is handed to mHandler, which runs on
			// the main thread where views may be touched; the timestamp travels boxed in msg.obj.
			mHandler.sendMessage(mHandler.obtainMessage(servicesBroadcastTag, Long.valueOf(timestamp)));
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// event recorded by the writer service
			case 1:
				// The event button is disabled before the event screen opens, because the writer
				// has just reported an event.
				toggleServiceButton(false);
				startNewEvent(((Long) msg.obj).longValue());
				break;

			// logs uploaded by the uploader service
			case 2:
				// The value passed on here is the uploaded record id, whose sign uploaded reads as
				// a flag.
				uploaded(((Long) msg.obj).longValue());
				break;

			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		db = new DBHelper(this);
		cNicks = db.getNicks();
		startManagingCursor(cNicks);

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		// -1 is the default when nothing is stored; any negative value is treated as "no user yet"
		// and starts first-time registration, whose result is handled under
		// REGISTER_KEY_FIRSTTIME.
		long user = settings.getLong(PROPS_LAST_USER, -1);
		if (user < 0) {
			Log.w(TAG, "UNCOMMON USER VALUE: " + user);

			Intent registerIntent = new Intent(this, RegisterActivity.class);
			registerIntent.putExtra("first", true);
			startActivityForResult(registerIntent, RegisterActivity.REGISTER_KEY_FIRSTTIME);
		}
		// This runs even when registration was just started, so the spinner shows existing nicks
		// at once; the registration result fills it again with the new id.
		populateUserSpinner(user);
		duration = settings.getLong(PROPS_DURATION, PROPS_DEFAULT_DURATION);

		// Both binds use BIND_AUTO_CREATE, so binding alone creates the services, and the status
		// checks in the two connections run as soon as they connect.
		bindService(new Intent(this, SensorWriterService.class), conn, BIND_AUTO_CREATE);
		// bind uploader service to follow the upload status
		bindService(new Intent(this, UploaderService.class), connUpl, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Callbacks are unregistered before unbinding so the services stop calling into this
		// destroyed activity; each service that never connected is skipped by its null check.
		if (db != null)
			db.close();
		try {
			if (writerService != null)
				writerService.unregisterCallback(serviceCallback);
			if (uploaderService != null)
				uploaderService.unregisterCallback(serviceCallback);
		} catch (RemoteException e) {
			Log.e(TAG, "Cannot unregister callbacks. ", e);
		}
		unbindService(conn);
		unbindService(connUpl);
	}

	@Override
	protected void onStop() {
		super.onStop();
		savePrefs();
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePrefs();
	}

	protected void savePrefs() {
		Spinner mUsers = (Spinner) findViewById(R.id.main_spinner_user);
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// With a cursor adapter the selected item id is the row id of the user; with nothing
		// selected it is a negative value, which makes onCreate ask for registration again.
		editor.putLong(PROPS_LAST_USER, mUsers.getSelectedItemId());
		editor.putLong(PROPS_DURATION, duration);
		editor.commit();
	}

	public void addUser(View v) {
		Intent registerIntent = new Intent(this, RegisterActivity.class);
		startActivityForResult(registerIntent, RegisterActivity.REGISTER_KEY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// invoked from addUser
		case RegisterActivity.REGISTER_KEY:
			if (resultCode == Activity.RESULT_OK)
				populateUserSpinner(data.getLongExtra("UID", -1));
			break;

		// invoked from startNewLog
		case NewLogActivity.NEWLOG_KEY:
			if (resultCode == Activity.RESULT_OK) {
				// Accepting a new log stores its duration and shows the service as running.
				duration = data.getLongExtra(PROPS_DURATION, PROPS_DEFAULT_DURATION);
				toggleServiceButton(true);
			}
			break;

		// first run, no user in database
		case RegisterActivity.REGISTER_KEY_FIRSTTIME:
			if (resultCode == Activity.RESULT_OK)
				populateUserSpinner(data.getLongExtra("UID", -1));
			else
				finishNoUser();
			break;

		default:
			Log.w(TAG, "Result form unknown activity: " + requestCode);
		}
	}

	private void finishNoUser() {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(R.string.finish);
		ad.setMessage(getString(R.string.finish_nouser));
		ad.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		ad.show();
	}

	private void populateUserSpinner(long uid) {
		Log.d(TAG, "populateUserSpinner");

		// The cursor is requeried so users added since onCreate appear in the list.
		cNicks.requery();
		SimpleCursorAdapter scaUsers = new SimpleCursorAdapter(this, android.R.layout.simple_spinner_item, cNicks, new String[] { "nick" }, new int[] { android.R.id.text1 });
		scaUsers.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner mUsers = (Spinner) findViewById(R.id.main_spinner_user);
		mUsers.setAdapter(scaUsers);
		// TODO better lookup
		cNicks.moveToFirst();
		// A linear scan compares column 0 with uid and selects the first match; if none matches,
		// the spinner keeps its first item.
		while (!cNicks.isAfterLast()) {
			if (cNicks.getLong(0) == uid) {
				mUsers.setSelection(cNicks.getPosition());
				break;
			}
			cNicks.moveToNext();
		}
	}

	// invoked from startNewEvent and the service callback
	public void startNewEvent(long timestamp) {
		Log.d(TAG, "startNewEvent");

		Intent intent = new Intent(this, NewEventActivity.class);
		intent.putExtra("duration", duration);
		intent.putExtra("timestamp", timestamp);
		// The selected row id is sent as lastUser, the same value savePrefs stores.
		intent.putExtra("lastUser", ((Spinner) findViewById(R.id.main_spinner_user)).getSelectedItemId());
		startActivity(intent);
	}

	protected void uploaded(long record_id) {

		// encode the device id into a short code for the view link
		String uuid_string = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();

		// A null device id encodes as 0; an id that is not all digits gets a 0x prefix so that
		// Long.decode reads it as hexadecimal.
		if (uuid_string == null)
			uuid_string = "0";
		else if (!uuid_string.matches("^[0-9]+$"))
			uuid_string = "0x" + uuid_string;

		StringBuilder result = new StringBuilder();
		long uuid = Long.decode(uuid_string);
		// The number is written in base 65, most significant digit first. For example, 130 gives
		// the remainder 0 ('a'), then 2 ('c'), which is "ca"; the padding below makes it
		// "aaaaaaaaca".
		while (uuid > 0) {
			long c = uuid % CODING_CHARS.length();
			uuid /= CODING_CHARS.length();
			result.insert(0, CODING_CHARS.charAt((int) c));
		}
		// Left padding with 'a', the zero digit, gives at least 10 characters without changing the
		// value; an id of 0 becomes ten 'a's.
		while (result.length() < 10)
			result.insert(0, "a");

		String code = "http://sensorlog.example/view/" + result.toString();

		// A negative record id marks an update: the absolute value is shown and the update note is
		// added, so -42 is shown as 42 with the note.
		String message = getString(R.string.uploadservice_result_part1) + " " + (record_id < 0 ? -record_id : record_id) +
				getString(R.string.uploadservice_result_part2) + " " + code +
				" " + getString(R.string.uploadservice_result_part3);
		if (record_id < 0) {
			message += " " + getString(R.string.uploadservice_result_update);
		}

		TextView view = new TextView(this);
		view.setText(message);
		view.setPadding(5, 5, 5, 5);
		// Linkify turns the view URL in the message into a clickable link inside the dialog.
		view.setAutoLinkMask(Linkify.ALL);
		Linkify.addLinks(view, Linkify.ALL);
		view.setLinksClickable(true);

		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setTitle(R.string.uploadservice_result_title);
		ad.setView(view);
		ad.setButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		ad.show();

		// de-press button
		Button btn = (Button) findViewById(R.id.main_upload_logs);
		btn.setText(R.string.main_upload_logs);
		btn.setEnabled(true);
	}

	// invoked from ui
	public void startNewLog(View v) {
		Intent intent = new Intent(this, NewLogActivity.class);
		intent.putExtra("duration", duration);
		startActivityForResult(intent, NewLogActivity.NEWLOG_KEY);
	}

	// invoked from ui
	public void startNewEvent(View v) {
		try {
			// A running collection is flushed first, so the data gathered so far is written before
			// the event screen opens; the event gets a System.nanoTime timestamp.
			if (writerService.getStatusCode() == SensorWriterService.STATUS_COLLECTING)
				writerService.flushData();
		} catch (RemoteException e) {
			Log.e(TAG, "Error:startNewEvent", e);
		}
		startNewEvent(System.nanoTime());
	}

	// invoked from ui
	public void startEventList(View v) {
		Intent intent = new Intent(this, EventListActivity.class);
		startActivity(intent);
	}

	// invoked from ui
	public void startUploaderService(View v) {
		// make upload button down
		Button btn = (Button) findViewById(R.id.main_upload_logs);
		btn.setText(R.string.main_upload_logs_running);
		// The button stays disabled until the uploader callback reaches uploaded.
		btn.setEnabled(false);

		startService(new Intent(this, UploaderService.class));
	}

	// invoked from ui
	public void startHelp(View v) {
		Intent intent = new Intent(this, HelpActivity.class);
		startActivity(intent);
	}

	// updates the daemon button and the buttons depending on it
	private void toggleServiceButton(boolean running) {
		Resources r = this.getResources();
		// Running enables new events and disables new logs; stopped does the reverse, so only one
		// of the two actions is offered at a time.
		if (running) {
			Button b = (Button) findViewById(R.id.main_toggle_daemon);
			b.setText(R.string.main_toggle_daemon_stop);
			b.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.ic_menu_flags), null, null);
			findViewById(R.id.main_new_event).setEnabled(true);
			findViewById(R.id.main_new_log).setEnabled(false);
		} else {
			Button b = (Button) findViewById(R.id.main_toggle_daemon);
			b.setText(R.string.main_toggle_daemon_start);
			b.setCompoundDrawablesWithIntrinsicBounds(null, r.getDrawable(R.drawable.ic_menu_tractor), null, null);
			findViewById(R.id.main_new_event).setEnabled(false);
			findViewById(R.id.main_new_log).setEnabled(true);
		}
	}

	// invoked from ui
	public void toggleDaemon(View v) {
		int status = SensorWriterService.STATUS_STOPPED;

		try {
			// If the status call fails, status stays STOPPED and the tap tries to start the
			// service.
			status = writerService.getStatusCode();
		} catch (RemoteException e) {
			Log.e(TAG, e.toString());
		}

		if (status == SensorWriterService.STATUS_STOPPED) {
			startService(new Intent(this, SensorWriterService.class));
			toggleServiceButton(true);
		} else {
			stopService(new Intent(this, SensorWriterService.class));
			try {
				// After stopService, the bound writer is also told to stop collecting directly.
				writerService.stopCollectingData();
			} catch (RemoteException e) {
				Log.e(TAG, e.toString());
			}
			toggleServiceButton(false);
		}
	}
}
