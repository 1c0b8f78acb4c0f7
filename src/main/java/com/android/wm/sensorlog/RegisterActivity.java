/*
 * Collects a nickname, age, email and sex, stores them as a new user through DBHelper, and returns
 * the new id as the "UID" extra with RESULT_OK. The sex spinner shows the sex_array labels, while
 * SexOnItemSelectedListener stores the key at the same position in sex, which submit passes to
 * addUser. When the activity is started with the FIRST_TIME extra set to true, a welcome dialog is
 * shown first.
 */
package com.android.wm.sensorlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.wm.sensorlog.data.DBHelper;

public class RegisterActivity extends Activity {
	
	public static final int REGISTER_KEY = 1;
	public static final int REGISTER_KEY_FIRSTTIME = 3;
	public static final String FIRST_TIME = "first";
	public String sex;
	public String[] sexKeys; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		
		// Read the sex string arrays
		sexKeys = getResources().getStringArray(R.array.sex_array_keys);
		
		// Initialize the sex spinner
		Spinner spinner = (Spinner) findViewById(R.id.register_spinner_sex);
		// sex_array_keys must follow the same order as sex_array, since the listener indexes the
		// keys by spinner position.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.sex_array, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new SexOnItemSelectedListener());
		
		if (this.getIntent().getBooleanExtra(FIRST_TIME, false)) {
			AlertDialog ad = new AlertDialog.Builder(this).create();
			ad.setTitle(R.string.firstrun_title);  
			ad.setMessage(getString(R.string.firstrun_message));  
			// The button only closes the dialog.
			ad.setButton("OK", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
				} });  
		
			ad.show();
		}
	}
	
	public void submit (View v) {
		String nick = ((EditText) findViewById(R.id.register_edit_nick)).getText().toString();
		String age = ((EditText) findViewById(R.id.register_edit_age)).getText().toString();
		String email = ((EditText) findViewById(R.id.register_edit_email)).getText().toString();

		// Nick and age must be non-blank after trimming; email is not checked.
		if (nick.trim().equals(""))
			Toast.makeText(this, getString(R.string.error_nick_empty), Toast.LENGTH_LONG).show();
		else if (age.trim().equals(""))
			Toast.makeText(this, getString(R.string.error_age_empty), Toast.LENGTH_LONG).show();
		else {
			DBHelper db = new DBHelper(this);
			
			// Nicknames that checkFreeNick reports as taken are rejected, and the activity stays
			// open.
			if (!db.checkFreeNick(nick))
				Toast.makeText(this, getString(R.string.error_nick_exists), Toast.LENGTH_LONG).show();
			else {			
				Intent intent = new Intent();  
				// The value returned by addUser becomes the result's UID extra.
				intent.putExtra("UID", db.addUser(nick, sex, age, email)); 
				
				setResult(RESULT_OK, intent);  
				finish();
			}
			// Reached on both branches, after addUser has finished.
			db.close();
		}
	}

	public class SexOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// sex stays null until the spinner reports a selection.
			sex= sexKeys[pos];
	    }
	
		public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
	}
}
