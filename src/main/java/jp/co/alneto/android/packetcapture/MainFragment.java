/*
 * Drives the capture screen: a toggle button starts or stops packet capture, and text views show
 * the current pcap file name, its size and the storage totals. Turning the toggle on asks
 * VpnService.prepare for consent, and onActivityResult then creates a file name, hands the full
 * path to PacketCaptureService and shows the name. mCaptureFileName is the shared state. It
 * survives recreation through onSaveInstanceState and is recovered from the running service in
 * onResume. refreshFileAndStorageSize uses it to find the file, and storage figures come from
 * parsing df output.
 */
package jp.co.alneto.android.packetcapture;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.alneto.android.packetcapture.util.AppUtil;

public class MainFragment extends Fragment {

	/**
	 * Request code for the VPN consent activity, matched in onActivityResult; it is also passed
	 * directly when consent was already granted.
	 */
	private static final int	REQUEST_CODE_PACKET_CAPTURE_SERVICE	= 1;

	/**
	 * Bundle key under which mCaptureFileName is saved in onSaveInstanceState and read back in
	 * onCreateView.
	 */
	private final String SAVED_INSTANCE_STATE_KEY_STR_CAP_FILE_NAME = "cap_file_name";
	/**
	 * Byte thresholds for choosing the display unit; UNIT_GIGA_BYTE is 1073741824, which still
	 * fits in an int.
	 */
	private final int UNIT_KILO_BYTE = 1024;
	private final int UNIT_MEGA_BYTE = 1024 * UNIT_KILO_BYTE;
	private final int UNIT_GIGA_BYTE = 1024 * UNIT_MEGA_BYTE;

	/**
	 * Dump directory read in onCreateView and joined with mCaptureFileName, as dir + "/" + name,
	 * to build the full capture path.
	 */
	private String mDirName;
	/**
	 * Capture file name without the pcap format applied; null until a capture is started, restored
	 * or recovered from the service.
	 */
	private String mCaptureFileName;
	private TextView mCaptureFileNameTextView;
	private TextView mCaptureFileSizeTextView;
	private TextView mTotalStorageSizeTextView;
	private TextView mFreeStorageSizeTextView;
	private ToggleButton mCaptureToggleButton;


	/**
	 * ストレージの全容量と空き容量を df コマンドで取得して返す.
	 *
	 * @return { 全容量, 空き容量 } (エラー時はnullを返す)
	 */
	private String [] calcStorageInfo() {
		// Declared outside the try so the finally block can close them on every exit path,
		// including early returns.
		BufferedReader br = null;
		InputStream in = null;
		Process process = null;

		try {
			// Returns null without running df when external storage is not available.
			if( CaptureData.isExternalDirAvailable() == false ) {
				return null;
			}

			// Runs df on the external storage directory; only the first two output lines are read.
			process = Runtime.getRuntime().exec("df " + Environment.getExternalStorageDirectory().toString());
			in = process.getInputStream();
			br = new BufferedReader(new InputStreamReader(in));
			br.readLine(); // ヘッダ行を読み飛ばす
			String infoLine = br.readLine(); // 情報行を取得
			if( infoLine == null ) {
				return null;
			}
			// Expects five whitespace-separated columns and captures the second and fourth, e.g.
			// "/mnt/sdcard 1.9G 1.2G 700M 4096" gives total "1.9G" and free "700M".
			Pattern spacesPattern = Pattern.compile("^\\S*\\s*(\\S*)\\s*\\S*\\s*(\\S*)\\s*\\S*$");
			Matcher spacesMatcher = spacesPattern.matcher(infoLine);
			if( spacesMatcher.find() && spacesMatcher.groupCount()==2 ) {
				String totalSize = spacesMatcher.group(1);
				String freeSize = spacesMatcher.group(2);
				return new String[] { totalSize, freeSize };
			}
		}
		catch(IOException e) {

		}
		finally {
			// Reader, stream and process are released in that order, and each close failure is
			// swallowed so the later steps still run.
			if( br != null ) {
				try {
					br.close();
				}
				catch(IOException e2) {
				}
			}
			if( in != null ) {
				try {
					in.close();
				}
				catch(IOException e2) {
				}
			}
			if( process != null ) {
				process.destroy();
			}
		}

		// Reached when the info line does not match the pattern or an IOException was thrown.
		return null;
	}


