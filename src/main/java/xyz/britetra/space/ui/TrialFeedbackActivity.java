/*
 * Shows the user's trial questionnaires as a sorted list and, while a feedback is forced, hides
 * the back button and blocks the back key. In bindListeners the list comes from the presenter, or
 * is empty if it has none. It is then sorted and checked for forced feedback, and only after that
 * is it wrapped in the adapter. Each onStart posts a FeedbackRequestEvent, and the
 * FeedbackCountEvent that answers it replaces the list on the main thread. refreshFeedbackState
 * must run after initView, because it touches backButton. The visibility it sets is the only flag
 * that onBackPressed and onKeyDown read to decide whether leaving is allowed.
 */
package xyz.britetra.space.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.adapter.feedback.FeedbackAdapter;
import xyz.britetra.space.event.FeedbackCountEvent;
import xyz.britetra.space.event.FeedbackRequestEvent;
import xyz.britetra.space.presenter.TrialFeedbackPresenter;
import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;

public class TrialFeedbackActivity extends AbsActivity<Object,
        TrialFeedbackPresenter> implements BaseView, View.OnClickListener,
        FeedbackAdapter.FeedbackItemClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private RecyclerView feedbackList;

    private List<QuestionnaireListResponseBody.Questionnaire> questionnaires;
    private FeedbackAdapter adapter;

    @Override
    public void initView() {
        // The views found here are used by setTitleText, bindListeners and refreshFeedbackState,
        // so those must run after this method.
        setContentView(R.layout.activity_trial_feedback);

        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        feedbackList = findViewById(R.id.feedback_list);
    }

    @Override
    public void registerEventBus() {
        EventBusUtil.register(this);
    }

    @Override
    public void setTitleText() {
        titleView.setText(R.string.trial_feedback_list);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(this);

        // presenter is checked because the list may be built before a presenter exists; in that
        // case an empty list stands in until the event arrives.
        if (presenter != null) {
            questionnaires = presenter.getQuestionnaires();
        }
        if (questionnaires == null) {
            questionnaires = new ArrayList<>();
        }
        // The sort and the forced check run before the adapter is built, so the first rows shown
        // are already in sorted order.
        refreshFeedbackState();

        adapter = new FeedbackAdapter(this, questionnaires);
        adapter.setOnItemClickListener(this);

        feedbackList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        // The divider is one dp tall, rounded to whole pixels; 2.625 px on a 420 dpi screen
        // becomes 3.
        feedbackList.addItemDecoration(new FeedbackAdapter.ItemDecoration(RecyclerView.VERTICAL,
                Math.round(getResources().getDimension(R.dimen.dp_1)),
                getResources().getColor(R.color.white_fff7f7f9)));
        feedbackList.setAdapter(adapter);
    }

    @Override
    public TrialFeedbackPresenter createPresenter() {
        return new TrialFeedbackPresenter();
    }

    @Override
    protected void setStatusBarColor() {
        super.setStatusBarColor();

        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff),
                this);
    }

    // Nulls last; higher state rank first, then the latest end date first.
    private Comparator<QuestionnaireListResponseBody.Questionnaire> questionnaireComparator =
            (o1, o2) -> {
                if (o1 == null && o2 == null) {
                    return 0;
                } else if (o1 == null) {
                    return 1;
                } else if (o2 == null) {
                    return -1;
                } else {
                    String s1 = o1.getState();
                    String s2 = o2.getState();
                    if (s1 == null && s2 == null) {
                        return 0;
                    } else if (s1 == null) {
                        return 1;
                    } else if (s2 == null) {
                        return -1;
                    }
                    int r1 = AlarmDbUtil.getStateRank(s1);
                    int r2 = AlarmDbUtil.getStateRank(s2);
                    if (r1 != r2) {
                        // Ranks run high to low: with r1 = 2 and r2 = 5 this returns 3, so o2 is
                        // placed before o1.
                        return AlarmDbUtil.getStateRank(s2) - AlarmDbUtil.getStateRank(s1);
                    } else {
                        Long e1 = FormatUtil.parseTimestamp(o1.getEndAt(), "yyyy-MM-dd", "T");
                        Long e2 = FormatUtil.parseTimestamp(o2.getEndAt(), "yyyy-MM-dd", "T");
                        // e2 is compared with e1, which puts the later end date first among items
                        // of equal rank.
                        return e2.compareTo(e1);
                    }
                }
            };

    /**
     * Called after every list change: it sorts the list in place and then sets the back button
     * from the forced check. A hidden button is also made unclickable.
     */
    private void refreshFeedbackState() {
        if (questionnaires != null) {
            Collections.sort(questionnaires, questionnaireComparator);
        }
        boolean forced = AlarmDbUtil.checkForceFeedback(getApplicationContext(), questionnaires);
        backButton.setVisibility(forced ? View.GONE : View.VISIBLE);
        backButton.setClickable(!forced);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FeedbackRequestEvent event = new FeedbackRequestEvent();
        // Posted on every start, including a return from the questionnaire page, so completed
        // questionnaires come back with their new state.
        EventBusUtil.post(event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUpHelper.onPageStart("mine.trailList");
    }

    @Override
    protected void onPause() {
        LogUpHelper.onPageEnd("mine.trailList");
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back leaves only while the button is visible, so a forced feedback keeps the user on
        // this screen.
        if (backButton != null && backButton.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (backButton != null && backButton.getVisibility() != View.VISIBLE) {
                // Returning true consumes the back key while the button is hidden, so it never
                // reaches the default handling.
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.back) {
                finish();
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position is checked against the current list, because an event can replace the list
        // between the moment a row is drawn and the moment it is clicked.
        if (questionnaires != null && position >= 0 && questionnaires.size() > position) {
            QuestionnaireListResponseBody.Questionnaire questionnaire = questionnaires.get(position);
            if (questionnaire != null) {
                String state = questionnaire.getState();
                if (state != null) {
                    switch (state) {
                        case "has_end":
                        case "in_process": {
                            String content = questionnaire.getContent();
                            if (content != null) {
                                if (presenter != null) {
                                    String domain = presenter.getBoxDomain();
                                    if (domain != null) {
                                        // The box domain is added as the openid query, so content
                                        // "form" with domain "abc" opens "form?openid=abc".
                                        // Without a domain the content is opened unchanged.
                                        content += "?openid=" + domain;
                                    }
                                }
                                BritetraWebViewActivity.startWebActivity(this, content);
                            }
                            break;
                        }
                        case "completed":
                            showToast(R.string.feedback_already_hint);
                            break;
                        case "not_start":
                            showToast(R.string.not_started_hint);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs on the main thread because it updates the adapter and the back button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FeedbackCountEvent event) {
        if (event != null) {
            List<QuestionnaireListResponseBody.Questionnaire> list =
                    AlarmDbUtil.parseQuestionnaires(event.getData());
            // The parsed list replaces the presenter's list and is passed to the adapter before it
            // is sorted.
            questionnaires = list;
            if (adapter != null) {
                adapter.setQuestionnaires(list);
            }
            refreshFeedbackState();
        }
    }
}
