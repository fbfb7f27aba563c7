package xyz.britetra.space.network.gateway;

/**
 * The box's status answer.
 */
public class SpaceStatusResult {
}
