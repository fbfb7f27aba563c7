/*
 * Runs a paged name search through FileApi and sends every outcome to the view through reply,
 * which forwards it to onFileList. The gateway session is looked up on each call, so a search made
 * before a session exists reports back at once and sends no request. On success the items are
 * mapped to CustomizeFile, and the page info and count are passed through; a refusal or an error
 * passes only a status.
 */
package xyz.britetra.space.presenter;

import java.util.List;

import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.files.FileListCallback;
import xyz.britetra.space.network.files.FileListItem;
import xyz.britetra.space.network.files.PageInfo;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.GatewayCommunicationStore;
import xyz.britetra.space.util.LogUtil;

/**
 * Searches the files of the box in use by name, a page at a time, and reads the folder listings
 * kept on the phone. A reply without a list carries a status: -200 with no box session, -500 on a
 * request error, else the box's code.
 */
public class FileSearchPresenter extends FileListLoader<FileSearchPresenter.FileSearchView> {
    private static final String TAG = FileSearchPresenter.class.getSimpleName();

    public void searchFiles(String keyword, int page) {
        GatewayCommunicationBase comm = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        if (comm == null) {
            // No request is made, and the view hears back on the caller's thread.
            reply(-200, null, null, null);
            return;
        }
        FileApi.searchFiles(comm, keyword, page, null, true, new FileListCallback() {
            @Override
            public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList, PageInfo pageInfo, Integer count) {
                // The box's code is passed on as the status, just as it came.
                reply(code, CustomizeFileMapper.toCustomizeFiles(fileList), pageInfo, count);
            }

            @Override
            public void onFailed(Integer code, String msg, String requestId) {
                LogUtil.debug(TAG, "search refused: " + code + " " + msg);
                reply(code, null, null, null);
            }

            @Override
            public void onError(String msg) {
                LogUtil.debug(TAG, "search failed: " + msg);
                // Errors carry no box code, so they are reported as -500.
                reply(-500, null, null, null);
            }
        });
    }

    private void reply(Integer status, List<CustomizeFile> files, PageInfo pageInfo, Integer total) {
        // With no view attached the reply is dropped. The uuid argument is null for every search
        // reply.
        if (view != null) {
            view.onFileList(status, null, files, pageInfo, total);
        }
    }

    public interface FileSearchView extends BaseView {
        void onFileList(Integer status, String uuid, List<CustomizeFile> list, PageInfo pageInfo, Integer total);
    }
}
