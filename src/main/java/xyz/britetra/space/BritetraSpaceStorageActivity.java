/*
 * Runs a three-tab storage screen for files, emails and authorization, with the pages in a
 * ViewPager and the tab buttons following the selected page. onCreate builds the fragments, views,
 * pager and listeners in that order and starts BritetraSpaceService with the storage action.
 * StorageHandler binds BritetraSpaceStorageService and retries until the binder arrives, then
 * registers this activity as its callback and asks for the first file page and messages. The
 * public request methods forward to the binder and report whether it was connected. Results return
 * through the MessageCallback methods, which convert them for the listeners the fragments have
 * registered.
 */
package xyz.britetra.space;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import xyz.britetra.space.adapter.StoragePagerAdapter;
import xyz.britetra.space.bean.Email;
import xyz.britetra.space.callback.EmailCallback;
import xyz.britetra.space.callback.MessageCallback;
import xyz.britetra.space.callback.StorageFragmentListener;
import xyz.britetra.space.fragment.AuthorizationFragment;
import xyz.britetra.space.fragment.EmailFragment;
import xyz.britetra.space.fragment.FileFragment;
import xyz.britetra.space.fragment.StorageBaseFragment;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.network.messages.MessageListItem;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.EmailConverter;
import xyz.britetra.space.util.ScreenUtil;

/**
 * Hosts the file, email and authorization tabs in a ViewPager and sends storage requests to
 * BritetraSpaceStorageService through its local binder. Results come back through onMessagesReceived.
 */
public class BritetraSpaceStorageActivity extends BritetraSpaceBaseActivity implements View.OnClickListener, MessageCallback {
    private ViewPager pager;
    private LinearLayout menuLayout;
    private Button fileButton;
    private Button emailButton;
    private Button authorizationButton;
    /**
     * Index of the highlighted tab: 0 files, 1 email, 2 authorization. Only highlightTab sets it,
     * and back handling and updateMenuVisibility read it.
     */
    private int currentTab;
    private StorageBaseFragment fileFragment;
    private StorageBaseFragment emailFragment;
    private StorageBaseFragment authorizationFragment;
    /**
     * Set by a fragment; it receives page changes, file results and back presses. While it is null
     * those events are dropped.
     */
    private StorageFragmentListener tabCallback;
    /**
     * Receives converted emails from onMessagesReceived; results that arrive while it is null are
     * discarded.
     */
    private EmailCallback emailCallback;
    /**
     * Drives binding and the retries; onDestroy sets it to null, which stops onServiceDisconnected
     * from scheduling more.
     */
    private StorageHandler handler;

    private InputMethodManager inputMethodManager;
    /**
     * serviceBound records that bindService accepted the bind, and storageBinder is set only once
     * onServiceConnected delivers the binder. Both must hold before a request is forwarded.
     */
    private BritetraSpaceStorageService.ServiceBinder storageBinder;
    private boolean serviceBound;
    /**
     * Kept so onDestroy stops the same service that onCreate started.
     */
    private Intent serviceIntent;

