/*
 * Uploads feedback attachments one at a time and submits the feedback form, reporting each result
 * to the view. Successful uploads are remembered in uploadedUrls, keyed by local path.
 */
package xyz.britetra.space.presenter;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.network.platform.FeedbackHelper;
import xyz.britetra.space.util.LogUtil;

public class FeedbackPresenter extends BasePresenter<FeedbackPresenter.FeedbackView> {
    /**
     * Maps a local file path to the text FeedbackHelper returns on a successful upload; uploading
     * the same path again overwrites the entry.
     */
    public HashMap<String, String> uploadedUrls = new HashMap<>();

    public void uploadFeedbackFile(String rawPath) {
        // An empty or null path fails at once, reporting a null path, without contacting
        // FeedbackHelper.
        if (TextUtils.isEmpty(rawPath)) {
            view.onUploadResult(false, null);
            return;
        }
        FeedbackHelper.uploadFile(rawPath, (result, extraMsg) -> {
            if (result) {
                LogUtil.debug("zfy", "upload feedback file success:" + extraMsg);
                uploadedUrls.put(rawPath, extraMsg);
            }
            view.onUploadResult(result, rawPath);
        });
    }

    public void submitFeedback(String content, String email, String phone, ArrayList<String> picPaths) {
        FeedbackHelper.submitFeedback(context.getApplicationContext(), content, email, phone, picPaths, (result, data) -> view.onSubmitResult(result));
    }

    public interface FeedbackView extends BaseView {

        void onUploadResult(boolean success, String rawPath);

        void onSubmitResult(boolean success);
    }
}
