/*
 * Drives the main screen's background checks: app and box version lookups through the gateway
 * client, paged questionnaire loading, and lookups of the box row whose status column equals 3.
 * App version replies arrive in versionCheckCallback, which saves package details in preferences
 * and posts a VersionEvent. Box version replies are kept in BoxVersionHolder and announced with a
 * BoxVersionCheckEvent. Questionnaire loading is a chain: loadQuestionnaires runs on the thread
 * pool, questionnaireCallback appends each page and calls loadQuestionnaires for the next one, and
 * only after the last page does it store the list in the box row and report the count.
 */
package xyz.britetra.space.presenter;

import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.bean.ArrayStack;
import xyz.britetra.space.bean.BritetraBoxBaseInfo;
import xyz.britetra.space.bean.BritetraBoxOtherInfo;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.event.BoxVersionCheckEvent;
import xyz.britetra.space.event.DeviceNetworkEvent;
import xyz.britetra.space.event.FeedbackCountEvent;
import xyz.britetra.space.event.VersionEvent;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.database.PreferenceHelper;
import xyz.britetra.space.network.gateway.GatewayClient;
import xyz.britetra.space.network.gateway.VersionCheckCallback;
import xyz.britetra.space.network.gateway.VersionCheckResponseBody;
import xyz.britetra.space.network.platform.QuestionnaireApi;
import xyz.britetra.space.network.platform.QuestionnaireCallback;
import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;
import xyz.britetra.space.network.userinfo.UserInfoApi;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.AutoUpdatePrefs;
import xyz.britetra.space.util.BoxVersionHolder;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.NetworkUtils;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.util.ThreadPoolManager;
import xyz.britetra.space.util.VersionUtils;

/**
 * Presenter for the main screen. It checks app and box versions, pages through questionnaires, and
 * reads the first box row whose status column is 3.
 */
public class MainPresenter extends BasePresenter<MainPresenter.HomeView> {

    /**
     * Set only when a load starts at page 1. On the final page it chooses between posting a
     * FeedbackCountEvent and updating the view, and it also keeps onFailed and onError away from
     * the view.
     */
    private boolean fromTrialFeedback;
    /**
     * Last value passed to checkAppVersion, copied unchanged into every VersionEvent posted by
     * versionCheckCallback.
     */
    private boolean forceUpdate;
    /**
     * Page most recently requested; questionnaireCallback compares the returned page against it to
     * decide whether to keep paging.
     */
    private int page = 1;

    /**
     * Questionnaires gathered across all pages of the current load; replaced with an empty list at
     * page 1 and read by hasQuestionnaires.
     */
    private List<QuestionnaireListResponseBody.Questionnaire> questionnaires;
    /**
     * Held only for callers through getUuidStack and setUuidStack; nothing else in this class
     * reads it.
     */
    private ArrayStack<UUID> uuidStack;

    public interface HomeView extends BaseView {
        void showQuestionnaireCount(int count);
    }

