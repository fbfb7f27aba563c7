package xyz.britetra.space.event;

/**
 * The result of an app update check: the package offered (size, address, md5, version,
 * description), whether it is newer, and whether the update is forced.
 */
public class VersionEvent {
    public final Long pkgSize;
    public final String downloadUrl;
    public final boolean isUpdate;
    public final String md5;
    public final String version;
    public final String desc;
    public final boolean forceUpdate;

    public VersionEvent(Long pkgSize, String downloadUrl, boolean isUpdate, String md5, String version, String desc,
                        boolean forceUpdate) {
        this.pkgSize = pkgSize;
        this.downloadUrl = downloadUrl;
        this.isUpdate = isUpdate;
        this.md5 = md5;
        this.version = version;
        this.desc = desc;
        this.forceUpdate = forceUpdate;
    }
}
