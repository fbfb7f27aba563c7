package xyz.britetra.space.event;

/**
 * Posted when box files were deleted: the file id and name, the reply code and whether it
 * succeeded.
 */
public class DeleteEvent {
    public final String id;
    public final String name;
    public final Integer code;
    public final boolean result;

    public DeleteEvent(String id, String name, Integer code, boolean result) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.result = result;
    }
}
