package xyz.britetra.space.presenter;

import java.util.List;
import java.util.Map;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.bean.BritetraBoxOtherInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;

/**
 * Reads, for the trial feedback screen, the questionnaires last stored for the box in use and that
 * box's domain, which the questionnaire pages take as openid.
 */
public class TrialFeedbackPresenter extends BasePresenter<Object> {

    public List<QuestionnaireListResponseBody.Questionnaire> getQuestionnaires() {
        BritetraBoxOtherInfo otherInfo = BoxDatabase.getActiveBoxOtherInfo(context);
        return otherInfo == null ? null : otherInfo.getQuestionnaireList();
    }

    /**
     * The domain of the first box whose status is 3, or null.
     */
    public String getBoxDomain() {
        List<Map<String, String>> boxValues = BoxDatabase.queryBoxesByField(context, "status", String.valueOf(3));
        return boxValues == null || boxValues.isEmpty() ? null : boxValues.get(0).get("domain");
    }
}
