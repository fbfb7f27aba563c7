/*
 * Hosts one FileAllFragment with the category argument "picture" as a child in circle_container,
 * so the pictures tab reuses the file page's paging, selection and back handling. onViewCreated
 * reuses a child already in the container and adds a new one only when none is found. handleBack
 * passes back presses to that child.
 */
package xyz.britetra.space.fragment.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import xyz.britetra.space.R;
import xyz.britetra.space.fragment.files.FileAllFragment;

/**
 * The pictures tab: the box's pictures, page by page, as the file tab's picture page lists them.
 */
public class TabCircleFragment extends Fragment {
    private FileAllFragment pictureFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_circle_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A child the child fragment manager restored after recreation is found here, so a second
        // page is not stacked on top of it.
        pictureFragment = (FileAllFragment) getChildFragmentManager().findFragmentById(R.id.circle_container);
        if (pictureFragment == null) {
            pictureFragment = new FileAllFragment();
            Bundle bundle = new Bundle();
            bundle.putString("category", "picture");
            pictureFragment.setArguments(bundle);
            // commitNow attaches the child at once, before onViewCreated returns.
            getChildFragmentManager().beginTransaction().add(R.id.circle_container, pictureFragment).commitNow();
        }
    }

    /**
     * Leaves a selection of pictures; false when there is none.
     */
    public boolean handleBack() {
        // Also false before the view exists, while pictureFragment is still null.
        return pictureFragment != null && pictureFragment.handleBackPressed();
    }
}
