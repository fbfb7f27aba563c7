/*
 * Runs the main screen: four tab fragments are swapped with hide/show transactions, an upload
 * sheet starts local pickers, and a service is started, bound and polled. Tab selection flows from
 * TabGroup through onTabSelected into switchFragment, which reuses tagged fragments or creates
 * them and stores them in the matching fields. The bound box is read from BoxDatabase into
 * deviceName, deviceUuid and deviceBind; a ContentObserver re-reads it while the activity is
 * started. MainHandler carries the service binding retries, the network-notify and user-sync
 * polling, and opening of downloaded files. The folder path is shared as UUID stacks among the
 * file tab, AlarmDbUtil, the presenter and the upload pickers.
 */
package xyz.britetra.space.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.client.android.CaptureActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.BritetraDeviceListActivity;
import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.BritetraSpaceService;
import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.callback.SpaceCallback;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.event.BoxBindEvent;
import xyz.britetra.space.event.DeviceInfoRefreshEvent;
import xyz.britetra.space.event.FileDownloadEvent;
import xyz.britetra.space.event.FeedbackRequestEvent;
import xyz.britetra.space.event.VersionCheckEvent;
import xyz.britetra.space.fragment.main.TabCircleFragment;
import xyz.britetra.space.fragment.main.TabFileFragment;
import xyz.britetra.space.fragment.main.TabHomeFragment;
import xyz.britetra.space.fragment.main.TabMineFragment;
import xyz.britetra.space.presenter.MainPresenter;
import xyz.britetra.space.sync.SyncManager;
import xyz.britetra.space.ui.authorization.GranterLoginActivity;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.DisplayHelper;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.file.FileOpener;
import xyz.britetra.space.util.VersionUtils;
import xyz.britetra.space.view.BottomDialog;
import xyz.britetra.space.view.TabGroup;
import xyz.britetra.space.view.TabImageView;
import xyz.britetra.space.view.dialog.folder.FolderListView;

/**
 * Main screen with four tabs. It binds to BritetraSpaceService, tracks the bound device and runs the
 * network-notify and user-sync polling through MainHandler.
 */
