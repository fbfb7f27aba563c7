package xyz.britetra.space.network.gateway;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * Names the algorithm of the box's public key.
 */
public class BaseAlgorithmConfig implements BritetraKeep {
}
