/*
 * Runs a ten-second on-screen countdown, then starts SensorWriterService with the chosen duration
 * as its "timeout" extra and returns that duration to the caller as a result. startCountdown locks
 * the controls and schedules task on handler. Each tick calls updateCountdown, which decrements
 * count and reschedules itself until count reaches zero.
 */
package com.android.wm.sensorlog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.wm.sensorlog.service.SensorWriterService;

import java.util.TimerTask;

public class NewLogActivity extends Activity {

	public static final int NEWLOG_KEY = 2;
	/**
	 * Seconds remaining; starts at 10, drops by one per tick and is not reset.
	 */
	private int count = 10;
	/**
	 * Bound to the looper of the thread that constructs the activity, so ticks run on that thread
	 * and can update views.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    setContentView(R.layout.newlog);
	    
		long duration = getIntent().getLongExtra("duration", SensorLogControl.PROPS_DEFAULT_DURATION);
		
		int durationsKeys[] = getResources().getIntArray(R.array.durations_keys);

		for (int i = 0; i < durationsKeys.length; i++) {
			if (durationsKeys[i] == duration) {
				Spinner spinner = (Spinner) findViewById(R.id.newlog_spinner_duration);
				spinner.setSelection(i);
				break;
			}
		}
  	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Drops any pending tick so updateCountdown does not run after the activity is gone.
    	handler.removeCallbacks(task);
    	
    	setResult(Activity.RESULT_CANCELED);
    }
	
	public void startCountdown(View v) {
		findViewById(R.id.newlog_spinner_duration).setEnabled(false);
		findViewById(R.id.newlog_start).setEnabled(false);
		Log.d("NewLogActivity", "startCountdown");
		
		((TextView)findViewById(R.id.newlog_timer)).setText("" + count);
		handler.postDelayed(task, 1000);
	}
	
    /**
     * Only its run method is used, posted to handler as a Runnable; no Timer is involved.
     */
    private final TimerTask task = new TimerTask() {
        public void run() {
            updateCountdown();
        }
    };

    private void updateCountdown() {
        count--;
    	
        Log.d("NewLogActivity", "updateCountdown: " + count);

		((TextView)findViewById(R.id.newlog_timer)).setText("" + count);
        // With count starting at 10, the last tick comes about ten seconds after startCountdown,
        // when count becomes 0.
        if (count > 0) {
            handler.postDelayed(task, 1000);
        }
        else {
        	Log.d("NewLogActivity", "YEAH!");
        	
        	int durationsKeys[] = getResources().getIntArray(R.array.durations_keys);
    		// The spinner position indexes durations_keys, so the key order must match the
    		// spinner's entries.
    		long duration = durationsKeys[((Spinner) findViewById(R.id.newlog_spinner_duration)).getSelectedItemPosition()];
        	
        	Intent serviceIntent = new Intent(NewLogActivity.this, SensorWriterService.class);
        	serviceIntent.putExtra("timeout", duration);
        	startService(serviceIntent);

        	Intent resultIntent = new Intent();
        	resultIntent.putExtra("duration", duration);
        	setResult(RESULT_OK, resultIntent);
        	finish();
        }
    }
}
