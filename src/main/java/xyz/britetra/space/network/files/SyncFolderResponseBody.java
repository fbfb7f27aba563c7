package xyz.britetra.space.network.files;

/**
 * The box's answer about this phone's sync folder; results is null while the folder does not exist.
 */
public class SyncFolderResponseBody extends BaseResponseBody {
    private Results results;

    public Results getResults() {
        return results;
    }

    public static class Results {
        public String uuid;
        public String name;
        public String path;
    }
}
