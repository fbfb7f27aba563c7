package xyz.britetra.space.presenter;

import xyz.britetra.space.network.userinfo.UserInfoCallback;

/**
 * Forwards login results to the owner's view and does nothing while no view is attached.
 */
class BoxLoginCallback implements UserInfoCallback {
    final InviteBindPresenter owner;
    final String bleIv;
    final String password;
    final String pairingCode;

    BoxLoginCallback(InviteBindPresenter owner, String bleIv, String password, String pairingCode) {
        this.owner = owner;
        this.bleIv = bleIv;
        this.password = password;
        this.pairingCode = pairingCode;
    }

    @Override
    public void onSuccess(String id, String n, String code, String message) {
        if (owner.view != null) {
            // All four values must be present; the pairing code only sets the last loadBox flag.
            boolean loginResult = (id != null && bleIv != null && n != null && password != null);
            if (loginResult) {
                // Loading starts before the view receives the result.
                owner.loadBox(id, password, n, bleIv, pairingCode != null);
            }
            owner.view.onInviteResult(loginResult, code, message);
        }
    }

    @Override
    public void onError(String error, String message) {
        if (owner.view != null) owner.view.onInviteResult(false, error, message);
    }

    @Override
    public void onFailure(String msg) {
        if (owner.view != null) owner.view.onInviteResult(false, null, null);
    }
}
