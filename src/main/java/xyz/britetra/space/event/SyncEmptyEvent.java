package xyz.britetra.space.event;

/**
 * Posted when gallery sync found nothing left to upload.
 */
public class SyncEmptyEvent {
}
