/*
 * Vertical LinearLayout that inserts an inflated header as child 0, hides it with a negative top
 * margin equal to its height, and moves it in response to touches on child 1. While that scroll
 * view sits at its top, a downward drag lowers the header, and once the margin passes 0 the state
 * flips from pull to release. Lifting the finger starts RefreshingTask, which slides the header to
 * margin 0 and reports the refreshing state, or RestoreTask, which slides it back up. The owner
 * ends a refresh with finishRefreshing. Status, lastStatus and headerLayoutParams are shared by
 * the touch handler and both tasks, whose doInBackground runs off the UI thread.
 */
package xyz.britetra.space.view;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;

import xyz.britetra.space.R;
import xyz.britetra.space.util.AnimationUtil;
import xyz.britetra.space.util.LogUtil;

public class RefreshableViewLayout extends LinearLayout implements View.OnTouchListener {

    private static final int STATUS_PULL_TO_REFRESH = 0;

    private static final int STATUS_RELEASE_TO_REFRESH = 1;

    private static final int STATUS_REFRESHING = 2;

    private static final int STATUS_REFRESH_FINISHED = 3;

    /**
     * Pixels added to the header's top margin on each 10 ms step in both tasks; it is negative, so
     * every step moves the header up.
     */
    private static final int SCROLL_SPEED = -60;

    /**
     * Drag distance is divided by this to get the header offset, so a 280 px drag moves the header
     * 100 px.
     */
    private static final double RATIO = 2.8;

    /**
     * Negative header height, the top margin at which the header is fully hidden; it is set on the
     * first changed layout.
     */
    private int hideHeaderHeight;

    private StatusListener statusListener;

    private int status = STATUS_REFRESH_FINISHED;

    /**
     * Last status recorded by onTouch; notifyStatusChanged compares against it so that repeated
     * events in the same state are not reported.
     */
    private int lastStatus = status;

    private float touchDownY;

    private boolean ableToPull;

    private int touchSlop;

    private View header;

    private LottieAnimationView triangleAnimation;

    private TextView title;

    private NestedScrollView scrollView;

    private MarginLayoutParams headerLayoutParams;

    private boolean layoutDone;

    /**
     * Positive header height; while the header is hidden, downward drags up to this length are
     * left to the scroll view.
     */
    private int pullLength;

    /**
     * Counts restores; its parity picks which animation and title the header shows next.
     */
    private int fresh_count = 1;

    /**
     * Index 0 goes with refresh_work.json and index 1 with refresh_family.json.
     */
    private String[] titles = new String[]{getResources().getString(R.string.refresh_title_work),
            getResources().getString(R.string.refresh_title_home)};