public class BritetraMainActivity extends AbsActivity<MainPresenter.HomeView, MainPresenter>
    implements MainPresenter.HomeView, SpaceCallback, FolderListView.FolderSelectCallback, FolderListView.FolderPathCallback {
    /**
     * Tag for this class's debug log lines, including the device-change and scan-result messages.
     */
    public static final String TAG = BritetraMainActivity.class.getSimpleName();

    /**
     * Message codes handled by MainHandler; a successful BIND_SERVICE leads to INIT_SUB_MODULES,
     * while NOTIFY_NETWORK and SYNC_USER_INFO schedule their own next run.
     */
    private static final int HANDLER_MSG_BIND_SERVICE = 1;
    private static final int HANDLER_MSG_INIT_SUB_MODULES = 2;
    private static final int HANDLER_MSG_OPEN_FILE = 3;
    private static final int HANDLER_MSG_NOTIFY_NETWORK = 4;
    private static final int HANDLER_MSG_SYNC_USER_INFO = 5;

    private RelativeLayout navigationLayout;
    private TabHomeFragment homeFragment;
    private TabFileFragment fileFragment;
    private TabCircleFragment circleFragment;
    private TabMineFragment mineFragment;
    private TabGroup tabManager;
    private FragmentManager fragmentManager;
    private TabImageView homeTab;
    private TabImageView fileTab;
    private TabImageView circleTab;
    private TabImageView mineTab;
    private ImageView uploadButton;
    private Dialog uploadDialog;
    private TextView locationText;
    private FolderListView folderListView;
    /**
     * Set by the folder dialog callbacks and read by the file tab through getNewFolderUuids;
     * clearNewFolderUuids resets it to null.
     */
    private List<UUID> newFolderUuids;
    private Dialog questionnaireDialog;
    private TextView questionnaireContent;
    private Button writeNowButton;
    private Button cancelButton;
    /**
     * True once bindService has returned true; onDestroy unbinds only when it is set.
     */
    private boolean serviceBound;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onDestroy; INIT_SUB_MODULES keeps
     * polling until it is non-null.
     */
    private BritetraSpaceService.ServiceBinder boundService;
    private MainHandler handler;
    /**
     * Kept so that request 8 in onActivityResult can open the same file after the permission flow.
     */
    private String pendingFilePath;
    /**
     * All three device fields stay null when refreshDevice finds no box with status 3; several
     * checks need all three to be non-null.
     */
    private String deviceName = null;
    private String deviceUuid = null;
    private String deviceBind = null;
    private ContentObserver contentObserver;
    /**
     * Prevents onStart from registering the same observer twice; onStop clears it when it
     * unregisters.
     */
    private boolean observerRegistered;
    private float touchStartY;
    /**
     * Passed negated to presenter.syncUserInfo; set on a successful sync and cleared on a failed
     * one.
     */
    private boolean syncing;
    // Tab ids: 1000 home, 2000 file, 3000 circle, 4000 mine
    private int currentTabId = 0;
    /**
     * One-shot target for the file tab, set by selectTab and cleared by switchFragment after any
     * switch to "tab_file".
     */
    private String fileTarget = null;
    private String mediaTypeKey = "mediaType";
    /**
     * Time of the last back press that showed the exit toast, compared against a 2000 ms window in
     * onKeyDown.
     */
    private long lastBackPressTime = 0L;
    /**
     * Blocks repeated scanner launches until scanResetTask runs 2000 ms later or onStart clears
     * it.
     */
    private boolean scanning = false;
    private Runnable scanResetTask = () -> {
        scanning = false;
    };

    @Override
    public MainPresenter createPresenter() {
        return new MainPresenter();
    }

    @Override
    public void initView() {
        // Views and the tab group are built here; the dialog views used by initEvent are inflated
        // in initData.
        setContentView(R.layout.activity_britetra_main_layout);

        navigationLayout = findViewById(R.id.layout_navigation);
        homeTab = findViewById(R.id.tab_image_home);
        circleTab = findViewById(R.id.tab_image_circle);
        fileTab = findViewById(R.id.tab_image_file);
        mineTab = findViewById(R.id.tab_image_mine);
        uploadButton = findViewById(R.id.btn_upload);
        tabManager = new TabGroup();
        // Each tab gets a selected and a normal drawable plus a label; the listener sends every
        // selection to onTabSelected, and the file target comes from fileTarget, not from the
        // listener.
        tabManager.addTab(homeTab, R.drawable.icon_homepage_selected, R.drawable.icon_homepage_normal, "首页");
        tabManager.addTab(fileTab, R.drawable.icon_file_selected, R.drawable.icon_file_normal, "文件");
        tabManager.addTab(circleTab, R.drawable.icon_home_gallery_selected, R.drawable.icon_home_gallery_normal, "图片");
        tabManager.addTab(mineTab, R.drawable.icon_mine_selected_v2, R.drawable.icon_mine_normal_v2, "我的");
        tabManager.setListener(viewId -> onTabSelected(viewId, null));
        // Tabs the fragment manager restored with the activity are held like those createFragment
        // makes.
        fragmentManager = getSupportFragmentManager();
        homeFragment = (TabHomeFragment) fragmentManager.findFragmentByTag("tab_home");
        fileFragment = (TabFileFragment) fragmentManager.findFragmentByTag("tab_file");
        circleFragment = (TabCircleFragment) fragmentManager.findFragmentByTag("tab_circle");
        mineFragment = (TabMineFragment) fragmentManager.findFragmentByTag("tab_mine");
        tabManager.selectTabById(homeTab.getId());
        AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    }

    @Override
    public void initEvent() {
        // The upload click is logged before the bottom sheet opens.
        uploadButton.setOnClickListener(v -> {
            LogUpHelper.onEvent(this, "file.click.upload");
            showUploadDialog();
        });
        // writeNowButton and cancelButton are inflated in initData, so that method must have run
        // before these listeners are set, or this throws a NullPointerException.
        writeNowButton.setOnClickListener(v -> {
            dismissQuestionnaire();
            openTrialFeedback();
        });
        // Cancel closes the dialog and also finishes the activity when the presenter reports
        // questionnaires.
        cancelButton.setOnClickListener(v -> {
            dismissQuestionnaire();
            if (presenter != null && presenter.hasQuestionnaires()) {
                finish();
            }
        });
        if (presenter != null) {
            // First load passes false; the FeedbackRequestEvent handler repeats the load with
            // true.
            presenter.loadQuestionnaires(1, false);
        }
    }

    @Override
    protected void onInitFinished() {
        super.onInitFinished();
        // The service is started with the LAUNCH action, separately from the binding that initData
        // queues on the handler.
        startSpaceService();
        // A complete device record marks that box active; otherwise the device list opens on top
        // of this activity, which stays alive.
        refreshDevice();
        if (deviceName != null && deviceUuid != null && deviceBind != null) {
            AlarmDbUtil.setActiveBox(getApplicationContext(), deviceUuid, deviceBind);
        } else {
            Intent intent = new Intent(this, BritetraDeviceListActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void initViewData() {
        // The app version check is triggered indirectly: the posted VersionCheckEvent reaches
        // onEvent(VersionCheckEvent), which calls checkAppVersion(false) when this activity is
        // registered with EventBus.
        presenter.fetchBoxVersion();
        presenter.checkBoxVersion();
        EventBusUtil.post(new VersionCheckEvent(false));
        // Two font runs are built: the first part in dark grey and the second in blue;
        // Html.fromHtml turns the font tags into colour spans.
        String spanTxt = "<font color='#333333'>" + getString(R.string.trial_feedback_questionnaire_content_part_1)
            + "</font><font color='#337aff'>" + getString(R.string.trial_feedback_questionnaire_content_part_2) + "</font>";
        questionnaireContent.setText(Html.fromHtml(spanTxt));
    }

    @Override
    public void initData() {
        EventBusUtil.post(new BoxBindEvent(false));
        SyncManager.getInstance().init(getApplicationContext());
        syncing = false;
        // The handler must exist before the ContentObserver, which delivers onChange on it, and
        // before the bind message is sent.
        handler = new MainHandler(this);
        EventBusUtil.register(this);
        serviceBound = false;
        // Binding goes through the handler, so a failed bindService is retried every 2000 ms.
        handler.sendEmptyMessage(HANDLER_MSG_BIND_SERVICE);
        // Registered only in onStart with a complete device; each database change re-reads the
        // bound box, re-activates it and asks the mine tab to update its transfer icons with true.
        contentObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                super.onChange(selfChange, uri);
                refreshDevice();
                if (deviceName != null && deviceUuid != null && deviceBind != null) {
                    AlarmDbUtil.setActiveBox(getApplicationContext(), deviceUuid, deviceBind);
                }
                if (mineFragment != null) {
                    mineFragment.updateTransferIcons(true);
                }
            }
        };
        // Both callbacks are pushed here and popped in onDestroy, so the folder view calls back
        // into this activity until then.
        folderListView = new FolderListView(BritetraMainActivity.this);
        folderListView.pushCallback(this);
        folderListView.pushPathCallback(this);

        // Inflated once; the coloured text is filled in by initViewData.
        View questionnaireDialogView = LayoutInflater.from(this).inflate(R.layout.questionnaire_dialog, null);
        questionnaireContent = questionnaireDialogView.findViewById(R.id.questionnaire_content);
        writeNowButton = questionnaireDialogView.findViewById(R.id.write_now);
        cancelButton = questionnaireDialogView.findViewById(R.id.dialog_cancel);

        questionnaireDialog = new Dialog(BritetraMainActivity.this, R.style.BritetraDialog);
        // Not cancelable, so only the two buttons close it.
        questionnaireDialog.setCancelable(false);
        questionnaireDialog.setContentView(questionnaireDialogView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BritetraSpaceApplication.setCurrentActivity(this);
        handleIntent(getIntent());
        // Seven days in milliseconds
        BoxDatabase.scheduleCleanup(getApplicationContext(), 604800000L);
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 4 is the one onRequestPermissionsResult checks.
        VersionUtils.checkAndRequestPermissions(this, permissionList.toArray(new String[0]), 4);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running instance goes through the same handling as the one in
        // onCreate.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
    }

    /**
     * Maps the view id to a fragment tag, a tab id (1000 to 4000) and a status bar colour. The
     * file tab passes the pending fileTarget, and when its fragment already exists it refreshes
     * the current depth instead of setting the colour. The circle tab leaves the status bar as it
     * is.
     */
    private void onTabSelected(int id, String data) {
        if (id == homeTab.getId()) {
            LogUpHelper.onEvent(BritetraMainActivity.this, "home.click.homeTab");
            switchFragment("tab_home", null);
            setCurrentTabId(1000);
            StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_fff5f6fa), this);
        } else if (id == fileTab.getId()) {
            LogUpHelper.onEvent(BritetraMainActivity.this, "home.click.fileTab");
            switchFragment("tab_file", fileTarget);
            setCurrentTabId(2000);
            if (fileFragment == null) {
                StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_fff5f6fa), this);
            } else {
                fileFragment.refreshCurrentDepth();
            }
        } else if (id == circleTab.getId()) {
            LogUpHelper.onEvent(BritetraMainActivity.this, "home.click.photoTab");
            switchFragment("tab_circle", null);
            setCurrentTabId(3000);
        } else if (id == mineTab.getId()) {
            LogUpHelper.onEvent(BritetraMainActivity.this, "home.click.mineTab");
            if (mineFragment != null) {
                // The tab selection passes false to the mine fragment's transfer icons; the
                // ContentObserver passes true.
                mineFragment.updateTransferIcons(false);
            }
            switchFragment("tab_mine", null);
            setCurrentTabId(4000);
            StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_fff5f6fa), this);
        }
    }

    /**
     * Every transaction hides all fragments and then shows or adds the one for the tag.
     * commitNowAllowingStateLoss makes the fragment attached by the time this returns, and
     * tolerates running after state is saved. Each call replaces the arguments with "from" =
     * target, which may be null.
     */
    private void switchFragment(String tag, String target) {
        // Fetched lazily in case initView has not run yet.
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        List<Fragment> fragments = fragmentManager.getFragments();
        // Every fragment the manager holds is hidden, whether or not it is one of the four tabs.
        for (Fragment existing : fragments) {
            fragmentTransaction.hide(existing);
        }
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            // createFragment also stores the new instance in the matching field, so later calls
            // find it through both the tag and the field.
            fragment = createFragment(tag);
        }
        Bundle bundle = new Bundle();
        bundle.putString("from", target);
        if (fragment != null) {
            fragment.setArguments(bundle);
            if (fragment.isAdded()) {
                fragmentTransaction.show(fragment);
                // Only an already-added fragment is notified here; a newly added one gets the
                // target only through its "from" argument.
                notifyFileFragmentSwitched(tag, target);
            } else {
                fragmentTransaction.add(R.id.fg_container, fragment, tag);
            }
            // Nothing is committed when the tag is unknown and createFragment returns null.
            fragmentTransaction.commitNowAllowingStateLoss();
        }
        // Clearing here means a later plain tap on the file tab passes a null target.
        if ("tab_file".equals(tag)) {
            fileTarget = null;
        }
    }

    /**
     * Unknown tags return null and store nothing.
     */
    private Fragment createFragment(String tag) {
        Fragment fragment;
        switch (tag) {
            case "tab_home":
                fragment = homeFragment = new TabHomeFragment();
                break;
            case "tab_file":
                fragment = fileFragment = new TabFileFragment();
                break;
            case "tab_circle":
                fragment = circleFragment = new TabCircleFragment();
                break;
            case "tab_mine":
                fragment = mineFragment = new TabMineFragment();
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    /**
     * Only "tab_file" reacts: the target is set first, then the fragment is asked to handle it.
     */
    private void notifyFileFragmentSwitched(String tag, String target) {
        if (tag == null) {
            return;
        }
        switch (tag) {
            case "tab_file":
                if (fileFragment != null) {
                    fileFragment.setFileTarget(target);
                    fileFragment.handleFileTarget();
                }
                break;
            default:
        }
    }

    /**
     * The sheet is built once and reused; each call refreshes the upload stack and the location
     * text.
     */
    private void showUploadDialog() {
        if (uploadDialog == null) {
            uploadDialog = new BottomDialog(this);
            View view = View.inflate(this, R.layout.layout_upload_dialog, null);
            uploadDialog.setContentView(view);
            LinearLayout uploadGallery = view.findViewById(R.id.upload_layout_gallery);
            LinearLayout uploadVideo = view.findViewById(R.id.upload_layout_video);
            LinearLayout uploadDocument = view.findViewById(R.id.upload_layout_document);
            LinearLayout uploadMkdir = view.findViewById(R.id.upload_layout_mkdir);
            LinearLayout uploadLocation = view.findViewById(R.id.upload_layout_location);
            ImageView exitButton = view.findViewById(R.id.btn_exit);
            locationText = view.findViewById(R.id.tv_location);
            uploadGallery.setOnClickListener(uploadItemClickListener);
            uploadVideo.setOnClickListener(uploadItemClickListener);
            uploadDocument.setOnClickListener(uploadItemClickListener);
            uploadMkdir.setOnClickListener(uploadItemClickListener);
            uploadLocation.setOnClickListener(uploadItemClickListener);
            exitButton.setOnClickListener(uploadItemClickListener);
        }
        // The file tab's path becomes the upload stack; dismissUploadDialog resets it to null.
        ArrayStack<UUID> uuidStack = getUploadUuidStack();
        AlarmDbUtil.setUploadUuidStack(uuidStack);
        if (locationText != null) {
            // Passing true builds the label from the file tab's path, which also hands that stack
            // to the presenter for the picker intents.
            locationText.setText(buildLocationText(getString(R.string.my_space), "/", true));
        }
        uploadDialog.show();
    }

    private void dismissUploadDialog() {
        AlarmDbUtil.setUploadUuidStack(null);
        if (uploadDialog != null) {
            uploadDialog.dismiss();
        }
    }

    /**
     * Picks the file tab's path (upload) or getUuidStack, hands it to the presenter and appends
     * the separator and title for each UUID with a known title. For a two-entry stack whose titles
     * are "Docs" and "Work", with "/" as the separator, the result is the space label followed by
     * "/Docs/Work".
     */
    private String buildLocationText(String spaceString, String separator, boolean upload) {
        StringBuilder stringBuilder = new StringBuilder(spaceString);
        ArrayStack<UUID> uuidStack;
        if (upload) {
            uuidStack = getUploadUuidStack();
        } else {
            uuidStack = getUuidStack();
        }
        if (presenter != null) {
            presenter.setUuidStack(uuidStack);
        }
        Map<String, String> uuidTitleMap = AlarmDbUtil.getUuidTitleMap();
        // With no title map, no stack, or a stack of one entry, only the space label is returned.
        if (uuidTitleMap != null && uuidStack != null && uuidStack.size() > 1) {
            for (UUID uuid : uuidStack) {
                if (uuid != null) {
                    if (uuidTitleMap.containsKey(uuid.toString())) {
                        stringBuilder.append(separator).append(uuidTitleMap.get(uuid.toString()));
                    } else if (!"00000000-0000-0000-0000-000000000000".equals(uuid.toString())) {
                        stringBuilder.append(separator);
                    }
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Serialises the presenter's stack, last set by buildLocationText, to JSON; the TypeToken
     * keeps the generic UUID type. Pickers get mediaType 1, 2 or 3 and an empty "path" when there
     * is no stack.
     */
    private View.OnClickListener uploadItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ArrayStack<UUID> uuidStack = null;
            if (presenter != null) {
                uuidStack = presenter.getUuidStack();
            }
            String uuidStackStr = null;
            if (uuidStack != null) {
                uuidStackStr = new Gson().toJson(uuidStack, new TypeToken<ArrayStack<UUID>>() {
                }.getType());
            }
            switch (v.getId()) {
                case R.id.upload_layout_gallery:
                    LogUpHelper.onEvent(BritetraMainActivity.this, "file.click.picUpload");
                    Intent intent = new Intent(BritetraMainActivity.this, LocalAlbumListActivity.class);
                    intent.putExtra(mediaTypeKey, 1);
                    intent.putExtra("path", uuidStackStr == null ? "" : uuidStackStr);
                    startActivity(intent);
                    dismissUploadDialog();
                    break;
                case R.id.upload_layout_video:
                    LogUpHelper.onEvent(BritetraMainActivity.this, "file.click.videoUpload");
                    intent = new Intent(BritetraMainActivity.this, LocalMediaSelectActivity.class);
                    intent.putExtra(mediaTypeKey, 2);
                    intent.putExtra("path", uuidStackStr == null ? "" : uuidStackStr);
                    startActivity(intent);
                    dismissUploadDialog();
                    break;
                case R.id.upload_layout_document:
                    LogUpHelper.onEvent(BritetraMainActivity.this, "file.click.fileUpload");
                    intent = new Intent(BritetraMainActivity.this, LocalMediaSelectActivity.class);
                    intent.putExtra(mediaTypeKey, 3);
                    intent.putExtra("path", uuidStackStr == null ? "" : uuidStackStr);
                    startActivity(intent);
                    dismissUploadDialog();
                    break;
                case R.id.upload_layout_location:
                    LogUpHelper.onEvent(BritetraMainActivity.this, "file.click.switchPath");
                    // The folder picker opens over the sheet, which stays open; the choice returns
                    // through onConfirm with a null isCopy.
                    folderListView.show(null);
                    break;
                case R.id.upload_layout_mkdir:
                    // A path of five or more entries refuses a new folder and shows a toast
                    // instead.
                    if (uuidStack != null && uuidStack.size() >= 5) {
                        showToast(R.string.new_folder_exceed_layers);
                    } else {
                        LogUpHelper.onEvent(BritetraMainActivity.this, "file.click.newFolder");
                        showNewFolderDialog();
                    }
                    break;
                case R.id.btn_exit:
                    dismissUploadDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private void showNewFolderDialog() {
        folderListView.showNewFolderDialog(false);
    }

    /**
     * Null while the file tab has not been created; otherwise the result of AlarmDbUtil.copyStack
     * on the tab's stack.
     */
    public ArrayStack<UUID> getUploadUuidStack() {
        ArrayStack<UUID> uuidStack = null;
        if (fileFragment != null) {
            uuidStack = AlarmDbUtil.copyStack(fileFragment.getUuidStack());
        }
        return uuidStack;
    }

    /**
     * Returns null for a null UUID string, a missing map or an unknown key.
     */
    public String getFolderTitle(String uuidString) {
        Map<String, String> uuidTitleMap = AlarmDbUtil.getUuidTitleMap();
        String folderTitle = null;
        if (uuidString != null && uuidTitleMap != null) {
            if (uuidTitleMap.containsKey(uuidString)) {
                folderTitle = uuidTitleMap.get(uuidString);
            }
        }
        return folderTitle;
    }

    public void putFolderTitle(String uuidString, String title) {
        Map<String, String> uuidTitleMap = AlarmDbUtil.getUuidTitleMap();
        if (uuidTitleMap == null) {
            uuidTitleMap = new HashMap<>();
        }
        uuidTitleMap.put(uuidString, title);
    }

    /**
     * Auth errors are handed to the service with the TOKEN action.
     */
    @Override
    public void onAuthError() {
        Intent intent = new Intent(this, BritetraSpaceService.class);
        intent.setAction("xyz.britetra.space.action.TOKEN");
        startService(intent);
    }

    /**
     * For the file tab the target is stored before the tab is selected, so the selection's
     * switchFragment can pick it up; unknown tags do nothing.
     */
    public void selectTab(@NonNull String tag, @Nullable String target) {
        switch (tag) {
            case "tab_home":
                tabManager.selectTabById(homeTab.getId());
                break;
            case "tab_circle":
                tabManager.selectTabById(circleTab.getId());
                break;
            case "tab_file":
                fileTarget = target;
                tabManager.selectTabById(fileTab.getId());
                break;
            case "tab_mine":
                tabManager.selectTabById(mineTab.getId());
                break;
            default:
        }
    }

    /**
     * Launches the scanner with request code 7 in QR mode at full screen size. The flag is cleared
     * 2000 ms later by scanResetTask, at once when there is no handler, or by onStart.
     */
    public void startScan() {
        if (!scanning) {
            scanning = true;
            LogUpHelper.onPageStart("home.scan");
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.setAction("com.google.zxing.client.android.SCAN");
            intent.putExtra("SCAN_WIDTH", DisplayHelper.getScreenWidth(getApplicationContext()));
            intent.putExtra("SCAN_HEIGHT", DisplayHelper.getScreenHeight(getApplicationContext()));
            intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            intent.putExtra("function", 1);
            intent.putExtra("immediate", false);
            startActivityForResult(intent, 7);
            if (handler != null) {
                handler.postDelayed(scanResetTask, 2000L);
            } else {
                scanning = false;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Request 7 ends the scan page log and, on RESULT_OK with a SCAN_RESULT extra, opens
        // GranterLoginActivity with that code as "platform_key". Request 8 re-checks permission
        // with false and opens the pending file.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 7:
                LogUpHelper.onPageEnd("home.scan");
                if (resultCode == RESULT_OK) {
                    if (data == null || data.getExtras() == null) {
                        return;
                    }
                    String qrCode = data.getExtras().getString("SCAN_RESULT");
                    LogUtil.debug(TAG, "qr code result is null: " + (qrCode == null));
                    if (qrCode != null) {
                        Intent intent = new Intent(this, GranterLoginActivity.class);
                        intent.putExtra("platform_key", qrCode);
                        startActivity(intent);
                    }
                }
                break;
            case 8:
                if (VersionUtils.checkPermission(this, false)) {
                    FileOpener.openFile(this, pendingFilePath);
                }
                break;
            default:
        }
    }

    /**
     * Only the file tab (2000) and the circle tab (3000) can consume back; home, mine and an unset
     * tab id return false.
     */
    private boolean consumeBackPress() {
        switch (currentTabId) {
            case 2000:
                if (fileFragment != null && fileFragment.handleBack()) {
                    return true;
                }
                break;
            case 3000:
                return circleFragment != null && circleFragment.handleBack();
            default:
        }
        return false;
    }

    public void openFileSearch() {
        Intent intent = new Intent(this, FileSearchActivity.class);
        startActivity(intent);
    }

    /**
     * INVISIBLE keeps the bar's space in the layout, unlike GONE.
     */
    public void setNavigationVisible(boolean visible) {
        if (navigationLayout != null) {
            navigationLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * New folder UUIDs are stored and the file tab is told first. A confirmation with a null
     * isCopy is the upload location choice: the stack is stored and the label is rebuilt from
     * getUuidStack. A non-null isCopy runs consumeBackPress and ignores its result.
     */
    @Override
    public void onConfirm(boolean isConfirm, UUID selectUUID, Boolean isCopy, ArrayStack<UUID> uuids, List<UUID> newFolderUUIDs) {
        newFolderUuids = newFolderUUIDs;
        if (newFolderUuids != null && fileFragment != null) {
            fileFragment.addNewFolders();
        }
        if (isConfirm) {
            if (isCopy == null) {
                AlarmDbUtil.setUploadUuidStack(uuids);
                if (locationText != null) {
                    locationText.setText(buildLocationText(getString(R.string.my_space), "/", false));
                }
            } else {
                consumeBackPress();
            }
        }
    }

    public void onBottomBarVisibilityChanged(boolean visible) {
    }

    /**
     * Shows or hides the upload button of the file tab.
     */
    public void setFileActionVisible(boolean visible) {
        if (uploadButton != null) {
            uploadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshFileTab() {
        if (fileFragment != null) {
            fileFragment.refreshAllFragments();
        }
    }

    /**
     * Opens folder uuid, one of the folders on the file tab's path, cutting the path back to it.
     */
    public void setParentUuid(UUID uuid) {
        // Pops until uuid is on top; the contains check ensures the loop ends. For a stack ending
        // with A, B, C and uuid A, C and B are popped. fileFragment is non-null here because
        // getUploadUuidStack returns null without it.
        ArrayStack<UUID> uuidStack = getUploadUuidStack();
        if (uuidStack != null && uuid != null && uuidStack.contains(uuid)) {
            while (!uuid.equals(uuidStack.peek())) {
                uuidStack.pop();
            }
            fileFragment.setUuidStack(uuidStack);
        }
    }

    /**
     * Shown only if not already showing; the window gravity and its width of dp_259 with wrapped
     * height are applied after show().
     */
    private void showQuestionnaire() {
        if (questionnaireDialog != null) {
            if (!questionnaireDialog.isShowing()) {
                questionnaireDialog.show();
                Window window = questionnaireDialog.getWindow();
                if (window != null) {
                    window.setGravity(Gravity.CENTER);
                    window.setLayout(getResources().getDimensionPixelSize(R.dimen.dp_259), LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            }
        }
    }

    private void dismissQuestionnaire() {
        if (questionnaireDialog != null && questionnaireDialog.isShowing()) {
            questionnaireDialog.dismiss();
        }
    }

    /**
     * Also started by the questionnaire's write-now button.
     */
    public void openTrialFeedback() {
        LogUpHelper.onEvent(BritetraMainActivity.this, "mine.click.viewTrialfeedback");
        Intent intent = new Intent(BritetraMainActivity.this, TrialFeedbackActivity.class);
        startActivity(intent);
    }

    @Override
    public void showQuestionnaireCount(int count) {
        // Zero or negative counts do nothing; positive counts are posted through the handler,
        // which runs on the looper that was current when initData created it.
        if (handler != null && count > 0) {
            handler.post(() -> {
                showQuestionnaire();
                if (homeFragment != null) {
                    homeFragment.setTrialFeedbackCount(count);
                }
                if (mineFragment != null) {
                    mineFragment.setTrialFeedbackCount(count);
                }
            });
        }
    }

    /**
     * True only means the bind request was accepted; the binder arrives later in
     * onServiceConnected.
     */
    private boolean bindSpaceService() {
        Intent intent = new Intent(BritetraMainActivity.this, BritetraSpaceService.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        return serviceBound;
    }

    private void startSpaceService() {
        Intent intent = new Intent(BritetraMainActivity.this, BritetraSpaceService.class);
        intent.setAction("xyz.britetra.space.action.LAUNCH");
        startService(intent);
    }

    /**
     * Marks devices offline, then reads boxes with status 3 and takes the first non-null row;
     * missing keys become empty strings. A row matching the fields that are already set is just
     * stored. A different row is logged, refreshes the file tab and replaces the fields. A list of
     * only null rows keeps the old values; a null or empty list clears all three to null.
     */
    private void refreshDevice() {
        LogUtil.debug("zfy", "initDevice()");
        BoxDatabase.updateDeviceOnline(getApplicationContext(), false);
        List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(getApplicationContext(), "status", String.valueOf(3));
        if (boxValues != null && boxValues.size() > 0) {
            // Only the first non-null bound box is taken into account
            for (Map<String, String> boxValue : boxValues) {
                if (boxValue == null) {
                    continue;
                }
                String deviceName = "";
                if (boxValue.containsKey("name")) {
                    deviceName = boxValue.get("name");
                }
                String deviceUuid = "";
                if (boxValue.containsKey("uuid")) {
                    deviceUuid = boxValue.get("uuid");
                }
                String deviceBind = "";
                if (boxValue.containsKey("bind")) {
                    deviceBind = boxValue.get("bind");
                }
                if ((this.deviceName == null || this.deviceName.equals(deviceName))
                        && (this.deviceUuid == null || this.deviceUuid.equals(deviceUuid))
                        && (this.deviceBind == null || this.deviceBind.equals(deviceBind))) {
                    this.deviceName = deviceName;
                    this.deviceUuid = deviceUuid;
                    this.deviceBind = deviceBind;
                    return;
                }
                LogUtil.debug(TAG, "device change, old name: " + this.deviceName + ", uuid: " + this.deviceUuid
                    + "; new name: " + deviceName + ", uuid: " + deviceUuid);
                if (fileFragment != null) {
                    fileFragment.refreshAllFragments();
                }
                this.deviceName = deviceName;
                this.deviceUuid = deviceUuid;
                this.deviceBind = deviceBind;
                return;
            }
            return;
        }
        deviceName = null;
        deviceUuid = null;
        deviceBind = null;
    }

    /**
     * The binder is accepted only when it is the service's own ServiceBinder type.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof BritetraSpaceService.ServiceBinder) {
                boundService = (BritetraSpaceService.ServiceBinder) service;
                serviceBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService, so serviceBound is left as it is.
            boundService = null;
            if (handler != null) {
                // Rebinding goes back through BIND_SERVICE after 2000 ms, which calls bindService
                // again.
                handler.sendEmptyMessageDelayed(HANDLER_MSG_BIND_SERVICE, 2000L);
            }
        }
    };

    /**
     * The path is kept so request 8 can reopen it; the file opens now only if
     * checkPermission(true) reports access.
     */
    private void openDownloadedFile(String filePath) {
        pendingFilePath = filePath;
        if (VersionUtils.checkPermission(this, true)) {
            FileOpener.openFile(this, pendingFilePath);
        }
    }

    @Override
    public void onFolderCreated(UUID uuid) {
        if (uuid != null) {
            // Replaces any earlier list with one holding just the created folder.
            newFolderUuids = new ArrayList<>();
            newFolderUuids.add(uuid);
            if (fileFragment != null) {
                fileFragment.addNewFolders();
            }
        }
    }

    @Override
    public void updatePath(ArrayStack<UUID> uuidStack) {
        // Closes the sheet and switches to the file tab with target "file_all" before passing the
        // new path to the fragment.
        dismissUploadDialog();
        selectTab("tab_file", "file_all");
        if (fileFragment != null) {
            fileFragment.setUuidStack(uuidStack);
        }
    }

    @Override
    public void addFolderToPath(UUID parentUUID, String folderName, String folderUuid) {
        if (parentUUID != null) {
            // The list holds the parent UUID, while the fragment gets the new folder's name and
            // UUID.
            newFolderUuids = new ArrayList<>();
            newFolderUuids.add(parentUUID);
            if (fileFragment != null) {
                fileFragment.addNewFolder(folderName, folderUuid);
            }
        }
    }

    @Override
    public ArrayStack<UUID> getUuidStack() {
        ArrayStack<UUID> uuidStackCopy = null;
        // The stack from AlarmDbUtil comes first, then the file tab's; the result is null when
        // both are missing.
        ArrayStack<UUID> uuidStack = AlarmDbUtil.getCurrentUuidStack();
        if (uuidStack != null) {
            uuidStackCopy = AlarmDbUtil.copyStack(uuidStack);
        } else if (fileFragment != null) {
            uuidStackCopy = AlarmDbUtil.copyStack(fileFragment.getUuidStack());
        }
        return uuidStackCopy;
    }

    public List<UUID> getNewFolderUuids() {
        return newFolderUuids;
    }

    public void clearNewFolderUuids() {
        newFolderUuids = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from the scanner lands here, so any pending reset is removed and the flag is
        // cleared at once.
        if (handler != null) {
            while (handler.hasCallbacks(scanResetTask)) {
                handler.removeCallbacks(scanResetTask);
            }
        }
        scanning = false;
        EventBusUtil.post(new DeviceInfoRefreshEvent());
        // The device-dependent refresh runs only with a complete device, and so does the start of
        // observer and polling.
        if (deviceName != null && deviceUuid != null && deviceBind != null) {
            if (homeFragment != null) {
                homeFragment.setDeviceName(deviceName);
            }
            if (locationText != null) {
                locationText.setText(buildLocationText(getString(R.string.my_space), "/", false));
            }
            switch (currentTabId) {
                case 1000:
                    StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_fff5f6fa), this);
                    break;
                case 2000:
                    if (fileFragment == null) {
                        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_fff5f6fa), this);
                    } else {
                        fileFragment.refreshCurrentDepth();
                    }
                    break;
                case 4000:
                    StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_fff5f6fa), this);
                    break;
                default:
            }
            if (contentObserver != null && !observerRegistered) {
                observerRegistered = true;
                getContentResolver().registerContentObserver(DatabaseContract.CONTENT_URI, true, contentObserver);
            }
            if (handler != null) {
                // Queued copies are removed before sending, so each polling chain has one pending
                // message after onStart.
                while (handler.hasMessages(HANDLER_MSG_NOTIFY_NETWORK)) {
                    handler.removeMessages(HANDLER_MSG_NOTIFY_NETWORK);
                }
                handler.sendEmptyMessage(HANDLER_MSG_NOTIFY_NETWORK);
                while (handler.hasMessages(HANDLER_MSG_SYNC_USER_INFO)) {
                    handler.removeMessages(HANDLER_MSG_SYNC_USER_INFO);
                }
                handler.sendEmptyMessage(HANDLER_MSG_SYNC_USER_INFO);
            }
        }
    }

    @Override
    protected void onStop() {
        // Only the observer is removed; the polling messages keep running until onDestroy clears
        // the handler.
        if (observerRegistered && contentObserver != null) {
            getContentResolver().unregisterContentObserver(contentObserver);
            observerRegistered = false;
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back falls to the default handling only when the file or circle tab does not consume it.
        if (!consumeBackPress()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pops the callbacks pushed in initData so the folder view no longer calls into this
        // activity.
        if (folderListView != null) {
            folderListView.popPathCallback();
            folderListView.popCallback();
            folderListView = null;
        }
        if (serviceBound) {
            // The service callback is unregistered before unbinding; unbind errors are printed,
            // and the finally block clears the binder either way.
            if (boundService != null) {
                boundService.unregisterCallback();
            }
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                boundService = null;
            }
            serviceBound = false;
        }
        EventBusUtil.unregister(this);
        if (handler != null) {
            // Removes every pending message and scanResetTask; later paths check handler for null.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to the file or circle tab. Otherwise the first press shows the exit
        // toast and records the time, and a second press within 2000 ms reaches super. With
        // presses at 0 and 1500 ms the app exits; at 0 and 2500 ms the toast shows again.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (consumeBackPress()) {
                return true;
            } else {
                if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
                    ToastUtil.showTextToast("再按一次退出应用");
                    lastBackPressTime = System.currentTimeMillis();
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records the y of each down event; every event is passed on to super.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                if (touchStartY - y > 50.0F && uploadButton.getVisibility() == View.VISIBLE) {
                }
                if (y - touchStartY > 50.0F && uploadButton.getVisibility() == View.VISIBLE) {
                }
                break;
            default:
        }
        return super.dispatchTouchEvent(ev);
    }

    public int getCurrentTabId() {
        return currentTabId;
    }

    @Override
    public int getSelectedCount() {
        // -1 unless the file tab is showing and its fragment exists.
        int count = -1;
        if (currentTabId == 2000 && fileFragment != null) {
            count = fileFragment.getCurrentFileCount();
        }
        return count;
    }

    public void setCurrentTabId(int tabId) {
        this.currentTabId = tabId;
        // Leaving the file tab reports page -1 to its fragment.
        if (tabId != 2000 && fileFragment != null) {
            fileFragment.reportPageChange(-1);
        }
    }

    @Override
    public UUID getOriginUuid() {
        UUID uuid = null;
        if (fileFragment != null) {
            // Null while the file tab has not been created.
            uuid = fileFragment.getHomeUuid();
        }
        return uuid;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            List<String> deniedPermissions = new ArrayList<>();
            boolean allGranted = true;
            // Permissions and results are paired up to the shorter of the two arrays.
            for (int i = 0, size = Math.min(permissions.length, grantResults.length); i < size; ++i) {
                String permission = permissions[i];
                boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                if (permission != null && !granted) {
                    switch (permission) {
                        case Manifest.permission.READ_EXTERNAL_STORAGE:
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        default:
                            break;
                    }
                }
            }
            if (!allGranted) {
                boolean alwaysDenied = false;
                for (String permission : deniedPermissions) {
                    if (permission != null && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                        alwaysDenied = true;
                        break;
                    }
                }
                if (alwaysDenied) {
                    Toast.makeText(this, R.string.permission_deny_setting_hint, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.permission_deny_open_failed, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * EventBus delivers these handlers on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VersionCheckEvent event) {
        if (event != null) {
            if (presenter != null) {
                presenter.checkAppVersion(event.isForceUpdate());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FeedbackRequestEvent event) {
        if (event != null) {
            if (presenter != null) {
                // Unlike the first load in initEvent, this passes true.
                presenter.loadQuestionnaires(1, true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileDownloadEvent event) {
        if (event != null) {
            // Cancelled downloads are ignored; a failed download or a null path shows a toast.
            if (!event.isCancelled()) {
                String filePath = event.getFilePath();
                if (filePath == null || !event.isSuccess()) {
                    showToast(R.string.download_failed);
                } else {
                    // Without a handler, after onDestroy, the file is opened directly; otherwise
                    // it goes through HANDLER_MSG_OPEN_FILE.
                    if (handler == null) {
                        openDownloadedFile(filePath);
                    } else {
                        Message message = handler.obtainMessage(HANDLER_MSG_OPEN_FILE, filePath);
                        handler.sendMessage(message);
                    }
                }
            }
        }
    }

    static class MainHandler extends Handler {
        /**
         * Holds the activity weakly, so delayed messages do not keep it in memory; once it is
         * collected, messages are passed to super and nothing is rescheduled.
         */
        private WeakReference<BritetraMainActivity> activityRef;

        public MainHandler(BritetraMainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BritetraMainActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }
            Object obj = msg.obj;
            switch (msg.what) {
                case HANDLER_MSG_BIND_SERVICE:
                    // Success moves on to registering the callback; failure retries binding after
                    // 2000 ms.
                    if (activity.bindSpaceService()) {
                        sendEmptyMessage(HANDLER_MSG_INIT_SUB_MODULES);
                    } else {
                        sendEmptyMessageDelayed(HANDLER_MSG_BIND_SERVICE, 2000L);
                    }
                    break;
                case HANDLER_MSG_INIT_SUB_MODULES:
                    // Polls every 1000 ms until onServiceConnected sets the binder, then registers
                    // the activity as the service's callback.
                    if (activity.boundService == null) {
                        sendEmptyMessageDelayed(HANDLER_MSG_INIT_SUB_MODULES, 1000L);
                    } else {
                        activity.boundService.registerCallback(activity);
                    }
                    break;
                case HANDLER_MSG_OPEN_FILE:
                    if (obj instanceof String) {
                        activity.openDownloadedFile((String) obj);
                    }
                    break;
                case HANDLER_MSG_NOTIFY_NETWORK:
                    // A successful notify waits 60 s before the next; failure, or no presenter,
                    // retries after 3.5 s.
                    if (activity.presenter != null && activity.presenter.notifyDeviceNetwork()) {
                        sendEmptyMessageDelayed(HANDLER_MSG_NOTIFY_NETWORK, 60000L);
                    } else {
                        sendEmptyMessageDelayed(HANDLER_MSG_NOTIFY_NETWORK, 3500L);
                    }
                    break;
                case HANDLER_MSG_SYNC_USER_INFO:
                    // The first run passes true because syncing starts false. Success sets syncing
                    // and ends the chain without rescheduling; failure clears it and retries after
                    // 3.5 s, again passing true.
                    if (activity.presenter != null && activity.presenter.syncUserInfo(!activity.syncing)) {
                        activity.syncing = true;
                    } else {
                        activity.syncing = false;
                        sendEmptyMessageDelayed(HANDLER_MSG_SYNC_USER_INFO, 3500L);
                    }
                    break;
                default:
            }
        }
    }
}
