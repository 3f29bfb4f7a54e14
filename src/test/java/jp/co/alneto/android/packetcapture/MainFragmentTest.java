/*
 * Tests the MAIN tab. It covers the capture toggle's paths through VPN consent, missing VPN
 * support and unmounted storage, plus the stop dialog, the refresh menu's size and storage
 * figures, and the about, help and pro menus. setUp starts the app with storage mounted and keeps
 * the toggle. startedCapturePath() reads the pcap path from the next service start. The extra key
 * is the package name followed by the service's key constant, and the method gives null when no
 * service was started.
 */
package jp.co.alneto.android.packetcapture;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import jp.co.alneto.android.packetcapture.util.AppUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2, 4, 5 and 6: the MAIN tab's toggle and menus. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
	private Activity activity;
	private ToggleButton toggle;

	@Before
	public void setUp() {
		activity = TestApp.start().get();
		toggle = (ToggleButton) activity.findViewById(R.id.captureToggleButton);
	}

	private String startedCapturePath() {
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		return service == null ? null : service.getStringExtra(activity.getPackageName()
				+ PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME);
	}

	private String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	@Test
	public void startWithConsentStartsServiceOnANewPcapFile() {
		// Consent counts as given, so the click starts the service at once.
		ShadowVpnService.setPrepareResult(null);
		toggle.performClick();

		String path = startedCapturePath();
		File dir = activity.getExternalFilesDir(null);
		// The path must be the external files dir plus four, two, two and six digits, separated by
		// underscores, ending in .pcap.
		assertTrue(path, path.matches(dir + "/\\d{4}_\\d\\d_\\d\\d_\\d{6}\\.pcap"));
		assertEquals(new File(path).getName(), TestApp.text(activity, R.id.capturePcapFileNameTextView));
		// A fresh capture shows zero bytes before any packet arrives.
		assertEquals("0.0 B", TestApp.text(activity, R.id.capturePcapFileSizeTextView));
		assertTrue(toggle.isChecked());
	}

	@Test
	public void consentScreenRefusedTurnsToggleOffAndGivenStartsCapture() {
		toggle.performClick();
		// The click launched the consent screen for a result. A cancel must turn the toggle off
		// and start no service, and a later OK must start one.
		IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
		assertFalse(toggle.isChecked());
		assertNull(startedCapturePath());

		toggle.performClick();
		consent = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null);
		assertTrue(startedCapturePath().endsWith(".pcap"));
	}

	@Test
	public void noConsentScreenShowsVpnNotSupportedWhoseOkClosesTheApp() {
		// With activity checking on, the consent intent has no activity to run it, which the app
		// must report as VPN not supported.
		shadowOf(activity.getApplication()).checkActivities(true);
		toggle.performClick();
		AlertDialog dialog = TestApp.dialog();
		assertEquals(activity.getString(R.string.not_support_vpn_service_dialog_title), title(dialog));
		TestApp.clickOk(dialog);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void storageNotMountedShowsStorageNotAvailable() {
		// Unmounted storage must stop the start before any service starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		toggle.performClick();
		assertEquals(activity.getString(R.string.not_available_external_dir_dialog_title), title(TestApp.dialog()));
		assertNull(startedCapturePath());
	}

	@Test
	public void toggleOffShowsHowToStopAndStaysOn() {
		// setChecked without a click puts the toggle on as a running capture would. The click then
		// only explains how to stop and leaves the toggle on.
		toggle.setChecked(true);
		toggle.performClick();
		AlertDialog dialog = TestApp.dialog();
		assertEquals(activity.getString(R.string.stop_capture_dialog_title), title(dialog));
		TextView text = (TextView) shadowOf(dialog).getView();
		assertTrue(text.getText().toString().contains("VPN is disconnected"));
		assertTrue(toggle.isChecked());
	}

	@Test
	public void refreshShowsCaptureFileSizeInItsUnitAndStorageSpace() throws Exception {
		ShadowVpnService.setPrepareResult(null);
		toggle.performClick();
		String path = startedCapturePath();
		// Each size steps up one unit: 3 bytes, 1536 bytes as 1.5 KB, 3 << 20 as 3.0 MB, and 3 <<
		// 30 as 3.0 GB. The file is resized before each refresh.
		long[] sizes = { 3, 1536, 3L << 20, 3L << 30 };
		String[] shown = { "3.0 B", "1.5 KB", "3.0 MB", "3.0 GB" };
		for (int i = 0; i < sizes.length; i++) {
			try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
				file.setLength(sizes[i]);
			}
			shadowOf(activity).clickMenuItem(R.id.menu_refresh);
			assertEquals(shown[i], TestApp.text(activity, R.id.capturePcapFileSizeTextView));
		}
		// The figures of the device's df: this machine's, through the stand-in in stubs/.
		assertTrue(TestApp.text(activity, R.id.totalStorageSizeTextView).matches("[\\d.]+[KMGTP]"));
		assertTrue(TestApp.text(activity, R.id.freeStorageSizeTextView).matches("[\\d.]+[KMGTP]"));

		// The storage is gone, so df writes only its error: the figures stay as they were.
		String total = TestApp.text(activity, R.id.totalStorageSizeTextView);
		// Deletes the whole external storage tree; reverse path order puts children before their
		// parents, so each directory is empty when it is deleted.
		try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
			files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
		}
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		assertEquals(total, TestApp.text(activity, R.id.totalStorageSizeTextView));
	}

	@Test
	public void aboutHelpAndProMenus() {
		shadowOf(activity).clickMenuItem(R.id.menu_about);
		AlertDialog about = TestApp.dialog();
		// The about title is the app name, two spaces, then the version name.
		assertEquals(activity.getString(R.string.app_name) + "  1.0", title(about));
		TextView url = (TextView) about.findViewById(R.id.url);
		// Links are checked as URLSpans on the text, so they must be live links and not plain
		// strings.
		URLSpan[] links = ((Spanned) url.getText()).getSpans(0, url.length(), URLSpan.class);
		assertEquals(activity.getString(R.string.about_url), links[0].getURL());
		TextView privacyPolicy = (TextView) about.findViewById(R.id.privacyPolicy);
		links = ((Spanned) privacyPolicy.getText()).getSpans(0, privacyPolicy.length(), URLSpan.class);
		assertEquals(activity.getString(R.string.privacy_policy), links[0].getURL());

		shadowOf(activity).clickMenuItem(R.id.menu_help);
		AlertDialog help = TestApp.dialog();
		assertEquals(activity.getString(R.string.help_dialog_title), title(help));
		assertEquals(activity.getString(R.string.help_dialog_message),
				((TextView) shadowOf(help).getView()).getText().toString());

		// The pro item is visible in this build and opens a chooser around a VIEW intent for the
		// pro package's store page.
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_pro).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_pro);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=jp.co.alneto.android.packetcapturepro",
				view.getDataString());
	}

	@Test
	public void proVersionIsToldByItsPackageName() {
		// A wrapper that changes only the package name shows that isProVersion decides by the
		// package name.
		Context pro = new ContextWrapper(activity) {
			@Override
			public String getPackageName() {
				return "jp.co.alneto.android.packetcapturepro";
			}
		};
		assertTrue(AppUtil.isProVersion(pro));
		assertFalse(AppUtil.isProVersion(activity));
	}
}
