package xyz.britetra.space.event;

/**
 * Posted by the trial feedback screen to ask for the questionnaires to be loaded again.
 */
public class FeedbackRequestEvent {
}
