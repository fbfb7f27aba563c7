/*
 * Shows the boxes stored in BoxDatabase as a sorted list and lets the user switch the active box,
 * bind a new one, or log in to another space. A list tap goes from onItemClick to
 * checkBoxTokenAndConnect, which reads the box's stored token. If the token is still fresh,
 * switchToBox runs at once. If not, startTokenService starts the token service and registers
 * boxObserver, which repeats the check each time the watched content changes. The shared fields
 * switchBoxUuid, switchBoxBind, observerRegistered and pendingSwitch carry a switch across these
 * steps. deviceActive, set by refreshDeviceList, decides whether the user may leave the screen.
 */
package xyz.britetra.space;

import android.app.Dialog;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.adapter.BritetraDeviceAdapter;
import xyz.britetra.space.bean.BritetraBoxInfo;
import xyz.britetra.space.bean.BritetraBoxToken;
import xyz.britetra.space.bean.BritetraUser;
import xyz.britetra.space.bean.UserInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.event.BoxBindEvent;
import xyz.britetra.space.event.BoxStatusChangedEvent;
import xyz.britetra.space.event.BoxStatusEvent;
import xyz.britetra.space.event.LanEvent;
import xyz.britetra.space.sync.DataRefresher;
import xyz.britetra.space.sync.LanManager;
import xyz.britetra.space.sync.SyncManager;
import xyz.britetra.space.ui.authorization.GranteeLoginActivity;
import xyz.britetra.space.ui.bind.BindBoxActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.AlarmScheduler;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.LogUtil;

/**
 * Handles clicks on the back, bind and login-more buttons itself, and receives list taps from the
 * adapter through onItemClick.
 */
