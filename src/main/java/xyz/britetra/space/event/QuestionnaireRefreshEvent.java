package xyz.britetra.space.event;

/**
 * Asks the main screen to load the questionnaires again for the trial feedback screen.
 */
public class QuestionnaireRefreshEvent {
}
