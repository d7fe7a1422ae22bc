/*
 * Screen with a toolbar, two tabs labelled HowTo and About over a ViewPager, and a banner ad.
 * Swiping pages updates the selected tab through TabLayoutOnPageChangeListener, and tab selection
 * is handed to TabPagerSyncListener together with the pager. The ad is loaded unless the
 * doremoveads flag in the default shared preferences is true, in which case the banner is removed
 * from the layout. The options menu is left empty.
 */
package com.renbelia.resistorscanner.UI;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.ResultPagerAdapter;

public class SettingsActivity extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Tabs are added before the adapter is created, because the adapter is sized with
        // getTabCount(), which is 2 here.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("HowTo"));
        tabLayout.addTab(tabLayout.newTab().setText("About"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        final ViewPager viewPager = findViewById(R.id.pager);
        final ResultPagerAdapter adapter = new ResultPagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setOnTabSelectedListener(new TabPagerSyncListener(this, viewPager));

        AdView mAdView = findViewById(R.id.adView1);

        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to false, so ads show until the flag has been stored as true.
        boolean removeAds = sharedpreferences.getBoolean("doremoveads", false);

        // The mobile ads SDK is initialized and a request is made only when removal is off; the
        // request registers a test device.
        if (!removeAds) {
            MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
            mAdView.loadAd(adRequest);
        }
        else
        {
            // GONE rather than INVISIBLE, so the unused banner takes no space.
            mAdView.setVisibility(View.GONE);
        }

    }

    /**
     * Returns true without inflating anything, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }
}
