/*
 * Supplies a view pager with two fixed pages: a messaging fragment at index 0 and a workflow
 * fragment at index 1. Both are created once in the constructor and handed out by position. Page
 * titles are string resources read through the application instance. Any position other than the
 * two constants gets a null title.
 */
package eu.lanmetix.dta.adapters.mobile;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.fragments.mobile.MessagingMobileFragment;
import eu.lanmetix.dta.fragments.mobile.WorkflowRootMobileFragment;

import java.util.ArrayList;
import java.util.List;

public class MainSectionPagerMobileAdapter extends FragmentPagerAdapter {

	private static final String TAG = MainSectionPagerMobileAdapter.class.getSimpleName();

	/**
	 * The list order must match MESSAGES and WORKFLOWS, because getItem indexes by position while
	 * getPageTitle switches on those constants.
	 */
	private final List<Fragment> mMainFragments;

	public static final int MESSAGES = 0;
	public static final int WORKFLOWS = 1;

	public MainSectionPagerMobileAdapter(FragmentManager fm) {
		super(fm);
		mMainFragments = new ArrayList<>();
		mMainFragments.add(new MessagingMobileFragment());
		mMainFragments.add(new WorkflowRootMobileFragment());
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same instance on every call. A position outside 0..1 throws
		// IndexOutOfBoundsException from the list.
		return mMainFragments.get(position);
	}

	@Override
	public int getCount() {
		// The constructor always fills the list, so the count is 2.
		return mMainFragments == null ? 0 : mMainFragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		Context context = DTAApplication.getInstance();
		switch (position) {
			case MESSAGES:
				return context.getString(R.string.messaging);
			case WORKFLOWS:
				return context.getString(R.string.workflows);
			default:
				return null;
		}
	}
}
