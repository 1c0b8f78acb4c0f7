package com.android.wm.sensorlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.android.wm.sensorlog.data.DBHelper;
import com.android.wm.sensorlog.service.SensorWriterService;
import com.android.wm.sensorlog.service.UploaderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Android's part of a run under Robolectric, which creates no service on bindService or
 * startService: this creates SensorWriterService and UploaderService, hands their binders to the
 * intents that SensorLogControl binds, gives the device an accelerometer and delivers each service
 * start that the app asks for.
 */
public class AppHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public final SensorWriterService writer = Robolectric.buildService(SensorWriterService.class).create().get();
	public final UploaderService uploader = Robolectric.buildService(UploaderService.class).create().get();
	public final SensorManager sensors = (SensorManager) app.getSystemService(Application.SENSOR_SERVICE);
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	public AppHost() {
		shadowOf(sensors).addSensor(accelerometer);
		bind(SensorWriterService.class, writer);
		bind(UploaderService.class, uploader);
	}

	private void bind(Class<? extends Service> cls, Service service) {
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), new ComponentName(app, cls),
				service.onBind(null));
	}

	/** Stores a user and saves it as the main screen's choice, as a first-use registration leaves them. */
	public long register(String nick) {
		DBHelper db = new DBHelper(app);
		long uid = db.addUser(nick, "f", "30", nick + "@example.org");
		db.close();
		app.getSharedPreferences("SensorLogControl", Application.MODE_PRIVATE).edit().putLong(SensorLogControl.PROPS_LAST_USER, uid).commit();
		return uid;
	}

	/** Launches SensorLogControl; Robolectric lists its two bindService calls as started services, so they are dropped. */
	public ActivityController<SensorLogControl> launch() {
		ActivityController<SensorLogControl> controller = Robolectric.buildActivity(SensorLogControl.class).setup();
		shadowOf(app).clearStartedServices();
		run();
		return controller;
	}

	/** Runs what is due on the main thread and starts each service that the app started. */
	public void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			Service service = intent.getComponent().getClassName().equals(SensorWriterService.class.getName()) ? writer : uploader;
			service.onStartCommand(intent, 0, 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass on the main thread. */
	public void pass(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
		run();
	}

	/** Runs the main thread until the condition holds, for ten seconds at most. */
	public boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			run();
		}
		return condition.getAsBoolean();
	}

	/** Reports an accelerometer reading taken at the given time in nanoseconds. */
	public void sense(long timestamp, float... values) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).setTimestamp(timestamp).build());
	}

	/** What a screen shows: its title, then each view with text, a line each. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder("== " + activity.getTitle() + " ==\n");
		describe(activity.getWindow().getDecorView().findViewById(android.R.id.content), out);
		return out.toString();
	}

	private static void describe(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof Spinner) {
			Spinner spinner = (Spinner) view;
			SpinnerAdapter adapter = spinner.getAdapter();
			out.append("list " + spinner.getPrompt() + ":");
			for (int i = 0; adapter != null && i < adapter.getCount(); i++)
				out.append(i == spinner.getSelectedItemPosition() ? " [" : " ")
						.append(((TextView) adapter.getView(i, null, spinner)).getText())
						.append(i == spinner.getSelectedItemPosition() ? "]" : "");
			out.append('\n');
		} else if (view instanceof EditText) {
			out.append("field " + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "\n");
		} else if (view instanceof Button) {
			out.append("button " + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)") + "\n");
		} else if (view instanceof TextView) {
			out.append(((TextView) view).getText() + "\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
