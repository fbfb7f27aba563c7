/*
 * Runs the home tab: it inflates the layout, looks up its widgets, fills them with the transfer
 * count, the LAN state, the banner list and the trial feedback count, and sends clicks either to
 * the host main activity or to other screens. The code needs this order: initData fills banners
 * and the cached host, initView looks up the widgets, and only then can initViewData and
 * bindListeners touch them. While the view exists, EventBus events on the main thread keep the
 * transfer badge, the LAN icons and the feedback badge current. A pull-to-refresh asks LanManager
 * for its status and posts the result as a LanEvent, which this same fragment receives.
 */
package xyz.britetra.space.fragment.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.BritetraDeviceListActivity;
import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsFragment;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.event.BoxBindEvent;
import xyz.britetra.space.event.LanEvent;
import xyz.britetra.space.event.FeedbackCountEvent;
import xyz.britetra.space.interfaces.OperationCallback;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.sync.LanManager;
import xyz.britetra.space.presenter.HomePresenter;
import xyz.britetra.space.network.transfer.TransferCountEvent;
import xyz.britetra.space.ui.BoxGalleryActivity;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.ui.BritetraWebViewActivity;
import xyz.britetra.space.ui.FeedBackActivity;
import xyz.britetra.space.ui.TransferListActivity;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.NetworkUtils;
import xyz.britetra.space.util.UrlConfig;
import xyz.britetra.space.util.DisplayHelper;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.view.banner.AutoScrollBanner;
import xyz.britetra.space.view.banner.BannerBean;
import xyz.britetra.space.view.smartrefresh.CustomRefreshHeader;

/**
 * 首页Fragment
 */
public class TabHomeFragment extends AbsFragment<Object, HomePresenter> implements BaseView, View.OnClickListener {
    /**
     * Log tag passed to each LogUtil.debug call in this class.
     */
    private static final String TAG = "jdoe";

    /**
     * These widget fields stay null until initView finds them, which is why setDeviceName and
     * setTrialFeedbackCount check them for null before use.
     */
    private TextView deviceNameView, trialFeedbackFlag;
    private TextView transferIndicator;
    private ImageView scanImage, transferListImage, transferBgImage;
    private LinearLayout deviceNameContainer, searchLayout, galleryLayout, videoLayout, documentLayout, otherLayout,
                            gallerySyncItem, contactsBackupItem, myShareItem, recycleBinItem;
    private RelativeLayout recentEmptyLayout, trialFeedbackLayout, helpLayout, feedbackLayout;
    /**
     * Cached host activity, set by ensureMainActivity from initData and onResume; most click
     * branches check it for null first.
     */
    private BritetraMainActivity mainActivity;
    private SmartRefreshLayout smartRefreshLayout;
    private AutoScrollBanner decentBanner;
    /**
     * Filled with two entries by initData and handed to decentBanner in initViewData.
     */
    private ArrayList<BannerBean> banners = new ArrayList<>();

