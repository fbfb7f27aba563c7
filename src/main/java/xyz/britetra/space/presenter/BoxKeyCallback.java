/*
 * Turns a box public-key lookup made for an invite into exactly one onBoxKeyChecked call on the
 * owning InviteBindPresenter's view; the call is skipped when no view is attached.
 */
package xyz.britetra.space.presenter;

import xyz.britetra.space.bean.InviteParams;
import xyz.britetra.space.network.userinfo.BoxKeyListener;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.StringUtils;

class BoxKeyCallback implements BoxKeyListener {
    final InviteBindPresenter owner;
    final InviteParams params;

    BoxKeyCallback(InviteBindPresenter bindPresenter, InviteParams inviteParams) {
        owner = bindPresenter;
        params = inviteParams;
    }

    @Override
    public void onSuccess(String publicKey) {
        // A null key counts as a mismatch.
        boolean success = false;
        if (publicKey != null) {
            // Content is non-null only when the key's fingerprint equals the invite's fingerprint.
            // Both matches and mismatches go to onBoxKeyChecked.
            success = FormatUtil.getFingerprint(publicKey).equals(params.getKeyFingerPrint());
        }
        // formatPublicKey runs only on a non-null key whose fingerprint matched.
        String content = success ? StringUtils.formatPublicKey(publicKey) : null;
        InviteBindPresenter.BoxBindView view = owner.view;
        if (view != null) {
            view.onBoxKeyChecked(content);
        }
    }

    /**
     * Failures and errors also report null, so the view sees them exactly as it sees a fingerprint
     * mismatch.
     */
    @Override
    public void onFailed() {
        InviteBindPresenter.BoxBindView view = owner.view;
        if (view != null) {
            view.onBoxKeyChecked(null);
        }
    }

    @Override
    public void onError(String message) {
        InviteBindPresenter.BoxBindView view = owner.view;
        if (view != null) {
            view.onBoxKeyChecked(null);
        }
    }
}
