/*
 * Receives the member list for the own-box backup folder on behalf of RestoreSourceActivity. On
 * success it returns the chosen bean and its members as an OK result and closes the activity. On
 * failure it logs, clears the loading state and shows a toast while the activity stays open.
 */
package xyz.britetra.space.ui.mine.backup;

import android.app.Activity;
import android.content.Intent;

import java.io.Serializable;

import xyz.britetra.space.network.backup.RestoreDataBean;
import xyz.britetra.space.network.backup.RestoreUsersResponseBody;
import xyz.britetra.space.network.backup.RestoreUsersListener;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.LogUtil;

class RestoreSourceCallback implements RestoreUsersListener {

    final RestoreSourceActivity sourceActivity;
    final RestoreDataBean sourceBean;

    RestoreSourceCallback(RestoreSourceActivity sourceActivity, RestoreDataBean sourceBean) {
        this.sourceActivity = sourceActivity;
        this.sourceBean = sourceBean;
    }

    @Override
    public void onUsersLoaded(RestoreUsersResponseBody restoreUsersResponseBody) {
        sourceActivity.dismissLoading();
        // Adds to the launching intent, so the result keeps the original extras; no
        // securityPassword is set on this path.
        Intent intent = sourceActivity.getIntent();
        intent.putExtra("selectSource", sourceBean);
        intent.putExtra("userList", (Serializable) restoreUsersResponseBody.results.userList);
        sourceActivity.setResult(Activity.RESULT_OK, intent);
        sourceActivity.finish();
    }

    @Override
    public void onUsersLoadFailed(String message) {
        LogUtil.debug("zfy", "get self box user list error:" + message);
        sourceActivity.dismissLoading();
        ToastUtil.showTextToast("当前备份文件数据异常");
    }
}
