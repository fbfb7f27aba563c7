// Stand-in for the box and the maker's platform, used by tests and the start command; not app code.
package xyz.britetra.space.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the box and the maker's platform (not app code): everything they keep besides the
 * files themselves -- the box's identity and keys, members and their phones, sessions, invites,
 * login grants, mailbox messages, questionnaires, feedback -- saved as state.json in the data
 * folder after every change.
 */
class BoxState {
    String boxUuid = UUID.randomUUID().toString();
    String boxName = "Britetra Box";
    String domain = "box" + boxUuid.substring(0, 8) + ".space.britetra.xyz";
    String publicKey;
    String privateKey;
    String bleKey = UUID.randomUUID().toString();
    String bleIv = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.UTF_8));
    String password;
    String regKey;
    String wifiSsid;
    Map<String, String> wifiNetworks = new LinkedHashMap<>();
    int unbindErrors;
    long unbindLockedUntil;
    long tokenLifetimeMs = 60 * 60 * 1000L;
    int nextMessageId = 1;
    Map<String, Member> members = new LinkedHashMap<>();
    Map<String, Client> clients = new LinkedHashMap<>();
    Map<String, Session> sessions = new LinkedHashMap<>();
    Map<String, Invite> invites = new LinkedHashMap<>();
    Map<String, String> boxKeys = new LinkedHashMap<>();
    Map<String, Grant> loginRequests = new LinkedHashMap<>();
    Map<String, FileEntry> files = new LinkedHashMap<>();
    Map<String, Backup> backups = new LinkedHashMap<>();
    List<Message> messages = new ArrayList<>();
    List<Questionnaire> questionnaires = new ArrayList<>();
    List<Proposal> proposals = new ArrayList<>();

    static class Member {
        String aoId;
        String nickName;
        String signature;
        String avatarPath;
        boolean admin;
        long userCreateTimestamp;
        String syncFolderUuid;
    }

    static class Client {
        String clientUuid;
        String aoId;
        String authKey;
        String phoneModel;
    }

    static class Session {
        String accessToken;
        String refreshToken;
        String secretKey;
        String iv;
        String clientUuid;
        String aoId;
        long expiresAt;
    }

    static class Invite {
        String code;
        String aoId;
        boolean used;
    }

    static class Grant {
        String boxKey;
        String userDomain;
    }

    static class FileEntry {
        String path;
        String md5;
    }

    static class Backup {
        String password;
        List<Map<String, Object>> userList = new ArrayList<>();
    }

    static class Message {
        int id;
        String clientUUID;
        String messageMarker;
        String applicationName;
        String type;
        String avatar;
        long timestamp;
        boolean hasAttachment;
    }

    static class Questionnaire {
        long id;
        String title;
        String content;
        String state;
        String startAt;
        String endAt;
    }

    static class Proposal {
        String content;
        String email;
        String phoneNumber;
        List<String> imageUrls;
        String userDomain;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    static BoxState load(File file) throws IOException {
        if (file.exists()) {
            return GSON.fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), BoxState.class);
        }
        BoxState state = new BoxState();
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            state.publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            state.privateKey = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        Member admin = new Member();
        admin.aoId = "1";
        admin.nickName = "admin";
        admin.admin = true;
        admin.userCreateTimestamp = System.currentTimeMillis();
        state.members.put(admin.aoId, admin);
        return state;
    }

    void save(File file) throws IOException {
        Files.write(file.toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
    }

    Session findSession(String accessToken) {
        Session session = accessToken == null ? null : sessions.get(accessToken);
        return session == null || session.expiresAt <= System.currentTimeMillis() ? null : session;
    }

    Session newSession(String clientUuid, String aoId) {
        Session session = new Session();
        session.accessToken = UUID.randomUUID().toString();
        session.refreshToken = UUID.randomUUID().toString();
        session.secretKey = UUID.randomUUID().toString().replace("-", "");
        session.iv = Base64.getEncoder().encodeToString(UUID.randomUUID().toString().substring(0, 16).getBytes(StandardCharsets.UTF_8));
        session.clientUuid = clientUuid;
        session.aoId = aoId;
        session.expiresAt = System.currentTimeMillis() + tokenLifetimeMs;
        sessions.put(session.accessToken, session);
        return session;
    }
}
