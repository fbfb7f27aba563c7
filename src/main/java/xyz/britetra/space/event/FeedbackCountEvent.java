package xyz.britetra.space.event;

import java.util.List;

import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * The questionnaires loaded for the trial feedback screen, with the number still to be filled.
 */
public class FeedbackCountEvent {
    private final List<QuestionnaireListResponseBody.Questionnaire> data;

    public FeedbackCountEvent(List<QuestionnaireListResponseBody.Questionnaire> data) {
        this.data = data;
    }

    public List<QuestionnaireListResponseBody.Questionnaire> getData() {
        return data;
    }

    /**
     * Null when no list was loaded.
     */
    public Integer getCount() {
        return data == null ? null : AlarmDbUtil.countQuestionnaires(data);
    }
}
