// Stand-in for GSYVideoPlayer's GSYVideoType (the library is not served): the global show type,
// 0 keeping the video's own aspect ratio and 1 fitting it into 16:9.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    public static final int SCREEN_TYPE_DEFAULT = 0;

    public static final int SCREEN_TYPE_16_9 = 1;

    private static int showType = SCREEN_TYPE_DEFAULT;

    public static void setShowType(int type) {
        showType = type;
    }

    public static int getShowType() {
        return showType;
    }
}
