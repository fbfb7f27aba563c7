// Stand-in for GSYVideoPlayer's GSYSampleCallBack (the library is not served): the playback
// callbacks the app overrides, each empty here. The stand-in player calls them.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack {

    public void onPrepared(String url, Object... objects) {
    }

    public void onAutoComplete(String url, Object... objects) {
    }

    public void onQuitFullscreen(String url, Object... objects) {
    }

    public void onClickStartIcon(String url, Object... objects) {
    }

    public void onClickResume(String url, Object... objects) {
    }
}
