/*
 * Pages through picture files on the box and tracks which ones the user has selected. loadPictures
 * reads the stored gateway connection details, fetches one page of the picture category and hands
 * the view CustomizeFile items; toggleSelection and clearSelection keep selectedFiles in step and
 * report its size to the view after every change.
 */
package xyz.britetra.space.presenter;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.abs.BasePresenter;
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

public class PicturePresenter extends BasePresenter<PicturePresenter.PictureListView> {

    /**
     * May hold the same file more than once, since selecting does not check for duplicates.
     */
    public List<CustomizeFile> selectedFiles = new ArrayList<>();

    public void loadPictures(Context context, Integer startIndex, Integer pageSize) {
        GatewayCommunicationBase communicationItem = GatewayCommunicationStore.getGatewayCommunicationBase(context);
        // Without stored connection details nothing is requested and the view is told the load
        // failed.
        if (communicationItem != null) {
            FileApi.getFileList(context, communicationItem.getBoxUuid(), communicationItem.getBoxBind(), null,
                startIndex, pageSize, null, "picture", communicationItem.getBoxDomain(),
                communicationItem.getAccessToken(), communicationItem.getSecretKey(), communicationItem.getTransformation(),
                communicationItem.getIvParams(), true, new FileListCallback() {
                    @Override
                    public void onSuccess(Integer code, String msg, String requestId, List<FileListItem> fileList,
                                  PageInfo pageInfo, Integer fileCount) {
                        List<CustomizeFile> files = new ArrayList<>();
                        // A null list from the server becomes an empty list, so a successful call
                        // never passes null to the view.
                        if (fileList != null) {
                            for (FileListItem item : fileList) {
                                files.add(CustomizeFileMapper.toCustomizeFile(item));
                            }
                        }
                        // startIndex is passed back unchanged so the view can tell which page
                        // these items belong to.
                        view.onFilesLoaded(files, startIndex, pageInfo);
                    }

                    @Override
                    public void onFailed(Integer code, String msg, String requestId) {
                        LogUtil.debug("zfy", "get file failed:" + code + "," + msg);
                        view.onLoadFailed();
                    }

                    @Override
                    public void onError(String msg) {
                        LogUtil.debug("zfy", "get file error:" + msg);
                        view.onLoadFailed();
                    }
                });
        } else {
            LogUtil.debug("access token error");
            view.onLoadFailed();
        }
    }

    public void toggleSelection(CustomizeFile item, boolean selected) {
        if (selected) {
            selectedFiles.add(item);
        } else {
            // Removes every entry whose id matches, not just the first; i-- rechecks the slot the
            // shift filled. E.g. [A, B, A] minus A: A at 0 goes, B moves to 0 and stays, A at 1
            // goes, leaving [B] and a count of 1.
            for (int i = 0; i < selectedFiles.size(); i++) {
                if (selectedFiles.get(i).getId().equals(item.getId())) {
                    selectedFiles.remove(i);
                    i--;
                }
            }
        }

        view.onSelectionChanged(selectedFiles.size());
    }

    public void clearSelection() {
        selectedFiles.clear();
        view.onSelectionChanged(0);
    }

    public interface PictureListView extends BaseView {

        void onSelectionChanged(int selectedFiles);

        void onFilesLoaded(List<CustomizeFile> files, int startIndex, PageInfo pageInfo);

        void onLoadFailed();
    }
}
