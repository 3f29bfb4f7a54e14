/*
 * Shared helpers, all working through Robolectric's main looper. start() mounts storage, creates
 * the activity through resume and drains the looper. await() polls a condition while draining the
 * looper, for work that finishes on other threads and posts back. awaitFileList() applies await to
 * the FILE LIST loader. The dialog helpers fetch the latest alert dialog and press its buttons,
 * idling after each press so the results have landed.
 */
package jp.co.alneto.android.packetcapture;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests do as the host and the user: start the app with its storage mounted, let the
 * main looper run, and answer the dialog in front.
 */
final class TestApp {

	static ActivityController<PacketCaptureActivity> start() {
		// Set before setup so the activity's start finds its external files dir; a test wanting
		// another state sets it afterwards or builds the activity itself.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<PacketCaptureActivity> controller = Robolectric.buildActivity(PacketCaptureActivity.class).setup();
		idle();
		return controller;
	}

	/** Tells the app whether its capture service runs, as the activity manager's list would. */
	static void setRunning(Context context, boolean running) {
		RunningServiceInfo info = new RunningServiceInfo();
		// A running entry carries only the service's component name.
		info.service = new ComponentName(context, PacketCaptureService.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(running ? Arrays.asList(info) : Collections.<RunningServiceInfo>emptyList());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, as background work posts back to it. */
	static void await(BooleanSupplier condition) {
		// Fails after five seconds. Each pass sleeps 10 ms and then idles, so results posted from
		// other threads are delivered.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle();
		}
	}

	/** Waits until FILE LIST's loader has read the dump directory and handed the list its result. */
	static void awaitFileList(Activity activity) {
		for (Fragment fragment : activity.getFragmentManager().getFragments()) {
			if (fragment instanceof FileListFragment) {
				// Loader id 0. Its private mTask and mCancellingTask, read by reflection, are both
				// null once no load is running or being cancelled.
				Loader<?> loader = fragment.getLoaderManager().getLoader(0);
				await(() -> ReflectionHelpers.getField(loader, "mTask") == null
						&& ReflectionHelpers.getField(loader, "mCancellingTask") == null);
			}
		}
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		idle();
		// Returns the most recently shown dialog, so a test opening dialogs one after another gets
		// the newest.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static void clickOk(AlertDialog dialog) {
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