    /**
     * 是否创建完毕
     */
    private boolean created = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once true it stays true; setUserVisibleHint reads it to skip page statistics for calls
        // made before onCreate.
        created = true;
    }

    @Override
    public void createRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container is not given the view here.
        rootView = inflater.inflate(R.layout.tab_home_fragment_layout, container, false);
        // Registered as soon as the view is inflated and unregistered in onDestroyView, so each
        // view lifetime registers once. Events can therefore arrive before initView has looked
        // the widgets up.
        EventBusUtil.register(this);
    }

    @Override
    public HomePresenter createPresenter() {
        // The presenter supplies the trial feedback count in initViewData, which checks it for
        // null.
        return new HomePresenter();
    }

    @Override
    public void initData() {
        // Resolves the host early so that clicks have it even before the first onResume.
        ensureMainActivity();

        BannerBean noviceGuideBean = new BannerBean();
        noviceGuideBean.setIconRes(R.drawable.image_novice_guide);
        // Targets are hash-route strings of the same form as the "#/s_help" suffix that the help
        // click appends to the base URL.
        noviceGuideBean.setTarget("#/s_guide");
        banners.add(noviceGuideBean);

        BannerBean lanAccessBean = new BannerBean();
        lanAccessBean.setIconRes(R.drawable.image_lan_access);
        lanAccessBean.setTarget("#/s_local");
        banners.add(lanAccessBean);
    }

    @Override
    public void initView(View rootView) {
        // With no root, nothing is looked up, and the later methods that use the widgets without
        // checks (initViewData and most of bindListeners) would throw.
        if (rootView == null) {
            return;
        }
        searchLayout = rootView.findViewById(R.id.home_layout_search);
        deviceNameView = rootView.findViewById(R.id.home_tv_devic_name);
        deviceNameContainer = rootView.findViewById(R.id.home_device_name_container);
        galleryLayout = rootView.findViewById(R.id.home_layout_gallery);
        videoLayout = rootView.findViewById(R.id.home_layout_video);
        documentLayout = rootView.findViewById(R.id.home_layout_document);
        otherLayout = rootView.findViewById(R.id.home_layout_other);
        gallerySyncItem = rootView.findViewById(R.id.home_tool_item_gallery_sync);
        contactsBackupItem = rootView.findViewById(R.id.home_tool_item_contacts_backup);
        myShareItem = rootView.findViewById(R.id.home_tool_item_my_share);
        recycleBinItem = rootView.findViewById(R.id.home_tool_item_recycle_bin);

        scanImage = rootView.findViewById(R.id.home_img_scan);
        // The scan click listener is bound here; every other listener is bound in bindListeners.
        scanImage.setOnClickListener(this);

        recentEmptyLayout = rootView.findViewById(R.id.home_layout_recent_empty);

        smartRefreshLayout = rootView.findViewById(R.id.smart_refresh_layout);
        smartRefreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // 刷新最新状态
                LanManager.getInstance().queryStatus(new OperationCallback() {
                    @Override
                    public void onResult(boolean success, @Nullable String msg) {
                        EventBusUtil.post(new LanEvent(success));
                    }
                });
                // 结束刷新
                smartRefreshLayout.finishRefresh(1000);
            }
        });

        // The creator is a static setting on SmartRefreshLayout, so it applies app-wide rather
        // than only to this layout, and it is set again on every initView.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            @NonNull
            public RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout) {
                // The application context is used, so the header holds no reference to this
                // fragment's activity.
                return new CustomRefreshHeader(BritetraSpaceApplication.getContext());
            }
        });

        transferIndicator = rootView.findViewById(R.id.file_transfer_indicator);
        transferListImage = rootView.findViewById(R.id.home_img_transfer_list);
        transferBgImage = rootView.findViewById(R.id.home_img_transfer_bg);

        helpLayout = rootView.findViewById(R.id.layout_help);
        trialFeedbackLayout = rootView.findViewById(R.id.layout_trial_feedback);
        feedbackLayout = rootView.findViewById(R.id.layout_feedback);
        trialFeedbackFlag = rootView.findViewById(R.id.tv_trial_feedback_flag);

        decentBanner = rootView.findViewById(R.id.decent_banner);

        // Must come after recentEmptyLayout is looked up above.
        adjustRecentEmptyHeight();

        // When any network is connected, the LAN access flag is cleared to false.
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            LanManager.getInstance().setLanAccess(false);
        }
    }

    private void adjustRecentEmptyHeight() {
        // The empty area gets the screen height minus two fixed dimensions, the status bar and the
        // navigation bar. For example, with a 2400 px screen, dimensions resolving to 888 and 288
        // px, a 72 px status bar and a 126 px nav bar, the result is 2400 - 1176 - 72 - 126 = 1026
        // px.
        int heightMargin = getResources().getDimensionPixelSize(R.dimen.dp_296) +
                getResources().getDimensionPixelSize(R.dimen.dp_96);
        int layoutRecentEmptyHeight = DisplayHelper.getScreenHeight(getContext()) -
                heightMargin - DisplayHelper.getStatusBarHeight(getContext()) - DisplayHelper.getNavigationBarHeight(getActivity());
        // New params replace the ones from the XML, dropping any margins or rules set there.
        // Because they are RelativeLayout params, the parent of recentEmptyLayout must be a
        // RelativeLayout.
        RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutRecentEmptyHeight);
        recentEmptyLayout.setLayoutParams(params);
    }

    @Override
    public void initViewData() {
        // Dereferences views without null checks, so initView must have run first.
        updateTransferCount(TransferManager.getInstance(getContext()).getTransferringCount());
        // Shows the two banners that initData added.
        decentBanner.setData(banners);

        if (presenter != null) {
            setTrialFeedbackCount(presenter.getTrialFeedbackCount());
        }

        // Sets the icons from the current LAN state so they are right before any LanEvent arrives.
        updateTransferIcons(LanManager.getInstance().isLanConnected());
    }

    @Override
    public void bindListeners() {
        // Only these two are checked for null; the remaining views throw if initView did not find
        // them.
        if (deviceNameContainer != null) {
            deviceNameContainer.setOnClickListener(this);
        }
        if (searchLayout != null) {
            searchLayout.setOnClickListener(this);
        }
        galleryLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        documentLayout.setOnClickListener(this);
        otherLayout.setOnClickListener(this);
        gallerySyncItem.setOnClickListener(this);
        contactsBackupItem.setOnClickListener(this);
        myShareItem.setOnClickListener(this);
        recycleBinItem.setOnClickListener(this);
        transferListImage.setOnClickListener(this);
        helpLayout.setOnClickListener(this);
        trialFeedbackLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
    }

    private void ensureMainActivity() {
        // Resolved once and cached. If the host is not BritetraMainActivity it stays null, and every
        // click guarded by mainActivity does nothing.
        if (mainActivity == null) {
            FragmentActivity activity = getActivity();
            if (activity instanceof BritetraMainActivity) {
                mainActivity = (BritetraMainActivity) activity;
            }
        }
    }

    public void setDeviceName(String deviceName) {
        // Ignores a null name and any call made before initView has found the text view.
        if (deviceNameView != null && deviceName != null) {
            deviceNameView.setText(deviceName);
        }
    }

    public void setTrialFeedbackCount(int number) {
        if (trialFeedbackFlag != null) {
            // Zero or a negative count hides the badge. Otherwise 5 shows "5" and 12 is capped to
            // "9+".
            if (number > 0) {
                trialFeedbackFlag.setVisibility(View.VISIBLE);
                String numberValue;
                if (number > 9) {
                    numberValue = "9+";
                } else {
                    numberValue = String.valueOf(number);
                }
                trialFeedbackFlag.setText(numberValue);
            } else {
                trialFeedbackFlag.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The device name is read from the host on every resume, so changes made on other screens
        // show when the tab returns.
        ensureMainActivity();
        if (mainActivity != null) {
            setDeviceName(mainActivity.getDeviceName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // onCreate 执行之前不上报页面统计
        if (!created) {
            return;
        }
        // Page start and end are reported under the same "home.home" key, so each becoming-visible
        // call can be matched with a becoming-hidden one.
        if (isVisibleToUser) {
            LogUpHelper.onPageStart("home.home");
        } else {
            LogUpHelper.onPageEnd("home.home");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferCountEvent event) {
        // Logged before the view check, so events that come before initView are still logged.
        LogUtil.debug(TAG, "receive TransferringCountEvent:" + event.count);
        // Events may arrive between registration and initView; updateTransferCount dereferences
        // transferIndicator without a check.
        if (null == transferIndicator) {
            return;
        }
        updateTransferCount(event.count);
    }

    /**
     * 更新由于传输而需要显示图片等操作
     */
    private void updateTransferCount(int count) {
        LogUtil.debug(TAG, "transferringCount=" + count);
        // Counts above 99 show "99+"; for example 150 gives "99+", 7 gives "7", and 0 or less
        // hides the badge, clears its text and stops the background.
        if (count > 99) {
            transferIndicator.setVisibility(View.VISIBLE);
            transferIndicator.setText("99+");
            showTransferBg(true);
        } else if (count > 0) {
            transferIndicator.setVisibility(View.VISIBLE);
            transferIndicator.setText("" + count);
            showTransferBg(true);
        } else {
            transferIndicator.setVisibility(View.GONE);
            transferIndicator.setText("");
            showTransferBg(false);
        }
    }

    /**
     * 显示或隐藏传输中的背景动画
     */
    private void showTransferBg(boolean isShow) {
        if (isShow) {
            // The visibility check means the rotation starts only when the background goes from
            // hidden to shown, so repeated count events do not restart it.
            if (transferBgImage.getVisibility() != View.VISIBLE) {
                transferBgImage.setVisibility(View.VISIBLE);
                startRotateAnimation(getActivity(), transferBgImage);
            }
        } else {
            if (transferBgImage.getVisibility() == View.VISIBLE) {
                // The animation is cleared before hiding, so it stops and does not run again if
                // the view is later shown without going through this method.
                transferBgImage.clearAnimation();
                transferBgImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 加入传输时的旋转动画
     */
    public void startRotateAnimation(Context context, ImageView imageView) {
        Animation operatingAnim = AnimationUtils.loadAnimation(context, R.anim.anim_loading_rotate);
        // A linear interpolator replaces any interpolator set in the animation resource, so the
        // rotation turns at a steady speed.
        LinearInterpolator lin = new LinearInterpolator();
        operatingAnim.setInterpolator(lin);
        // setAnimation attaches the animation without calling startAnimation; here it runs because
        // the view has just been made visible and will be drawn.
        imageView.setAnimation(operatingAnim);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LanEvent event) {
        LogUtil.debug(TAG, "receive LanStatusEvent " + event.isLan);
        // Changes only the icons; the badge and the rotation state are left as they are.
        updateTransferIcons(event.isLan);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FeedbackCountEvent event) {
        if (event != null) {
            // The event's count is turned into an int by AlarmDbUtil.toInt before the badge
            // applies its hide or "9+" rules.
            setTrialFeedbackCount(AlarmDbUtil.toInt(event.getCount()));
        }
    }

    private void updateTransferIcons(boolean isLan) {
        if (isLan) {
            // The two icons are switched as a pair, so the badge icon and the rotating background
            // always show the same LAN or non-LAN style.
            transferListImage.setImageResource(R.drawable.icon_transfer_tab_lan);
            transferBgImage.setImageResource(R.drawable.icon_transfer_bg_lan);
        } else {
            transferListImage.setImageResource(R.drawable.icon_transfer_tab);
            transferBgImage.setImageResource(R.drawable.icon_transfer_bg);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        switch(v.getId()) {
            case R.id.home_device_name_container:
                if (mainActivity != null) {
                    // BoxBindEvent(false) is posted before the device list opens.
                    EventBusUtil.post(new BoxBindEvent(false));
                    Intent deviceListIntent = new Intent(mainActivity, BritetraDeviceListActivity.class);
                    startActivity(deviceListIntent);
                }
                break;
            case R.id.home_layout_document:
                if (mainActivity != null) {
                    LogUpHelper.onEvent(getActivity(), "home.click.document");
                    // Document, other and video do not open a screen of their own; they switch the
                    // host to the file tab with a category key.
                    mainActivity.selectTab("tab_file", "file_document");
                }
                break;
            case R.id.home_layout_gallery:
                if (mainActivity != null) {
                    LogUpHelper.onEvent(getActivity(), "home.click.pic");
                    // Unlike the other file categories, the gallery opens its own activity instead
                    // of switching tabs.
                    Intent boxAlbumIntent = new Intent(getActivity(), BoxGalleryActivity.class);
                    startActivity(boxAlbumIntent);
                }
                break;
            case R.id.home_layout_other:
                if (mainActivity != null) {
                    LogUpHelper.onEvent(getActivity(), "home.click.other");
                    mainActivity.selectTab("tab_file", "file_other");
                }
                break;
            case R.id.home_layout_search:
                if (mainActivity != null) {
                    LogUpHelper.onEvent(getActivity(), "home.click.search");
                    mainActivity.openFileSearch();
                }
                break;
            case R.id.home_layout_video:
                if (mainActivity != null) {
                    LogUpHelper.onEvent(getActivity(), "home.click.video");
                    mainActivity.selectTab("tab_file", "file_video");
                }
                break;
            // All four tool entries share one branch and only show the same postpone toast.
            case R.id.home_tool_item_contacts_backup:
            case R.id.home_tool_item_gallery_sync:
            case R.id.home_tool_item_my_share:
            case R.id.home_tool_item_recycle_bin:
                if (mainActivity != null) {
                    mainActivity.showImageTextToast(R.drawable.toast_postpone, R.string.function_postpone);
                }
                break;
            case R.id.home_img_scan:
                // The host type is checked directly instead of through the cached mainActivity, so
                // scanning does not depend on ensureMainActivity having run.
                if (getActivity() instanceof BritetraMainActivity) {
                    LogUpHelper.onEvent(getActivity(), "home.click.scan");
                    ((BritetraMainActivity) getActivity()).startScan();
                }
                break;
            case R.id.home_img_transfer_list:
                if (mainActivity != null) {
                    LogUpHelper.onEvent(getActivity(), "home.click.transfer");
                    Intent transferListIntent = new Intent(mainActivity, TransferListActivity.class);
                    startActivity(transferListIntent);
                }
                break;
            case R.id.layout_help:
                // Help and feedback do not need the host to be BritetraMainActivity; they use
                // getActivity() directly.
                String helpUrl = UrlConfig.getBaseUrl() + "#/s_help";
                BritetraWebViewActivity.startWebActivity(getActivity(), helpUrl);
                break;
            case R.id.layout_trial_feedback:
                if (mainActivity != null) {
                    mainActivity.openTrialFeedback();
                }
                break;
            case R.id.layout_feedback:
                // The second argument is passed as null.
                FeedBackActivity.start(getActivity(), null);
                break;
            default:
                break;

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in createRootView, so the subscription lasts as long as the
        // view.
        EventBusUtil.unregister(this);
    }
}
