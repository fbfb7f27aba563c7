/*
 * Changes the device password either over Bluetooth or through a background agent request. For
 * Bluetooth the view gets both passwords and does the change itself; otherwise the request runs on
 * the shared thread pool, and requestCallback turns its outcome into one success flag for the
 * view.
 */
package xyz.britetra.space.presenter;

import java.util.concurrent.RejectedExecutionException;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.network.agent.AgentApi;
import xyz.britetra.space.network.agent.AgentCallback;
import xyz.britetra.space.util.ThreadPoolManager;

public class ChangePasswordPresenter extends BasePresenter<ChangePasswordPresenter.ChangePasswordView> {

    private AgentCallback requestCallback = new AgentCallback() {
        @Override
        public void onSuccess(String requestId, Integer code) {
            if (view != null) {
                // Success needs a non-null code below 400, so 200 gives true while 403 or a
                // missing code gives false.
                view.onPasswordChanged(code != null && code < 400);
            }
        }

        @Override
        public void onFailed(String requestId, Integer code) {
            if (view != null) {
                view.onPasswordChanged(false);
            }
        }

        @Override
        public void onError(String msg) {
            if (view != null) {
                view.onPasswordChanged(false);
            }
        }
    };

    public void changePassword(String newPwd, String uuid, boolean isFirstTime, boolean isBluetooth, String iv, String ticket) {
        // On first setup the new password is also sent as the old one; otherwise the old password
        // goes out as null.
        String oldPwd = isFirstTime ? newPwd : null;

        if (isBluetooth) {
            if (view != null) {
                view.onBluetoothPasswordChanged(oldPwd, newPwd);
            }
        } else {
            try {
                ThreadPoolManager.getInstance().execute(() -> AgentApi.changePassword(uuid, oldPwd, newPwd, iv, ticket, requestCallback));
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    public interface ChangePasswordView extends BaseView {

        void onPasswordChanged(boolean success);

        void onBluetoothPasswordChanged(String oldPwd, String newPwd);
    }
}
