/*
 * Configures a cover-style GSY video player for a list item and keeps it in a single static field,
 * so one player at a time is controlled. play releases the previously recorded player, sets the
 * global display type, builds options with callbacks, wires the back and fullscreen buttons, then
 * records the new player. startPlayer, pause and resume act on that recorded player and do nothing
 * before play has run.
 */
package xyz.britetra.space.view.video;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import xyz.britetra.space.R;
import xyz.britetra.space.util.LogUtil;

public class VideoPlayerManager {
    /**
     * Set only at the end of play and cleared only by release.
     */
    private static SampleCoverVideo currentVideo;

    /**
     * The fixed play tag and the position are handed to the builder together, so the library can
     * tell which list item is playing.
     */
    public static void play(Context context,
                            SampleCoverVideo gsyVideoPlayer,
                            String videoUrl,
                            String videoTitle,
                            String imgUrl,
                            int position,
                            boolean isDefaultScale,
                            OnBackClickListener backClickListener) {
        // 先释放之前的播放器
        release();
        // GSYVideoType holds the show type statically, so this setting applies to every player,
        // not only the one being configured.
        if (isDefaultScale) {
            GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT);
        } else {
            GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_16_9);
        }
        GSYVideoOptionBuilder gsyVideoOptionBuilder = new GSYVideoOptionBuilder();
        // Turns off touch gestures and caching during playback, sizes fullscreen automatically
        // with an animation, and does not lock fullscreen.
        gsyVideoOptionBuilder
                .setIsTouchWiget(false)
                .setUrl(videoUrl)
                .setVideoTitle(videoTitle)
                .setCacheWithPlay(false)
                .setAutoFullWithSize(true)
                .setPlayTag("VideoRecyclerViewList")
                .setShowFullAnimation(true)
                .setNeedLockFull(false)
                .setPlayPosition(position)
                .setVideoAllCallBack(new GSYSampleCallBack() {
                    @Override
                    public void onPrepared(String url, Object... objects) {
                        super.onPrepared(url, objects);
                        // On prepare, the player is unmuted only when it is not fullscreen; the
                        // completion and quit-fullscreen callbacks below unmute unconditionally.
                        if (!gsyVideoPlayer.isIfCurrentIsFullscreen()) {
                            GSYVideoManager.instance().setNeedMute(false);
                        }
                        // setupOrientation casts context to Activity, so play needs an Activity
                        // context or this callback throws ClassCastException.
                        setupOrientation(context, gsyVideoPlayer, true);
                    }

                    @Override
                    public void onAutoComplete(String url, Object... objects) {
                        super.onAutoComplete(url, objects);
                        GSYVideoManager.instance().setNeedMute(false);
                    }

                    @Override
                    public void onQuitFullscreen(String url, Object... objects) {
                        super.onQuitFullscreen(url, objects);
                        GSYVideoManager.instance().setNeedMute(false);
                    }

                    @Override
                    public void onClickStartIcon(String url, Object... objects) {
                        super.onClickStartIcon(url, objects);
                        LogUtil.debug("jdoe", "onClickStartIcon");
                    }

                    @Override
                    public void onClickResume(String url, Object... objects) {
                        super.onClickResume(url, objects);
                        LogUtil.debug("jdoe", "onClickResume");
                    }
                });
        // Applies all the collected options to the given player.
        gsyVideoOptionBuilder.build(gsyVideoPlayer);
        gsyVideoPlayer.loadCoverImage(imgUrl, R.drawable.shape_bg_default);
        //增加title
        gsyVideoPlayer.getTitleTextView().setText(videoTitle);
        //设置返回键
        gsyVideoPlayer.getTitleTextView().setVisibility(View.GONE);
        gsyVideoPlayer.getBackButton().setVisibility(View.VISIBLE);
        gsyVideoPlayer.getBackButton().setOnClickListener(v -> {
            if (backClickListener != null) {
                backClickListener.onBackClick();
            }
        });
        // In default scale mode the button is hidden, yet its click listener below is still
        // installed.
        if (isDefaultScale) {
            gsyVideoPlayer.getFullscreenButton().setVisibility(View.GONE);
        }
        gsyVideoPlayer.getFullscreenButton().setOnClickListener(v -> {
            // 横屏
            enterFullscreen(context, gsyVideoPlayer);
        });
        // Recorded last, after the release at the top, so the field always holds the player this
        // call configured.
        currentVideo = gsyVideoPlayer;
    }

    /**
     * The context is only null-checked; playback starts on the recorded player, if there is one.
     */
    public static void startPlayer(Context context) {
        if (context != null) {
            if (currentVideo != null) {
                currentVideo.startPlayLogic();
            }
        }
    }

    /**
     * Pauses only from the playing state, so calling it on an idle or already paused player does
     * nothing.
     */
    public static void pause() {
        // state 2: playing
        if (currentVideo != null &&
                currentVideo.getCurrentPlayer().getCurrentState() == StandardGSYVideoPlayer.CURRENT_STATE_PLAYING) {
            currentVideo.onVideoPause();
        }
    }

    /**
     * Resumes only from the paused state; any other state is left as it is.
     */
    public static void resume(Context context) {
        if (context != null) {
            // state 5: paused
            if (currentVideo != null &&
                    currentVideo.getCurrentPlayer().getCurrentState() == StandardGSYVideoPlayer.CURRENT_STATE_PAUSE) {
                currentVideo.onVideoResume();
            }
        }
    }

    /**
     * Nulling the field after release makes a second call a no-op and lets the next play start
     * clean.
     */
    private static void release() {
        if (currentVideo != null) {
            currentVideo.release();
            currentVideo = null;
        }
    }

    private static void enterFullscreen(Context context, StandardGSYVideoPlayer standardGSYVideoPlayer) {
        // 横屏
        standardGSYVideoPlayer.startWindowFullscreen(context, false, false);
    }

    public interface OnBackClickListener {
        void onBackClick();
    }

    /**
     * Builds orientation helpers for the Activity with rotation following the system setting. It
     * sets the landscape flag from full: 1 when true, 0 when false.
     */
    private static void setupOrientation(Context context, StandardGSYVideoPlayer standardGSYVideoPlayer, boolean full) {
        OrientationUtils orientationUtils = new OrientationUtils((Activity) context,
                standardGSYVideoPlayer);
        orientationUtils.setRotateWithSystem(true);
        // 监听旋转开情况
        orientationUtils.setEnable(false);
        // 设置默认值
        orientationUtils.setIsLand(full ? 1 : 0);
    }
}
