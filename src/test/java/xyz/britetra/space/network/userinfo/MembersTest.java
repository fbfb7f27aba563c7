/*
 * Drives member management through UserInfoApi against the StandIn rule's server and checks both
 * callback codes and the server's member records. The first test chains its steps in order: the
 * invite link from createInvite supplies the invitecode, subdomain and aoid query parameters.
 * getInviteInfo, joinByInvite, the rename and the delete all reuse them, and the auth key from
 * joining feeds CreateTokenTask. The second test signs in two users, then fills the box with
 * invites until one is refused.
 */
package xyz.britetra.space.network.userinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import xyz.britetra.space.bean.GatewayCommunicationBase;
import xyz.britetra.space.network.StandIn;
import xyz.britetra.space.network.gateway.CreateTokenInfo;
import xyz.britetra.space.network.gateway.CreateTokenTask;
import xyz.britetra.space.network.gateway.TokenCallback;

/**
 * Members through UserInfoApi against the stand-in: an invite link is made, its box key fetched,
 * the box joined (the joined phone then gets a token with its auth key), members renamed and
 * removed; used invites, a full box and a non-admin are refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Serves as both the invite and the delete callback. Every outcome sets done, so awaits end
     * even on failure. code keeps the gateway code on success or failure and stays null after
     * onError. results holds the invite link text.
     */
    static class Link implements UserInviteCallback, UserDeleteCallback {
        /**
         * volatile so that a flag set on a callback thread is seen by the polling await.
         */
        volatile boolean done;
        String code;
        String results;

        @Override
        public void onSuccess(String code, String message, String requestId, String results) {
            this.code = code;
            this.results = results;
            done = true;
        }

        @Override
        public void onFailed(String code, String message, String requestId) {
            this.code = code;
            done = true;
        }

        @Override
        public void onError(String msg) {
            done = true;
        }
    }

    /**
     * Invites as admin and waits for any outcome. aoId is passed through unchanged: null here, or
     * the existing member "2" in the full-box check.
     */
    private Link invite(GatewayCommunicationBase admin, String aoId) throws InterruptedException {
        Link link = new Link();
        UserInfoApi.createInvite(null, admin.getBoxUuid(), admin.getBoxDomain(), aoId, admin.getAccessToken(),
                admin.getSecretKey(), admin.getIvParams(), true, link);
        StandIn.await(() -> link.done);
        return link;
    }

    /**
     * Builds the client key from the client uuid, so the returned auth key can be compared with
     * it. No await follows, so got is only filled if joinByInvite calls back before returning.
     * got[0] holds the box uuid, the error code or "failure".
     */
    private String[] join(Uri link, String clientUuid) {
        String[] got = new String[2];
        UserInfoApi.joinByInvite(standIn.server.getPublicKey(), clientUuid, link.getQueryParameter("invitecode"), "client-key-" + clientUuid,
                "Ann", "Pixel 8", link.getQueryParameter("subdomain"), link.getQueryParameter("aoid"), new UserInfoCallback() {
                    @Override
                    public void onSuccess(String boxUuid, String authKey, String code, String message) {
                        got[0] = boxUuid;
                        got[1] = authKey;
                    }

                    @Override
                    public void onError(String code, String message) {
                        got[0] = code;
                    }

                    @Override
                    public void onFailure(String msg) {
                        got[0] = "failure";
                    }
                });
        return got;
    }

    @Test
    public void inviteJoinRenameAndRemove() throws Exception {
        GatewayCommunicationBase admin = standIn.signIn("1");
        Link link = invite(admin, null);
        // On success the invite's results string is the link itself, parsed as a Uri for its query
        // parameters.
        assertEquals("GW-200", link.code);
        Uri uri = Uri.parse(link.results);

        String[] key = new String[1];
        UserInfoApi.getInviteInfo(uri.getQueryParameter("invitecode"), uri.getQueryParameter("subdomain"), new BoxKeyListener() {
            @Override
            public void onSuccess(String publicKey) {
                key[0] = publicKey;
            }

            @Override
            public void onFailed() {
                key[0] = "failed";
            }

            @Override
            public void onError(String msg) {
                key[0] = "error";
            }
        });
        // The key fetched for the invite must be the same server public key that join passes to
        // joinByInvite.
        assertEquals(standIn.server.getPublicKey(), key[0]);

        // Each join uses a fresh client uuid, so the second join can only be refused because the
        // invite was already used.
        String clientUuid = UUID.randomUUID().toString();
        String[] joined = join(uri, clientUuid);
        assertEquals(standIn.server.getBoxUuid(), joined[0]);
        assertEquals("client-key-" + clientUuid, joined[1]);
        // Joining stores the nickname under the member id carried as aoid in the link.
        assertEquals("Ann", standIn.server.getMember(uri.getQueryParameter("aoid")).get("nickName"));
        // Reusing the same invite with another client must fail with GW-404, which onError puts in
        // slot 0.
        assertEquals("GW-404", join(uri, UUID.randomUUID().toString())[0]);

        String[] token = new String[1];
        // The token request uses the box uuid and auth key returned by the join. run() executes
        // the task on the test thread, so token is set, if at all, before the assertion.
        new CreateTokenTask("phone", clientUuid, new CreateTokenInfo(clientUuid, joined[1]), false, null, "box.example",
                joined[0], joined[1], "tmp", "r", new TokenCallback() {
                    @Override
                    public void onSuccess(String boxUuid, String deviceId, String boxDomain, String accessToken, String refreshToken, String secretKey, String tmpSecret, Long expiresTime, String algorithmConfig, String statusCode) {
                        token[0] = accessToken;
                    }

                    @Override
                    public void onError(String message) {
                    }

                    @Override
                    public void onComplete() {
                    }
                }).run();
        assertTrue(token[0] != null);

        boolean[] renamed = new boolean[2];
        // Slot 1 is a done flag kept apart from the result in slot 0, so the await also ends on
        // failure and the assertion then reports it.
        UserInfoApi.updateMember(admin, uri.getQueryParameter("aoid"), "Bea", null, true, (success, msg) -> {
            renamed[0] = success;
            renamed[1] = true;
        });
        StandIn.await(() -> renamed[1]);
        assertTrue(renamed[0]);
        assertEquals("Bea", standIn.server.getMember(uri.getQueryParameter("aoid")).get("nickName"));

        Link removed = new Link();
        // Removal is by aoid with the admin's credentials; afterwards the server holds no member
        // under that id.
        UserInfoApi.deleteUser(null, admin.getBoxUuid(), admin.getBoxDomain(), uri.getQueryParameter("aoid"), admin.getAccessToken(),
                admin.getSecretKey(), admin.getIvParams(), true, removed);
        StandIn.await(() -> removed.done);
        assertEquals("GW-200", removed.code);
        assertNull(standIn.server.getMember(uri.getQueryParameter("aoid")));
    }

    @Test
    public void fullBoxAndNonAdminAreRefused() throws Exception {
        GatewayCommunicationBase admin = standIn.signIn("1");
        GatewayCommunicationBase member = standIn.signIn("2");
        // Member "2" tries to delete member "1" and must get GW-403.
        Link notAllowed = new Link();
        UserInfoApi.deleteUser(null, member.getBoxUuid(), member.getBoxDomain(), "1", member.getAccessToken(),
                member.getSecretKey(), member.getIvParams(), true, notAllowed);
        StandIn.await(() -> notAllowed.done);
        assertEquals("GW-403", notAllowed.code);
        // The loop counter only labels places 3 to 10. After the two sign-ins, these eight invites
        // must succeed, and the next one must get a code ending in 413.
        for (int i = 3; i <= 10; i++) {
            assertEquals("GW-200", invite(admin, null).code);
        }
        Link full = invite(admin, null);
        assertTrue(full.code.endsWith("413"));
        // Naming the existing member "2" as aoId must not get the full-box code, even with the box
        // now full.
        assertFalse(invite(admin, "2").code.endsWith("413"));
    }
}
