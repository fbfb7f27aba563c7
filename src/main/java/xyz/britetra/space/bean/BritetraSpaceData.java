/*
 * Mutable holder for a UUID string and a public and private key string pair, kept in whatever text
 * form the caller supplies and read back through getters.
 */
package xyz.britetra.space.bean;

public class BritetraSpaceData {
    private String uuid;
    /**
     * Stored exactly as given; no parsing or format check happens here, so an empty or malformed
     * key string is accepted.
     */
    private String rsa2048PublicKey;
    private String rsa2048PrivateKey;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getRsa2048PublicKey() {
        return rsa2048PublicKey;
    }

    public void setRsa2048PublicKey(String rsa2048PublicKey) {
        this.rsa2048PublicKey = rsa2048PublicKey;
    }

    public String getRsa2048PrivateKey() {
        return rsa2048PrivateKey;
    }

    public void setRsa2048PrivateKey(String rsa2048PrivateKey) {
        this.rsa2048PrivateKey = rsa2048PrivateKey;
    }

    @Override
    public String toString() {
        // Prints every field as stored, the private key string among them.
        return "BritetraSpaceData{" +
                "uuid='" + uuid + '\'' +
                ", rsa2048PublicKey='" + rsa2048PublicKey + '\'' +
                ", rsa2048PrivateKey='" + rsa2048PrivateKey + '\'' +
                '}';
    }
}
