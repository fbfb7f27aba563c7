/*
 * Handles the user-info login result for an InviteBindPresenter. On success with every required
 * value present, it asks the owner to load the box and then reports the outcome to the owner's
 * view. Error and failure report false instead. No path does anything while the owner's view is
 * null.
 */
package xyz.britetra.space.presenter;

import xyz.britetra.space.network.userinfo.UserInfoCallback;

class BoxLoginCallback implements UserInfoCallback {
    final InviteBindPresenter owner;
    final String boxPublicKey;
    final String subDomain;
    final String aoId;

    /**
     * The public key, subdomain and aoId are captured here because the login response provides
     * only the uuid and auth key.
     */
    BoxLoginCallback(InviteBindPresenter owner, String boxPublicKey, String subDomain, String aoId) {
        this.owner = owner;
        this.boxPublicKey = boxPublicKey;
        this.subDomain = subDomain;
        this.aoId = aoId;
    }

    @Override
    public void onSuccess(String boxUuid, String authKey, String code, String message) {
        if (owner.view != null) {
            // All four values must be present; the aoId only sets the last loadBox flag.
            boolean loginResult = (boxUuid != null && boxPublicKey != null && authKey != null && subDomain != null);
            if (loginResult) {
                // The box load is requested before the view is told about the result.
                owner.loadBox(boxUuid, subDomain, authKey, boxPublicKey, aoId != null);
            }
            owner.view.onInviteResult(loginResult, code, message);
        }
    }

    @Override
    public void onError(String code, String message) {
        if (owner.view != null) owner.view.onInviteResult(false, code, message);
    }

    @Override
    public void onFailure(String msg) {
        // Unlike onError, a failure passes no code and no message.
        if (owner.view != null) owner.view.onInviteResult(false, null, null);
    }
}
