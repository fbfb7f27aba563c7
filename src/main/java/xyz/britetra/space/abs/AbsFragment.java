/*
 * Generic base for fragments that pairs each one with a presenter, as AbsActivity does for
 * screens. createRootView has to set rootView, because initView receives that field and
 * onCreateView returns it. The presenter is detached in onDestroy.
 */
package xyz.britetra.space.abs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

/**
 * Base of the main screen's tabs. onCreateView inflates the root view through createRootView,
 * then creates and attaches the presenter and runs initData, initView, initViewData and
 * bindListeners in that order.
 */
public abstract class AbsFragment<V, P extends BasePresenter<V>> extends Fragment {
    protected View rootView;
    protected P presenter;

    @SuppressWarnings("unchecked")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Must assign rootView; otherwise initView gets null and the fragment has no view.
        createRootView(inflater, container, savedInstanceState);
        presenter = createPresenter();
        if (presenter != null) {
            // getContext can be null when the fragment is detached, and attachView then stores a
            // null context.
            presenter.attachView((V) this, getContext());
        }
        initData();
        initView(rootView);
        initViewData();
        bindListeners();
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    public abstract void createRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public abstract P createPresenter();

    public void initData() {
    }

    public void initView(View rootView) {
    }

    public void initViewData() {
    }

    public void bindListeners() {
    }

    /**
     * The default does nothing; tabs that show a tip override it.
     */
    public void showTip(@DrawableRes int res, @StringRes int strRes) {
    }
}
