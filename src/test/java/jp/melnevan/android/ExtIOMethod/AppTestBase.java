package jp.melnevan.android.ExtIOMethod;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app from the manifest's launcher intent, and waits for work that other threads post.
 */
public abstract class AppTestBase {

	protected ActivityController<BluetoothChat> controller;

	/** Starts the launcher activity with Bluetooth on. */
	protected BluetoothChat launch() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return launchAsIs();
	}

	/** Starts the launcher activity as Bluetooth is now. */
	@SuppressWarnings("unchecked")
	protected BluetoothChat launchAsIs() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try {
			Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
			controller = (ActivityController<BluetoothChat>) Robolectric.buildActivity(type, launcher);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		return controller.setup().get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.list_view);
	}
}
