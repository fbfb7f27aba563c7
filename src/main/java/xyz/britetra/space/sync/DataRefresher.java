package xyz.britetra.space.sync;

import android.content.Context;

import xyz.britetra.space.event.DeviceInfoRefreshEvent;
import xyz.britetra.space.event.FileRefreshEvent;
import xyz.britetra.space.util.EventBusUtil;

/**
 * After the box in use changed, tells the screens that show it (its files, its details) to read it
 * again.
 */
public class DataRefresher {
    private static DataRefresher instance;

    private DataRefresher() {
    }

    public static synchronized DataRefresher getInstance() {
        if (instance == null) {
            instance = new DataRefresher();
        }
        return instance;
    }

    public void refresh(Context context) {
        EventBusUtil.post(new FileRefreshEvent());
        EventBusUtil.post(new DeviceInfoRefreshEvent());
    }
}