public class BritetraDeviceListActivity extends BritetraSpaceBaseActivity implements View.OnClickListener, BritetraDeviceAdapter.OnItemClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private TextView emptyHintView;

    private LinearLayout emptyContainer;
    private RecyclerView deviceListView;
    private Button bindDeviceButton;
    private Button loginMoreButton;

    private BritetraDeviceAdapter userAdapter;
    /**
     * Rebuilt by refreshDeviceList and sorted there; onItemClick reads it by adapter position, so
     * it has to stay in step with the data last given to the adapter. It is null until the first
     * refresh in onStart.
     */
    private List<BritetraUser> users;
    /**
     * Runs the click-unlock runnables, the boxObserver callbacks and the post-switch runnable;
     * onDestroy sets it to null, which is why every use checks it first.
     */
    private DeviceHandler handler;
    /**
     * Target box of a switch still waiting for a valid token; set together with switchBoxBind in
     * onItemClick, read by boxObserver, and cleared by switchToBox.
     */
    private String switchBoxUuid;
    private String switchBoxBind;
    /**
     * True while boxObserver is registered, meaning a token is awaited; onItemClick ignores taps
     * while it is set, so only one switch can be waiting.
     */
    private boolean observerRegistered = false;
    private ContentObserver boxObserver;
    private String localUserId;
    /**
     * Set when a switch starts from a list tap; switchToBox checks it and closes the activity once
     * the switch is done.
     */
    private boolean pendingSwitch = false;
    /**
     * True only when refreshDeviceList built at least one box with status 3; it gates the back
     * button, the back key and the result code.
     */
    private boolean deviceActive = false;

    private View offlineDialogView;
    private TextView offlineDialogTitle;
    private TextView offlineDialogContent;
    private Button offlineDialogCancel;
    private Button offlineDialogConfirm;
    private Dialog offlineDialog;
    /**
     * Box picked when the admin offline dialog was opened; the dialog's confirm button uses it
     * with selectedBoxBind to look up Bluetooth details.
     */
    private String pendingBoxUuid;
    private String selectedBoxBind;

    private View memberDialogView;
    private TextView memberDialogTitle;
    private TextView memberDialogContent;
    private Button memberDialogConfirm;
    private Dialog memberDialog;

    /**
     * These debounce the bind and login-more buttons: a click sets its lock and the matching
     * unlock runnable clears it 2000 ms later, or sooner in onStart.
     */
    private boolean bindClickLocked = false;
    private boolean loginClickLocked = false;
    private Runnable unlockBindClick = () -> bindClickLocked = false;
    private Runnable unlockLoginClick = () -> loginClickLocked = false;

    /**
     * Holds the activity only weakly, so queued messages do not keep a finished activity in
     * memory.
     */
    static class DeviceHandler extends Handler {
        private WeakReference<BritetraDeviceListActivity> activityRef;

        public DeviceHandler(BritetraDeviceListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Once the activity is gone, every message falls through to default handling; while it
            // exists, message 1 posts a BoxStatusEvent with false.
            BritetraDeviceListActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
            } else {
                switch (msg.what) {
                    case 1:
                        BoxStatusEvent boxStatusEvent = new BoxStatusEvent(false);
                        EventBusUtil.post(boxStatusEvent);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    @Override
    protected void onLayoutRefresh(boolean layoutChange) {
        // Builds the empty-list hint from three text parts, with the bind and login-more button
        // labels placed between them in bold monospace HTML.
        this.titleView.setText(R.string.login);
        this.emptyHintView.setText(Html.fromHtml(getString(R.string.device_list_empty_hint_line_2_part_1)
                + "<b>" + "<tt>" + getString(R.string.bind_device) + "</tt>" + "</b>"
                + getString(R.string.device_list_empty_hint_line_2_part_2)
                + "<b>" + "<tt>" + getString(R.string.login_more_space) + "</tt>" + "</b>"
                + getString(R.string.device_list_empty_hint_line_2_part_3)));
    }

    /**
     * Creates the handler before boxObserver because the observer is built on it, so onChange is
     * delivered through that handler.
     */
    private void init() {
        this.handler = new DeviceHandler(this);
        pendingSwitch = false;
        EventBusUtil.register(this);
        // The client id kept here is compared with the user-info keys in buildUserFromBox to find
        // the local user and decide the admin flag.
        localUserId = AlarmDbUtil.getClientUuid(getApplicationContext());
        // Retries the pending box switch when the box data changes
        boxObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                super.onChange(selfChange, uri);
                // Passes click as false, so a content change only retries the switch. It never
                // starts the token service again, and if the token is still not valid the observer
                // simply stays registered for the next change.
                checkBoxTokenAndConnect(switchBoxUuid, switchBoxBind, false);
            }
        };
    }

    /**
     * Both dialogs are built once and made non-cancelable, so only their own buttons close them.
     * The offline dialog carries the admin text and a network-settings button; the member dialog
     * has only an acknowledge button.
     */
    private void bindViews() {
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        emptyContainer = findViewById(R.id.britetra_device_empty_container);
        deviceListView = findViewById(R.id.britetra_device_list);
        bindDeviceButton = findViewById(R.id.bind_device);
        loginMoreButton = findViewById(R.id.login_more_devices);
        emptyHintView = findViewById(R.id.device_list_empty_hint);

        offlineDialogView = LayoutInflater.from(this).inflate(R.layout.britetra_space_two_button_dialog, null);
        offlineDialogTitle = offlineDialogView.findViewById(R.id.dialog_title);
        offlineDialogContent = offlineDialogView.findViewById(R.id.dialog_content);
        offlineDialogCancel = offlineDialogView.findViewById(R.id.dialog_cancel);
        offlineDialogConfirm = offlineDialogView.findViewById(R.id.dialog_confirm);
        offlineDialog = new Dialog(this, R.style.BritetraDialog);
        offlineDialog.setCancelable(false);
        offlineDialog.setContentView(offlineDialogView);
        offlineDialogTitle.setText(R.string.device_offline_title);
        offlineDialogContent.setText(R.string.device_offline_content_admin);
        offlineDialogConfirm.setText(R.string.network_setting);

        memberDialogView = LayoutInflater.from(this).inflate(R.layout.britetra_space_one_button_dialog, null);
        memberDialogTitle = memberDialogView.findViewById(R.id.dialog_title);
        memberDialogContent = memberDialogView.findViewById(R.id.dialog_content);
        memberDialogConfirm = memberDialogView.findViewById(R.id.dialog_confirm);
        memberDialog = new Dialog(this, R.style.BritetraDialog);
        memberDialog.setCancelable(false);
        memberDialog.setContentView(memberDialogView);
        memberDialogTitle.setText(R.string.device_offline_title);
        memberDialogContent.setText(R.string.device_offline_content_member);
        memberDialogConfirm.setText(R.string.i_know);
    }

    private void setListeners() {
        backButton.setOnClickListener(this);
        bindDeviceButton.setOnClickListener(this);
        loginMoreButton.setOnClickListener(this);
        // Closes the dialog and looks up the chosen box by uuid and bind. It then parses the box's
        // info JSON for a Bluetooth address and id and opens BindBoxActivity in
        // network-distribution mode. Each extra is added only when its value was found; a missing
        // row or bad JSON still opens the screen, just without those extras.
        offlineDialogConfirm.setOnClickListener(v -> {
            dismissOfflineDialog();
            String distributeAddress = null;
            String distributeId = null;
            if (pendingBoxUuid != null && selectedBoxBind != null) {
                Map<String, String> box = new HashMap<>();
                box.put("uuid", pendingBoxUuid);
                box.put("bind", selectedBoxBind);
                List<Map<String, String>> boxList = BoxDatabase.queryBox(BritetraDeviceListActivity.this.getApplicationContext(), box);
                if (boxList != null) {
                    for (Map<String, String> boxMap : boxList) {
                        if (boxMap != null && boxMap.containsKey("info")) {
                            String info = boxMap.get("info");
                            if (info != null) {
                                Gson gson = new Gson();
                                BritetraBoxInfo boxInfo = null;
                                try {
                                    boxInfo = gson.fromJson(info, BritetraBoxInfo.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                }
                                if (boxInfo != null) {
                                    distributeAddress = boxInfo.getBluetoothAddress();
                                    distributeId = boxInfo.getBluetoothId();
                                }
                            }
                            // Stops at the first row that has an info key, even when parsing it
                            // failed.
                            break;
                        }
                    }
                }
            }
            LogUpHelper.onEvent(BritetraDeviceListActivity.this, "basic.click.netSettings");
            Intent intent = new Intent(BritetraDeviceListActivity.this, BindBoxActivity.class);
            intent.putExtra("distribute_network", true);
            if (distributeAddress != null) {
                intent.putExtra("bluetooth_address", distributeAddress);
            }
            if (distributeId != null) {
                intent.putExtra("bluetooth_id", distributeId);
            }
            startActivity(intent);
        });
        offlineDialogCancel.setOnClickListener(v -> {
            dismissOfflineDialog();
        });
        memberDialogConfirm.setOnClickListener(v -> {
            dismissMemberOfflineDialog();
        });
    }

    private void setupRecyclerView() {
        // Runs before the first refresh, so the adapter can start with a null list; later data
        // reaches it through updateData.
        this.userAdapter = new BritetraDeviceAdapter(this, 3, users);
        userAdapter.setOnItemClickListener(this);
        deviceListView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        deviceListView.addItemDecoration(new BritetraDeviceAdapter.ItemDecoration(RecyclerView.VERTICAL, Math.round(getResources().getDimension(R.dimen.dp_10)), 0));
        deviceListView.setAdapter(userAdapter);
    }

    /**
     * Orders by spaceState from high to low, so the active box (3) comes first. For example,
     * states 1, 3, 0 sort to 3, 1, 0.
     */
    private Comparator<BritetraUser> spaceStateComparator = (o1, o2) -> {
        if (o1 == null || o2 == null) {
            // Null entries sort after non-null ones; two nulls count as equal.
            return o1 == null && o2 == null ? 0 : o1 == null ? 1 : -1;
        }

        return Integer.compare(o2.getSpaceState(), o1.getSpaceState());
    };


    /**
     * Rebuilds users from every stored box that has uuid, name and status, then switches between
     * the list and the empty view. If the query returns null, users keeps its previous contents.
     * The back button is shown and clickable only when some box is active.
     */
    private void refreshDeviceList() {
        List<Map<String, String>> boxList = BoxDatabase.queryAllBoxes(getApplicationContext());
        boolean normalBox = false;
        if (boxList != null) {
            users = new ArrayList<>();
            for (Map<String, String> box : boxList) {
                if (box != null && box.containsKey("uuid")
                        && box.containsKey("name")
                        && box.containsKey("status")) {
                    if (buildUserFromBox(box)) {
                        normalBox = true;
                    }
                }
            }
        }
        // With no usable boxes, the empty container with the bind and login hints replaces the
        // list.
        if (users == null || users.isEmpty()) {
            deviceListView.setVisibility(View.INVISIBLE);
            emptyContainer.setVisibility(View.VISIBLE);
        } else {
            Collections.sort(users, spaceStateComparator);
            emptyContainer.setVisibility(View.INVISIBLE);
            deviceListView.setVisibility(View.VISIBLE);
            if (userAdapter != null) {
                userAdapter.updateData(users);
            }
        }
        deviceActive = normalBox;
        backButton.setVisibility(normalBox ? View.VISIBLE : View.GONE);
        backButton.setClickable(normalBox);
    }

    /**
     * Adds a BritetraUser to users only when status parses to 0 through 3; text that is not a
     * number becomes -1 and is skipped. The userinfo JSON is read as a map from user id to
     * UserInfo, filling the client's nickname, avatar and id and the admin's nickname. It returns
     * true only for status 3, which marks the active box.
     */
    private boolean buildUserFromBox(Map<String, String> box) {
        String status = box.get("status");
        if (status != null) {
            int statusInt = -1;
            try {
                statusInt = Integer.parseInt(status);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            if (statusInt >= 0 && statusInt <= 3) {
                BritetraUser user = new BritetraUser();
                user.setUuid(box.get("uuid"));
                user.setName(box.get("name"));
                user.setBind(box.get("bind"));
                user.setUserDomain(box.get("domain"));
                user.setSpaceState(statusInt);
                String userInfos = box.get("userinfo");
                if (userInfos != null) {
                    Gson gson = new Gson();
                    Map<String, UserInfo> userInfoMap = null;
                    try {
                        userInfoMap = gson.fromJson(userInfos, new TypeToken<Map<String, UserInfo>>() {
                        }.getType());
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    if (userInfoMap != null) {
                        Set<Map.Entry<String, UserInfo>> entrySet = userInfoMap.entrySet();
                        boolean clientFound = false;
                        boolean adminFound = false;
                        String bind = user.getBind();
                        for (Map.Entry<String, UserInfo> entry : entrySet) {
                            if (entry != null) {
                                String userId = entry.getKey();
                                UserInfo info = entry.getValue();
                                if (userId != null && info != null) {
                                    boolean isClient = false;
                                    // Bind values "1", "-1" and "0" mean the client entry is the
                                    // one keyed by the local client id. Any other bind value is
                                    // itself a user id and is matched against each entry's own
                                    // userId.
                                    if (bind != null && !"1".equals(bind) && !"-1".equals(bind) && !"0".equals(bind)) {
                                        String aoId = info.getUserId();
                                        isClient = bind.equals(aoId);
                                    } else {
                                        isClient = userId.equals(localUserId);
                                    }
                                    if (isClient) {
                                        user.setNickName(info.getNickName());
                                        user.setAvatarPath(info.getAvatarPath());
                                        user.setUserId(info.getUserId());
                                        clientFound = true;
                                    }
                                    // isAdmin is set only when the admin entry's key is the local
                                    // client id. For example, with bind "1" and one entry keyed by
                                    // the local id and marked admin, that single entry fills both
                                    // client and admin, and the loop ends at once.
                                    if (info.isAdmin()) {
                                        user.setAdminNickname(info.getNickName());
                                        adminFound = true;
                                        user.setAdmin(userId.equals(localUserId));
                                    }
                                    if (clientFound && adminFound) {
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                users.add(user);
                return statusInt == 3;
            }
        }
        return false;
    }

    /**
     * Decides whether the stored token can be used now. Only the first matching row that has a
     * token key is read. A missing row, bad JSON or a null expiry all count as expired, and so
     * does an expiry less than 10 s ahead. For example, now 1,000,000 with expire 1,005,000 is
     * expired because 1,005,000 < 1,010,000, while expire 1,050,000 allows the switch.
     */
    private void checkBoxTokenAndConnect(String switchBoxUuid, String switchBoxBind, boolean click) {
        if (switchBoxUuid == null || switchBoxBind == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        Long expire = null;
        boolean tokenExpire = true;
        Map<String, String> box = new HashMap<>();
        box.put("uuid", switchBoxUuid);
        box.put("bind", switchBoxBind);
        List<Map<String, String>> boxList = BoxDatabase.queryBox(getApplicationContext(), box);
        if (boxList != null) {
            for (Map<String, String> boxV : boxList) {
                if (boxV != null && boxV.containsKey("token")) {
                    String token = boxV.get("token");
                    if (token != null) {
                        Gson gson = new Gson();
                        BritetraBoxToken boxToken = null;
                        try {
                            boxToken = gson.fromJson(token, BritetraBoxToken.class);
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                        }
                        if (boxToken != null) {
                            expire = boxToken.getTokenExpire();
                        }
                        tokenExpire = expire == null || expire < currentTime + 10 * 1000L;
                    }
                    break;
                }
            }
        }
        // The switch goes ahead only when tokenExpire is false, which means expire is non-null, so
        // the long parameter of switchToBox is filled safely. Only a real tap asks the service for
        // a new token; observer retries just wait for the next change.
        if (!tokenExpire) {
            switchToBox(switchBoxUuid, switchBoxBind, currentTime, expire);
        } else {
            if (click) {
                startTokenService(switchBoxUuid, switchBoxBind);
            }
        }
    }

    /**
     * The show is guarded so repeated taps do not stack the dialog. The window is centered at a
     * fixed width from a dimension resource, with height wrapping the content.
     */
    private void showOfflineDialog() {
        if (offlineDialog != null && !offlineDialog.isShowing()) {
            offlineDialog.show();
            Window window = offlineDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.setLayout(getResources().getDimensionPixelSize(R.dimen.dp_259), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void dismissOfflineDialog() {
        if (offlineDialog != null && offlineDialog.isShowing()) {
            offlineDialog.dismiss();
        }
    }

    private void showMemberOfflineDialog() {
        if (memberDialog != null && !memberDialog.isShowing()) {
            memberDialog.show();
            Window window = memberDialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
                window.setLayout(getResources().getDimensionPixelSize(R.dimen.dp_259), ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void dismissMemberOfflineDialog() {
        if (memberDialog != null && memberDialog.isShowing()) {
            memberDialog.dismiss();
        }
    }

    /**
     * Makes the given box the only active one. It stops waiting for a token and cancels sync,
     * demotes every box with status 3, and marks the target 3. It then refreshes the list, records
     * the active box, and schedules a new alarm based on the token expiry. Finally it posts the
     * follow-up events and sync restart through the handler.
     */
    private void switchToBox(String switchBoxUuid, String switchBoxBind, long currentTime, long expire) {
        // Unregisters the observer first, so later changes to the watched content no longer call
        // back into the token check for a switch that is already happening.
        if (observerRegistered && boxObserver != null) {
            getContentResolver().unregisterContentObserver(boxObserver);
            observerRegistered = false;
        }
        this.switchBoxUuid = null;
        this.switchBoxBind = null;
        SyncManager.getInstance().cancelSync();
        // Each box that is active now loses its alarm and goes back to status 2 when its bind is
        // "1" or "-1", or to 1 otherwise. For example, bind "0" becomes 1.
        List<Map<String, String>> boxList = BoxDatabase.queryBoxesByField(getApplicationContext(), "status", String.valueOf(3));
        Integer requestCode;
        if (boxList != null) {
            for (Map<String, String> box : boxList) {
                if (box != null && box.containsKey("uuid")
                        && box.containsKey("bind")) {
                    String boxUuid = box.get("uuid");
                    String boxBind = box.get("bind");
                    requestCode = AlarmDbUtil.getAlarmId(boxUuid, boxBind);
                    if (requestCode != null) {
                        AlarmScheduler.cancelAlarm(getApplicationContext(), requestCode);
                    }
                    String bind = "";
                    if (box.containsKey("bind")) {
                        bind = box.get("bind");
                    }
                    Map<String, String> ubox = new HashMap<>();
                    ubox.put("uuid", boxUuid);
                    ubox.put("bind", boxBind);
                    ubox.put("status", String.valueOf(("1".equals(bind) || "-1".equals(bind)) ? 2 : 1));
                    BoxDatabase.updateBox(getApplicationContext(), ubox);
                }
            }
        }
        Map<String, String> box = new HashMap<>();
        box.put("uuid", switchBoxUuid);
        box.put("bind", switchBoxBind);
        box.put("status", String.valueOf(3));
        // The target is marked 3 only after the others are demoted, so refreshDeviceList then sees
        // exactly the new active box and sets deviceActive.
        BoxDatabase.updateBox(getApplicationContext(), box);
        refreshDeviceList();
        AlarmDbUtil.setActiveBox(getApplicationContext(), switchBoxUuid, switchBoxBind);
        requestCode = AlarmDbUtil.getAlarmId(switchBoxUuid, switchBoxBind);
        if (requestCode != null) {
            AlarmScheduler.cancelAlarm(getApplicationContext(), requestCode);
        }
        // Any old alarm for this box was cancelled above, and the new request code is saved before
        // scheduling so the next switch can cancel it.
        requestCode = AlarmScheduler.nextRequestCode();
        AlarmDbUtil.saveAlarmId(switchBoxUuid, switchBoxBind, requestCode);
        // Fires ahead of expiry by a tenth of the remaining time, capped at 60 s, passing half of
        // that lead as the final argument. For example, an hour left gives a lead of 60,000 ms, so
        // the alarm fires at expire - 60,000 with 30,000. With 300,000 ms left, the lead is 30,000
        // and the argument 15,000. An expiry already passed schedules one minute from now with
        // 30,000.
        if (expire > currentTime) {
            long delta = (expire - currentTime) / 10;
            delta = Math.min(delta, 60 * 1000L);
            AlarmScheduler.scheduleAlarm(getApplicationContext(), expire - delta, requestCode, switchBoxUuid, delta / 2);
        } else {
            AlarmScheduler.scheduleAlarm(getApplicationContext(), currentTime + 60 * 1000L, requestCode, switchBoxUuid, (60 * 1000L) / 2);
        }
        BoxDatabase.notifyBoxChanged(getApplicationContext());

        if (switchBoxUuid != null && switchBoxBind != null) {
            Map<String, String> sbox = new HashMap<>();
            sbox.put("uuid", switchBoxUuid);
            sbox.put("bind", switchBoxBind);
            List<Map<String, String>> sboxList = BoxDatabase.queryBox(getApplicationContext(), sbox);
            if (sboxList != null) {
                for (Map<String, String> sboxV : sboxList) {
                    if (sboxV != null && sboxV.containsKey("domain")) {
                        String domainV = sboxV.get("domain");
                        break;
                    }
                }
            }
        }
        // Posting runs these after the current click handling returns. They announce the bind,
        // restart sync with all three flags on, refresh data, turn LAN access off and announce it,
        // then report the box status as true.
        if (handler != null) {
            handler.post(() -> {
                EventBusUtil.post(new BoxBindEvent(true));
                LogUtil.debug("dev", "change box");
                SyncManager.getInstance().startSync(getApplicationContext(), true, true, true);
                DataRefresher.getInstance().refresh(getApplicationContext());
                LanManager.getInstance().setLanAccess(false);
                EventBusUtil.post(new LanEvent(false));
                EventBusUtil.post(new BoxStatusEvent(true));
            });
        }
        // A switch started from a list tap closes the list once the new box is in place.
        if (pendingSwitch) {
            pendingSwitch = false;
            finish();
        }
    }

    /**
     * Registers boxObserver once before starting the service, so a change the service makes right
     * away is not missed. The flag stops a second registration if this runs again before a switch
     * completes.
     */
    public void startTokenService(String switchBoxUuid, String switchBoxBind) {
        if (boxObserver != null && !observerRegistered) {
            observerRegistered = true;
            getContentResolver().registerContentObserver(DatabaseContract.ACCOUNTS_CONTENT_URI, true, boxObserver);
        }
        Intent intent = new Intent(BritetraDeviceListActivity.this, BritetraSpaceService.class);
        intent.setAction("xyz.britetra.space.action.TOKEN");
        intent.putExtra("box_uuid", switchBoxUuid);
        intent.putExtra("box_bind", switchBoxBind);
        startService(intent);
    }

    /**
     * The result is OK only when a box is active, which tells the caller whether one is available.
     */
    private void finishWithResult(boolean success) {
        Intent intent = new Intent();
        setResult(success ? RESULT_OK : RESULT_CANCELED, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1002 ||
                requestCode == 1004) && resultCode == RESULT_OK) {
            DataRefresher.getInstance().refresh(getApplicationContext());
            LanManager.getInstance().setLanAccess(false);
            EventBusUtil.post(new LanEvent(false));
            EventBusUtil.post(new BoxStatusEvent(true));
            finish();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list_main);
        init();
        bindViews();
        setListeners();
        onLayoutRefresh(false);
        setupRecyclerView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (handler != null) {
            while (handler.hasCallbacks(unlockBindClick)) {
                handler.removeCallbacks(unlockBindClick);
            }
            while (handler.hasCallbacks(unlockLoginClick)) {
                handler.removeCallbacks(unlockLoginClick);
            }
        }
        bindClickLocked = false;
        loginClickLocked = false;
        refreshDeviceList();
    }

    @Override
    public void onBackPressed() {
        if (deviceActive) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!deviceActive) {
            return keyCode == KeyEvent.KEYCODE_BACK ? true : super.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops event delivery and drops all queued runnables and messages, so unlocks and the
        // post-switch work never run on a destroyed activity; clearing handler makes the later
        // null checks skip.
        EventBusUtil.unregister(this);
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // A token that has not arrived yet is no longer waited for.
        if (observerRegistered && boxObserver != null) {
            getContentResolver().unregisterContentObserver(boxObserver);
            observerRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.back:
                    finishWithResult(deviceActive);
                    break;
                case R.id.bind_device:
                    if (!bindClickLocked) {
                        if (handler != null) {
                            while (handler.hasCallbacks(unlockBindClick)) {
                                handler.removeCallbacks(unlockBindClick);
                            }
                        }
                        bindClickLocked = true;
                        LogUpHelper.onEvent(this, "basic.click.bindDevice");
                        Intent intent = new Intent(BritetraDeviceListActivity.this, BindBoxActivity.class);
                        startActivityForResult(intent, 1002);
                        if (handler != null) {
                            handler.postDelayed(unlockBindClick, 2000);
                        } else {
                            bindClickLocked = false;
                        }
                    }
                    break;
                case R.id.login_more_devices:
                    if (!loginClickLocked) {
                        if (handler != null) {
                            while (handler.hasCallbacks(unlockLoginClick)) {
                                handler.removeCallbacks(unlockLoginClick);
                            }
                        }
                        loginClickLocked = true;
                        LogUpHelper.onEvent(this, "basic.click.loginMore");
                        Intent intent = new Intent(BritetraDeviceListActivity.this, GranteeLoginActivity.class);
                        startActivityForResult(intent, 1004);
                        if (handler != null) {
                            handler.postDelayed(unlockLoginClick, 2000);
                        } else {
                            loginClickLocked = false;
                        }
                    }
                    break;
                default:
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (observerRegistered || userAdapter == null) {
            return;
        }
        if (users != null && position >= 0 && users.size() > position) {
            BritetraUser user = users.get(position);
            if (user != null) {
                String boxUuid = user.getUuid();
                String boxBind = user.getBind();
                if (boxUuid != null && boxBind != null) {
                    Map<String, String> box = new HashMap<>();
                    box.put("uuid", boxUuid);
                    box.put("bind", boxBind);
                    List<Map<String, String>> boxList = BoxDatabase.queryBox(getApplicationContext(), box);
                    if (boxList != null && boxList.size() == 1) {
                        LogUpHelper.onEvent(this, "basic.click.switchAccount");
                        int spaceState = user.getSpaceState();
                        if (spaceState == 0) {
                            if ("1".equals(boxBind)) {
                                pendingBoxUuid = boxUuid;
                                selectedBoxBind = boxBind;
                                showOfflineDialog();
                            } else {
                                showMemberOfflineDialog();
                            }
                        } else if (spaceState == 3) {
                            finish();
                        } else {
                            // Finds the current active box, taking the first status-3 row that has
                            // uuid and bind, to compare the tapped box against.
                            List<Map<String, String>> activeBoxList = BoxDatabase.queryBoxesByField(getApplicationContext(), "status", String.valueOf(3));
                            String activeUuid = null;
                            String activeBind = null;
                            if (activeBoxList != null) {
                                for (Map<String, String> activeBox : activeBoxList) {
                                    if (activeBox != null && activeBox.containsKey("uuid") && activeBox.containsKey("bind")) {
                                        activeUuid = activeBox.get("uuid");
                                        activeBind = activeBox.get("bind");
                                        break;
                                    }
                                }
                            }
                            // With a switch pending, the tap is compared with that target;
                            // otherwise it is compared with the active box. A switch starts only
                            // if uuid or bind differs. For example, with nothing pending and
                            // active box A, tapping A does nothing and tapping B starts a switch
                            // to B.
                            if ((switchBoxUuid != null && !boxUuid.equals(switchBoxUuid)) || (switchBoxUuid == null && !boxUuid.equals(activeUuid))
                                    || (switchBoxBind != null && !boxBind.equals(switchBoxBind)) || (switchBoxBind == null && !boxBind.equals(activeBind))) {
                                pendingSwitch = true;
                                switchBoxUuid = boxUuid;
                                switchBoxBind = boxBind;
                                userAdapter.setSelectedPosition(position);
                                // Redraws only the rows on screen, so the new selection shows
                                // without rebuilding the whole list.
                                int count = deviceListView.getChildCount();
                                for (int i = 0; i < count; i++) {
                                    View child = deviceListView.getChildAt(i);
                                    if (child != null) {
                                        userAdapter.refreshItem(child, deviceListView.getChildAdapterPosition(child));
                                    }
                                }
                                // Passes click as true so an expired token makes startTokenService
                                // run and wait for a fresh one.
                                checkBoxTokenAndConnect(boxUuid, boxBind, true);
                            }
                        }
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BoxStatusChangedEvent event) {
        if (event == null) {
            return;
        }
        String boxUuid = event.getBoxUuid();
        int status = event.getStatus();
        if (users != null && boxUuid != null) {
            for (BritetraUser user : users) {
                if (user != null && boxUuid.equals(user.getUuid())) {
                    if (status != user.getSpaceState()) {
                        refreshDeviceList();
                    }
                }
            }
        }
    }

}
