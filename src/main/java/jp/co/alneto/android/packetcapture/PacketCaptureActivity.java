/*
 * Hosts the app's two screens in a ViewPager whose pages are also action-bar tabs: MainFragment at
 * position 0 and FileListFragment at position 1. On creation it warns with a dialog when no dump
 * directory name is available, then links the pager to the action bar through
 * ActionViewPagerTabConnecter.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

public class PacketCaptureActivity extends Activity {

	private ViewPager mViewPager;

	public static final int VIEW_PAGER_POSITION_MAIN_FRAGMENT = 0;
	public static final int VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT = 1;


	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.packet_capture_activity);

		// Only a dialog is shown here; the rest of the setup still runs.
		if( CaptureData.getDumpDirName(this) == null ) {
			DialogFragmentUtil dialog = DialogFragmentUtil.newInstance(DialogFragmentUtil.TYPE_NOT_AVAILABLE_EXTERNAL_DIR);
			dialog.show(getFragmentManager(), "notAvailableExternalDir");
		}


		mViewPager = (ViewPager)findViewById(R.id.pager);

		// Setup action bar for tabs
		final ActionBar actionBar = getActionBar();
		// Enabling the home icon lets onOptionsItemSelected receive android.R.id.home.
		actionBar.setHomeButtonEnabled(true); // Action Bar アイコンを押せるようにする

		// Add viewPager on action bar
		ActionViewPagerTabConnecter actionViewPagerTabConnecter = new ActionViewPagerTabConnecter(getFragmentManager(), this, actionBar , mViewPager);
		actionViewPagerTabConnecter.addTab("MAIN",	MainFragment.class,	VIEW_PAGER_POSITION_MAIN_FRAGMENT);
		actionViewPagerTabConnecter.addTab("FILE LIST",	FileListFragment.class,	VIEW_PAGER_POSITION_FILE_LIST_FRAGMENT);
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Action Bar Icon からMainFragmentに戻る
            case android.R.id.home:
                // Returns the pager to the main capture page at position 0.
                mViewPager.setCurrentItem(VIEW_PAGER_POSITION_MAIN_FRAGMENT);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
