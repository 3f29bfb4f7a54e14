/*
 * Tests the activity's start. The two action-bar tabs and the pager must follow each other both
 * ways, and the home item must return to MAIN. Without external storage, the start must show a
 * warning whose OK finishes the activity.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: opening the app. */
@RunWith(RobolectricTestRunner.class)
public class PacketCaptureActivityTest {

	@Test
	public void tabsAndPagerMoveEachOtherAndHomeReturnsToMain() {
		Activity activity = TestApp.start().get();
		ActionBar actionBar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals("MAIN", actionBar.getTabAt(0).getText());
		assertEquals("FILE LIST", actionBar.getTabAt(1).getText());
		assertNotNull(activity.findViewById(R.id.captureToggleButton));
		assertNotNull(activity.findViewById(R.id.captureFileDirTextView));

		actionBar.selectTab(actionBar.getTabAt(1));
		// Tab and page changes pass through the main looper, so the test idles after each one
		// before checking the other side.
		TestApp.idle();
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		TestApp.idle();
		assertEquals(0, actionBar.getSelectedNavigationIndex());
		pager.setCurrentItem(1);
		TestApp.idle();
		assertEquals(1, actionBar.getSelectedNavigationIndex());

		// Home is pressed while on page 1, so the return to page 0 and tab 0 can be seen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		TestApp.idle();
		assertEquals(0, pager.getCurrentItem());
		assertEquals(0, actionBar.getSelectedNavigationIndex());
	}

	@Test
	public void noExternalFilesDirShowsWarningWhoseOkClosesTheApp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
		// Built directly rather than with TestApp.start, which would set the storage to mounted
		// again.
		Activity activity = Robolectric.buildActivity(PacketCaptureActivity.class).setup().get();
		AlertDialog dialog = TestApp.dialog();
		assertEquals(activity.getString(R.string.not_available_external_dir_dialog_title),
				shadowOf(dialog).getTitle());
		TestApp.clickOk(dialog);
		assertTrue(activity.isFinishing());
	}
}
