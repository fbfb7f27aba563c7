package xyz.britetra.space.event;

/**
 * Posted when the main screen comes back, so the views showing the box in use read it again.
 */
public class DeviceInfoRefreshEvent {
}
