/*
 * Runs itself as a JUnit class from main, so that start() launches the activity under Robolectric
 * and then walks every action-bar tab. For each tab it selects the tab, lets the main looper
 * settle, prints the tab's label, and then prints every visible text below that tab's pager page,
 * depth first. Failure traces go to standard error. The exit code is 0 only when the run passed.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine: Robolectric, as Android's stand-in, launches
 * PacketCaptureActivity through the manifest and prints what each tab shows.
 * Run with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() {
		Activity activity = TestApp.start().get();
		ActionBar actionBar = activity.getActionBar();
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			actionBar.selectTab(actionBar.getTabAt(i));
			TestApp.idle();
			System.out.println("[" + actionBar.getTabAt(i).getText() + "]");
			// Takes the pager's i-th child as tab i's page, so the output relies on the pager
			// holding one child per tab, in tab order.
			print(((ViewGroup) activity.findViewById(R.id.pager)).getChildAt(i));
		}
	}

	private static void print(View view) {
		// An invisible or gone view cuts off its whole subtree, so hidden texts are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
