package xyz.britetra.space.bean;

/**
 * An application authorized on the space and when it was authorized (epoch ms), as the
 * authorization tab lists it.
 */
public class Authorization {
    private String applicationName;
    private long timestamp;

    public String getApplicationName() {
        return applicationName;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
