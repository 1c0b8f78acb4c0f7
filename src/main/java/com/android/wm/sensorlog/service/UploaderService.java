/*
 * Runs one upload pass per start on a background thread, and the volatile status makes a start
 * during a pass do nothing. A pass reads the upload URL from the default shared preferences. For
 * each NEW log from DBHelper, it reads the log's file from external storage and posts one
 * URL-encoded form with the user's details and the file's text. The log is marked UPLOADED only
 * when the post returns a number, and a log that fails is logged and stays NEW for the next pass.
 * At the end, the status returns to idle, callbacks get tag 2 and the service stops itself.
 */
package com.android.wm.sensorlog.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.wm.sensorlog.NewEventActivity;
import com.android.wm.sensorlog.data.DBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends every NEW log to the upload server, one form-encoded POST each, marks the sent ones
 * UPLOADED and calls back with tag 2 and the device's record id.
 */
public class UploaderService extends Service {

	private static final String TAG = "UploaderService";
	public static final String PREFS_UPLOAD_URL = "upload_url";
	public static final String DEFAULT_UPLOAD_URL = "http://sensorlog.example/upload";
	public static final int STATUS_IDLE = 1;
	public static final int STATUS_UPLOADING = 2;

	private final RemoteCallbackList<IServiceCallback> callbacks = new RemoteCallbackList<IServiceCallback>();
	/**
	 * volatile because the upload thread writes it while binder and main-thread callers read it.
	 */
	private volatile int status = STATUS_IDLE;

	private final IUploaderService.Stub binder = new IUploaderService.Stub() {
		public void registerCallback(IServiceCallback cb) {
			callbacks.register(cb);
		}

		public void unregisterCallback(IServiceCallback cb) {
			callbacks.unregister(cb);
		}

		public int getStatusCode() {
			return status;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so the check and the set here cannot interleave,
		// and two starts cannot both launch a pass.
		if (status != STATUS_UPLOADING) {
			status = STATUS_UPLOADING;
			new Thread() {
				@Override
				public void run() {
					long recordId = uploadNewLogs();
					// Set back to idle before the broadcast, so a client that calls getStatusCode
					// on tag 2 sees the pass as over.
					status = STATUS_IDLE;
					SensorWriterService.broadcast(callbacks, 2, recordId);
					// stopSelf without a start id stops the service at the end of this pass,
					// whatever starts came in meanwhile.
					stopSelf();
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * Returns the device's record id as the server answered it for this run's first log: negative
	 * when the record was there before, 0 when the server took no log.
	 */
	private long uploadNewLogs() {
		// The URL comes from the upload_url preference when it is set; otherwise the built-in
		// default is used.
		String url = PreferenceManager.getDefaultSharedPreferences(this).getString(PREFS_UPLOAD_URL, DEFAULT_UPLOAD_URL);
		// getDeviceId may return null, and encode turns null into an empty field.
		String device = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		File logDir = new File(Environment.getExternalStorageDirectory(), NewEventActivity.LOGDIR);
		// For example, if the server answers -7 and then 12, the result keeps -7; if every post
		// fails, it stays 0.
		long recordId = 0;

		DBHelper db = new DBHelper(this);
		Cursor logs = db.getNewLogs();
		while (logs.moveToNext()) {
			String filename = logs.getString(1);
			try {
				// A missing file throws FileNotFoundException, which is an IOException, so that
				// log is skipped and stays NEW.
				String data = read(new FileInputStream(new File(logDir, filename)));
				// The column indexes follow DBHelper.getNewLogs: 1 filename, 2 duration, 3
				// activity, 4 comment, 5 to 8 the user fields. The whole file goes into the data
				// field.
				String form = "device=" + encode(device) + "&nick=" + encode(logs.getString(5)) + "&sex=" + encode(logs.getString(6))
						+ "&age=" + encode(logs.getString(7)) + "&email=" + encode(logs.getString(8)) + "&filename=" + encode(filename)
						+ "&duration=" + encode(logs.getString(2)) + "&activity=" + encode(logs.getString(3))
						+ "&comment=" + encode(logs.getString(4)) + "&data=" + encode(data);
				// A non-numeric answer throws NumberFormatException, which the RuntimeException
				// catch handles like an IOException.
				long answer = post(url, form);
				if (recordId == 0)
					recordId = answer;
				// Reached only after post has returned a number, so a rejected answer or one that
				// fails to parse leaves the log NEW.
				db.setUploaded(logs.getLong(0));
			} catch (IOException | RuntimeException e) {
				Log.e(TAG, "Upload of " + filename + " failed", e);
			}
		}
		logs.close();
		db.close();
		return recordId;
	}

	private static String encode(String value) throws IOException {
		// A null column, such as the nick of a log without a user, becomes an empty value rather
		// than the text null.
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Copies chunks until the end of the stream, then closes it. The bytes are decoded as
		// UTF-8 only once, at the end, so a multibyte character split across two chunks stays
		// intact.
		for (int n; (n = in.read(chunk)) > 0;)
			text.write(chunk, 0, n);
		in.close();
		return text.toString("UTF-8");
	}

	/** Posts the form and returns the record id that the server answers as text. */
	private static long post(String url, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// setDoOutput must come before getOutputStream. The body is written and closed before
			// getResponseCode sends the request and reads the status.
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream body = conn.getOutputStream();
			body.write(form.getBytes("UTF-8"));
			body.close();
			// Any status other than 200 throws; the caller logs it and the log stays NEW.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("Server answered " + conn.getResponseCode());
			// The body is trimmed, so an answer such as "42\n" parses to 42.
			return Long.parseLong(read(conn.getInputStream()).trim());
		} finally {
			// disconnect runs both on success and after any throw above.
			conn.disconnect();
		}
	}
}
