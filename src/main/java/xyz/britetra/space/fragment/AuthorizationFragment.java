/*
 * Shows the storage screen's authorization tab as a plain list page. The first onCreateView builds
 * it through the base class's createListPage with an adapter over the authorizations list, and
 * later calls hand back that same view. onScaleChanged sets the title's text and size from the
 * current density.
 */
package xyz.britetra.space.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.BritetraSpaceStorageActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.adapter.AuthorizationAdapter;
import xyz.britetra.space.bean.Authorization;
import xyz.britetra.space.util.ScreenUtil;

/**
 * Authorization page: the list of authorized applications.
 */
public class AuthorizationFragment extends StorageBaseFragment {
    private final List<Authorization> authorizations = new ArrayList<>();

    public AuthorizationFragment() {
        super();
    }

    /**
     * The activity is set directly for a page built with it; a page the fragment manager restores
     * uses the empty constructor and gets its activity in the base class's onAttach.
     */
    public AuthorizationFragment(BritetraSpaceStorageActivity britetraSpaceStorageActivity) {
        super();
        activity = britetraSpaceStorageActivity;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView lives as long as the fragment, so the page is inflated only once;
        // createListPage also calls onScaleChanged(false) to size the title.
        if (null == rootView) {
            createListPage(inflater, new AuthorizationAdapter(getContext(), authorizations));
        }
        return rootView;
    }

    @Override
    public void onScaleChanged(boolean isUpdateAdapter) {
        if (null != titleView) {
            // The size is 20 times the density in pixels, so a density of 2.0 gives 40 px;
            // isUpdateAdapter is not used here.
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 20);
            titleView.setText(R.string.storage_tab_authorization);
        }
    }
}
