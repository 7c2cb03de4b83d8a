/*
 * Keeps the pager's fragments and their tab icons in two parallel lists filled by addFrag, so
 * index i in each list matches pager position i. The constructor first removes every fragment the
 * manager already holds. setIcons must run only once the TabLayout has one tab per added fragment,
 * because it looks tabs up by that same index.
 */
package com.jalretor.en.linea.de.peru.adapter;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;

import java.util.ArrayList;

/**
 * The tabs' fragments, each with its icon, in the order they were added; getFrag(i) is the
 * fragment shown at tab i.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<Integer> iconos = new ArrayList<>();
    private final TabLayout tabLayout;

    public ViewPagerAdapter(FragmentManager manager, TabLayout tabLayout) {
        super(manager);
        this.tabLayout = tabLayout;
        // A rebuilt pager (after a configuration change) starts afresh: the fragments of an earlier
        // adapter keep their views in the old layout, and the pager would reuse them by tag.
        FragmentTransaction transaction = manager.beginTransaction();
        for (Fragment fragment : manager.getFragments()) {
            transaction.remove(fragment);
        }
        // The commit runs at once so the manager is empty before the pager asks for items, and
        // allowing state loss lets it run even after the activity's state was saved.
        transaction.commitNowAllowingStateLoss();
    }

    public void addFrag(Fragment fragment, int iconRes) {
        fragments.add(fragment);
        iconos.add(iconRes);
    }

    public void setIcons() {
        for (int i = 0; i < iconos.size(); i++) {
            // Tab i gets the icon that was added together with fragment i.
            tabLayout.getTabAt(i).setIcon(iconos.get(i));
        }
    }

    public Fragment getFrag(int position) {
        return fragments.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored instance rather than a new one. Because the constructor cleared the
        // old fragments, getFrag(i) and the pager's fragment at i are the same object.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