    /**
     * The binder is kept only when it is the local ServiceBinder type. Any other IBinder leaves
     * storageBinder null, so every request method returns false.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof BritetraSpaceStorageService.ServiceBinder) {
                storageBinder = (BritetraSpaceStorageService.ServiceBinder) service;
                serviceBound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding stays until unbindService, so serviceBound is left as it is.
            storageBinder = null;
            if (handler != null) {
                // Schedules a rebind attempt in two seconds. Step 0 of the handler then calls
                // bindStorageService, and once storageBinder is set again it re-registers the
                // callback and reloads.
                handler.sendEmptyMessageDelayed(0, 2000);
            }
        }
    };

    @Override
    protected void onLayoutRefresh(boolean isChange) {
        if (fileButton != null) {
            fileButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * ScreenUtil.getDensity());
        }
        if (emailButton != null) {
            emailButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * ScreenUtil.getDensity());
        }
        if (authorizationButton != null) {
            authorizationButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 14 * ScreenUtil.getDensity());
        }
        if (fileFragment != null) {
            fileFragment.refreshLayout(isChange);
        }
        if (emailFragment != null) {
            emailFragment.refreshLayout(isChange);
        }
        if (authorizationFragment != null) {
            authorizationFragment.refreshLayout(isChange);
        }
    }

    /**
     * Gives the chosen button the highlighted background and the other two the plain one; an index
     * outside 0 to 2 leaves all three plain. The buttons are not null-checked, so bindViews must
     * have run.
     */
    private void highlightTab(int currentTab) {
        this.currentTab = currentTab;
        switch (currentTab) {
            case 0:
                fileButton.setBackgroundResource(R.drawable.background_ff96caf7_rectangle_4_stroke_1);
                emailButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                authorizationButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                break;
            case 1:
                fileButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                emailButton.setBackgroundResource(R.drawable.background_ff96caf7_rectangle_4_stroke_1);
                authorizationButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                break;
            case 2:
                fileButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                emailButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                authorizationButton.setBackgroundResource(R.drawable.background_ff96caf7_rectangle_4_stroke_1);
                break;
            default:
                fileButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                emailButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                authorizationButton.setBackgroundResource(R.drawable.background_ffbbbbbb_rectangle_4_stroke_1);
                break;
        }
    }

    private void init() {
        // The handler is created on the main thread, so its messages run there. Message 0 is
        // queued and only runs after onCreate returns, once the views and pager exist.
        handler = new StorageHandler(this);
        handler.sendEmptyMessage(0);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // Pages the fragment manager restored with a recreated activity are the ones the pager
        // shows, so those are kept.
        fileFragment = restoredPage(0);
        if (null == fileFragment) {
            fileFragment = new FileFragment(this);
        }
        emailFragment = restoredPage(1);
        if (null == emailFragment) {
            emailFragment = new EmailFragment(this);
        }
        authorizationFragment = restoredPage(2);
        if (null == authorizationFragment) {
            authorizationFragment = new AuthorizationFragment(this);
        }
    }

    /**
     * The page at position as the fragment manager restored it, found by the tag the pager gives
     * it, or null.
     */
    private StorageBaseFragment restoredPage(int position) {
        // If a fragment restored under this tag is not a StorageBaseFragment, the cast throws.
        return (StorageBaseFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.britetra_storage_pager + ":" + position);
    }

    private void bindViews() {
        pager = findViewById(R.id.britetra_storage_pager);
        menuLayout = findViewById(R.id.britetra_storage_menu);
        fileButton = findViewById(R.id.britetra_storage_file);
        emailButton = findViewById(R.id.britetra_storage_email);
        authorizationButton = findViewById(R.id.britetra_storage_authorization);

        // Starts visible; on the file tab updateMenuVisibility may hide it later.
        menuLayout.setVisibility(View.VISIBLE);
    }

