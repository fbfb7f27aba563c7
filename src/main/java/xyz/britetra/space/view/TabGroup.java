/*
 * Keeps at most one selected TabImageView among the tabs registered by view id. Both a tab click
 * and selectTabById go through selectTab, which unchecks the previous tab, checks the new one and
 * reports its id to the listener.
 */
package xyz.britetra.space.view;

import androidx.collection.SparseArrayCompat;

public class TabGroup {

    private SparseArrayCompat<TabImageView> tabs;

    private TabImageView selectedTab;

    private OnTabSelectedListener listener;

    public TabGroup() {
        this.tabs = new SparseArrayCompat<>();
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int id);
    }

    public TabGroup addTab(TabImageView tab, int selectId, int normalId, String name) {
        tab.setTabData(selectId, normalId, name);
        // Tabs are keyed by view id, so a second tab with the same id replaces the first in the
        // map.
        tabs.put(tab.getId(), tab);
        tab.setOnClickListener(v -> selectTab(tab));
        return this;
    }

    /**
     * An id with no registered tab changes nothing.
     */
    public void selectTabById(int selectId) {
        int len = tabs.size();
        if (len == 0) {
            return;
        }

        for (int i = 0; i < len; i++) {
            TabImageView tab = tabs.valueAt(i);
            if (tab != null && tab.getId() == selectId) {
                selectTab(tab);
                return;
            }
        }
    }

    public void setListener(OnTabSelectedListener listener) {
        this.listener = listener;
    }

    private void selectTab(TabImageView tab) {
        // Reselecting the current tab returns early, so the listener is not called again.
        if (selectedTab == tab) {
            return;
        }

        if (selectedTab != null) {
            selectedTab.setChecked(false);
        }

        tab.setChecked(true);
        selectedTab = tab;

        if (listener != null) {
            listener.onTabSelected(tab.getId());
        }
    }

}
