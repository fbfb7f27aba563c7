/*
 * Shows a swipeable pager of devices passed in as a JSON list in the launching intent, lets the
 * user pick one, and returns the outcome to the caller through setResult. Picking a device asks
 * the presenter to bind it. The presenter's onBoxReady callback registers a content observer on
 * the database URI and starts the token service, and its onDeviceBound callback finishes with
 * RESULT_OK and the device as JSON. Each content change asks the presenter whether the token is
 * ready and, once it is, unregisters the observer and has the presenter complete the bind with the
 * saved result code. Presenter callbacks are posted to the handler, and the selecting flag blocks
 * paging and exit while a bind is under way.
 */
package xyz.britetra.space;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.bind.FindDevicePagerAdapter;
import xyz.britetra.space.bean.BritetraDevice;
import xyz.britetra.space.database.DatabaseContract;
import xyz.britetra.space.presenter.FindDevicePresenter;

public class BritetraFindDeviceActivity extends AbsActivity<FindDevicePresenter.View, FindDevicePresenter> implements FindDevicePresenter.View,
        View.OnClickListener, FindDevicePagerAdapter.OnItemClickListener {
    private ViewPager viewPager;
    private View leftButton;
    private View rightButton;
    private ImageButton exitButton;

    private ActivityHandler handler;
    private ContentObserver observer;

    private List<BritetraDevice> devices;
    private FindDevicePagerAdapter pagerAdapter;
    /**
     * True from a device tap until the bind start fails or the bind succeeds; while set, onClick
     * and onItemClick ignore taps.
     */
    private boolean selecting;
    /**
     * Saved by onBoxReady and handed to completeBind once the token is ready; null until
     * onBoxReady runs.
     */
    private Integer resultCode;
    /**
     * Set when onBoxReady registers the observer, so it is registered at most once and onDestroy
     * knows whether to unregister it.
     */
    private boolean observerRegistered;

    @Override
    protected boolean isPresenterAttached() {
        return true;
    }

    @Override
    public void initHandler() {
        handler = new ActivityHandler(this);
        // The observer is built on the handler, so onChange is delivered through it; every change
        // to the watched URI re-runs checkBindStatus.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, @Nullable Uri uri) {
                super.onChange(selfChange, uri);
                checkBindStatus();
            }
        };
    }

    @Override
    public void initView() {
        setContentView(R.layout.find_device_main);
        viewPager = findViewById(R.id.find_device_pager);
        leftButton = findViewById(R.id.find_device_pager_left);
        rightButton = findViewById(R.id.find_device_pager_right);
        exitButton = findViewById(R.id.exit);
    }

    @Override
    public void initData() {

    }

    @Override
    public void bindListeners() {
        exitButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
    }

    @Override
    public FindDevicePresenter createPresenter() {
        return new FindDevicePresenter();
    }

    private void loadDevices(Intent intent) {
        // A null argument falls back to the activity's own intent.
        if (intent == null) {
            intent = getIntent();
        }
        if (intent == null) {
            return;
        }
        if (devices == null) {
            devices = new ArrayList<>();
        } else {
            devices.clear();
        }
        if (intent.hasExtra("britetra_device")) {
            String value = intent.getStringExtra("britetra_device");
            if (!TextUtils.isEmpty(value)) {
                try {
                    Gson gson = new Gson();
                    // Gson replaces the list outright; a "null" JSON value yields null, and a
                    // parse error leaves the list cleared and empty. Both cases then cancel below.
                    devices = gson.fromJson(value, new TypeToken<List<BritetraDevice>>() {}.getType());
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no devices there is nothing to choose, so the activity finishes at once with
        // RESULT_CANCELED.
        if (devices == null || devices.size() <= 0) {
            cancelSelection();
        } else {
            // The shared exit button is shown only when there are at least two devices; with
            // exactly one it is hidden and not clickable.
            if (devices.size() > 1) {
                exitButton.setClickable(true);
                exitButton.setVisibility(View.VISIBLE);
            } else {
                exitButton.setClickable(false);
                exitButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void setupPager() {
        pagerAdapter = new FindDevicePagerAdapter(this, devices);
        pagerAdapter.setOnItemClickListener(this);
        // Margin between pages, accounting for the scaled-down size of the neighbouring pages
        float margin = getResources().getDimension(R.dimen.dp_10) - (
                (getResources().getDimension(R.dimen.dp_307) -
                        getResources().getDimension(R.dimen.dp_205)) *
                        getResources().getDimension(R.dimen.dp_259)
                ) /
                (2 * getResources().getDimension(R.dimen.dp_307));
        // If the four dimens resolved to 10, 307, 205 and 259 px, the margin would be 10 − (102 ×
        // 259) / 614 = 10 − 43.03 = −33.03. Rounding the magnitude gives −33, so neighbouring
        // pages overlap. Math.round on a negative would round .5 toward zero, so the sign is
        // handled separately.
        if (margin < 0) {
            margin = Math.round(Math.abs(margin)) * -1;
        } else {
            margin = Math.round(margin);
        }
        viewPager.setPageMargin((int) margin);
        // Keeps up to three pages on each side built, so the scaled neighbours stay drawn beside
        // the current page.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(false, new FindDevicePagerAdapter.ScaleTransformer(0.66775244f));
        viewPager.setAdapter(pagerAdapter);
    }

    private void movePage(boolean next) {
        if (pagerAdapter == null) {
            return;
        }
        int count = pagerAdapter.getCount();
        int index = viewPager.getCurrentItem() + (next ? 1 : -1);
        // Stepping past either end does nothing; paging does not wrap around.
        if (index < 0 || index >= count) {
            return;
        }
        try {
            viewPager.setCurrentItem(index, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void selectDevice(int position) {
        selecting = true;
        // The flag is set before the checks, and a bind start that the presenter rejects (false)
        // clears it and cancels.
        if (devices != null && position >= 0 && devices.size() > position) {
            BritetraDevice device = devices.get(position);
            if (!presenter.bindDevice(device)) {
                selecting = false;
                cancelSelection();
            }
        }
    }

    private void cancelSelection() {
        finishWithResult(false, null, null);
    }

    private void finishWithResult(boolean ok, BritetraDevice britetraDevice, Integer code) {
        if (pagerAdapter != null) {
            // Calls setLoading(-1, false) on the adapter before the result is built.
            pagerAdapter.setLoading(-1, false);
        }
        // A result intent is always set, even on cancel; the device JSON and code extras are added
        // only when non-null.
        Intent intent = new Intent();
        if (britetraDevice != null) {
            Gson gson = new Gson();
            intent.putExtra("britetra_device", gson.toJson(britetraDevice));
        }
        if (code != null) {
            intent.putExtra("code", (int) code);
        }
        setResult(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        finish();
    }

    private void startTokenService(String uuid) {
        Intent intent = new Intent(this, BritetraSpaceService.class);
        intent.setAction("xyz.britetra.space.action.TOKEN");
        // The uuid extra is optional, but box_bind is always "1".
        if (uuid != null) {
            intent.putExtra("box_uuid", uuid);
        }
        intent.putExtra("box_bind", "1");
        startService(intent);
    }

    private void checkBindStatus() {
        // Content changes before the presenter reports the token ready are ignored; the observer
        // stays registered and waits for the next change.
        if (presenter != null && presenter.isTokenReady()) {
            if (observerRegistered && observer != null) {
                getContentResolver().unregisterContentObserver(observer);
            }
            presenter.completeBind(resultCode);
        }
    }

    private void handleBindSuccess(BritetraDevice britetraDevice, Integer code,
                                   String boxUuid, String boxPubKey, String authKey,
                                   String regKey, String userDomain) {
        selecting = false;
        // The device gets the box uuid only when the device is non-null and all five strings are
        // non-empty. Otherwise it is returned unchanged, and the result is still RESULT_OK.
        if (britetraDevice != null && !TextUtils.isEmpty(boxUuid)
                && !TextUtils.isEmpty(boxPubKey)
                && !TextUtils.isEmpty(authKey)
                && !TextUtils.isEmpty(regKey)
                && !TextUtils.isEmpty(userDomain)) {
            britetraDevice.setUuid(boxUuid);
        }
        finishWithResult(true, britetraDevice, code);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selecting = false;
        loadDevices(getIntent());
        setupPager();
    }

    @Override
    protected void onDestroy() {
        if (handler != null) {
            // Dropping queued posts keeps handleBindSuccess and the onBoxReady work from running
            // after destroy. Nulling the handler makes later presenter callbacks skip posting.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // A token that has not arrived yet is no longer waited for.
        if (observerRegistered && observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observerRegistered = false;
        }
        super.onDestroy();
    }

    @Override
    public void onDeviceBound(BritetraDevice britetraDevice, Integer code, String boxUuid, String boxPubKey, String authKey, String regKey, String userDomain) {
        // Posting moves the success handling onto the handler; a callback arriving after onDestroy
        // is dropped.
        if (handler != null) {
            handler.post(() -> handleBindSuccess(britetraDevice, code, boxUuid, boxPubKey, authKey, regKey, userDomain));
        }
    }

    @Override
    public void onBoxReady(BritetraDevice britetraDevice, Integer code, String uuid) {
        // Stored before the post, so the code is already set by the time the observer can trigger
        // completeBind.
        resultCode = code;
        if (handler != null) {
            handler.post(() -> {
                // Registration comes before starting the token service, so a database change made
                // by the service is not missed.
                if (observer != null && !observerRegistered) {
                    observerRegistered = true;
                    getContentResolver().registerContentObserver(DatabaseContract.CONTENT_URI, true, observer);
                }
                startTokenService(uuid);
            });
        }
    }

    @Override
    public void onClick(View v) {
        // The exit button and both arrow buttons do nothing while a bind is in progress.
        if (v != null) {
            switch (v.getId()) {
                case R.id.exit:
                    if (!selecting) {
                        cancelSelection();
                    }
                    break;
                case R.id.find_device_pager_left:
                    if (!selecting) {
                        movePage(false);
                    }
                    break;
                case R.id.find_device_pager_right:
                    if (!selecting) {
                        movePage(true);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.item_exit:
                    if (!selecting) {
                        cancelSelection();
                    }
                    break;
                case R.id.loading_button_container:
                    if (!selecting) {
                        if (pagerAdapter != null) {
                            // The tapped page is marked loading before the bind starts;
                            // finishWithResult later calls setLoading(-1, false).
                            pagerAdapter.setLoading(position, true);
                        }
                        selectDevice(position);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the activity only through a weak reference, so queued posts do not keep it alive.
     * handleMessage calls super in both branches, and posted Runnables are run without reaching
     * handleMessage.
     */
    static class ActivityHandler extends Handler {
        private WeakReference<BritetraFindDeviceActivity> activityRef;

        public ActivityHandler(BritetraFindDeviceActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            BritetraFindDeviceActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
                return;
            }
            super.handleMessage(msg);
        }
    }
}
