/*
 * Keeps an ActionBar's tabs and a ViewPager in step by acting as the pager's adapter, the pager's
 * page listener and every tab's listener. Each addTab call inserts a Fragment class into mTabs and
 * a tab into the ActionBar at the same index, so list position and tab position stay equal. The
 * pager asks getItem for its pages, and each call builds a new fragment from the stored class.
 * Picking a tab moves the pager, swiping the pager selects the tab, and both refresh the options
 * menu.
 */
package jp.co.alneto.android.packetcapture;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

public class ActionViewPagerTabConnecter extends FragmentPagerAdapter implements
		ActionBar.TabListener, ViewPager.OnPageChangeListener {
	final private Context mContext;
	final private ActionBar mActionBar;
	final private FragmentManager mFragmentManager;
	final private ViewPager mViewPager;
	/**
	 * Fragment classes in tab order; the list's size is the page count.
	 */
	private ArrayList<Class<? extends Fragment>> mTabs;

	public ActionViewPagerTabConnecter(FragmentManager fm, Context context,
			ActionBar actionBar, ViewPager pager) {
		super(fm);

		mFragmentManager = fm;
		mContext = context;
		mActionBar = actionBar;
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		mTabs = new ArrayList<Class<? extends Fragment>>();

		mViewPager = pager;
		mViewPager.setAdapter(this); // This important!
		mViewPager.setOnPageChangeListener(this);
	}

	public <T extends Fragment> void addTab(String title, Class<T> fragment,
			int index) {
		ActionBar.Tab tab = mActionBar.newTab();
		tab.setText(title);
		tab.setTabListener(this);
		// ArrayList.add throws IndexOutOfBoundsException unless index is between 0 and the current
		// size, and it runs before the ActionBar insert, so a bad index changes neither side.
		mTabs.add(index, fragment);
		mActionBar.addTab(tab, index);
		// Tells the pager the count changed so it rebuilds its pages.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		if (position <= mTabs.size()) {
			return Fragment.instantiate(mContext, mTabs.get(position)
					.getName());
		} else {
			throw new IllegalStateException(
					"Tabs count doesn't mach with pager count");
		}
	}

	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		mViewPager.setCurrentItem(tab.getPosition());
		mFragmentManager.invalidateOptionsMenu();
	}

	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mActionBar.setSelectedNavigationItem(position);
		mFragmentManager.invalidateOptionsMenu();
	}
}
