/*
 * Runs CreateTokenTask and RefreshTokenTask synchronously through run() and tests each issued
 * token by making a GatewayClient file list call with it. Result captures a token, its secret key,
 * expiry and parsed AlgorithmConfig from onSuccess, and the error and completion from the other
 * two callbacks. callCode uses the token's secret key and the transformation and IV from that
 * config. Clients are registered on the server first, since create asks for a token by client UUID
 * and auth key.
 */
package xyz.britetra.space.network.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.files.BaseResponseBody;

/**
 * Token creation and refresh through CreateTokenTask and RefreshTokenTask against the stand-in, and
 * the gateway refusing a token that is replaced, expired or never issued.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Its fields are read right after run() returns, so no await is needed.
     */
    static class Result implements TokenCallback {
        String accessToken;
        String refreshToken;
        String secretKey;
        Long expires;
        AlgorithmConfig config;
        String error;
        boolean complete;

        @Override
        public void onSuccess(String boxUuid, String deviceId, String boxDomain, String accessToken, String refreshToken, String secretKey, String tmpSecret, Long expiresTime, String algorithmConfig, String statusCode) {
            this.accessToken = accessToken;
            this.refreshToken = refreshToken;
            this.secretKey = secretKey;
            this.expires = expiresTime;
            // algorithmConfig arrives as a JSON string and is parsed here, so callCode can read
            // its transport settings.
            this.config = new com.google.gson.Gson().fromJson(algorithmConfig, AlgorithmConfig.class);
        }

        @Override
        public void onError(String message) {
            error = message;
        }

        @Override
        public void onComplete() {
            complete = true;
        }
    }

    /**
     * Returns the reply's code: 200 when the gateway accepts the token and 401 when it refuses it.
     */
    private Integer callCode(Result token) throws Exception {
        TransportationConfig transport = token.config.getTransportation();
        BaseResponseBody reply = GatewayClient.call("box.example", token.accessToken, token.secretKey, transport.getTransformation(),
                transport.getInitializationVector(), "file", "list", null, BaseResponseBody.class);
        return reply.codeInt;
    }

    /**
     * The auth key goes both into CreateTokenInfo and as its own argument; each call sends a fresh
     * random UUID.
     */
    private Result create(String clientUuid, String authKey) {
        Result result = new Result();
        new CreateTokenTask("phone", clientUuid, new CreateTokenInfo(clientUuid, authKey), false, null,
                "box.example", standIn.server.getBoxUuid(), authKey, UUID.randomUUID().toString(), "r1", result).run();
        return result;
    }

    @Test
    public void createdTokenOpensCallsAndRefreshReplacesIt() throws Exception {
        standIn.server.addClient("client-1", "1", "auth-1", "Pixel");
        Result created = create("client-1", "auth-1");
        assertNull(created.error);
        assertTrue(created.complete);
        // Expiry is compared with System.currentTimeMillis, so it is an absolute time in
        // milliseconds.
        assertTrue(created.expires > System.currentTimeMillis());
        assertEquals(Integer.valueOf(200), callCode(created));

        Result refreshed = new Result();
        // Refreshes with the created refresh token and secret key; the new token and key must
        // differ, and the old token is then refused with 401.
        new RefreshTokenTask("phone", "client-1", UUID.randomUUID().toString(), new RefreshTokenInfo(created.refreshToken),
                false, null, "box.example", created.secretKey, standIn.server.getBoxUuid(), "r2", refreshed).run();
        assertNotNull(refreshed.accessToken);
        assertNotEquals(created.accessToken, refreshed.accessToken);
        assertNotEquals(created.secretKey, refreshed.secretKey);
        assertEquals(Integer.valueOf(200), callCode(refreshed));
        assertEquals(Integer.valueOf(401), callCode(created));
    }

    @Test
    public void wrongAuthKeyGetsNoTokenAndExpiredTokenIsRefused() throws Exception {
        standIn.server.addClient("client-2", "1", "auth-2", "Pixel");
        // A wrong auth key yields no token and the error "GW-401", yet onComplete is still called.
        Result refused = create("client-2", "not-the-key");
        assertNull(refused.accessToken);
        assertEquals("GW-401", refused.error);
        assertTrue(refused.complete);

        // The 400 ms sleep outlasts the 300 lifetime set just before, so the token has lapsed by
        // the time of the call.
        standIn.server.setTokenLifetime(300);
        Result shortLived = create("client-2", "auth-2");
        Thread.sleep(400);
        assertEquals(Integer.valueOf(401), callCode(shortLived));
    }
}
