package xyz.britetra.space.view.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import xyz.britetra.space.util.ImageLoader;

/**
 * Video player that shows a cover image until playback starts.
 */
public class SampleCoverVideo extends StandardGSYVideoPlayer {

    private final ImageView coverImage;

    public SampleCoverVideo(Context context) {
        this(context, null);
    }

    public SampleCoverVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        coverImage = new ImageView(context);
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        setThumbImageView(coverImage);
    }

    /**
     * Shows the local image at url, or the placeholder when there is none.
     */
    public void loadCoverImage(String url, @DrawableRes int placeholder) {
        ImageLoader.loadImage(url, coverImage, placeholder);
    }
}
