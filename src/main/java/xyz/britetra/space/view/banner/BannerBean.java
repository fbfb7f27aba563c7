package xyz.britetra.space.view.banner;

import androidx.annotation.DrawableRes;

/**
 * One banner page: its picture and the web route it opens.
 */
public class BannerBean {

    @DrawableRes
    private int iconRes;

    private String target;

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(@DrawableRes int iconRes) {
        this.iconRes = iconRes;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
