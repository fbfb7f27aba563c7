package xyz.britetra.space.network.platform;

import xyz.britetra.space.util.LogUtil;

/**
 * The platform's questionnaire list. Blocks, so callers run it off the main thread.
 */
public class QuestionnaireApi {
    private static final String TAG = QuestionnaireApi.class.getSimpleName();

    private QuestionnaireApi() {
    }

    /**
     * Page page of the questionnaires for the user of the box at domain.
     */
    public static void getQuestionnaireList(int page, int pageSize, String domain, QuestionnaireCallback callback) {
        try {
            QuestionnaireListResponseBody body = PlatformManager.getService().getQuestionnaireList(page, pageSize, domain).blockingFirst();
            if (body != null && body.codeInt != null && body.codeInt == 200 && body.results != null) {
                callback.onSuccess(body.results.list, body.results.pageInfo);
            } else {
                callback.onFailed();
            }
        } catch (RuntimeException e) {
            LogUtil.error(TAG, "questionnaire list error: " + e);
            callback.onError(e.getMessage());
        }
    }
}
