package xyz.britetra.space.presenter;

import xyz.britetra.space.abs.BasePresenter;
import xyz.britetra.space.bean.BritetraBoxOtherInfo;
import xyz.britetra.space.database.BoxDatabase;
import xyz.britetra.space.util.AlarmDbUtil;

/**
 * Presenter of the home tab: the number of trial questionnaires still to be filled, from the list
 * last stored for the box in use.
 */
public class HomePresenter extends BasePresenter<Object> {

    public int getTrialFeedbackCount() {
        BritetraBoxOtherInfo otherInfo = BoxDatabase.getActiveBoxOtherInfo(context);
        return otherInfo == null ? 0 : AlarmDbUtil.countQuestionnaires(otherInfo.getQuestionnaireList());
    }
}
