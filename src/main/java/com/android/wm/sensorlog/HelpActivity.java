/*
 * Shows the static help layout; it keeps no state and reads no extras.
 */
package com.android.wm.sensorlog;

import android.app.Activity;
import android.os.Bundle;

public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
