package xyz.britetra.space.network.platform;

import java.util.List;

/**
 * Receives one page of questionnaires with its paging, a refusal, or a request error.
 */
public interface QuestionnaireCallback {
    void onSuccess(List<QuestionnaireListResponseBody.Questionnaire> list, QuestionnaireListResponseBody.QuestionnairePageInfo pageInfo);

    void onFailed();

    void onError(String errMsg);
}