    /**
     * Handles the app version reply, where a missing newVersionExist counts as a new version.
     * Package details are saved to preferences only if the download URL is non-empty and the
     * package type is empty or "android" in any case. If newVersionExist is false, an event with
     * no package and isUpdate false is posted. A null response or null results posts nothing.
     */
    private VersionCheckCallback versionCheckCallback = new VersionCheckCallback() {
        @Override
        public void onSuccess(VersionCheckResponseBody result) {
            if (result != null) {
                VersionCheckResponseBody.Results results = result.results;
                if (results != null) {
                    Boolean newVersionExist = results.newVersionExist;
                    if (newVersionExist == null || newVersionExist) {
                        VersionCheckResponseBody.Results.LatestAppPkg latestAppPkg = results.latestAppPkg;
                        Long pkgSize = null;
                        String downloadUrl = null;
                        boolean isUpdate = false;
                        String md5 = null;
                        String pkgVersion = null;
                        String updateDescription = null;
                        if (latestAppPkg != null) {
                            String pkgName = latestAppPkg.pkgName;
                            String pkgType = StringUtils.trimString(latestAppPkg.pkgType);
                            pkgVersion = latestAppPkg.pkgVersion;
                            pkgSize = latestAppPkg.pkgSize;
                            downloadUrl = latestAppPkg.downloadUrl;
                            updateDescription = latestAppPkg.updateDesc;
                            md5 = latestAppPkg.md5;
                            Boolean isForceUpdate = latestAppPkg.isForceUpdate;
                            String minAndroidVersion = latestAppPkg.minAndroidVersion;

                            if (downloadUrl != null && !TextUtils.isEmpty(downloadUrl)
                                    && (TextUtils.isEmpty(pkgType) || "android".equalsIgnoreCase(pkgType))) {
                                PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
                                if (preferenceHelper != null) {
                                    // A missing size is stored as -1 so the preference always
                                    // holds a number.
                                    if (pkgSize == null) {
                                        preferenceHelper.setLong("apk_size", -1L, false);
                                    } else {
                                        preferenceHelper.setLong("apk_size", pkgSize, false);
                                    }
                                    preferenceHelper.setString("apk_download_url", downloadUrl, false);
                                    preferenceHelper.setString("apk_md5", md5, false);
                                    preferenceHelper.setString("apk_version", pkgVersion, false);
                                    preferenceHelper.setString("apk_description", updateDescription, false);
                                }
                            }
                            // Force-update skips the version comparison, so the event can ask for
                            // an update even when the version is equal or older.
                            if (isForceUpdate != null && isForceUpdate) {
                                isUpdate = true;
                            } else {
                                isUpdate = VersionUtils.isNewerVersion(pkgVersion, VersionUtils.getAppVersion(context));
                            }
                        }
                        // Posted even when latestAppPkg is null; then every package field is null
                        // and isUpdate stays false.
                        EventBusUtil.post(new VersionEvent(pkgSize, downloadUrl, isUpdate, md5,
                                pkgVersion, updateDescription, forceUpdate));
                    } else {
                        EventBusUtil.post(new VersionEvent(null, null, false, null, null, null, forceUpdate));
                    }
                }
            }
        }

        // Errors post no event, so listeners get no reply for a failed check.
        @Override
        public void onError(String msg) {
        }
    };

    /**
     * Receives each questionnaire page. Paging goes on only when the returned page equals the
     * requested one and is below the total. With page 1 requested, a reply of page 1 and total 3
     * asks for page 2, while a reply of page 2 and total 2 ends the load. A null list or null page
     * info also ends it.
     */
    private QuestionnaireCallback questionnaireCallback = new QuestionnaireCallback() {
        @Override
        public void onSuccess(List<QuestionnaireListResponseBody.Questionnaire> list, QuestionnaireListResponseBody.QuestionnairePageInfo pageInfo) {
            boolean finish = true;
            if (list != null) {
                if (pageInfo != null) {
                    int currentPage = pageInfo.getPage();
                    long total = pageInfo.getTotal();
                    // keep paging while the requested page is answered and more pages remain
                    if (currentPage == page && currentPage < total) {
                        finish = false;
                    }
                }
                // The list is still null here when a load never started at page 1, so it is
                // created on demand.
                if (questionnaires == null) {
                    questionnaires = new ArrayList<>();
                }
                for (QuestionnaireListResponseBody.Questionnaire questionnaire : list) {
                    if (questionnaire != null) {
                        questionnaires.add(questionnaire);
                    }
                }
            }
            // After the last page, the full list goes into the other-info JSON of the first
            // status-3 row that has both uuid and bind. The rest of the stored other info is kept,
            // and then the count is reported.
            if (finish) {
                String activeBoxUuid = null;
                String activeBoxBind = null;
                List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context,
                        "status", String.valueOf(3));
                if (boxValues != null) {
                    for (Map<String, String> boxValue : boxValues) {
                        if (boxValue != null) {
                            if (boxValue.containsKey("uuid") && boxValue.containsKey("bind")) {
                                activeBoxUuid = boxValue.get("uuid");
                                activeBoxBind = boxValue.get("bind");
                                break;
                            }
                        }
                    }
                }
                // Called even when no row matched, with null uuid and bind. A null result is
                // replaced by an empty object so the list can still be attached.
                BritetraBoxOtherInfo britetraBoxOtherInfo = BoxDatabase.getBoxOtherInfo(context, activeBoxUuid, activeBoxBind);
                if (britetraBoxOtherInfo == null) {
                    britetraBoxOtherInfo = new BritetraBoxOtherInfo();
                }
                britetraBoxOtherInfo.setQuestionnaireList(questionnaires);
                // The row is written only when a matching row was found; otherwise the list lives
                // only in memory.
                if (activeBoxUuid != null && activeBoxBind != null) {
                    Map<String, String> boxValue = new HashMap<>();
                    boxValue.put("uuid", activeBoxUuid);
                    boxValue.put("bind", activeBoxBind);
                    boxValue.put("otherinfo", new Gson().toJson(britetraBoxOtherInfo, BritetraBoxOtherInfo.class));
                    BoxDatabase.updateBox(context, boxValue);
                }
                // Loads started for feedback post the whole list as an event instead of updating
                // the view.
                if (fromTrialFeedback) {
                    EventBusUtil.post(new FeedbackCountEvent(questionnaires));
                } else {
                    if (view != null) {
                        int displayCount = AlarmDbUtil.countQuestionnaires(questionnaires);
                        view.showQuestionnaireCount(displayCount);
                    }
                }
            } else {
                // Requests the next page. The call is not for page 1, so it keeps the stored
                // feedback flag and the collected list.
                loadQuestionnaires(page + 1, fromTrialFeedback);
            }
        }

