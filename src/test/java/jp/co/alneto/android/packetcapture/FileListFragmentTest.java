/*
 * Tests the FILE LIST tab against the app's external files directory. Before each test, setUp
 * seeds it with two pcap files and one text file. open() starts the app, selects the tab and waits
 * for the list's loader; refresh() reloads the same way through the menu. rows() reads the name
 * and size drawn in each row. The tests cover ordering and size units, the empty view, opening a
 * file, multi-select share and delete, delete-all with confirmation, and a directory that can no
 * longer be listed.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7 to 10: the FILE LIST tab. */
@RunWith(RobolectricTestRunner.class)
public class FileListFragmentTest {
	private File dir;
	private Activity activity;
	private ListView list;

	@Before
	public void setUp() throws IOException {
		dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Sizes of 10 and 2048 bytes show as 10.0 B and 2.0 KB; notes.txt proves that files which
		// are not pcap files stay out of the list.
		write("2026_01_01_000000.pcap", 10);
		write("2026_01_02_000000.pcap", 2048);
		write("notes.txt", 1);
	}

	private File write(String name, long size) throws IOException {
		File file = new File(dir, name);
		try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
			// setLength gives a file of the exact size without writing any data.
			out.setLength(size);
		}
		return file;
	}

	private void open() {
		activity = TestApp.start().get();
		ActionBar actionBar = activity.getActionBar();
		actionBar.selectTab(actionBar.getTabAt(PacketCaptureActivity.VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT));
		list = (ListView) activity.findViewById(android.R.id.list);
		TestApp.awaitFileList(activity);
	}

	private void refresh() {
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		TestApp.awaitFileList(activity);
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// Reads the laid-out child views rather than the adapter, so it checks what is actually
		// drawn.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.fileNameTextView)).getText() + " "
					+ ((TextView) row.findViewById(R.id.fileSizeTextView)).getText());
		}
		return rows;
	}

	private void click(int position) {
		// Passes the position as the row id as well.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private ActionMode check(int... positions) {
		for (int position : positions) {
			// Checking items starts the list's multi-choice action mode. The looper runs first,
			// and only then is the mode read by reflection from the list's private field.
			list.setItemChecked(position, true);
		}
		TestApp.idle();
		return ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	@Test
	public void listsPcapFilesNewestFirstWithSizesAndRefreshPicksUpNewOnes() throws IOException {
		open();
		assertEquals(dir.toString(), TestApp.text(activity, R.id.captureFileDirTextView));
		// The 2048-byte file comes first, the 10-byte one second, and the text file is absent.
		assertEquals(Arrays.asList("2026_01_02_000000.pcap 2.0 KB", "2026_01_01_000000.pcap 10.0 B"), rows());

		// 3 << 20 is 3,145,728 bytes, shown as 3.0 MB; it must land at the top once the list is
		// refreshed.
		write("2026_01_03_000000.pcap", 3L << 20);
		refresh();
		assertEquals("2026_01_03_000000.pcap 3.0 MB", rows().get(0));
	}

	@Test
	public void noFilesShowsTheEmptyText() {
		// Removes the text file too, so the directory is empty.
		for (File file : dir.listFiles()) {
			file.delete();
		}
		open();
		assertEquals(0, list.getCount());
		TextView empty = (TextView) list.getEmptyView();
		assertTrue(empty.isShown());
		// The empty view's text must be the file_list_empty string.
		assertEquals(activity.getString(R.string.file_list_empty), empty.getText().toString());
	}

	@Test
	public void tapOpensTheFileInAViewerElseToasts() {
		open();
		click(0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A tap sends ACTION_VIEW with the file's URI, typed text/plain.
		assertEquals("text/plain", view.getType());
		assertEquals(Uri.fromFile(new File(dir, "2026_01_02_000000.pcap")), view.getData());

		// Deleted after the list was loaded, so row 1 still shows the file and the tap meets a
		// missing one.
		new File(dir, "2026_01_01_000000.pcap").delete();
		click(1);
		assertEquals(activity.getString(R.string.file_list_dialog_error_message_file_not_found),
				ShadowToast.getTextOfLatestToast());

		// With activity checking on, starting an intent that no activity resolves throws
		// ActivityNotFoundException; the app must answer with a toast instead.
		shadowOf(activity.getApplication()).checkActivities(true);
		click(0);
		assertEquals(activity.getString(R.string.file_list_dialog_error_message_app_not_found),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectedFilesAreCountedAndShared() {
		open();
		ActionMode mode = check(0);
		// One selected item uses its own string, while two use the counted form.
		assertEquals(activity.getString(R.string.action_mode_1_item_selected), mode.getSubtitle());
		check(1);
		assertEquals("2 items selected", mode.getSubtitle());

		mode.getMenu().performIdentifierAction(R.id.menu_share, 0);
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("application/vnd.tcpdump.pcap", send.getType());
		// EXTRA_STREAM holds the checked files in list order.
		assertEquals(Arrays.asList(Uri.fromFile(new File(dir, "2026_01_02_000000.pcap")),
				Uri.fromFile(new File(dir, "2026_01_01_000000.pcap"))),
				send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRemovesSelectedFilesAndResetsMainWhenItsFileIsAmongThem() throws IOException {
		ShadowVpnService.setPrepareResult(null);
		open();
		// Starting a capture makes MAIN show a new pcap name. The test then creates that file, so
		// the list can show it and delete it.
		activity.findViewById(R.id.captureToggleButton).performClick();
		String captured = TestApp.text(activity, R.id.capturePcapFileNameTextView);
		write(captured, 100);
		refresh();
		assertTrue(rows().get(0).startsWith(captured));

		check(0).getMenu().performIdentifierAction(R.id.menu_delete, 0);
		TestApp.awaitFileList(activity);
		assertFalse(new File(dir, captured).exists());
		assertEquals(Arrays.asList("2026_01_02_000000.pcap 2.0 KB", "2026_01_01_000000.pcap 10.0 B"), rows());
		// Deleting MAIN's current file resets the shown name to the none string and the shown size
		// to empty.
		assertEquals(activity.getString(R.string.none), TestApp.text(activity, R.id.capturePcapFileNameTextView));
		assertEquals("", TestApp.text(activity, R.id.capturePcapFileSizeTextView));
	}

	@Test
	public void deleteAllAsksFirstAndOkDeletesEveryListedFile() {
		open();
		shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
		AlertDialog dialog = TestApp.dialog();
		assertEquals(activity.getString(R.string.clear_files_dialog_title), shadowOf(dialog).getTitle());
		// Cancel leaves all three files in place.
		TestApp.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, dir.list().length);

		shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
		// OK deletes only the listed pcap files, so notes.txt remains.
		TestApp.clickOk(TestApp.dialog());
		TestApp.awaitFileList(activity);
		assertEquals(0, list.getCount());
		assertEquals(Arrays.asList("notes.txt"), Arrays.asList(dir.list()));
	}

	@Test
	public void comingBackAfterACaptureWhenTheDirectoryCannotBeListedListsNothing() throws IOException {
		// The service is listed as running while the activity starts, then unlisted, so the resume
		// below sees a capture that has ended.
		TestApp.setRunning(RuntimeEnvironment.getApplication(), true);
		ActivityController<PacketCaptureActivity> app = TestApp.start();
		activity = app.get();
		TestApp.setRunning(activity, false);
		for (File file : dir.listFiles()) {
			file.delete();
		}
		dir.delete();
		// Not a directory any more, so listing it gives null, as an unreadable one would.
		dir.createNewFile();
		// Resuming reloads the list from a path that now lists as null; the result must be an
		// empty list.
		app.pause().resume();
		TestApp.awaitFileList(activity);
		assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
	}
}
