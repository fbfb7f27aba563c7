package xyz.britetra.space.event;

/**
 * Posted when a box update is offered; BoxVersionHolder holds it.
 */
public class BoxVersionCheckEvent {
}
