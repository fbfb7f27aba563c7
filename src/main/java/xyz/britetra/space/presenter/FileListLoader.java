/*
 * Loads the file list for an id, preferring a box found in BoxDatabase and falling back to the
 * locally stored list, then maps the items to CustomizeFile. The view type is left generic.
 */
package xyz.britetra.space.presenter;

import java.util.List;
import java.util.Map;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.util.AlarmDbUtil;
import xyz.britetra.space.util.CustomizeFileMapper;

public class FileListLoader<V> extends BasePresenter<V> {

    public List<CustomizeFile> loadCustomizeFiles(String id) {
        // The query keeps only boxes whose status field equals 3.
        List<Map<String, String>> boxResultList = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
        List<FileListItem> fileItems = null;
        String boxUuid = null;
        String boxBind = null;
        if (boxResultList != null) {
            // The first row holding both uuid and bind keys wins; later rows are ignored.
            for (Map<String, String> boxResult : boxResultList) {
                if (boxResult != null && boxResult.containsKey("uuid") && boxResult.containsKey("bind")) {
                    boxUuid = boxResult.get("uuid");
                    boxBind = boxResult.get("bind");
                    break;
                }
            }
        }
        // If no such row exists, the AlarmDbUtil lookup is skipped and the local list is used.
        if (boxUuid != null && boxBind != null) {
            fileItems = AlarmDbUtil.getFileList(boxUuid, boxBind, id);
        }
        // Fall back to the locally stored list when the active box gave none
        if (fileItems == null) {
            fileItems = BoxDatabase.queryFileList(context, id);
        }
        // Returns null only when both sources gave null.
        return fileItems == null ? null : CustomizeFileMapper.toCustomizeFiles(fileItems);
    }
}
