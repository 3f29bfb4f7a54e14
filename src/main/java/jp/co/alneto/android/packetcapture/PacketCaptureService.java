/*
 * A VpnService that routes all IPv4 traffic into a TUN interface and passes its file descriptor to
 * native code, which records to a pcap file. onStartCommand stores the output path from the intent
 * in a static field, then starts a worker thread that runs run(). run() gives the path to native
 * code before building the interface. The static field also lets MainFragment read the path, and
 * isRunning checks the system's list of running services.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

public class PacketCaptureService extends VpnService implements Runnable {

	public static final String INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME = "intent_extra_key_string_capture_file_name";
	public static final String INTENT_EXTRA_KEY_SERIALIZABLE_FILTER_APP_LIST = "intent_extra_key_serializable_filter_app_list";


	private static final String TAG = "CaptureService";
	private Thread mThread;
	private ParcelFileDescriptor mInterface;
	private PendingIntent mConfigureIntent;

	/**
	 * Static, so getCapturingFileName works without a service instance; each start command
	 * overwrites it.
	 */
	private static String mFileName;

	public static String getCapturingFileName() {
		return mFileName;
	}

	public static boolean isRunning(Context context) {
	  ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	  for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	    // Matches a running service by class name only.
	    if (PacketCaptureService.class.getCanonicalName().equals(service.service.getClassName())) {
	      return true;
	    }
	  }
	  return false;
	}


	public native void startCapture(int fileDescriptor);
	public native void stopCapture();
	public native void setPCapFileName(String filename);
	public native String getPCapFileName();

	static {
		// The library must be loaded before any native method is called, so it is loaded when the
		// class initializes.
		System.loadLibrary("tPacketCapture");
	}

	public PacketCaptureService() {
	}


	/* (非 Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		if( mThread != null ) {
			mThread.interrupt();
		}
	}

	/* (非 Javadoc)
	 * @see android.net.VpnService#onRevoke()
	 */
	@Override
	public void onRevoke() {
		this.stopSelf();
		// Stops native capture when VPN permission is revoked.
		stopCapture();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The previous worker is interrupted before mThread is replaced.
		if (mThread != null) {
			mThread.interrupt();
		}

		mFileName = intent.getStringExtra(getPackageName() + PacketCaptureService.INTENT_EXTRA_KEY_STRING_CAPTURE_FILE_NAME);

		// Start a new session by creating a new thread.
		mThread = new Thread(this, "PacketCaptureThread");
		mThread.start();
		// If the service is killed, the system restarts it with the same intent, so the path extra
		// is delivered again.
		return START_REDELIVER_INTENT;
	}


	@Override
	public void run() {
		// Locking on the service makes a new worker wait until the previous run() has finished.
		synchronized (this) {
			try {
				setPCapFileName(mFileName);

				Builder builder = new Builder();

				// VirtualInternetを実現するダミーアドレスを設定.
				builder.addAddress("10.8.0.1", 32);

				// 全てのパケットをTUNインターフェイスへ流す.
				builder.addRoute("0.0.0.0", 0);

				// Create a new interface using the builder and save the parameters.
				builder.setSession("tPacketCapture");
				builder.setConfigureIntent(mConfigureIntent);
				// establish returns null when the app is not prepared; the resulting exception
				// from getFd is caught below.
				mInterface = builder.establish();

				startCapture(mInterface.getFd());

			} catch (Exception e) {
				Log.d(TAG, "Got " + e.toString());
			} finally {
				try {
					// Guarded so that a null mInterface or a failed close does not escape the
					// finally block.
					mInterface.close();
				} catch (Exception e) {
					// ignore
				}
				mInterface = null;

				Log.i(TAG, "Exiting");
			}
		}
	}
}
