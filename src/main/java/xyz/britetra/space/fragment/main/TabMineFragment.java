/*
 * Builds the mine tab. It shows one row for each active member read from BoxDatabase, and each row
 * opens MemberInformationActivity with a peek state. Fixed rows start the transfer list, the trial
 * feedback on the main activity and the settings screens. Two badges show counts:
 * updateTransferIcons sets the running-transfer badge and can rebuild the member rows, and
 * setTrialFeedbackCount sets the questionnaire badge. Both do nothing until onCreateView has found
 * their views.
 */
package xyz.britetra.space.fragment.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.ui.TransferListActivity;
import xyz.britetra.space.ui.mine.AutoUpdateSettingActivity;
import xyz.britetra.space.ui.mine.ChangePasswordActivity;
import xyz.britetra.space.ui.mine.GallerySyncSettingActivity;
import xyz.britetra.space.ui.mine.MemberInformationActivity;
import xyz.britetra.space.ui.mine.NickOrSignatureEditActivity;
import xyz.britetra.space.ui.mine.backup.BackupDetailActivity;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * The mine tab: the members of the box in use, each opening its details, and a row for the
 * transfer list, the trial questionnaires and each settings screen.
 */
public class TabMineFragment extends Fragment implements View.OnClickListener {
    private LinearLayout memberContainer;
    private TextView transferIndicator;
    private TextView trialFeedbackFlag;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_mine_fragment_layout, container, false);
        memberContainer = rootView.findViewById(R.id.mine_member_container);
        transferIndicator = rootView.findViewById(R.id.mine_transfer_indicator);
        trialFeedbackFlag = rootView.findViewById(R.id.mine_trial_feedback_flag);
        // Every row in this array gets this fragment as its click listener, and onClick tells the
        // rows apart by view id, so a new row needs both an entry here and a case there.
        int[] rows = {R.id.mine_layout_transfer, R.id.mine_layout_trial_feedback, R.id.mine_layout_signature,
                R.id.mine_layout_gallery_sync, R.id.mine_layout_auto_update, R.id.mine_layout_backup, R.id.mine_layout_password};
        for (int row : rows) {
            rootView.findViewById(row).setOnClickListener(this);
        }
        // Passing true fills the badge and the member rows for each newly created view.
        updateTransferIcons(true);
        return rootView;
    }

    /**
     * Shows the number of running transfers; with reload (the box table changed) the members are
     * read again.
     */
    public void updateTransferIcons(boolean reload) {
        // The view is null before onCreateView, so calls that come earlier are dropped; because it
        // is found in the same pass as memberContainer, it also guards showMembers.
        if (transferIndicator == null) {
            return;
        }
        // A cap of 99 means 100 or more running transfers read "99+".
        setBadge(transferIndicator, TransferManager.getInstance(requireContext()).getTransferringCount(), 99);
        if (reload) {
            showMembers();
        }
    }

    /**
     * A cap of 9 means 10 or more questionnaires read "9+".
     */
    public void setTrialFeedbackCount(int count) {
        if (trialFeedbackFlag != null) {
            setBadge(trialFeedbackFlag, count, 9);
        }
    }

    /**
     * The badge is hidden at zero or below; above max the text is max followed by a plus, so a
     * count of 12 with max 9 shows "9+" and a count of 7 shows "7".
     */
    private static void setBadge(TextView badge, int count, int max) {
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        badge.setText(count > max ? max + "+" : String.valueOf(count));
    }

    /**
     * One row for each phone signed in to the box. The phone's own row may leave the box (peek
     * state 3); an admin may remove and invite the others again (1); anyone else only looks (0).
     */
    private void showMembers() {
        // Old rows are removed first, so a reload never doubles the list; with a null map the
        // container stays empty.
        memberContainer.removeAllViews();
        Map<String, UserInfo> users = BoxDatabase.getActiveUserInfoMap(requireContext());
        if (users == null) {
            return;
        }
        // The client uuid is the key of this phone's own entry. me is that entry's UserInfo, or
        // null when the phone is not in the map, in which case every other row gets peek state 0.
        String self = AlarmDbUtil.getClientUuid(requireContext());
        UserInfo me = users.get(self);
        for (Map.Entry<String, UserInfo> entry : users.entrySet()) {
            UserInfo user = entry.getValue();
            View row = LayoutInflater.from(getContext()).inflate(R.layout.item_mine_member, memberContainer, false);
            TextView name = row.findViewById(R.id.mine_member_name);
            // The row falls back to the user id when no nickname is set.
            name.setText(user.getNickName() != null ? user.getNickName() : user.getUserId());
            row.findViewById(R.id.mine_member_self).setVisibility(self.equals(entry.getKey()) ? View.VISIBLE : View.GONE);
            // For example, an admin phone passes 3 for its own row and 1 for each other member.
            int peekState = self.equals(entry.getKey()) ? 3 : (me != null && me.isAdmin() ? 1 : 0);
            // entry and peekState are fresh for each loop turn, so each row's listener opens its
            // own member.
            row.setOnClickListener(v -> startActivity(new Intent(getContext(), MemberInformationActivity.class)
                    .putExtra("uuid", entry.getKey()).putExtra("peek_state", peekState)));
            memberContainer.addView(row);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mine_layout_transfer:
                startActivity(new Intent(getContext(), TransferListActivity.class));
                break;
            case R.id.mine_layout_trial_feedback:
                // Only the main activity opens the questionnaires; in any other host the tap does
                // nothing.
                if (getActivity() instanceof BritetraMainActivity) {
                    ((BritetraMainActivity) getActivity()).openTrialFeedback();
                }
                break;
            case R.id.mine_layout_signature:
                startActivity(new Intent(getContext(), NickOrSignatureEditActivity.class).putExtra("type", 2));
                break;
            case R.id.mine_layout_gallery_sync:
                GallerySyncSettingActivity.launch(getContext());
                break;
            case R.id.mine_layout_auto_update:
                startActivity(new Intent(getContext(), AutoUpdateSettingActivity.class));
                break;
            case R.id.mine_layout_backup:
                startActivity(new Intent(getContext(), BackupDetailActivity.class));
                break;
            case R.id.mine_layout_password:
                startActivity(new Intent(getContext(), ChangePasswordActivity.class));
                break;
            default:
                break;
        }
    }
}
