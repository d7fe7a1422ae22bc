/*
 * Keeps a ViewPager in step with a TabLayout: selecting a tab moves the pager to the page at that
 * tab's index, while reselecting or leaving a tab does nothing.
 */
package com.renbelia.resistorscanner.UI;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

final class TabPagerSyncListener implements TabLayout.OnTabSelectedListener {
    private SettingsActivity activity;
    private ViewPager pager;

    TabPagerSyncListener(SettingsActivity activity, ViewPager pager) {
        this.activity = activity;
        this.pager = pager;
    }


    @Override
    public final void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Tab index maps directly to page index, so tab 2 shows page 2; the tab and page orders must
     * match.
     */
    @Override
    public final void onTabSelected(TabLayout.Tab tab) {
        // set appropriate page when Tab was selected
        this.pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(TabLayout.Tab tab) {

    }
}