    public RefreshableViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = LayoutInflater.from(context).inflate(R.layout.layout_pull_to_refresh, null, true);
        triangleAnimation = header.findViewById(R.id.iv_triangle);
        title = header.findViewById(R.id.tv_refresh);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOrientation(VERTICAL);
        // Adding at index 0 gives the header LinearLayout params, which are MarginLayoutParams, so
        // the cast in onLayout holds.
        addView(header, 0);
        AnimationUtil.setAnimation(triangleAnimation, "refresh_work.json");
        title.setText(titles[0]);
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Ends the refresh the listener was told of: the header slides back to hidden and the content
     * takes touches again.
     */
    public void finishRefreshing() {
        // Calls made in any other state are ignored.
        if (status == STATUS_REFRESHING) {
            new RestoreTask().execute();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The header's height is known only after layout; layoutDone stops later layouts from
        // hiding it again in the middle of a pull.
        if (changed && !layoutDone) {
            hideHeaderHeight = -header.getHeight();
            pullLength = -hideHeaderHeight;
            headerLayoutParams = (MarginLayoutParams) header.getLayoutParams();
            headerLayoutParams.topMargin = hideHeaderHeight;
            header.setLayoutParams(headerLayoutParams);
            // Child 0 is the header, so the content given to this layout must be a
            // NestedScrollView, or this cast throws.
            scrollView = (NestedScrollView) getChildAt(1);
            scrollView.setOnTouchListener(this);
            layoutDone = true;
            LogUtil.debug("zfy", "pullLength=" + pullLength + ",header.topmargin=" + headerLayoutParams.topMargin);
        }
    }

    /**
     * 监听触摸事件
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // This is recomputed on every event, so a drag can begin pulling as soon as the content
        // reaches its top.
        setIsAbleToPull(event);
        if (ableToPull) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //手指按下
                    touchDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //手指滑动
                    float touchMoveY = event.getRawY();
                    int touchMoveDis = (int) (touchMoveY - touchDownY);
                    // With the header hidden, upward drags and the first pullLength pixels of a
                    // downward drag go to the scroll view.
                    if (touchMoveDis <= pullLength && headerLayoutParams.topMargin <= hideHeaderHeight) {
                        return false;
                    }
                    if (touchMoveDis < touchSlop) {
                        return false;
                    }
                    if (status != STATUS_REFRESHING) {
                        LogUtil.debug("zfy", "*topMargin = " + headerLayoutParams.topMargin + ",pullLength=" + pullLength);
                        // The state is read from the margin before this move is applied, so it
                        // lags one event behind the finger.
                        if (headerLayoutParams.topMargin > 0) {
                            status = STATUS_RELEASE_TO_REFRESH;
                        } else {
                            status = STATUS_PULL_TO_REFRESH;
                        }
                        // 通过偏移下拉头的topMargin值，来实现下拉效果
                        headerLayoutParams.topMargin = (int) (touchMoveDis / RATIO) + hideHeaderHeight;
                        header.setLayoutParams(headerLayoutParams);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // 手指抬起
                    if (status == STATUS_RELEASE_TO_REFRESH) {
                        // 松手时如果是松开刷新状态，就去调用正在刷新的任务
                        new RefreshingTask().execute();
                    } else if (status == STATUS_PULL_TO_REFRESH) {
                        // 松手时如果是下拉状态，就去调用隐藏下拉头的任务
                        new RestoreTask().execute();
                    }
                    break;
                default:
                    break;
            }
            // 时刻记得更新下拉头中的信息
            if (status == STATUS_PULL_TO_REFRESH || status == STATUS_RELEASE_TO_REFRESH) {
                notifyStatusChanged();
                scrollView.setPressed(false);
                scrollView.setFocusable(false);
                scrollView.setFocusableInTouchMode(false);
                lastStatus = status;
                return true;
            }
        } else if (status == STATUS_REFRESHING) {
            return true;
        }
        return false;
    }

    /**
     * Pulling is allowed only when the scroll view is at scroll 0 with its first child at the top;
     * otherwise the header snaps back to hidden. touchDownY is reset when pulling first becomes
     * possible, so drag distance is measured from that point. An empty scroll view always allows
     * pulling.
     */
    private void setIsAbleToPull(MotionEvent event) {
        if (status == STATUS_REFRESHING) {
            ableToPull = false;
            return;
        }
        View firstChild = scrollView.getChildAt(0);
        if (firstChild != null) {
            int scrollY = scrollView.getScrollY();
            if (scrollY == 0 && firstChild.getTop() == 0) {
                if (!ableToPull) {
                    touchDownY = event.getRawY();
                }
                ableToPull = true;
            } else {
                if (headerLayoutParams.topMargin != hideHeaderHeight) {
                    headerLayoutParams.topMargin = hideHeaderHeight;
                    header.setLayoutParams(headerLayoutParams);
                }
                ableToPull = false;
            }
        } else {
            ableToPull = true;
        }
    }

    /**
     * Only onTouch updates lastStatus; during RefreshingTask it still holds the release state, so
     * the switch to refreshing reaches the listener.
     */
    private void notifyStatusChanged() {
        if (lastStatus != status) {
            if (status == STATUS_PULL_TO_REFRESH) {
                // 下拉状态
                LogUtil.debug("zfy","status:STATUS_PULL_TO_REFRESH");
            } else if (status == STATUS_RELEASE_TO_REFRESH) {
                // 释放刷新状态
                LogUtil.debug("zfy","status:STATUS_RELEASE_TO_REFRESH");
            } else if (status == STATUS_REFRESHING) {
                // 正在刷新状态
                LogUtil.debug("zfy","status:STATUS_REFRESHING");
            }

            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    private void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Steps the margin toward 0 by 60 px every 10 ms, then sets the refreshing state and publishes
     * 0; for example, from 150 it publishes 90, 30, then 0.
     */
    class RefreshingTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int topMargin = headerLayoutParams.topMargin;
            while (true) {
                topMargin = topMargin + SCROLL_SPEED;
                if (topMargin <= 0) {
                    topMargin = 0;
                    break;
                }
                publishProgress(topMargin);
                sleepMillis(10);
            }
            status = STATUS_REFRESHING;
            publishProgress(topMargin);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            notifyStatusChanged();
            headerLayoutParams.topMargin = topMargin[0];
            header.setLayoutParams(headerLayoutParams);
        }

    }

    /**
     * Steps the margin down to hideHeaderHeight and applies the clamped end value in
     * onPostExecute; for example, a 200 px header at margin 0 shows -60, -120, -180, then -200.
     */
    class RestoreTask extends AsyncTask<Void, Integer, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            int topMargin = headerLayoutParams.topMargin;
            while (true) {
                topMargin = topMargin + SCROLL_SPEED;
                if (topMargin <= hideHeaderHeight) {
                    topMargin = hideHeaderHeight;
                    break;
                }
                publishProgress(topMargin);
                sleepMillis(10);
            }
            return topMargin;
        }

        @Override
        protected void onProgressUpdate(Integer... topMargin) {
            headerLayoutParams.topMargin = topMargin[0];
            header.setLayoutParams(headerLayoutParams);
        }

        @Override
        protected void onPostExecute(Integer topMargin) {
            headerLayoutParams.topMargin = topMargin;
            header.setLayoutParams(headerLayoutParams);
            status = STATUS_REFRESH_FINISHED;
            // Starts at 1, so the first restore switches to the family pair; a release that never
            // reached refreshing also runs RestoreTask and toggles it.
            fresh_count++;
            if (fresh_count % 2 == 0) {
                AnimationUtil.setAnimation(triangleAnimation, "refresh_family.json");
                title.setText(titles[1]);
            } else {
                AnimationUtil.setAnimation(triangleAnimation, "refresh_work.json");
                title.setText(titles[0]);
            }
        }

    }

    /**
     * Receives 0 for pull, 1 for release and 2 for refreshing; the finished state is set in
     * RestoreTask without any notification.
     */
    public interface StatusListener {
        void onStatusChanged(int newStatus);
    }
}
