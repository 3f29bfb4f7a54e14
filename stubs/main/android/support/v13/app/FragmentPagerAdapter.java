/*
 * Stand-in for the support library's v13 FragmentPagerAdapter, which no registry serves. A pager
 * adapter with one android.app.Fragment a page: the fragment is added the first time its page is
 * shown, detached when the pager lets the page go and attached again when it comes back. Only the
 * page in front shows its options menu.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
	private final FragmentManager mFragmentManager;
	private FragmentTransaction mTransaction;
	private Fragment mPrimaryItem;

	public FragmentPagerAdapter(FragmentManager fm) {
		mFragmentManager = fm;
	}

	public abstract Fragment getItem(int position);

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}
		// The tag finds the page's fragment again after the fragment manager restored it.
		String tag = "page:" + container.getId() + ":" + position;
		// The tag depends on the position alone, unlike the library, which builds
		// "android:switcher:" tags from getItemId, so overriding getItemId changes nothing here.
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			mTransaction.attach(fragment);
		} else {
			fragment = getItem(position);
			mTransaction.add(container.getId(), fragment, tag);
		}
		// Only menu visibility is set here; the library sets the user-visible hint as well.
		fragment.setMenuVisibility(fragment == mPrimaryItem);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (mTransaction == null) {
			mTransaction = mFragmentManager.beginTransaction();
		}
		mTransaction.detach((Fragment) object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment != mPrimaryItem) {
			if (mPrimaryItem != null) {
				mPrimaryItem.setMenuVisibility(false);
			}
			fragment.setMenuVisibility(true);
			mPrimaryItem = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (mTransaction != null) {
			mTransaction.commitAllowingStateLoss();
			mTransaction = null;
			mFragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
