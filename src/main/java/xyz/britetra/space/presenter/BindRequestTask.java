/*
 * Captures the values of one invite join when it is built. When a pool thread runs it, the task
 * passes them unchanged to sendBindRequest on the owning presenter, so the join runs on that
 * thread and not on the caller's.
 */
package xyz.britetra.space.presenter;

import xyz.britetra.space.bean.InviteParams;

/**
 * Runs an invite join on the thread pool: hands its values to InviteBindPresenter.sendBindRequest in
 * the order that method takes them.
 */
class BindRequestTask implements Runnable {
    private final InviteBindPresenter owner;
    private final String boxPublicKey;
    private final String clientUuid;
    private final InviteParams inviteParams;
    private final String clientKey;
    private final String nickname;
    private final String clientEquipment;
    private final String subDomain;
    private final String aoId;

    BindRequestTask(InviteBindPresenter owner, String boxPublicKey, String clientUuid, InviteParams inviteParams, String clientKey,
                    String nickname, String clientEquipment, String subDomain, String aoId) {
        this.owner = owner;
        this.boxPublicKey = boxPublicKey;
        this.clientUuid = clientUuid;
        this.inviteParams = inviteParams;
        this.clientKey = clientKey;
        this.nickname = nickname;
        this.clientEquipment = clientEquipment;
        this.subDomain = subDomain;
        this.aoId = aoId;
    }

    @Override
    public void run() {
        // The arguments must stay in this order. Most of them are Strings, so swapping two would
        // still compile without any warning.
        owner.sendBindRequest(boxPublicKey, clientUuid, inviteParams, clientKey, nickname, clientEquipment, subDomain, aoId);
    }
}
