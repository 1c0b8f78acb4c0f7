/*
 * Runs as a started and bound service. onStartCommand opens a buffered writer for accelerometer
 * readings, and stopCollectingData closes it. The listener callback, flushData and
 * stopCollectingData are synchronized on the service, so a flush or stop never interleaves with a
 * line being written, and after a stop the null writer turns further events into no-ops. Bound
 * clients use the AIDL binder to read the status, flush, stop and register callbacks. The timeout
 * runnable on the handler ends a timed run and reports through broadcast, which UploaderService
 * also uses.
 */
package com.android.wm.sensorlog.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Records the accelerometer into the private file tmp.log, one line per event: the timestamp in
 * nanoseconds, then the values, separated by ':'. Started with the long extra "timeout"
 * (milliseconds), it stops by itself after that time and calls back with tag 1 and the last
 * timestamp written.
 */
public class SensorWriterService extends Service implements SensorEventListener {

	private static final String TAG = "SensorWriterService";
	public static final String TMP_LOG = "tmp.log";
	/**
	 * getStatusCode reports one of these two values. The status starts as stopped and returns to
	 * it on every stop.
	 */
	public static final int STATUS_STOPPED = 1;
	public static final int STATUS_COLLECTING = 2;

	private final RemoteCallbackList<IServiceCallback> callbacks = new RemoteCallbackList<IServiceCallback>();
	/**
	 * The Handler is created on the thread that builds the service, so timeoutTask runs on that
	 * thread's looper.
	 */
	private final Handler handler = new Handler();
	private int status = STATUS_STOPPED;
	private BufferedWriter out;
	/**
	 * Set only by successful writes and not reset when a new run starts, so a run with no events
	 * reports the previous run's value.
	 */
	private long lastTimestamp;

	/**
	 * Order matters here. The file is closed and the status set to stopped before the callbacks
	 * fire, so a client reacting to tag 1 finds every line in tmp.log and reads STATUS_STOPPED.
	 */
	private final Runnable timeoutTask = new Runnable() {
		public void run() {
			stopCollectingData();
			stopSelf();
			broadcast(callbacks, 1, lastTimestamp);
		}
	};

	/**
	 * The binder's flush and stop delegate to the service's synchronized methods, so they are
	 * serialized with onSensorChanged.
	 */
	private final ISensorWriterService.Stub binder = new ISensorWriterService.Stub() {
		public void registerCallback(IServiceCallback cb) {
			callbacks.register(cb);
		}

		public void unregisterCallback(IServiceCallback cb) {
			callbacks.unregister(cb);
		}

		public int getStatusCode() {
			return status;
		}

		public void flushData() {
			SensorWriterService.this.flushData();
		}

		public void stopCollectingData() {
			SensorWriterService.this.stopCollectingData();
		}
	};

	/** Calls runCallback(tag, value) on every registered callback. */
	static void broadcast(RemoteCallbackList<IServiceCallback> callbacks, int tag, long value) {
		// beginBroadcast and finishBroadcast must be paired and not nested on the same list. A
		// callback whose process has died throws RemoteException, which is logged so the remaining
		// callbacks still get the call.
		int n = callbacks.beginBroadcast();
		for (int i = 0; i < n; i++) {
			try {
				callbacks.getBroadcastItem(i).runCallback(tag, value);
			} catch (RemoteException e) {
				Log.e(TAG, "Callback failed", e);
			}
		}
		callbacks.finishBroadcast();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while collecting keeps the open file and the listener. Only its timeout,
		// if given, is posted, and an earlier pending timeout stays posted too.
		if (status != STATUS_COLLECTING) {
			try {
				// MODE_PRIVATE truncates tmp.log, so each new run starts with an empty file.
				out = new BufferedWriter(new OutputStreamWriter(openFileOutput(TMP_LOG, MODE_PRIVATE)));
			} catch (IOException e) {
				Log.e(TAG, "Cannot open " + TMP_LOG, e);
				// When the file cannot be opened, the status stays stopped and no listener is
				// registered.
				stopSelf();
				return START_NOT_STICKY;
			}
			SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
			// SENSOR_DELAY_GAME asks for a fast event rate, and events arrive at onSensorChanged.
			sm.registerListener(this, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			status = STATUS_COLLECTING;
		}
		// For example, a timeout of 10000 runs timeoutTask ten seconds later; RecordingTest checks
		// the state at 9999 and at 10000 ms.
		if (intent != null && intent.hasExtra("timeout"))
			handler.postDelayed(timeoutTask, intent.getLongExtra("timeout", 0));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Closing the file here keeps the buffered lines when the service is destroyed without a
		// stop call. kill then drops every registered callback.
		stopCollectingData();
		callbacks.kill();
		super.onDestroy();
	}

	public synchronized void onSensorChanged(SensorEvent event) {
		// Events that arrive after a stop, or before a successful open, are dropped.
		if (out == null)
			return;
		StringBuilder line = new StringBuilder().append(event.timestamp);
		for (float value : event.values)
			line.append(':').append(value);
		try {
			out.write(line.append('\n').toString());
			// Set only after the write succeeds, so the timeout reports the last line actually
			// buffered.
			lastTimestamp = event.timestamp;
		} catch (IOException e) {
			Log.e(TAG, "Cannot write " + TMP_LOG, e);
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Pushes the buffered lines into tmp.log without closing it, so a reader of the file sees
	 * every line written so far while collection goes on.
	 */
	synchronized void flushData() {
		try {
			if (out != null)
				out.flush();
		} catch (IOException e) {
			Log.e(TAG, "Cannot flush " + TMP_LOG, e);
		}
	}

	synchronized void stopCollectingData() {
		// Removing the timeout first keeps a manual stop from being followed by a late timeout
		// broadcast.
		handler.removeCallbacks(timeoutTask);
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		try {
			if (out != null)
				out.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot close " + TMP_LOG, e);
		}
		// Nulling the writer makes onSensorChanged drop late events and lets the next start open a
		// fresh file.
		out = null;
		status = STATUS_STOPPED;
	}
}
