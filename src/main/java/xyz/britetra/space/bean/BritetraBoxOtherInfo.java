/*
 * Wraps a single list of questionnaire entries so it can be stored and passed around as one
 * object.
 */
package xyz.britetra.space.bean;

import java.util.List;

import xyz.britetra.space.network.platform.QuestionnaireListResponseBody;

/**
 * Description: 家庭盒子存储的一些零散的信息数据类型
 *
 */
public class BritetraBoxOtherInfo {
    /**
     * 问卷调查列表
     */
    private List<QuestionnaireListResponseBody.Questionnaire> questionnaireList;

    /**
     * Null until setQuestionnaireList is called; the same list object that was set is returned, so
     * edits through it are shared.
     */
    public List<QuestionnaireListResponseBody.Questionnaire> getQuestionnaireList() {
        return questionnaireList;
    }

    public void setQuestionnaireList(List<QuestionnaireListResponseBody.Questionnaire> questionnaireList) {
        this.questionnaireList = questionnaireList;
    }

    @Override
    public String toString() {
        return "BritetraBoxOtherInfo{" +
                "questionnaireList=" + questionnaireList +
                '}';
    }
}
