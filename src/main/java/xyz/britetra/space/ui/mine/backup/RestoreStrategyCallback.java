/*
 * Receives the restore strategy picked in RestoreStrategyDialog for BackupDetailActivity. It asks
 * the presenter for the member count, in skip mode only when the strategy is exactly "skip", and
 * starts the restore with activity.restoreData only when that count is at most 10.
 */
package xyz.britetra.space.ui.mine.backup;

import xyz.britetra.space.view.dialog.RestoreStrategyDialog;

class RestoreStrategyCallback implements RestoreStrategyDialog.RestoreStrategyListener {

    final BackupDetailActivity activity;

    RestoreStrategyCallback(BackupDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelect(String strategy) {
        //校验人数限制
        int memberCount = activity.presenter.getRestoreMemberCount("skip".equals(strategy));
        // For example, 11 members shows restore state 9 and starts nothing, while 10 goes ahead.
        if (memberCount > 10) {
            activity.showRestoreState(9);
        } else {
            activity.presenter.startRestore(activity.restoreData, strategy);
        }
    }

    @Override
    public void onCancel() {

    }
}
