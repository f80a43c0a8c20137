/*
 * Backs the order details ViewPager with fragments in the order they are added. For each position
 * it keeps a title string resource and an optional count label in parallel lists. getTabView
 * builds a custom tab view showing the title and, when the count is not null, the count.
 * updateTabCount later rewrites both the stored count and the counter in that tab's custom view.
 */
package com.tordabex.orders.details2;

import android.content.Context;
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

public class OrderDetailsTabsAdapter extends FragmentPagerAdapter {

    /**
     * The three lists share indices; addTab appends to each of them, so position n in one matches
     * position n in the others.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Integer> titleResIds = new ArrayList<>();
    private final List<String> tabCounts = new ArrayList<>();

    private Context context;

    private TabLayout tabLayout;

    OrderDetailsTabsAdapter(FragmentManager fm, Context context, TabLayout tabLayout) {
        super(fm);
        this.context = context;
        this.tabLayout = tabLayout;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    void addTab(Fragment fragment, int titleResId, String count) {
        fragments.add(fragment);
        titleResIds.add(titleResId);
        tabCounts.add(count);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    View getTabView(int position) {
        // Inflated without a parent; TabLayout attaches it once it is set as the tab's custom
        // view.
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);

        TextView tv = view.findViewById(android.support.v4.R.id.title);
        tv.setText(context.getResources().getString(titleResIds.get(position)));

        TextView counter = view.findViewById(R.id.count);

        // A null count hides the counter. For example, the products tab is added with null, so it
        // starts without a number.
        String count = tabCounts.get(position);

        if (count != null) {
            counter.setVisibility(View.VISIBLE);
            counter.setText(count);
        } else {
            counter.setVisibility(View.GONE);
        }

        return view;
    }

    void updateTabCount(int position, int count) {
        // Positions beyond the added tabs are ignored. The stored count is updated even when the
        // tab has no custom view yet, so a later getTabView shows it.
        if (position >= tabCounts.size()) {
            return;
        }
        timber.log.Timber.d("updateCount: " + count);
        tabCounts.set(position, String.valueOf(count));
        TabLayout.Tab tabAt = tabLayout.getTabAt(position);
        if (tabAt == null) {
            return;
        }
        View customView = tabAt.getCustomView();
        if (customView == null) {
            return;
        }

        TextView counter = customView.findViewById(R.id.count);
        counter.setVisibility(View.VISIBLE);
        counter.setText(String.valueOf(count));
    }
}
