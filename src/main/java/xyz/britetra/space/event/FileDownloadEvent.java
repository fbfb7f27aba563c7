package xyz.britetra.space.event;

/**
 * Posted when a box file download ended: where it was saved, and whether it succeeded or was
 * cancelled.
 */
public class FileDownloadEvent {
    private final String filePath;
    private final boolean success;
    private final boolean cancelled;

    public FileDownloadEvent(String filePath, boolean success, boolean cancelled) {
        this.filePath = filePath;
        this.success = success;
        this.cancelled = cancelled;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
