/*
 * One DialogFragment class builds six kinds of alert dialog, chosen by an int type kept in its
 * arguments under BUNDLE_KEY_TYPE. Callers create it through newInstance, which sets those
 * arguments, and onCreateDialog reads the type each time the dialog is built and hands off to a
 * private builder. Unknown types fall back to the base DialogFragment dialog. The delete-all
 * dialog reports confirmation to its target fragment through OnDeleteAllFilesListener, and the two
 * error dialogs finish the hosting activity.
 */
package jp.co.alneto.android.packetcapture;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Pattern;

public class DialogFragmentUtil extends DialogFragment {
	/**
	 * Dialog kinds stored in the arguments and matched in onCreateDialog; none of them is 0, the
	 * value a missing key reads as.
	 */
	public static final int TYPE_HELP = 1;
	public static final int TYPE_ABOUT = 2;
	public static final int TYPE_STOP_CAPTURE = 3;
	public static final int TYPE_NOT_SUPPORT_VPN_SERVICE = 4;
	public static final int TYPE_NOT_AVAILABLE_EXTERNAL_DIR = 5;
	public static final int TYPE_DELETE_ALL_FILE = 6;

	public static final String BUNDLE_KEY_TYPE = "bundle_key_type";

	private Dialog createAboutDialog() {
		View view = View.inflate(getActivity(), R.layout.about_dialog, null);
		final TextView urlText = (TextView) view.findViewById(R.id.url);
		Linkify.addLinks(urlText, Pattern.compile(""),
				getString(R.string.about_url));
		final TextView privacyPolicyText = (TextView) view
				.findViewById(R.id.privacyPolicy);
		Linkify.addLinks(privacyPolicyText, Pattern.compile(""),
				getString(R.string.privacy_policy));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(R.drawable.ic_launcher)
				.setTitle(getApplicationFullName(getActivity())).setView(view)
				.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private Dialog createDeleteAllFilesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.clear_files_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.clear_files_dialog_message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// The target is whatever the caller passed to
									// setTargetFragment; with none set it is null and nothing is
									// deleted, and a target that does not implement the interface
									// throws ClassCastException, which is ignored here.
									OnDeleteAllFilesListener listener = (OnDeleteAllFilesListener) getTargetFragment();
									if (listener != null) {
										listener.onDeleteAllFiles();
									}
								} catch (ClassCastException e) {
									// ここには来ないと思う．
								}
							}
						}).setNegativeButton(android.R.string.cancel, null);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private Dialog createHelpDialog() {
		View view = View.inflate(getActivity(), R.layout.help_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_menu_help)
				.setTitle(R.string.help_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private Dialog createNotAvailableExternalDirDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.not_available_external_dir_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setMessage(R.string.not_available_external_dir_dialog_message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								// Finishes the hosting activity after closing the dialog, so the
								// user cannot go on in it after this error.
								getActivity().finish();
							}
						});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private Dialog createNotSupportVpnServiceDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.not_support_vpn_service_dialog_title)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setCancelable(false)
				.setMessage(R.string.not_support_vpn_service_dialog_message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.cancel();
								getActivity().finish();
							}
						});
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private Dialog createStopCaptureDialog() {
		View view = View.inflate(getActivity(), R.layout.stop_capture_dialog,
				null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.stop_capture_dialog_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	/**
	 * Builds the app name, two spaces and the package's versionName; if the package lookup fails,
	 * the version is empty and the name keeps its trailing spaces.
	 */
	private String getApplicationFullName(Context context) {
		PackageManager pManager = context.getPackageManager();

		// Get application version name
		String version;
		try {
			PackageInfo packageInfo = pManager.getPackageInfo(
					context.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			version = "";
		}

		String fullName = context.getString(R.string.app_name) + "  "
				+ version;
		return fullName;
	}

	/**
	 * Wraps the type in a new arguments Bundle under BUNDLE_KEY_TYPE.
	 */
	public static DialogFragmentUtil newInstance(int dialogType) {
		Bundle args = new Bundle();
		args.putInt(BUNDLE_KEY_TYPE, dialogType);
		return DialogFragmentUtil.newInstance(args);
	}

	/**
	 * Keeping the type in the arguments lets it survive recreation, since the framework restores a
	 * fragment's arguments and rebuilds it with the no-argument constructor.
	 */
	public static DialogFragmentUtil newInstance(Bundle args) {
		DialogFragmentUtil fragment = new DialogFragmentUtil();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getInt gives 0 when the key is absent, which matches no case and falls to the default.
		int type = getArguments().getInt(BUNDLE_KEY_TYPE);
		Dialog dialog;
		switch (type) {
		case TYPE_HELP:
			dialog = createHelpDialog();
			break;
		case TYPE_ABOUT:
			dialog = createAboutDialog();
			break;
		case TYPE_STOP_CAPTURE:
			dialog = createStopCaptureDialog();
			break;
		case TYPE_NOT_SUPPORT_VPN_SERVICE:
			dialog = createNotSupportVpnServiceDialog();
			break;
		case TYPE_NOT_AVAILABLE_EXTERNAL_DIR:
			dialog = createNotAvailableExternalDirDialog();
			break;
		case TYPE_DELETE_ALL_FILE:
			dialog = createDeleteAllFilesDialog();
			break;
		default:
			// Unknown types get the base DialogFragment dialog, with none of the content built
			// above.
			dialog = super.onCreateDialog(savedInstanceState);
			break;
		}
		return dialog;
	}

	/**
	 * コールバックインタフェース 全ファイル削除の確認時に実行するメソッドが含まれる．
	 * 
	 */
	public interface OnDeleteAllFilesListener {
		/**
		 * 全ファイル削除が確定された時のコールバックメソッド．
		 */
		public void onDeleteAllFiles();
	}
}
