// Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (the library is not served): a video view
// that plays one URL or file through Android's MediaPlayer, with a cover, a title bar with back
// button, a start/pause button and a fullscreen button. Only the members the app calls.
package com.shuyu.gsyvideoplayer.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;
import com.shuyu.gsyvideoplayer.utils.GSYVideoType;

public class StandardGSYVideoPlayer extends FrameLayout implements TextureView.SurfaceTextureListener {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    private final TextureView textureView;
    private final FrameLayout thumbContainer;
    private final TextView titleTextView;
    private final ImageView backButton;
    private final ImageView startButton;
    private final ImageView fullscreenButton;

    private MediaPlayer mediaPlayer;
    private Surface surface;
    private GSYSampleCallBack callBack;
    private String url;
    private String title;
    private int currentState = CURRENT_STATE_NORMAL;
    private boolean ifCurrentIsFullscreen;
    private boolean autoFullWithSize;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        thumbContainer = new FrameLayout(context);
        addView(thumbContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        backButton = new ImageView(context);
        backButton.setImageResource(android.R.drawable.ic_menu_revert);
        topBar.addView(backButton);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(Color.WHITE);
        topBar.addView(titleTextView);
        addView(topBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(v -> clickStartIcon());
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        fullscreenButton = new ImageView(context);
        fullscreenButton.setImageResource(android.R.drawable.ic_menu_crop);
        addView(fullscreenButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * Here cacheWithPlay is ignored and nothing is prepared yet, while the real player can cache
     * the video as it plays; the result is false only for a null URL.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title;
        titleTextView.setText(title);
        return url != null;
    }

    public void setVideoAllCallBack(GSYSampleCallBack callBack) {
        this.callBack = callBack;
    }

    public void setAutoFullWithSize(boolean autoFullWithSize) {
        this.autoFullWithSize = autoFullWithSize;
    }

    /**
     * Shown over the video until playback starts.
     */
    public void setThumbImageView(View view) {
        thumbContainer.removeAllViews();
        thumbContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    public boolean isIfCurrentIsFullscreen() {
        return ifCurrentIsFullscreen;
    }

    /**
     * This always returns this view, while the real method returns the fullscreen player while one
     * is shown.
     */
    public StandardGSYVideoPlayer getCurrentPlayer() {
        return this;
    }

    public int getCurrentState() {
        return currentState;
    }

    /**
     * Prepares the URL from scratch and starts playing once it is ready.
     */
    public void startPlayLogic() {
        releaseMediaPlayer();
        // Each view makes its own MediaPlayer on every start and registers it with GSYVideoManager
        // only so the mute flag applies, while the real library plays through one player kept by
        // the manager.
        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            GSYVideoManager.instance().setMediaPlayer(mp);
            mp.start();
            setState(CURRENT_STATE_PLAYING);
            thumbContainer.setVisibility(GONE);
            if (callBack != null) {
                callBack.onPrepared(url, title, this);
            }
        });
        player.setOnCompletionListener(mp -> {
            setState(CURRENT_STATE_AUTO_COMPLETE);
            if (callBack != null) {
                callBack.onAutoComplete(url, title, this);
            }
        });
        // An error only sets the error state and no callback hears of it, while the real player
        // reports errors through its callback's onPlayError.
        player.setOnErrorListener((mp, what, extra) -> {
            setState(CURRENT_STATE_ERROR);
            return true;
        });
        player.setOnVideoSizeChangedListener((mp, width, height) -> fitVideo(width, height));
        try {
            player.setDataSource(url);
            if (surface != null) {
                player.setSurface(surface);
            }
            setState(CURRENT_STATE_PREPAREING);
            player.prepareAsync();
        } catch (Exception e) {
            setState(CURRENT_STATE_ERROR);
        }
    }

    public void onVideoPause() {
        if (mediaPlayer != null && currentState == CURRENT_STATE_PLAYING) {
            mediaPlayer.pause();
            setState(CURRENT_STATE_PAUSE);
        }
    }

    public void onVideoResume() {
        if (mediaPlayer != null && currentState == CURRENT_STATE_PAUSE) {
            mediaPlayer.start();
            setState(CURRENT_STATE_PLAYING);
        }
    }

    public void release() {
        releaseMediaPlayer();
        setState(CURRENT_STATE_NORMAL);
        thumbContainer.setVisibility(VISIBLE);
    }

    /**
     * Turns the screen to landscape for this player, or back to portrait when it is already
     * fullscreen. A portrait video stays portrait when the size decides.
     */
    public StandardGSYVideoPlayer startWindowFullscreen(Context context, boolean actionBar, boolean statusBar) {
        // The real method builds a second player in the window's decor view and returns that one;
        // this stub only turns the activity and returns this view, and it ignores actionBar and
        // statusBar. The cast needs an Activity context.
        Activity activity = (Activity) context;
        if (ifCurrentIsFullscreen) {
            ifCurrentIsFullscreen = false;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (callBack != null) {
                callBack.onQuitFullscreen(url, title, this);
            }
        } else {
            ifCurrentIsFullscreen = true;
            boolean portraitVideo = mediaPlayer != null && mediaPlayer.getVideoHeight() > mediaPlayer.getVideoWidth();
            if (!(autoFullWithSize && portraitVideo)) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        return this;
    }

    private void clickStartIcon() {
        if (currentState == CURRENT_STATE_PLAYING) {
            onVideoPause();
        } else if (currentState == CURRENT_STATE_PAUSE) {
            if (callBack != null) {
                callBack.onClickResume(url, title, this);
            }
            onVideoResume();
        } else if (currentState != CURRENT_STATE_PREPAREING) {
            if (callBack != null) {
                callBack.onClickStartIcon(url, title, this);
            }
            startPlayLogic();
        }
    }

    private void setState(int state) {
        currentState = state;
        startButton.setImageResource(state == CURRENT_STATE_PLAYING
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            if (GSYVideoManager.instance().getMediaPlayer() == mediaPlayer) {
                GSYVideoManager.instance().setMediaPlayer(null);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Sizes the video inside this view: its own aspect ratio for the default show type, 16:9
     * otherwise.
     */
    private void fitVideo(int videoWidth, int videoHeight) {
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float ratio = GSYVideoType.getShowType() == GSYVideoType.SCREEN_TYPE_16_9
                ? 16f / 9f : (float) videoWidth / videoHeight;
        int width = getWidth();
        int height = Math.round(width / ratio);
        if (height > getHeight()) {
            height = getHeight();
            width = Math.round(height * ratio);
        }
        textureView.setLayoutParams(new LayoutParams(width, height, Gravity.CENTER));
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surface = new Surface(texture);
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
