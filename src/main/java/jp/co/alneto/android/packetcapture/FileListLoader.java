package jp.co.alneto.android.packetcapture;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Loads the saved pcap files in the dump directory on a background thread. The subclass names the
 * file being written so it can be left out. The last result is cached in mFiles and delivered
 * again on each start.
 */
public abstract class FileListLoader extends AsyncTaskLoader<List<FileData>> {

	public static class Filter implements FilenameFilter {

		private String suffix;

		public Filter(String suffix) {
			this.suffix = suffix;
		}

		@Override
		public boolean accept(File dir, String name) {
			// This is a plain case-sensitive suffix match. Here the suffix is the pcap name format
			// filled with an empty name, so only its fixed tail is matched.
			return name.endsWith(suffix);
		}
	}

	private static class FileComparator implements Comparator<FileData>, Serializable {
		private static final long	serialVersionUID	= 1L;


		/**
		 * コンスタクター
		 */
		public FileComparator() {
			super();
		}


		/* (非 Javadoc)
		 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		@Override
		public int compare(FileData file1, FileData file2) {
			if( file1 == null || file2 == null ) {
				return 0;
			}
			else {
				// The negation gives reverse name order, e.g. "b.pcap" before "a.pcap". A null
				// entry compares equal to anything.
				return -file1.name.compareTo(file2.name);
			}
		}
	}


	/**
	 * pcapファイルのリスト
	 */
	List<FileData>	mFiles;


	/**
	 * @param context
	 */
	public FileListLoader(Context context) {
		super(context);
	}


	/**
	 * pcapファイルのリストを返す.
	 *
	 * @return pcapファイルのリスト
	 */
	private ArrayList<FileData> getCaptureFilesDir() {
		Context context = getContext();
		final String dirName = CaptureData.getDumpDirName(context);
		// Returns null, not an empty list, when no dump directory is set, it does not exist or it
		// cannot be listed. Callers must treat null as no data.
		if( TextUtils.isEmpty(dirName) ) {
			return null;
		}

		ArrayList<FileData> pcapFiles = new ArrayList<FileData>();

		File dir = new File(dirName);
		if( !dir.exists() ) {
			return null;
		}

		File[] files = dir.listFiles(new Filter(context.getString(R.string.pcap_file_name_format, "")));
		if( files == null ) {
			return null;
		}
		String capturingPcapFileName = getCurrentCaptureFile();
		// Exclusion compares absolute paths, so getCurrentCaptureFile() must return an absolute
		// path to match.
		for(File file : files) {
			// キャプチャ中ファイルは含めない
			if( file.getAbsolutePath().equals(capturingPcapFileName) ) {
				continue;
			}

			pcapFiles.add(new FileData(file.getName(), file.length()));
		}
		Collections.sort(pcapFiles , new FileComparator());

		return pcapFiles;
	}


	/**
	 * リソース解放
	 *
	 * @param files	破棄するファイルのリスト
	 */
	protected void onReleaseResources(List<FileData> files) {
		// For a simple List<> there is nothing to do.  For something
		// like a Cursor, we would close it here.
	}


	/**
	 * ロードされたファイルのリストを取得し、Observer に通知する. 
	 *
	 * (非 Javadoc)
	 * @see android.content.Loader#deliverResult(java.lang.Object)
	 */
	@Override
	public void deliverResult(List<FileData> files) {
		if( isReset() && files != null ) {
			// An async query came in while the loader is stopped.  We
			// don't need the result.
			onReleaseResources(files);
		}
		// The result is cached even while reset, so a later start delivers it without reloading.
		mFiles = files;

		if( isStarted() ) {
			// If the Loader is currently started, we can immediately
			// deliver its results.
			super.deliverResult(files);
		}

		// 配信したリストのリソースを解放する
		if( files != null ) {
			onReleaseResources(files);
		}
	}


	/**
	 * キャプチャ中のファイルを取得する.
	 * @return キャプチャ中ファイル
	 */
	public abstract String getCurrentCaptureFile();


	/* (非 Javadoc)
	 * @see android.content.AsyncTaskLoader#loadInBackground()
	 */
	@Override
	public List<FileData> loadInBackground() {
		return getCaptureFilesDir();
	}


	/* (非 Javadoc)
	 * @see android.content.AsyncTaskLoader#onCanceled(java.lang.Object)
	 */
	@Override
	public void onCanceled(List<FileData> files) {
		super.onCanceled(files);
		onReleaseResources(files);
	}


	/**
	 * ロードを開始する
	 *
	 * (非 Javadoc)
	 * @see android.content.Loader#onStartLoading()
	 */
	@Override
	protected void onStartLoading() {
		if( mFiles != null ) {
			// If we currently have a result available, deliver it
			// immediately.
			deliverResult(mFiles);
		}

		// Reloads when the content-changed flag is set or nothing is cached. A cached list is
		// delivered first either way.
		if( takeContentChanged() || mFiles == null ) {
			// If the data has changed since the last time it was loaded
			// or is not currently available, start a load.
			forceLoad();
		}
	}

	/**
	 * ロードを中止する
	 *
	 * (非 Javadoc)
	 * @see android.content.Loader#onStopLoading()
	 */
	@Override
	protected void onStopLoading() {
		// Attempt to cancel the current load task if possible.
		cancelLoad();
	}


	/**
	 * リソースの破棄
	 *
	 * (非 Javadoc)
	 * @see android.content.Loader#onReset()
	 */
	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();

		// At this point we can release the resources associated with the
		// file list if needed.
		if( mFiles != null ) {
			onReleaseResources(mFiles);
			mFiles = null;
		}
	}
}
