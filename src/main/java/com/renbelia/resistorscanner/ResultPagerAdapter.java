/*
 * Supplies the pages of a fragment pager: page 0 is a HowToFragment and page 1 an AboutFragment.
 */
package com.renbelia.resistorscanner;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renbelia.resistorscanner.UI.AboutFragment;
import com.renbelia.resistorscanner.UI.HowToFragment;

public final class ResultPagerAdapter extends FragmentStatePagerAdapter {
    private int pageCount;

    /**
     * pageCount comes from the caller; any value above 2 makes the pager ask for positions that
     * return null.
     */
    public ResultPagerAdapter(FragmentManager fm, int pageCount) {
        super(fm);
        this.pageCount = pageCount;
    }

    @Override
    public final int getCount() {
        return pageCount;
    }

    @Override
    public final Fragment getItem(int n) {
        // A new fragment is built on each call; the FragmentStatePagerAdapter base class may
        // destroy pages and ask again later.
        switch (n) {
            case 0:
                return new HowToFragment();
            case 1:
                return new AboutFragment();
            default:
                return null;
        }
    }
}
