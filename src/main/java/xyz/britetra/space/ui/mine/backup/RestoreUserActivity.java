/*
 * Lets the user choose which members of a backup folder to restore and returns the same list, with
 * each member's selected flag updated, as the activity result. The list arrives as the userList
 * extra and initData copies it into the adapter. Row taps, the select-all image and both back
 * paths read or change the flags on userList. A UserChangedEvent from EventBus refreshes the
 * matching rows. Registration in initView is paired with unregistration in onDestroy.
 */
package xyz.britetra.space.ui.mine.backup;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.adapter.RestoreUserAdapter;
import xyz.britetra.space.event.UserChangedEvent;
import xyz.britetra.space.presenter.RestoreUserPresenter;
import xyz.britetra.space.network.backup.RestoreUserBean;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.TitleBarWithSelect;

public class RestoreUserActivity extends AbsActivity<Object,RestoreUserPresenter> implements BaseView {

    private TitleBarWithSelect titleBar;
    private ImageView allStateImage;
    private RecyclerView recyclerView;
    private RestoreUserAdapter adapter;
    private RelativeLayout emptyLayout;

    private List<RestoreUserBean> userList = new ArrayList<>();
    private String folderName;

    /**
     * The same Serializable cast applies here as for the list passed in; the caller sees request
     * code 22.
     */
    public static void launchForResult(Activity activity, List<RestoreUserBean> userList, String folderName) {
        Intent intent = new Intent(activity, RestoreUserActivity.class);
        intent.putExtra("userList", (Serializable) userList);
        intent.putExtra("folderName", folderName);
        activity.startActivityForResult(intent, 22);
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_restore_user);
        titleBar = findViewById(R.id.title_bar);
        allStateImage = findViewById(R.id.img_all_state);
        recyclerView = findViewById(R.id.recycler_view);
        emptyLayout = findViewById(R.id.layout_empty);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        // folderName is read here rather than in readIntentData because the adapter constructor
        // needs it.
        folderName = getIntent().getStringExtra("folderName");
        adapter = new RestoreUserAdapter(this,folderName);
        adapter.setOnUserSelectListener(new RestoreUserAdapter.OnUserSelectListener() {
            @Override
            public void onUserSelected(RestoreUserBean restoreUser, int position, boolean selected) {
                // This works because initData fills adapter.items from userList in the same order,
                // so position indexes both lists. selected is the new state of that
                // single row.
                userList.get(position).setSelected(selected);
                // The select-all icon switches to the checked drawable only when every member is
                // selected after this change.
                allStateImage.setImageResource(presenter.isAllSelected(userList) ? R.drawable.icon_item_selected : R.drawable.background_fff5f6fa_oval_13);
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new LineItemDecoration(RecyclerView.VERTICAL,
                Math.round(getResources().getDimension(R.dimen.dp_1)),
                getResources().getColor(R.color.white_fff7f7f9)));
        //注册eventBus
        EventBusUtil.register(this);
    }

    @Override
    protected void setStatusBar() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    @Override
    public void readIntentData() {
        List<RestoreUserBean> list = (List<RestoreUserBean>) getIntent().getSerializableExtra("userList");
        if (list != null) {
            userList.addAll(list);
        } else {
            // A missing extra shows the empty layout and leaves userList empty.
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initData() {
        titleBar.setTitle(getResources().getString(R.string.select_recover_data));
        // The select-all icon starts checked whatever the incoming flags are; it is only
        // recomputed on the next row tap or select-all tap.
        allStateImage.setImageResource(R.drawable.icon_item_selected);
        // addAll copies references, so adapter.items and userList share the same beans and later
        // flag changes show in both.
        adapter.items.addAll(userList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void bindListeners() {
        // The title-bar back refuses to leave while no member is selected, the same rule onKeyDown
        // applies.
        titleBar.setOnClickBackListener(() -> {
            if (presenter.isNoneSelected(userList)) {
                ToastUtil.showTextToast("请至少选择一个成员");
            } else {
                Intent intent = new Intent();
                // A fresh intent carries only userList; the beans were changed in place, so
                // deselected members stay in the list with their flag cleared.
                intent.putExtra("userList", (Serializable) userList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        allStateImage.setOnClickListener(view -> {
            // Toggles as a whole: if every member is selected all are cleared, otherwise all are
            // selected, so 2 of 3 selected becomes 3 of 3.
            if (presenter.isAllSelected(userList)) {
                for (int i = 0; i < userList.size(); i++) {
                    userList.get(i).setSelected(false);
                }
                allStateImage.setImageResource(R.drawable.background_fff5f6fa_oval_13);
            } else {
                for (int i = 0; i < userList.size(); i++) {
                    userList.get(i).setSelected(true);
                }
                allStateImage.setImageResource(R.drawable.icon_item_selected);
            }
            // The "select_state" payload lets the adapter rebind only the selection part of each
            // visible row.
            adapter.notifyItemRangeChanged(0, adapter.items.size(), "select_state");
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UserChangedEvent event) {
        for (int i = 0; i < userList.size(); i++) {
            // Every index whose aoId matches the event is refreshed, so duplicate members are all
            // updated.
            if (userList.get(i).getAoId().equals(event.aoId)) {
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public RestoreUserPresenter createPresenter() {
        return new RestoreUserPresenter();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (presenter.isNoneSelected(userList)) {
                ToastUtil.showTextToast("请至少选择一个成员");
                // Returning true consumes the back key, so the screen stays open after the toast.
                return true;
            } else {
                Intent intent = new Intent();
                intent.putExtra("userList", (Serializable) userList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        // Other keys, and the back key after finish, fall through to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //取消订阅
        EventBusUtil.unregister(this);
    }
}
