package com.MelviRex.CallTimerProLib.PlanConfig;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.gary.NoTePases.R;

/**
 * The five pages of {@link ActPlanConfig}: 0 hang-up, 1 general, 2 call rounding, 3 the notice at the
 * limit, 4 data. {@link #getFragment} gives a page once the pager has made it.
 */
public class PlanPagerAdapter extends FragmentPagerAdapter {
    private static final int[] TITLES = {R.string.PlanTabHangup, R.string.PlanTabGeneral, R.string.PlanTabRoundCall,
            R.string.PlanTabInputMethod, R.string.PlanTabDataBill};

    /** The general page opens with the notice of the Pro edition's plans. */
    boolean showEspDialog;
    private final ActPlanConfig activity;
    private final Fragment[] fragments = new Fragment[TITLES.length];

    public PlanPagerAdapter(ActPlanConfig activity) {
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HangupFragment();
            case 1:
                GeneralFragment general = new GeneralFragment();
                Bundle args = new Bundle();
                args.putBoolean("espdialog", showEspDialog);
                general.setArguments(args);
                return general;
            case 2:
                return new RoundCallFragment();
            case 3:
                return new InputMethodFragment();
            default:
                return new DataBillFragment();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        fragments[position] = null;
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(TITLES[position]);
    }
}
