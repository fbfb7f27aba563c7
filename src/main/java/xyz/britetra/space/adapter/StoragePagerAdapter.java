/*
 * Supplies pager pages from a fixed list of fragments, passing the behavior flag through to
 * FragmentPagerAdapter.
 */
package xyz.britetra.space.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

public class StoragePagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments;
    public StoragePagerAdapter(@NonNull FragmentManager fm, int behavior, List<Fragment> fragmentList) {
        super(fm, behavior);
        this.fragments = fragmentList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A null list or a position past the end yields a new empty Fragment instead of throwing.
        if (fragments != null && (fragments.size() > position)) {
            return fragments.get(position);
        } else {
            return new Fragment();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return fragments == null ? 0 : fragments.size();
    }
}