        // On failure, the count shown comes from the list stored earlier in the active box's other
        // info, or from null when none is stored.
        @Override
        public void onFailed() {
            List<QuestionnaireListResponseBody.Questionnaire> currentQuestionnaires = null;
            BritetraBoxOtherInfo britetraBoxOtherInfo = BoxDatabase.getActiveBoxOtherInfo(context);
            if (britetraBoxOtherInfo != null) {
                currentQuestionnaires = britetraBoxOtherInfo.getQuestionnaireList();
            }
            if (!fromTrialFeedback) {
                if (view != null) {
                    int displayCount = AlarmDbUtil.countQuestionnaires(currentQuestionnaires);
                    view.showQuestionnaireCount(displayCount);
                }
            }
        }

        // On error the view is shown a count of zero; loads started for feedback get no report at
        // all.
        @Override
        public void onError(String errMsg) {
            if (!fromTrialFeedback) {
                if (view != null) {
                    view.showQuestionnaireCount(0);
                }
            }
        }
    };

    /**
     * Starts or continues a questionnaire load, and only page 1 records the feedback flag and
     * clears the list. The query runs on the thread pool with 100 items per page. It uses the
     * domain of the first status-3 row that has one, or null if none does. If the pool rejects the
     * task, the load stops with no callback.
     */
    public void loadQuestionnaires(int page, boolean fromTrialFeedback) {
        if (page == 1) {
            this.fromTrialFeedback = fromTrialFeedback;
            questionnaires = new ArrayList<>();
        }
        this.page = page;
        try {
            ThreadPoolManager.getInstance().execute(() -> {
                String domain = null;
                List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context,
                        "status", String.valueOf(3));
                if (boxValues != null) {
                    for (Map<String, String> boxValue : boxValues) {
                        if (boxValue != null) {
                            if (boxValue.containsKey("domain")) {
                                domain = boxValue.get("domain");
                                break;
                            }
                        }
                    }
                }
                QuestionnaireApi.getQuestionnaireList(page, 100, domain, questionnaireCallback);
            });
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the list from the latest load to AlarmDbUtil; the list is null before any load has
     * run.
     */
    public boolean hasQuestionnaires() {
        return AlarmDbUtil.checkForceFeedback(context, questionnaires);
    }

    /**
     * Returns the uuid, bind and domain of the first status-3 row that has all three keys, or null
     * when there is none; rows missing any key are skipped.
     */
    public BritetraBoxBaseInfo getBoxBaseInfo() {
        BritetraBoxBaseInfo britetraBoxBaseInfo = null;
        String activeBoxUuid = null;
        String activeBoxBind = null;
        String activeBoxDomain = null;
        List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context,
                "status", String.valueOf(3));
        if (boxValues != null) {
            for (Map<String, String> boxValue : boxValues) {
                if (boxValue != null) {
                    if (boxValue.containsKey("uuid") && boxValue.containsKey("bind") && boxValue.containsKey("domain")) {
                        activeBoxUuid = boxValue.get("uuid");
                        activeBoxBind = boxValue.get("bind");
                        activeBoxDomain = boxValue.get("domain");
                        britetraBoxBaseInfo = new BritetraBoxBaseInfo();
                        britetraBoxBaseInfo.setBoxUuid(activeBoxUuid);
                        britetraBoxBaseInfo.setBoxBind(activeBoxBind);
                        britetraBoxBaseInfo.setBoxDomain(activeBoxDomain);
                        break;
                    }
                }
            }
        }
        return britetraBoxBaseInfo;
    }

    /**
     * Returns true whenever the network is connected and gateway communication data is stored,
     * whether or not a DeviceNetworkEvent is posted. The event also needs a complete row from
     * getBoxBaseInfo.
     */
    public boolean notifyDeviceNetwork() {
        boolean isHavingGatewayCommunication = false;
        if (NetworkUtils.isNetworkConnected(context)) {
            GatewayCommunicationBase gatewayCommunicationBase = GatewayCommunicationStore.getGatewayCommunicationBase(context);
            if (gatewayCommunicationBase != null) {
                isHavingGatewayCommunication = true;
                String activeBoxUuid = null;
                String activeBoxBind = null;
                String activeBoxDomain = null;
                BritetraBoxBaseInfo britetraBoxBaseInfo = getBoxBaseInfo();
                if (britetraBoxBaseInfo != null) {
                    activeBoxUuid = britetraBoxBaseInfo.getBoxUuid();
                    activeBoxBind = britetraBoxBaseInfo.getBoxBind();
                    activeBoxDomain = britetraBoxBaseInfo.getBoxDomain();
                    if (activeBoxUuid != null && activeBoxBind != null && activeBoxDomain != null) {
                        EventBusUtil.post(new DeviceNetworkEvent(
                                activeBoxUuid,
                                activeBoxBind,
                                activeBoxDomain));
                    }
                }
            }
        }
        return isHavingGatewayCommunication;
    }

    /**
     * The flag is stored before the task is queued, so each reply carries the value of the latest
     * call. If the pool rejects the task, no check runs and no event is posted.
     */
    public void checkAppVersion(boolean force) {
        forceUpdate = force;

        try {
            ThreadPoolManager.getInstance().execute(() -> {
                GatewayClient.checkVersion(context, false, versionCheckCallback);
            });
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever gateway communication data is stored, with no network check unlike
     * notifyDeviceNetwork. The sync itself starts only when the box row has uuid, bind and domain.
     */
    public boolean syncUserInfo(boolean isForce) {
        boolean success = false;
        GatewayCommunicationBase gatewayCommunicationBase = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (gatewayCommunicationBase != null) {
            success = true;
            String activeBoxUuid = null;
            String activeBoxBind = null;
            String activeBoxDomain = null;
            BritetraBoxBaseInfo britetraBoxBaseInfo = getBoxBaseInfo();
            if (britetraBoxBaseInfo != null) {
                activeBoxUuid = britetraBoxBaseInfo.getBoxUuid();
                activeBoxBind = britetraBoxBaseInfo.getBoxBind();
                activeBoxDomain = britetraBoxBaseInfo.getBoxDomain();
                if (activeBoxUuid != null && activeBoxBind != null && activeBoxDomain != null) {
                    UserInfoApi.syncUserInfo(activeBoxUuid, activeBoxBind, activeBoxDomain, isForce);
                }
            }
        }
        return success;
    }

    public ArrayStack<UUID> getUuidStack() {
        return uuidStack;
    }

    public void setUuidStack(ArrayStack<UUID> uuidStack) {
        this.uuidStack = uuidStack;
    }

    /**
     * Calls the gateway directly rather than through the thread pool, passing true where
     * checkAppVersion passes false. The static holder is cleared on a null reply, when
     * newVersionExist is not exactly true (null counts as no), or when no box package is given. A
     * BoxVersionCheckEvent is posted only when the holder was set.
     */
    public void checkBoxVersion() {
        GatewayClient.checkVersion(context, true, new VersionCheckCallback() {
            @Override
            public void onSuccess(VersionCheckResponseBody responseBody) {
                boolean needUpdate = false;
                if (responseBody == null || responseBody.results == null) {
                    BoxVersionHolder.versionResults = null;
                } else {
                    VersionCheckResponseBody.Results result = responseBody.results;
                    LogUtil.debug("jdoe", "result newVersionExist:" + result.newVersionExist);
                    if (Boolean.TRUE.equals(result.newVersionExist) && result.latestBoxPkg != null) {
                        needUpdate = true;
                        BoxVersionHolder.versionResults = result;
                    } else {
                        BoxVersionHolder.versionResults = null;
                    }
                }
                if (needUpdate) {
                    EventBusUtil.post(new BoxVersionCheckEvent());
                }
            }

            // Errors are only logged and leave the holder as it was.
            @Override
            public void onError(String msg) {
                LogUtil.debug("jdoe", "checkVersion error:" + msg);
            }
        });
    }

    /**
     * Saves the box version carried in extraMsg only when the call succeeded and the text is
     * non-empty; otherwise nothing changes.
     */
    public void fetchBoxVersion() {
        GatewayClient.getCurrentBoxVersion(context, (result, extraMsg) -> {
            if (result && !TextUtils.isEmpty(extraMsg)) {
                LogUtil.debug("jdoe", "get current box version:" + extraMsg);
                AutoUpdatePrefs.saveBoxVersion(context, extraMsg);
            }
        });
    }

}
