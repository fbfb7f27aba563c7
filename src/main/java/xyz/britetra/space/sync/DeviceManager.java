package xyz.britetra.space.sync;

import android.database.DatabaseUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.britetra.space.BritetraSpaceApplication;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.transfer.TransferCountEvent;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.util.EventBusUtil;

/**
 * Counts the transfers still running: those in the transfer table whose state is neither 1000
 * (finished) nor 1040 (failed). Each change of a transfer's state is passed on as the new count.
 */
public class DeviceManager {
    private static DeviceManager instance;

    private DeviceManager() {
    }

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
            EventBusUtil.register(instance);
        }
        return instance;
    }

    public int getTransferringCount() {
        return (int) DatabaseUtils.queryNumEntries(
                BoxDatabase.Helper.getInstance(BritetraSpaceApplication.getContext()).getReadableDatabase(),
                "transfer", "state != ? AND state != ?", new String[]{"1000", "1040"});
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        EventBusUtil.post(new TransferCountEvent(getTransferringCount()));
    }
}
