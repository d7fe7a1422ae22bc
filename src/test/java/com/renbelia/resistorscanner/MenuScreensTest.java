/*
 * Checks that the launcher intent resolves to the main activity, that each options menu item opens
 * the expected screen, and the help screen's tabs and ad banner. Each screen is built from the
 * intent the main activity actually started, so a wrong target class fails either the class-name
 * check or the build.
 */
package com.renbelia.resistorscanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.mhdev.resistorscanner.R;
import com.renbelia.resistorscanner.UI.DbSettingsFragment;
import com.renbelia.resistorscanner.UI.SettingsActivity;
import com.renbelia.resistorscanner.UI.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    @Test
    public void launcherStartsMainActivityWhoseMenuOpensEachScreen() throws Exception {
        // Limiting the query to this app's package keeps other launcher activities in the test
        // environment out of the result.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        assertEquals(1, found.size());
        // The class comes from the resolved manifest entry, and the cast to MainActivity below
        // fails if the launcher points anywhere else.
        Class<? extends Activity> launched = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launched, launcher).setup().get();

        // The two arrays are paired by index: each menu item must start the screen at the same
        // position.
        int[] items = {R.id.action_help, R.id.action_settings, R.id.action_detection_settings};
        Class<?>[] screens = {SettingsActivity.class, SettingsFragment.class, DbSettingsFragment.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Building each started screen with its own intent makes a screen that throws in
            // onCreate fail the test.
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), started).setup();
        }
    }

    @Test
    public void helpTabsFollowSwipesAndClicks() {
        SettingsActivity help = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TabLayout tabs = help.findViewById(R.id.tab_layout);
        ViewPager pager = help.findViewById(R.id.pager);

        // Selecting a tab must move the pager at once.
        tabs.getTabAt(1).select();
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // The tab follows a page change only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, tabs.getSelectedTabPosition());
    }

    @Test
    public void adBannerLoadsUnlessAdsAreRemoved() {
        SettingsActivity help = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        View banner = help.findViewById(R.id.adView1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner is expected to be a TextView reading "Ad" while ads are shown.
        assertEquals("Ad", ((android.widget.TextView) banner).getText().toString());

        // commit writes synchronously, so the next activity built reads the flag and hides the
        // banner.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("doremoveads", true).commit();
        help = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, help.findViewById(R.id.adView1).getVisibility());
    }
}