	/**
	 * pcap ファイルのサイズおよびストレージ容量を更新する.
	 */
	private void refreshFileAndStorageSize() {
		// The file size is only updated when a capture file name is known, while the storage
		// figures below are refreshed regardless.
		if( mCaptureFileName != null ) {
			// The path is built the same way as the one sent to the service in onActivityResult,
			// so both refer to the same file.
			File pcapFile = new File(getString(R.string.pcap_file_name_format, mDirName + "/" + mCaptureFileName));

	        double size = 0;
	        String unit = null;

	        // When the file does not exist, the whole size block is skipped and the size view
	        // keeps its previous text.
	        if( pcapFile.exists() ) {
	        	size = pcapFile.length();
	        }
	        if( pcapFile.exists() ) {
		        // Example: 5,242,880 bytes is at least UNIT_MEGA_BYTE (1,048,576) and below
		        // UNIT_GIGA_BYTE, so size becomes 5.0 and the MB format string is used with a
		        // double argument.
		        if( size < UNIT_KILO_BYTE ) {
		        	unit = getString(R.string.unit_byte_format);
		        }
		        else if( size < UNIT_MEGA_BYTE ) {
		        	unit = getString(R.string.unit_kilo_byte_format);
		        	size /= UNIT_KILO_BYTE;
		        }
		        else if( size < UNIT_GIGA_BYTE ) {
		        	unit = getString(R.string.unit_mega_byte_format);
		        	size /= UNIT_MEGA_BYTE;
		        }
		        else {
		        	unit = getString(R.string.unit_giga_byte_format);
		        	size /= UNIT_GIGA_BYTE;
		        }

		        // The size is cleared when the name view still shows the "none" text, which
		        // onCreateView sets and onResume replaces only when a name is known.
		        boolean isNone = getString(R.string.none).equals(mCaptureFileNameTextView.getText());
		        mCaptureFileSizeTextView.setText(isNone ? null : String.format(unit, size));
	        }
		}

        // When calcStorageInfo returns null, the storage views keep their earlier text.
        String[] info = calcStorageInfo();
        if( info != null ) {
        	mTotalStorageSizeTextView.setText(info[0]);
        	mFreeStorageSizeTextView.setText(info[1]);
        }
	}


