/*
 * Lets the user pick one Bluetooth device from a horizontal pager and reports the outcome to the
 * caller through the activity result. handleIntent loads the device list and box details from the
 * Intent, and initPager builds the adapter and the overlapping page layout. A tap on an item's
 * loading button passes that device and the bound flag to the shared BluetoothBridge. The bridge
 * answers through the scan listener methods, which post onto the handler and finish with RESULT_OK
 * or RESULT_CANCELED. The busy flag lasts from a forwarded pick to the next callback, and while it
 * is set, arrow paging and further picks are blocked.
 */
package xyz.britetra.space.ui.bind;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.adapter.bind.FindDevicePagerAdapter;
import xyz.britetra.space.bean.BritetraBoxExtraInfo;
import xyz.britetra.space.bridge.BluetoothBridge;
import xyz.britetra.space.presenter.BoxBindFallbackPresenter;

public class FindBoxActivity extends AbsActivity<Object, BoxBindFallbackPresenter> implements BaseView, View.OnClickListener,
        FindDevicePagerAdapter.OnItemClickListener, BluetoothBridge.BluetoothScanListener {
    private ViewPager viewPager;
    private View leftArrow;
    private View rightArrow;
    private ImageButton exitButton;

    /**
     * Devices from the Intent, in pager order. Null when the extra is present but holds no array,
     * which closes the page.
     */
    private List<BluetoothDevice> devices;
    private FindDevicePagerAdapter pagerAdapter;
    private boolean busy;

    private String boxName;
    private String productId;
    /**
     * 0 marks the box as already bound, through setBind(bound == 0). It defaults to 1, is forced
     * to 1 when several devices are offered, and goes to the bridge with the chosen device.
     */
    private int bound;

    /**
     * Built with the default constructor, so it runs posted work on the looper of the thread that
     * created it; the scan callbacks use it to reach the views and the adapter there.
     */
    private MessageHandler handler;
    private BluetoothBridge connector;

    @Override
    public void initView() {
        setContentView(R.layout.find_device_main);

        viewPager = findViewById(R.id.find_device_pager);
        leftArrow = findViewById(R.id.find_device_pager_left);
        rightArrow = findViewById(R.id.find_device_pager_right);
        exitButton = findViewById(R.id.exit);
    }

    @Override
    public void initData() {
        handler = new MessageHandler(this);

        connector = BluetoothBridge.getInstance();
        connector.registerListener(this);
    }

    @Override
    public void setStaticViews() {

    }

    @Override
    public void bindListeners() {
        exitButton.setOnClickListener(this);
        leftArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
    }

    @Override
    public BoxBindFallbackPresenter createPresenter() {
        return new BoxBindFallbackPresenter();
    }

    @Override
    protected boolean isStatusBarTransparent() {
        return true;
    }

    /**
     * Rebuilds the list on each call, so devices from an earlier Intent never remain. With one
     * device, the exit button is hidden and the passed name, product id and bound value are kept.
     * With several, those are reset to null, null and 1, and exit is shown. An empty or missing
     * list ends the page cancelled. This method uses exitButton, so the views must already exist.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }
        if (intent != null) {
            if (devices == null) {
                devices = new ArrayList<>();
            } else {
                devices.clear();
            }
            if (intent.hasExtra("britetra_device")) {
                // Entries that are not BluetoothDevice are skipped, so an array holding only such
                // items gives an empty list and closes the page.
                Parcelable[] deviceList = intent.getParcelableArrayExtra("britetra_device");
                if (deviceList != null) {
                    for (Parcelable parcelable : deviceList) {
                        if (parcelable instanceof BluetoothDevice) {
                            devices.add((BluetoothDevice) parcelable);
                        }
                    }
                } else {
                    devices = null;
                }
            }

            if (intent.hasExtra("box_name")) {
                boxName = intent.getStringExtra("box_name");
            }
            if (intent.hasExtra("product_id")) {
                productId = intent.getStringExtra("product_id");
            }
            bound = intent.getIntExtra("bound", 1);

            if (devices != null && devices.size() > 0) {
                if (devices.size() > 1) {
                    boxName = null;
                    productId = null;
                    bound = 1;
                    exitButton.setClickable(true);
                    exitButton.setVisibility(View.VISIBLE);
                } else {
                    exitButton.setClickable(false);
                    exitButton.setVisibility(View.INVISIBLE);
                }
            } else {
                closeWithoutResult();
            }
        }
    }

    private void initPager() {
        BritetraBoxExtraInfo britetraBoxExtraInfo = new BritetraBoxExtraInfo();
        britetraBoxExtraInfo.setBoxName(boxName);
        britetraBoxExtraInfo.setProductId(productId);
        britetraBoxExtraInfo.setBind((bound == 0));

        pagerAdapter = new FindDevicePagerAdapter(this, devices, britetraBoxExtraInfo);
        pagerAdapter.setOnItemClickListener(this);

        // Worked with values 10, 307, 205 and 259 in one unit: 10 - 102 * 259 / 614 ≈ 10 - 43.02 =
        // -33.02. A negative result pulls neighbouring pages in under the current one.
        float marginPx = (getResources().getDimension(R.dimen.dp_10) - (getResources().getDimension(R.dimen.dp_307) -
                getResources().getDimension(R.dimen.dp_205)) * getResources().getDimension(R.dimen.dp_259) /
                (getResources().getDimension(R.dimen.dp_307) * 2));
        // Rounds the magnitude, so halves go away from zero on both sides: -2.5 becomes -3 here,
        // while Math.round(-2.5) would give -2.
        int pageMargin = (marginPx < 0) ? -Math.round(Math.abs(marginPx)) : Math.round(marginPx);
        viewPager.setPageMargin(pageMargin);
        // Keeps three pages on each side of the current one attached.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(false,
                new FindDevicePagerAdapter.ScaleTransformer((float) 205 / 307));
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Moves one page with animation and ignores targets out of range. From page 0 going left gives
     * -1, and from the last of 3 pages going right gives 3, so neither passes the check.
     */
    private void scrollPage(boolean next) {
        if (pagerAdapter != null) {
            int count = pagerAdapter.getCount();
            int position = viewPager.getCurrentItem() + (next ? 1 : -1);
            if (position >= 0 && position < count) {
                try {
                    viewPager.setCurrentItem(position, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void closeWithoutResult() {
        finishWithResult(false);
    }

    /**
     * Clears loading with the same setLoading(-1, false) call the scan callbacks use. The result
     * Intent carries no extras, so the caller gets only the result code.
     */
    private void finishWithResult(boolean result) {
        if (pagerAdapter != null) {
            pagerAdapter.setLoading(-1, false);
        }
        Intent resultIntent = new Intent();
        setResult(result ? RESULT_OK : RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No pick is in progress when the page starts. handleIntent and initPager rely on the
        // views existing once super.onCreate returns.
        busy = false;
        handleIntent(getIntent());
        initPager();
    }

    @Override
    protected void onDestroy() {
        // Unregistering and clearing pending posts stops queued scan callbacks from running on a
        // destroyed page.
        if (connector != null) {
            connector.unregisterListener();
            connector = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.exit:
                    closeWithoutResult();
                    break;

                case R.id.find_device_pager_left:
                    if (!busy) {
                        scrollPage(false);
                    }
                    break;

                case R.id.find_device_pager_right:
                    if (!busy) {
                        scrollPage(true);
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
            int id = view.getId();
            switch (id) {
                case R.id.item_exit:
                    closeWithoutResult();
                    break;

                case R.id.loading_button_container:
                    if (!busy) {
                        if (pagerAdapter != null) {
                            pagerAdapter.setLoading(position, true);
                        }

                        // Only a valid index sets busy and sends the device with the bound value.
                        // busy stays true until onScanResult or onScanFinished clears it.
                        if (devices != null && position >= 0 && devices.size() > position) {
                            busy = true;
                            if (connector != null) {
                                connector.notifyDeviceFound(devices.get(position), bound);
                            }
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onScanResult(boolean result, boolean isFinal) {
        if (handler != null) {
            // Example: result false with isFinal false clears busy and loading and shows a toast,
            // so the page stays open for another pick. result true finishes with RESULT_OK, and a
            // final failure finishes with RESULT_CANCELED.
            handler.post(() -> {
                if (busy) {
                    busy = false;

                    if (pagerAdapter != null) {
                        pagerAdapter.setLoading(-1, false);
                    }
                }

                if (result) {
                    finishWithResult(true);
                } else if (isFinal) {
                    finishWithResult(false);
                } else {
                    showImageTextToast(R.drawable.toast_refuse, R.string.bluetooth_connect_fail_hint);
                }
            });
        }
    }

    @Override
    public void onScanFinished() {
        if (handler != null) {
            // Acts only while a pick is pending: it clears busy and, when the adapter exists,
            // clears loading and finishes cancelled. A scan that ends with no pick pending changes
            // nothing.
            handler.post(() -> {
                if (busy) {
                    busy = false;

                    if (pagerAdapter != null) {
                        pagerAdapter.setLoading(-1, false);
                        finishWithResult(false);
                    }
                }
            });
        }
    }

    static class MessageHandler extends Handler {
        /**
         * Weak, so a queued message doesn't keep a finished activity reachable.
         */
        private WeakReference<FindBoxActivity> activityRef;

        public MessageHandler(FindBoxActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            FindBoxActivity activity = activityRef.get();
            if (activity == null) {
                super.handleMessage(msg);
            } else {
                super.handleMessage(msg);
            }
        }
    }
}
