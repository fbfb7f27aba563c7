package xyz.britetra.space.callback;

/**
 * A screen bound to BritetraSpaceService, registered through its ServiceBinder for as long as the
 * screen lives.
 */
public interface SpaceCallback {
}
