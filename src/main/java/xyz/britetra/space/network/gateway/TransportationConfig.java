package xyz.britetra.space.network.gateway;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * The cipher and initialization vector (Base64) that gateway call bodies are encrypted with.
 */
public class TransportationConfig implements BritetraKeep {
    private String transformation;
    private String initializationVector;

    public String getTransformation() {
        return transformation;
    }

    public String getInitializationVector() {
        return initializationVector;
    }
}
