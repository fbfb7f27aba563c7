/*
 * Lists the box mailbox's messages, which the storage activity delivers through the EmailCallback
 * this page registers. The page registers in its constructor and again in onAttach, and clears the
 * callback in onDestroy. onEmailsLoaded copies each delivered list into emails and hands it to the
 * adapter once the page view exists. A null list means the load failed and only shows a toast.
 */
package xyz.britetra.space.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.BritetraSpaceStorageActivity;
import xyz.britetra.space.R;
import xyz.britetra.space.adapter.EmailAdapter;
import xyz.britetra.space.bean.Email;
import xyz.britetra.space.callback.EmailCallback;
import xyz.britetra.space.util.ScreenUtil;

/**
 * Email page: lists the box mailbox's messages that the storage screen loads.
 */
public class EmailFragment extends StorageBaseFragment implements EmailCallback {
    /**
     * Each delivered list replaces the contents of this same list object, so an adapter built
     * later from it starts with the latest messages.
     */
    private final List<Email> emails = new ArrayList<>();
    private EmailAdapter adapter;

    public EmailFragment() {
        super();
    }

    public EmailFragment(BritetraSpaceStorageActivity britetraSpaceStorageActivity) {
        super();
        activity = britetraSpaceStorageActivity;
        // Registered from the start, so messages that arrive before the page is shown are kept.
        activity.setEmailCallback(this);
    }

    /**
     * A page restored with a recreated activity registers here, as a new one does when built.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This must follow super.onAttach, which sets activity from the context; a restored page
        // has no activity before that.
        activity.setEmailCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and reused, so the adapter is created only here; before that,
        // onEmailsLoaded only fills emails.
        if (null == rootView) {
            adapter = new EmailAdapter(getContext(), emails);
            createListPage(inflater, adapter);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        activity.clearEmailCallback();
        super.onDestroy();
    }

    @Override
    public void onScaleChanged(boolean isUpdateAdapter) {
        if (null != titleView) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 20);
            titleView.setText(R.string.storage_tab_email);
        }
    }

    @Override
    public void onEmailsLoaded(List<Email> list) {
        // Null stands for a failed load. The toast shows only while the page is attached, and the
        // messages already on screen are kept.
        if (null == list) {
            if (null != getContext()) {
                Toast.makeText(getContext(), R.string.storage_request_failed, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // The list is cleared and refilled instead of reassigned, so emails stays the object the
        // adapter was built with.
        emails.clear();
        emails.addAll(list);
        if (null != adapter) {
            adapter.setEmails(emails);
        }
    }
}
