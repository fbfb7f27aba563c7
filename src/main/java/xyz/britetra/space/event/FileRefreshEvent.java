package xyz.britetra.space.event;

/**
 * Posted when the box files changed, so the file tab lists them again.
 */
public class FileRefreshEvent {
}
