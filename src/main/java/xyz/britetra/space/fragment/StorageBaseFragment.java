package xyz.britetra.space.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xyz.britetra.space.BritetraSpaceStorageActivity;
import xyz.britetra.space.R;

/**
 * Base of the storage screen's tabs: one page layout (title, menu button, search box and list)
 * that refreshLayout rescales through onScaleChanged.
 */
public abstract class StorageBaseFragment extends Fragment implements View.OnClickListener {
    protected BritetraSpaceStorageActivity activity;
    protected View rootView;
    protected TextView titleView;
    protected View infoMenuButton;
    protected EditText searchEditText;
    protected RecyclerView recyclerView;

    /**
     * A page the fragment manager restores is built with no activity; it takes it here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (BritetraSpaceStorageActivity) context;
    }

    /**
     * Looks up the page's views in rootView.
     */
    protected void initViews() {
        titleView = rootView.findViewById(R.id.britetra_pager_title);
        infoMenuButton = rootView.findViewById(R.id.britetra_info_menu);
        searchEditText = rootView.findViewById(R.id.britetra_pager_search);
        recyclerView = rootView.findViewById(R.id.britetra_pager_list);
    }

    /**
     * Builds a page that only lists: the menu button and the search box hidden, adapter's items in a
     * vertical list.
     */
    protected View createListPage(LayoutInflater inflater, RecyclerView.Adapter<?> adapter) {
        rootView = inflater.inflate(R.layout.britetra_space_pager_item, null);
        initViews();
        infoMenuButton.setVisibility(View.GONE);
        searchEditText.setVisibility(View.GONE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        onScaleChanged(false);
        return rootView;
    }

    public void refreshLayout(boolean isChange) {
        onScaleChanged(isChange);
    }

    /**
     * Applies the current ScreenUtil density; isUpdateAdapter also rebuilds the list's layout.
     */
    public abstract void onScaleChanged(boolean isUpdateAdapter);

    @Override
    public void onClick(View v) {
    }
}
