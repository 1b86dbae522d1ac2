package com.dralavia.waterpipespuzzle;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dralavia.waterpipespuzzle.housing_ad.ScreenUtils;

/**
 * Level menu of the mode and set chosen in ModeSelectionActivity (AppSettings.currentPackage and
 * AppSettings.levelSetPostfix): a pager of PackPageFragment pages, 16 levels each.
 */
public class PackMenu extends FragmentActivity
{
    static final int LEVELS_PER_PAGE = 16;

    private ViewPager pager;
    private Drawable[] tileDrawables;
    private LevelStateManager.LevelState[] tileStates;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Stores the display size in ScreenUtils before any page is built.
        ScreenUtils.setScreenSize(metrics.widthPixels, metrics.heightPixels);

        // Indexed by LevelState ordinal: LOCKED, POINTS1, POINTS2, POINTS3, UNLOCKED,
        // ALL_LEVELS_COMPLETED.
        int[] tileIds = {R.drawable.modes_lock_image, R.drawable.stars_1, R.drawable.stars_2,
                R.drawable.stars_3, R.drawable.stars_0, R.drawable.stars_3};
        // Loaded once here; every page gets the same array.
        tileDrawables = new Drawable[tileIds.length];
        for (int i = 0; i < tileIds.length; i++)
        {
            tileDrawables[i] = getResources().getDrawable(tileIds[i], getTheme());
        }

        pager = new ViewPager(this);
        // FragmentStatePagerAdapter adds its fragments to the container by ID, so the pager needs
        // a non-zero one.
        pager.setId(View.generateViewId());
        pager.setBackgroundResource(AppSettings.currentPackage.getBackgroundId());
        setContentView(pager);

        // Must run before the adapter is set, because getCount reads tileStates.
        loadStates();
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        {
            @Override
            public Fragment getItem(int position)
            {
                PackPageFragment page = new PackPageFragment();
                page.setPackIndex(position);
                page.setMode(AppSettings.currentPackage);
                page.setTileDrawables(tileDrawables);
                page.setTileStates(tileStates);
                // The unlocked count is also the zero-based index of the next level to play.
                page.setSelectedIndex(LevelStateManager.getUnlockedLevelsCount(AppSettings.currentPackage, AppSettings.levelSetPostfix));
                return page;
            }

            @Override
            public int getCount()
            {
                // Only whole pages: a page reads all 16 of its states.
                return tileStates.length / LEVELS_PER_PAGE;
            }

            @Override
            public int getItemPosition(Object object)
            {
                // Pages are rebuilt on resume so that they show the states after a level was played.
                return PagerAdapter.POSITION_NONE;
            }
        });
        // Opens on the page of the next level to play.
        pager.setCurrentItem(LevelStateManager.getUnlockedLevelsCount(AppSettings.currentPackage, AppSettings.levelSetPostfix) / LEVELS_PER_PAGE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadStates();
        // loadStates replaces the array instead of filling it, so pages built earlier keep the old
        // one until this rebuilds them.
        pager.getAdapter().notifyDataSetChanged();
    }

    private void loadStates()
    {
        tileStates = LevelStateManager.init(getApplicationContext(), AppSettings.currentPackage, AppSettings.levelSetPostfix).getLevelStates();
    }

    /**
     * Opens the zero-based level the same way ModeSelectionActivity.launchLevel opens the next one.
     */
    public void startLevel(int level)
    {
        startActivity(ModeSelectionActivity.levelIntent(this, level));
    }
}
