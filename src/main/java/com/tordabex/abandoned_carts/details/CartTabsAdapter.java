/*
 * Feeds a ViewPager from fragments registered with addFragment and builds matching custom tab
 * views, each with a title and an optional count badge. Titles and counts sit in parallel lists
 * indexed by page position, so each addFragment call supplies all three values and keeps them
 * aligned. updateCount later rewrites one badge, both in the list and in the tab already attached
 * to the TabLayout.
 */
package com.tordabex.abandoned_carts.details;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.VirtueMart.MobileAssistant.R;

import java.util.ArrayList;
import java.util.List;

public class CartTabsAdapter extends FragmentPagerAdapter
{
	private Activity activity;
	private TabLayout tabLayout;

	/**
	 * Pages, title string resource ids and badge texts share one index per page.
	 */
	private final List<Fragment> fragments = new ArrayList<>();

	private final List<Integer> titleIds = new ArrayList<>();
	private final List<String> counts = new ArrayList<>();


	public CartTabsAdapter(FragmentManager fm, Activity activity, TabLayout tabLayout)
	{
		super(fm);
		this.activity = activity;
		this.tabLayout = tabLayout;
	}


	@Override
	public Fragment getItem(int position)
	{
		return fragments.get(position);
	}


	public void addFragment(Fragment fragment, int titleId, String count)
	{
		fragments.add(fragment);
		titleIds.add(titleId);
		counts.add(count);
	}


	@Override
	public int getCount()
	{
		return fragments.size();
	}


	public View createTabView(final int position)
	{
		View tab = LayoutInflater.from(activity).inflate(R.layout.custom_tab, null);
		TextView tvTitle = (TextView)tab.findViewById(android.support.v4.R.id.title);
		tvTitle.setText(activity.getResources().getString(titleIds.get(position)));

		TextView tvCount = (TextView)tab.findViewById(R.id.count);
		String mCount = counts.get(position);
		// A null count hides the badge entirely instead of showing empty text.
		if (mCount!=null) {
			tvCount.setVisibility(View.VISIBLE);
			tvCount.setText(mCount);
		} else {
			tvCount.setVisibility(View.GONE);
		}

		return tab;
	}


	public void updateCount(int position, int count)
	{
		// Positions past the registered pages are ignored. The stored count still changes when the
		// tab has no custom view yet, so a later createTabView shows the new value.
		if (position>=counts.size()) {
			return;
		}
		counts.set(position, String.valueOf(count));

		TabLayout.Tab tab = tabLayout.getTabAt(position);
		if (tab==null) return;
		View view = tab.getCustomView();
		if (view==null) return;
		TextView tvCount = (TextView)view.findViewById(R.id.count);
		tvCount.setVisibility(View.VISIBLE);
		tvCount.setText(String.valueOf(count));
	}
}
