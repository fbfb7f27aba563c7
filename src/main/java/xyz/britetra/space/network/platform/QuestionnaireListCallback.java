/*
 * Receives a page of the questionnaire list as the parsed body, or an error text.
 */
package xyz.britetra.space.network.platform;

public interface QuestionnaireListCallback {
    void onResult(QuestionnaireListResponseBody questionnaireListResponseBody);

    void onError(String errorMessage);
}
