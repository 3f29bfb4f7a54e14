/*
 * Lists the capture files in the dump directory, loaded in the background by a FileListLoader
 * under loader id 0 whose anonymous subclass names the file being captured. Long-pressing rows
 * starts an action mode to share or delete the checked files; the options menu offers refresh and
 * delete-all, the latter confirmed by a DialogFragmentUtil that calls back onDeleteAllFiles. Each
 * delete or refresh hides the list and restarts the loader, and onLoadFinished fills the adapter
 * and shows it again. Removed files, and all dump files once a capture has stopped, go to the
 * media scanner.
 */
package jp.co.alneto.android.packetcapture;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.app.LoaderManager.LoaderCallbacks;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class FileListFragment extends ListFragment implements
		LoaderCallbacks<List<FileData>>, MultiChoiceModeListener,
		DialogFragmentUtil.OnDeleteAllFilesListener {
	private FileListAdapter mAdapter;
	/**
	 * Whether the capture service was running at the last onResume; it starts false, so the first
	 * resume never rescans.
	 */
	private boolean mPreRunningState = false;

	/**
	 * Creates ten files, 0.pcap to 9.pcap, in the dump directory, each holding the numbers from 0
	 * up to a random count below 100 written back to back; an IOException moves on to the next
	 * file.
	 */
	private void debugInsert() {
		for (int i = 0; i < 10; ++i) {
			File file = new File(CaptureData.getDumpDirName(getActivity()) + "/"
					+ i + ".pcap");
			try {
				file.createNewFile();
				FileWriter fw = new FileWriter(file);
				Random rand = new Random();
				int size = rand.nextInt(100);
				for (int j = 0; j < size; ++j) {
					fw.append(String.valueOf(j));
				}
				fw.flush();
				fw.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Deletes the file behind each checked position and, if it is the one named on the capture
	 * page, resets that page's name to none and clears its size. Only files that were actually
	 * deleted are passed to the media scanner.
	 */
	private void deleteFiles(SparseBooleanArray checked) {
		String dirName = CaptureData.getDumpDirName(getActivity());
		if (dirName == null) {
			return;
		}

		ViewPager pager = (ViewPager) getActivity().findViewById(R.id.pager);
		// The pager's first child must be the page holding the capture file name and size views.
		View view = pager.getChildAt(0);
		TextView fileNameTextView = (TextView) view
				.findViewById(R.id.capturePcapFileNameTextView);
		TextView fileSizeTextView = (TextView) view
				.findViewById(R.id.capturePcapFileSizeTextView);
		String currentFileName = fileNameTextView.getText().toString();

		ListAdapter adapter = getListAdapter();
		List<String> deleteFilePathList = new ArrayList<String>();
		for (int i = 0, imax = checked.size(); i < imax; ++i) {
			int position = checked.keyAt(i);
			// getCheckedItemPositions can keep entries whose value is false for unchecked rows, so
			// the value is tested, not just the key.
			if (checked.get(position)) {
				FileData data = (FileData) adapter.getItem(position);
				String name = data.name;
				if (name.equals(currentFileName)) {
					fileNameTextView.setText(R.string.none);
					fileSizeTextView.setText(null);
				}
				File file = new File(dirName + "/" + name);
				if (file.delete()) {
					deleteFilePathList.add(file.getAbsolutePath());
				}
			}
		}
		String[] deleteFileAbsPaths = deleteFilePathList
				.toArray(new String[deleteFilePathList.size()]);
		// An empty array is not null, so when nothing was deleted scanFiles scans nothing rather
		// than the whole directory.
		scanFiles(deleteFileAbsPaths);
	}

	/**
	 * Absolute paths of every entry in the dump directory, or null when the directory is unknown
	 * or listFiles fails.
	 */
	private String[] getFilePathArrayInDumpDir() {
		String dirName = CaptureData.getDumpDirName(getActivity());
		if (dirName == null) {
			return null;
		}
		List<String> abslist = new ArrayList<String>();
		File dir = new File(dirName);
		File[] list = dir.listFiles();
		if (list == null) {
			return null;
		}
		for (File f : list) {
			abslist.add(f.getAbsolutePath());
		}
		String[] abss = abslist.toArray(new String[abslist.size()]);
		return abss;
	}

	/**
	 * A null argument means every file in the dump directory; if that lookup also fails, nothing
	 * is scanned.
	 */
	private void scanFiles(String[] paths) {
		if (paths == null) {
			paths = getFilePathArrayInDumpDir();
		}
		if (paths == null) {
			return;
		}
		String[] types = new String[paths.length];
		Arrays.fill(types, 0, types.length, "*/*");
		MediaScannerConnection.scanFile(getActivity(), paths, types, null);
	}

	/**
	 * Zero checked rows clears the subtitle, one uses a fixed string, and any other count, such as
	 * 3, is formatted into the plural string.
	 */
	private void setSubtitle(ActionMode mode) {
		final int checkedCount = getListView().getCheckedItemCount();
		switch (checkedCount) {
		case 0:
			mode.setSubtitle(null);
			break;
		case 1:
			mode.setSubtitle(R.string.action_mode_1_item_selected);
			break;
		default:
			mode.setSubtitle(getString(R.string.action_mode_n_items_selected,
					checkedCount));
			break;
		}
	}

	/**
	 * Sends every checked file as a file URI in one multi-file share intent with the pcap MIME
	 * type; if no app can take it, a toast says so.
	 */
	private void shareFiles(SparseBooleanArray checked) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		String dirName = CaptureData.getDumpDirName(getActivity());
		ListAdapter adapter = getListAdapter();
		for (int i = 0, imax = checked.size(); i < imax; ++i) {
			int position = checked.keyAt(i);
			if (checked.get(position)) {
				FileData data = (FileData) adapter.getItem(position);
				Uri uri = Uri.parse("file://" + dirName + "/" + data.name);
				uris.add(uri);
			}
		}

		try {
			Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("application/vnd.tcpdump.pcap");
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			startActivity(intent);
		} catch (ActivityNotFoundException e1) {
			Toast.makeText(getActivity(),
					R.string.file_list_dialog_error_message_app_not_found,
					Toast.LENGTH_LONG).show();
		} catch (NullPointerException e2) {
			Toast.makeText(getActivity(),
					R.string.file_list_dialog_error_message_file_not_found,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		// Positions are read before mode.finish, which ends the selection mode and clears the
		// checks.
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		switch (item.getItemId()) {
		case R.id.menu_share:
			shareFiles(checked);
			mode.finish();
			return true;
		case R.id.menu_delete:
			deleteFiles(checked);
			// The list stays hidden until the restarted loader delivers the new file list to
			// onLoadFinished.
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
			mode.finish();
			return true;
		default:
			return false;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The fragment instance, with its adapter and mPreRunningState, is kept across
		// configuration changes.
		setRetainInstance(true);

		ListView lv = getListView();
		// Modal multiple choice starts the action mode on long press and routes it to this
		// fragment's MultiChoiceModeListener methods.
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		lv.setMultiChoiceModeListener(FileListFragment.this);

		setEmptyText(getString(R.string.file_list_empty));
		mAdapter = new FileListAdapter(getActivity());
		setListAdapter(mAdapter);

		// initLoader reuses an existing loader with id 0; every reload uses restartLoader with the
		// same id.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// オプションメニュー設定
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		getActivity().getMenuInflater()
				.inflate(R.menu.action_mode_menu, menu);
		mode.setTitle("Select Items");
		setSubtitle(mode);
		return true;
	}

	@Override
	public Loader<List<FileData>> onCreateLoader(int id, Bundle args) {
		return new FileListLoader(getActivity()) {
			@Override
			public String getCurrentCaptureFile() {
				// Reports the file being written only while the capture service runs, otherwise
				// null.
				boolean isRunning = PacketCaptureService
						.isRunning(FileListFragment.this.getActivity());
				return isRunning ? PacketCaptureService.getCapturingFileName()
						: null;
			}
		};
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_list_menu, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filelist_fragment, null);

		String dirName = CaptureData.getDumpDirName(getActivity());
		TextView dirNameTextView = (TextView) view
				.findViewById(R.id.captureFileDirTextView);
		if (dirName == null) {
			dirName = getString(R.string.none);
		}
		dirNameTextView.setText(dirName);

		return view;
	}

	@Override
	public void onDeleteAllFiles() {
		try {
			// Marks every row from 0 to count minus 1 as checked and reuses deleteFiles; with no
			// rows nothing is deleted but the list still reloads. An IllegalStateException from
			// any step is ignored, leaving earlier deletions in place.
			SparseBooleanArray checked = new SparseBooleanArray();
			int n = getListAdapter().getCount();
			for (int i = 0; i < n; ++i) {
				checked.put(i, true);
			}
			deleteFiles(checked);
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
		} catch (IllegalStateException e) {
			// 例外は無視する．
		}
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
	}

	@Override
	public void onItemCheckedStateChanged(ActionMode mode, int position,
			long id, boolean checked) {
		// Redraws the rows so getView copies each row's new checked state into its
		// CheckedTextView.
		mAdapter.notifyDataSetChanged();
		setSubtitle(mode);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Activity activity = getActivity();
		FileData data = (FileData) l.getItemAtPosition(position);
		File file = new File(CaptureData.getDumpDirName(activity) + "/"
				+ data.name);
		// The list can be out of date, so a missing file gets a toast instead of an intent.
		if (!file.exists()) {
			Toast.makeText(activity,
					R.string.file_list_dialog_error_message_file_not_found,
					Toast.LENGTH_LONG).show();
			return;
		}

		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setDataAndType(Uri.fromFile(file), "text/plain");
			startActivity(intent);
		} catch (ActivityNotFoundException e1) {
			Toast.makeText(activity,
					R.string.file_list_dialog_error_message_app_not_found,
					Toast.LENGTH_LONG).show();
		} catch (NullPointerException e2) {
			Toast.makeText(activity,
					R.string.file_list_dialog_error_message_file_not_found,
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoadFinished(Loader<List<FileData>> loader,
			List<FileData> data) {
		mAdapter.setData(data);
		// Animates only when the fragment is resumed.
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<FileData>> loader) {
		mAdapter.setData(null);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh: {
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
			return true;
		}
		case R.id.menu_delete_all: {
			Bundle bundle = new Bundle();
			bundle.putInt(DialogFragmentUtil.BUNDLE_KEY_TYPE,
					DialogFragmentUtil.TYPE_DELETE_ALL_FILE);
			DialogFragment dialogfragment = DialogFragmentUtil
					.newInstance(bundle);
			// The target fragment is how the dialog reaches onDeleteAllFiles on this fragment.
			dialogfragment.setTargetFragment(FileListFragment.this, 0);
			dialogfragment.show(getFragmentManager(), "deleteAllFilesDialog");
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Here you can perform updates to the CAB due to
		// an invalidate() request
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();

		boolean isRunning = PacketCaptureService.isRunning(getActivity());
		// Rescans and reloads only when capture was running at the previous resume and is not now;
		// running then stopped does both, while any state then running, or stopped then stopped,
		// does neither.
		if (!isRunning && mPreRunningState) {
			scanFiles(null);
			setListShown(false);
			getLoaderManager().restartLoader(0, null, this);
		}
		mPreRunningState = isRunning;
	}

	/**
	 * ListFragment.setEmptyText throws IllegalStateException with a custom content view; the
	 * fallback then sets the text on the list's own empty view, or, if there is none, creates a
	 * TextView with the empty id, adds it to the list's parent and makes it the empty view.
	 */
	@Override
	public void setEmptyText(CharSequence text) {
		try {
			super.setEmptyText(text);
		} catch (IllegalStateException e1) {
			// ListFragment.setEmptyText()が例外を投げた場合は，
			// 既に生成されているTextViewに文章を設定する．
			try {
				TextView empty = (TextView) getListView().getEmptyView();
				empty.setText(text);
			} catch (NullPointerException e2) {
				// getListView().getEmptyView()がnullを返した場合は，
				// 設定するTextView自体を新規作成する．
				TextView empty = new TextView(getActivity());
				empty.setText(text);
				empty.setId(android.R.id.empty);
				ViewParent parent = getListView().getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).addView(empty);
				}
				getListView().setEmptyView(empty);
			}
		}
	}

	/**
	 * With a custom content view ListFragment throws IllegalStateException here; ignoring it makes
	 * the call do nothing.
	 */
	@Override
	public void setListShown(boolean shown) {
		try {
			super.setListShown(shown);
		} catch (IllegalStateException e) {
			// 例外は無視する．
		}
	}

	/**
	 * Ignores the same custom-layout exception as setListShown.
	 */
	@Override
	public void setListShownNoAnimation(boolean shown) {
		try {
			super.setListShownNoAnimation(shown);
		} catch (IllegalStateException e) {
			// 例外は無視する．
		}
	}
}