    private void setupPager() {
        List<Fragment> fragments = new ArrayList<>();
        fragments.add(fileFragment);
        fragments.add(emailFragment);
        fragments.add(authorizationFragment);

        // Pages are added in tab order, so pager positions 0, 1 and 2 match the indexes used by
        // highlightTab and onClick. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT resumes only the visible
        // page and keeps the others at most started.
        StoragePagerAdapter adapter = new StoragePagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, fragments);
        pager.setAdapter(adapter);
        pager.setCurrentItem(0);
        // Called directly so the buttons match page 0 without waiting for a selection event.
        highlightTab(0);
    }

    private void setupListeners() {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Swipes and tab taps both end here, which keeps the highlight, the fragment and
                // the keyboard in step with the visible page.
                highlightTab(position);
                if (tabCallback != null) {
                    tabCallback.onPageChanged(position);
                }

                // The menu is forced visible on every tab except the first; on tab 0,
                // updateMenuVisibility controls it.
                if (position != 0) {
                    if (menuLayout != null) {
                        menuLayout.setVisibility(View.VISIBLE);
                    }
                }
                hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        fileButton.setOnClickListener(this);
        emailButton.setOnClickListener(this);
        authorizationButton.setOnClickListener(this);
    }

    private boolean bindStorageService() {
        // Returns whether bindService accepted the bind, not whether it is connected; the binder
        // arrives later through serviceConnection. BIND_AUTO_CREATE creates the service if it is
        // not running.
        Intent bindServiceIntent = new Intent(BritetraSpaceStorageActivity.this, BritetraSpaceStorageService.class);
        serviceBound = bindService(bindServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        return serviceBound;
    }

    public void setTabCallback(StorageFragmentListener callback) {
        tabCallback = callback;
    }

    public void clearTabCallback() {
        tabCallback = null;
    }

    public void setEmailCallback(EmailCallback callback) {
        emailCallback = callback;
    }

    public void clearEmailCallback() {
        emailCallback = null;
    }

    public void updateMenuVisibility(int selectNum) {
        // Acts only on the file tab. A negative selectNum shows the menu, and zero or more makes
        // it invisible while it keeps its space: -1 shows it and 0 hides it. On other tabs the
        // call is ignored.
        if (currentTab == 0) {
            if (selectNum < 0) {
                menuLayout.setVisibility(View.VISIBLE);
            } else {
                menuLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    public boolean loadPage(UUID folderId, Integer page) {
        // True means the request reached the binder, not that it succeeded; the result arrives
        // later through onFilesReceived. While the service is unbound or not yet connected, the
        // request is dropped and false is returned, and the request methods below do the same.
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.loadPage(folderId, page);
        }
        return res;
    }

    public boolean uploadFile(UUID taskId, String dir, String filename, long size, String md5) {
        // Same contract as loadPage; the service queues the upload on its thread pool.
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.uploadFile(taskId, dir, filename, size, md5);
        }
        return res;
    }

    public boolean createFolder(UUID folderId, String filename) {
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.createFolder(folderId, filename);
        }
        return res;
    }

    public boolean deleteFile(UUID fileId, String name) {
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.deleteFile(fileId, name);
        }
        return res;
    }

    public boolean downloadFile(UUID taskId, String dir, String filename, long size, String md5) {
        // The outcome arrives through onFileChanged unless cancelTransfer is called for the same
        // task first.
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.downloadFile(taskId, dir, filename, size, md5);
        }
        return res;
    }

    public boolean renameFile(UUID fileId, String filename) {
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.renameFile(fileId, filename);
        }
        return res;
    }

    public boolean cancelTransfer(UUID taskId) {
        // True whenever the binder is connected, even if taskId names no running download.
        boolean res = false;
        if (serviceBound && storageBinder != null) {
            res = true;
            storageBinder.cancelTransfer(taskId);
        }
        return res;
    }

    private void hideKeyboard() {
        // Does nothing until init has obtained the manager or while no view has focus.
        if (inputMethodManager != null) {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    /**
     * Lets a caller hide the keyboard for a window token it holds; a null token is ignored.
     */
    public void hideKeyboardFrom(IBinder windowToken) {
        if (inputMethodManager != null) {
            if (windowToken != null) {
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_main);
        // init must come before setupPager, which adds the fragments init creates. bindViews must
        // come before setupPager, setupListeners and onLayoutRefresh, which use the views.
        init();
        bindViews();
        setupPager();
        setupListeners();
        onLayoutRefresh(false);

        serviceIntent = new Intent(this, BritetraSpaceService.class);
        serviceIntent.setAction("xyz.britetra.space.action.STORAGE");
        startService(serviceIntent);
    }

    @Override
    protected void onDestroy() {
        if (serviceIntent != null) {
            try {
                stopService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Unbinds only when bindService accepted the bind, since unbinding a connection that was
        // never bound throws.
        if (serviceBound) {
            try {
                unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                storageBinder = null;
            }
            serviceBound = false;
        }

        if (handler != null) {
            // Removes pending bind and retry messages so none runs against a destroyed activity.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On the file tab the listener gets the first chance, and true from it consumes the press.
        // Otherwise, and on the other tabs, the default back behaviour runs.
        if (!(currentTab == 0 && tabCallback != null && tabCallback.onBackPressed())) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The same rule for the back key: true from the listener consumes the event, and anything
        // else goes to the default handling.
        return (currentTab == 0 && keyCode == KeyEvent.KEYCODE_BACK && tabCallback != null && tabCallback.onBackPressed())
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Each button tells the listener its index, then moves the pager, which also runs
            // onPageSelected for the highlight and the keyboard. Views other than the three
            // buttons are ignored.
            switch (v.getId()) {
                case R.id.britetra_storage_file:
                    if (tabCallback != null) {
                        tabCallback.onPageChanged(0);
                    }
                    pager.setCurrentItem(0);
                    break;
                case R.id.britetra_storage_email:
                    if (tabCallback != null) {
                        tabCallback.onPageChanged(1);
                    }
                    pager.setCurrentItem(1);
                    break;
                case R.id.britetra_storage_authorization:
                    if (tabCallback != null) {
                        tabCallback.onPageChanged(2);
                    }
                    pager.setCurrentItem(2);
                    break;
            }
        }
    }

    @Override
    public void onMessagesReceived(List<MessageListItem> messageListItems) {
        // A null list, which marks a failed load, is passed on as null so listeners can tell
        // failure from an empty list. A non-null list is converted to Email beans first.
        if (messageListItems != null) {
            List<Email> emails = EmailConverter.toEmails(messageListItems);
            if (emailCallback != null) {
                emailCallback.onEmailsLoaded(emails);
            }
        } else {
            if (emailCallback != null) {
                emailCallback.onEmailsLoaded(null);
            }
        }
    }

    @Override
    public void onFilesReceived(UUID folderId, Integer page, List<FileListItem> files, PageInfo pageInfo) {
        // Files are mapped for the fragment, and pageInfo is reduced to its total. Null files, the
        // service's failure signal, and null pageInfo are passed on as null.
        if (tabCallback != null) {
            tabCallback.onFilesReceived(folderId, page, files == null ? null : CustomizeFileMapper.toCustomizeFiles(files),
                    pageInfo == null ? null : pageInfo.getTotal());
        }
    }

    @Override
    public void onFileChanged(boolean success, String msg) {
        if (tabCallback != null) {
            tabCallback.onFileChanged(success, msg);
        }
    }

    /**
     * Holds the activity weakly so pending messages do not keep it alive; once it has been
     * collected, messages fall through to the default handling.
     */
    static class StorageHandler extends Handler {
        private WeakReference<BritetraSpaceStorageActivity> activityRef;

        public StorageHandler(BritetraSpaceStorageActivity activity) {
            super();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BritetraSpaceStorageActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
            } else {
                // 0: bind the storage service, 1: register with the binder once it is connected
                switch (msg.what) {
                    case 0:
                        // While bindService refuses, the bind is retried every two seconds; once
                        // it is accepted, step 1 follows.
                        if (activity.bindStorageService()) {
                            sendEmptyMessage(1);
                        } else {
                            sendEmptyMessageDelayed(0, 2000);
                        }
                        break;
                    case 1:
                        // Polls every second until onServiceConnected has set the binder. Then it
                        // registers the activity for results and asks for the first page of the
                        // root folder and the first messages.
                        if (activity.storageBinder == null) {
                            sendEmptyMessageDelayed(1, 1000);
                        } else {
                            activity.storageBinder.setCallback(activity);
                            activity.storageBinder.loadPage(null, null);
                            activity.storageBinder.fetchMessages(null, null);
                        }
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        }
    }
}