	/**
	 * パケットキャプチャの開始/停止を行う.
	 *
	 * @param captureToggleButton キャプチャをオン・オフするボタン
	 */
	private void startCapturing(ToggleButton captureToggleButton) {
		// CompoundButton toggles its checked state before calling the click listener, so checked
		// here means the user has just switched capture on.
		if( captureToggleButton.isChecked() == true ) {
			if( CaptureData.isExternalDirAvailable() == true ) {
				// VpnService.prepare returns an Intent when the user must still grant consent, and
				// null when consent is already in place.
				Intent intent = VpnService.prepare(getActivity());
				if (intent != null) {
					try {
						startActivityForResult(intent, REQUEST_CODE_PACKET_CAPTURE_SERVICE);
					}
					catch(ActivityNotFoundException e) {
						// VPNサービスに対応していなれば、非対応ダイアログを表示する
						DialogFragmentUtil dialog = DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_NOT_SUPPORT_VPN_SERVICE);
						// Shown when no activity can handle the consent intent.
						dialog.show(getFragmentManager(), "notSupportVpnServiceDialog");
					}
				} else {
					// With consent already granted, the same start path runs by calling
					// onActivityResult directly with RESULT_OK and no data.
					onActivityResult(REQUEST_CODE_PACKET_CAPTURE_SERVICE, Activity.RESULT_OK, null);
				}
			}
			else {
				DialogFragmentUtil dialog = DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_NOT_AVAILABLE_EXTERNAL_DIR);
				dialog.show(getFragmentManager(), "notAvailableExternalDirDialog");
			}
		}
		else {
			// Switching off does not stop anything here; it shows the stop-capture dialog.
			DialogFragmentUtil dialog = DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_STOP_CAPTURE);
			dialog.show(getFragmentManager(), "stopCaptureDialog");

			// Re-checks the button so it keeps showing capture as running; onResume later re-syncs
			// it with the service's actual state.
			captureToggleButton.setChecked(true);
		}
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the capture request code is handled, and other codes are ignored.
		switch(requestCode) {
		case REQUEST_CODE_PACKET_CAPTURE_SERVICE:
			// パケットキャプチャの開始
			if( resultCode == Activity.RESULT_OK ) {
				Intent intent = new Intent(getActivity(), PacketCaptureService.class);
				String packageName = getActivity().getPackageName();
				// The new name is stored in mCaptureFileName so that refresh, saved state and the
				// name view all use it.
				mCaptureFileName = CaptureData.getDumpFileName();
				// The extra key is prefixed with the package name, the same key onStartCommand
				// reads, and the value is the full formatted path.
				intent.putExtra(packageName + PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME,getString(R.string.pcap_file_name_format, mDirName + "/" + mCaptureFileName));
				getActivity().startService(intent);
				mCaptureFileNameTextView.setText(getString(R.string.pcap_file_name_format, mCaptureFileName));
				// The size display starts at 0.0 bytes for the new file.
				mCaptureFileSizeTextView.setText(getString(R.string.unit_byte_format, 0.0));
			}
			else {
				// Consent refused, so the toggle is unchecked to show that no capture started.
				mCaptureToggleButton.setChecked(false);
			}
			break;
		}
	}


    /* (非 Javadoc)
     * @see android.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // メニューを利用する
        setHasOptionsMenu(true);
    }


	/* (非 Javadoc)
	 * @see android.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The Pro item is hidden when AppUtil reports the Pro version.
		inflater.inflate(R.menu.main_menu, menu);
		MenuItem pro = menu.findItem(R.id.menu_pro);
		// Proバージョンの場合は Proメニューを表示しない
		pro.setVisible(AppUtil.isProVersion(getActivity()) ? false : true);
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main_fragment, null, false);

		// ファイル保存先のディレクトリ名を取得
		mDirName = CaptureData.getDumpDirName(getActivity());

		// Only the file name is restored here; its text view is filled later in onResume.
		if( savedInstanceState != null ) {
			// savedInstanceState != null なのはアプリ動作中に何からの要因により一度destroyされたとき。
			// 現状は画面（縦→横など）のリフレッシュ時のみがこれに該当。
			// Activityがkillされた場合savedInstanceState=nullであることに注意。
			mCaptureFileName = savedInstanceState.getString(SAVED_INSTANCE_STATE_KEY_STR_CAP_FILE_NAME);
		}

		mCaptureFileNameTextView = (TextView)view.findViewById(R.id.capturePcapFileNameTextView);
		// This "none" text is what refreshFileAndStorageSize compares against to decide whether to
		// show a size.
		mCaptureFileNameTextView.setText(R.string.none);
		mCaptureFileSizeTextView = (TextView)view.findViewById(R.id.capturePcapFileSizeTextView);

		mTotalStorageSizeTextView = (TextView)view.findViewById(R.id.totalStorageSizeTextView);
		mFreeStorageSizeTextView = (TextView)view.findViewById(R.id.freeStorageSizeTextView);

		mCaptureToggleButton = (ToggleButton)view.findViewById(R.id.captureToggleButton);
		// Clicks pass the button itself to startCapturing, which reads its already-toggled state.
		mCaptureToggleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				MainFragment.this.startCapturing((ToggleButton)view);
			}
		});

		return view;
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			this.refreshFileAndStorageSize();
			return true;
		case R.id.menu_about:
			DialogFragmentUtil dialog = DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_ABOUT);
			dialog.show(getFragmentManager(), "aboutDialog");
			return true;
		case R.id.menu_help:
			DialogFragmentUtil dialog2 = DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_HELP);
			dialog2.show(getFragmentManager(), "helpDialog");
			return true;
		case R.id.menu_pro:
			AppUtil.showProVersionGooglePlayStorePage(getActivity());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		// The toggle is synced to whether the system lists the service as running, overriding any
		// state left from clicks.
		boolean isCapturing = PacketCaptureService.isRunning(getActivity());
		mCaptureToggleButton.setChecked(isCapturing);

		// Recovers the name from the service's static path when the fragment no longer holds it.
		if( isCapturing == true && mCaptureFileName == null ) {
			// パケットキャプチャ実行中で、ファイル名がわからない場合 (Home ボタン押下等でアプリがバックグランドへ移動した場合はここに来る)
			// 実行中のファイル名を取得して表示する
			try {
				// Example: "/storage/dir/abc.pcap" splits to a last section "abc.pcap", and the
				// text before the last dot gives "abc". A null path throws NullPointerException in
				// the URI constructor, which is caught below.
				final URI fileName = new URI(PacketCaptureService.getCapturingFileName());
				final String[] fileSections = fileName.getPath().split("/");
				if( fileSections.length > 0 ) {
					final String section = fileSections[fileSections.length-1];
					final int pos = section.lastIndexOf(".");
					// With no dot in the last section, mCaptureFileName stays null.
					if( pos != -1 ) {
						mCaptureFileName = section.substring(0, pos);
					}
				}
			} catch (URISyntaxException e) {
				// 実行中のファイルがない場合は何もしない
			} catch (NullPointerException e) {
				// 実行中のファイルがない場合は何もしない
			}
		}

		if( mCaptureFileName != null ) {
			// The name view must be set before the refresh below, because refresh decides whether
			// to show a size from this view's text.
			mCaptureFileNameTextView.setText(getString(R.string.pcap_file_name_format, mCaptureFileName));
		}
		this.refreshFileAndStorageSize();
	}


	/* (非 Javadoc)
	 * @see android.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The saved value may be null; onCreateView reads it back after recreation.
		super.onSaveInstanceState(outState);

		// 保存データを outState に格納する
		outState.putString(SAVED_INSTANCE_STATE_KEY_STR_CAP_FILE_NAME, mCaptureFileName);
	}
}
