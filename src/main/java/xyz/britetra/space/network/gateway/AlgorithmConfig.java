/*
 * Holds the two parts of an encryption method configuration: a public-key algorithm setting and a
 * transport setting. Each part is read and replaced through its own getter and setter. toString
 * joins both parts through their own toString and prints null for a part that is unset.
 */
package xyz.britetra.space.network.gateway;

import androidx.annotation.NonNull;

import xyz.britetra.space.interfaces.BritetraKeep;

/**
 * @Description Encryption method configuration.
 *
 */
public class AlgorithmConfig implements BritetraKeep {
    private BaseAlgorithmConfig publicKey;
    private TransportationConfig transportation;

    public BaseAlgorithmConfig getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(BaseAlgorithmConfig publicKey) {
        this.publicKey = publicKey;
    }

    public TransportationConfig getTransportation() {
        return transportation;
    }

    public void setTransportation(TransportationConfig transportation) {
        this.transportation = transportation;
    }

    @NonNull
    @Override
    public String toString() {
        return "AlgorithmConfig{" +
                "publicKey=" + publicKey +
                ", transportation=" + transportation +
                '}';
    }
}
