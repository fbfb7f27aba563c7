// Stand-in for the box and the maker's platform, used by tests and the start command; not app code.
package xyz.britetra.space.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the box (gateway, agent, mailbox) and the maker's platform (not app code): one JDK
 * HttpServer on 127.0.0.1 serving the paths the app's API classes send, keeping its state in
 * BoxState and the box's files in BoxFiles under the data folder. Gateway calls arrive sealed with
 * the session's secret key (AES/CBC, key = SHA-256 of the key text) and are answered sealed the
 * same way; a refused or expired token is answered unsealed with code 401. Version answers come
 * from the data folder's versions.json, app packages from its "apps" folder.
 */
public class BoxServer {
    private static final Gson GSON = new Gson();
    private HttpServer server;
    private File dataDir;
    private BoxState state;
    private BoxFiles files;

    public synchronized void start(File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.dataDir = dataDir;
        dataDir.mkdirs();
        state = BoxState.load(new File(dataDir, "state.json"));
        files = new BoxFiles(new File(dataDir, "files"), state);
        File versions = new File(dataDir, "versions.json");
        if (!versions.exists()) {
            Files.write(versions.toPath(), ("{\"app\":{\"pkgVersion\":\"1.0.0\",\"pkgType\":\"android\",\"isForceUpdate\":false},"
                    + "\"box\":{\"current\":\"1.0.0\",\"latest\":{\"pkgVersion\":\"1.0.0\",\"isForceUpdate\":false}}}").getBytes(StandardCharsets.UTF_8));
        }
        state.save(new File(dataDir, "state.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        // Stopped outside the lock, as stopping waits for a request in flight, which needs it.
        if (running != null) {
            running.stop(0);
        }
    }

    /**
     * The address to put in the app's "server_url" setting, ending in "/".
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    // ---- seeding and reading back, for tests and the start command ----

    public synchronized File putFile(String boxPath, byte[] data) throws IOException {
        File file = new File(new File(dataDir, "files"), boxPath.replaceAll("^/+", ""));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * The uuid the box lists the file or folder at boxPath under.
     */
    public synchronized String uuidOf(String boxPath) throws IOException {
        String uuid = files.uuidOf(new File(new File(dataDir, "files"), boxPath.replaceAll("^/+", "")));
        save();
        return uuid;
    }

    public File getFilesDir() {
        return new File(dataDir, "files");
    }

    public String getBoxUuid() {
        return state.boxUuid;
    }

    public String getPublicKey() {
        return state.publicKey;
    }

    public String getBleKey() {
        return state.bleKey;
    }

    public String getBleIv() {
        return state.bleIv;
    }

    public synchronized String getPassword() {
        return state.password;
    }

    public synchronized void setTokenLifetime(long millis) throws IOException {
        state.tokenLifetimeMs = millis;
        save();
    }

    /**
     * Registers a phone of member aoId with its auth key (as a bind or join would) and returns its
     * session as {accessToken, secretKey, transformation, iv, refreshToken}.
     */
    public synchronized Map<String, String> addClient(String clientUuid, String aoId, String authKey, String phoneModel) throws IOException {
        BoxState.Member member = state.members.get(aoId);
        if (member == null) {
            member = new BoxState.Member();
            member.aoId = aoId;
            member.nickName = "member" + aoId;
            member.userCreateTimestamp = System.currentTimeMillis();
            state.members.put(aoId, member);
        }
        BoxState.Client client = new BoxState.Client();
        client.clientUuid = clientUuid;
        client.aoId = aoId;
        client.authKey = authKey;
        client.phoneModel = phoneModel;
        state.clients.put(clientUuid, client);
        BoxState.Session session = state.newSession(clientUuid, aoId);
        save();
        Map<String, String> result = new HashMap<>();
        result.put("accessToken", session.accessToken);
        result.put("refreshToken", session.refreshToken);
        result.put("secretKey", session.secretKey);
        result.put("transformation", "AES/CBC/PKCS5Padding");
        result.put("iv", session.iv);
        return result;
    }

    public synchronized Map<String, String> getMember(String aoId) {
        BoxState.Member member = state.members.get(aoId);
        return member == null ? null : GSON.fromJson(GSON.toJson(member), new TypeToken<Map<String, String>>() { }.getType());
    }

    public synchronized void addMessage(String clientUuid, String marker, String application, String type, boolean attachment) throws IOException {
        BoxState.Message message = new BoxState.Message();
        message.id = state.nextMessageId++;
        message.clientUUID = clientUuid;
        message.messageMarker = marker;
        message.applicationName = application;
        message.type = type;
        message.timestamp = System.currentTimeMillis();
        message.hasAttachment = attachment;
        state.messages.add(message);
        save();
    }

    public synchronized void addQuestionnaire(String title, String state, String startAt, String endAt) throws IOException {
        BoxState.Questionnaire questionnaire = new BoxState.Questionnaire();
        questionnaire.id = this.state.questionnaires.size() + 1;
        questionnaire.title = title;
        questionnaire.content = getUrl() + "platform/questionnaire/" + questionnaire.id;
        questionnaire.state = state;
        questionnaire.startAt = startAt;
        questionnaire.endAt = endAt;
        this.state.questionnaires.add(questionnaire);
        save();
    }

    public synchronized List<Map<String, Object>> getProposals() {
        return GSON.fromJson(GSON.toJson(state.proposals), new TypeToken<List<Map<String, Object>>>() { }.getType());
    }

    /**
     * A login waiting for a grant, as another device shows it in its QR code; returns the platform key.
     */
    public synchronized String addLoginRequest() throws IOException {
        String platformKey = UUID.randomUUID().toString();
        state.loginRequests.put(platformKey, new BoxState.Grant());
        save();
        return platformKey;
    }

    /**
     * The box key the login under platformKey was granted with, or null while it waits.
     */
    public synchronized String getLoginGrant(String platformKey) {
        BoxState.Grant grant = state.loginRequests.get(platformKey);
        return grant == null ? null : grant.boxKey;
    }

    /**
     * An invite link for member aoId (a new member when null), as the admin's phone would get it.
     */
    public synchronized String addInvite(String aoId) throws IOException, GeneralSecurityException {
        JsonObject answer = invite(aoId);
        save();
        return answer.get("results").getAsString();
    }

    /**
     * A backup in folderName, opened with password (null for this box's own), holding members
     * given as {aoId, personalName, image}.
     */
    public synchronized void addBackup(String folderName, String password, List<Map<String, Object>> users) throws IOException {
        BoxState.Backup backup = new BoxState.Backup();
        backup.password = password;
        backup.userList.addAll(users);
        state.backups.put(folderName, backup);
        save();
    }

    // ---- HTTP ----

    private void save() throws IOException {
        state.save(new File(dataDir, "state.json"));
    }

    static JsonObject reply(int code, String message, JsonElement results) {
        JsonObject reply = new JsonObject();
        reply.addProperty("codeInt", code);
        reply.addProperty("code", "GW-" + code);
        reply.addProperty("message", message);
        reply.addProperty("requestId", UUID.randomUUID().toString());
        reply.add("results", results);
        return reply;
    }

    static String text(Map<String, JsonElement> params, String key) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    static int number(Map<String, JsonElement> params, String key, int fallback) {
        JsonElement value = params.get(key);
        return value == null || value.isJsonNull() ? fallback : value.getAsInt();
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                route(exchange, exchange.getRequestURI().getPath().replaceAll("^/+|/+$", ""));
                save();
            }
        } catch (Exception e) {
            sendJson(exchange, 500, reply(500, String.valueOf(e), null));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String path) throws Exception {
        Map<String, String> query = query(exchange);
        byte[] body = readAll(exchange.getRequestBody());
        JsonObject json = body.length > 0 && !path.endsWith("upload") ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : null;
        switch (path) {
            case "space/status":
                sendJson(exchange, 200, reply(200, "OK", null));
                return;
            case "space/v1/api/gateway/auth/token/create":
                sendJson(exchange, 200, createToken(json));
                return;
            case "space/v1/api/auth/bkey/refresh":
                sendJson(exchange, 200, refreshToken(json, query.get("tmpEncryptedSecret")));
                return;
            case "space/v1/api/gateway/call":
                sendJson(exchange, 200, call(json, null));
                return;
            case "space/v1/api/gateway/upload":
                Map<String, byte[]> parts = multipart(exchange, body);
                sendJson(exchange, 200, call(JsonParser.parseString(new String(parts.get("call"), StandardCharsets.UTF_8)).getAsJsonObject(), parts.get("file")));
                return;
            case "space/v1/api/gateway/download":
                download(exchange, json);
                return;
            case "space/v1/api/gateway/version/app":
            case "space/v1/api/gateway/version/box":
                sendJson(exchange, 200, version(path.endsWith("box"), query.get("version")));
                return;
            case "space/v1/api/gateway/version/box/current":
                JsonObject current = new JsonObject();
                current.add("version", versions().getAsJsonObject("box").get("current"));
                sendJson(exchange, 200, reply(200, "OK", current));
                return;
            case "space/v1/api/member/invite/key":
                sendJson(exchange, 200, inviteKey(query.get("inviteCode")));
                return;
            case "space/v1/api/member/join":
                sendJson(exchange, 200, join(json));
                return;
            case "space/v1/api/auth/bkey/verify":
                sendJson(exchange, 200, verifyBoxKey(json));
                return;
            case "agent/v1/api/bind/connect":
                sendJson(exchange, 200, connect(json));
                return;
            case "agent/v1/api/password/change":
                sendJson(exchange, 200, changePassword(json));
                return;
            case "agent/v1/api/bind/info":
                sendJson(exchange, 200, reply(200, "OK", pairInfo()));
                return;
            case "agent/v1/api/bind/pair":
                sendJson(exchange, 200, pair(json));
                return;
            case "space/v1/api/mailbox/message":
                sendJson(exchange, 200, messages(query.get("clientUUID"), query.get("id")));
                return;
            case "platform/v1/api/file/upload":
                sendJson(exchange, 200, platformUpload(multipart(exchange, body).get("file"), exchange));
                return;
            case "platform/v1/api/proposal":
                sendJson(exchange, 200, proposal(json));
                return;
            case "platform/v1/api/questionnaire/list":
                sendJson(exchange, 200, questionnaires(Integer.parseInt(query.getOrDefault("page", "1")),
                        Integer.parseInt(query.getOrDefault("pageSize", "20"))));
                return;
            case "platform/v1/api/auth/bkey/bind":
                sendJson(exchange, 200, bindPlatformKey(json));
                return;
            default:
                break;
        }
        File stored = path.startsWith("platform/v1/api/file/") ? new File(new File(dataDir, "platform"), path.substring(21))
                : path.startsWith("platform/v1/api/app/download/") ? new File(new File(dataDir, "apps"), path.substring(29)) : null;
        if (stored != null && stored.isFile() && !path.contains("..")) {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(stored.toPath()));
        } else {
            sendJson(exchange, 404, reply(404, "not found: " + path, null));
        }
    }

    /**
     * The parts of a multipart/form-data body, by name.
     */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] data = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, data, 0, data.length);
            parts.put(name, data);
            int fileAt = headers.indexOf("filename=\"");
            if (fileAt >= 0) {
                parts.put(name + ".filename", headers.substring(fileAt + 10, headers.indexOf('"', fileAt + 10)).getBytes(StandardCharsets.UTF_8));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- crypto: the other side of GatewayClient.encrypt/decrypt and UserInfoApi's RSA seal ----

    private static Cipher cipher(int mode, String key, String iv) throws GeneralSecurityException {
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv == null ? new byte[16] : Base64.getDecoder().decode(iv)));
        return cipher;
    }

    static String seal(String text, String key, String iv) throws GeneralSecurityException {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String open(String sealed, String key, String iv) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
    }

    /**
     * The key fingerprint an invite link carries: lower-case hex SHA-256 of the public key's DER bytes.
     */
    static String fingerprint(String publicKey) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Base64.getDecoder().decode(publicKey));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // ---- tokens ----

    private JsonObject tokenReply(BoxState.Session session, String tmpSecret) throws GeneralSecurityException {
        JsonObject result = reply(200, "OK", null);
        result.addProperty("accessToken", session.accessToken);
        result.addProperty("refreshToken", session.refreshToken);
        result.addProperty("encryptedSecret", seal(session.secretKey, tmpSecret, null));
        result.addProperty("expiresAtEpochSeconds", session.expiresAt / 1000);
        result.add("algorithmConfig", algorithmConfig(session));
        return result;
    }

    private static JsonObject algorithmConfig(BoxState.Session session) {
        JsonObject transportation = new JsonObject();
        transportation.addProperty("transformation", "AES/CBC/PKCS5Padding");
        transportation.addProperty("initializationVector", session.iv);
        JsonObject config = new JsonObject();
        config.add("transportation", transportation);
        return config;
    }

    private JsonObject createToken(JsonObject info) throws GeneralSecurityException {
        BoxState.Client client = state.clients.get(info.get("clientUUID").getAsString());
        String authKey = info.has("authKey") ? info.get("authKey").getAsString() : null;
        if (client == null || !client.authKey.equals(authKey)) {
            return reply(401, "client refused", null);
        }
        String tmpSecret = open(info.get("tmpEncryptedSecret").getAsString(), client.authKey, null);
        return tokenReply(state.newSession(client.clientUuid, client.aoId), tmpSecret);
    }

    /**
     * A refresh token stays good after its access token expires; the temporary secret is sealed
     * with the old session's secret key, and the old session ends.
     */
    private JsonObject refreshToken(JsonObject info, String tmpEncryptedSecret) throws GeneralSecurityException {
        String refreshToken = info.get("refreshToken").getAsString();
        BoxState.Session old = state.sessions.values().stream().filter(s -> refreshToken.equals(s.refreshToken)).findFirst().orElse(null);
        if (old == null || tmpEncryptedSecret == null) {
            return reply(401, "refresh token refused", null);
        }
        String tmpSecret = open(tmpEncryptedSecret, old.secretKey, null);
        state.sessions.remove(old.accessToken);
        return tokenReply(state.newSession(old.clientUuid, old.aoId), tmpSecret);
    }

    // ---- sealed gateway calls ----

    private JsonObject call(JsonObject request, byte[] upload) throws Exception {
        BoxState.Session session = state.findSession(request.get("accessToken").isJsonNull() ? null : request.get("accessToken").getAsString());
        if (session == null) {
            return reply(401, "token refused", null);
        }
        JsonObject inner = JsonParser.parseString(open(request.get("body").getAsString(), session.secretKey, session.iv)).getAsJsonObject();
        Map<String, JsonElement> params = new HashMap<>();
        inner.getAsJsonObject("params").entrySet().forEach(e -> params.put(e.getKey(), e.getValue()));
        JsonObject answer = dispatch(inner.get("service").getAsString() + "/" + inner.get("api").getAsString(), params, session, upload);
        JsonObject sealed = reply(200, "OK", null);
        sealed.addProperty("body", seal(answer.toString(), session.secretKey, session.iv));
        return sealed;
    }

    private JsonObject dispatch(String api, Map<String, JsonElement> params, BoxState.Session session, byte[] upload) throws Exception {
        BoxState.Member me = state.members.get(session.aoId);
        switch (api) {
            case "file/list":
                return files.list(params);
            case "file/search":
                return files.search(params);
            case "file/mkdir":
                return files.mkdir(params);
            case "file/delete":
                return files.delete(params);
            case "file/rename":
                return files.rename(params);
            case "file/move":
                return files.move(params);
            case "file/upload":
                return files.upload(params, upload);
            case "file/syncFolder":
                return files.syncFolder(me);
            case "file/createSyncFolder":
                return files.createSyncFolder(me, text(params, "name"));
            case "member/list":
                return memberList();
            case "member/invite":
                return invite(text(params, "aoId"));
            case "member/delete":
                return deleteMember(text(params, "aoId"), me);
            case "member/update":
                return updateMember(params, me);
            case "auth/code":
                return authCode(params, session);
            case "backup/users":
                return backupUsers(text(params, "folderName"), text(params, "password"));
            case "backup/list":
                return backupList();
            case "backup/restore":
                return restore(params);
            default:
                return reply(404, "no such api: " + api, null);
        }
    }

    private void download(HttpExchange exchange, JsonObject request) throws Exception {
        BoxState.Session session = state.findSession(request.get("accessToken").getAsString());
        if (session == null) {
            sendJson(exchange, 401, reply(401, "token refused", null));
            return;
        }
        JsonObject inner = JsonParser.parseString(open(request.get("body").getAsString(), session.secretKey, session.iv)).getAsJsonObject();
        JsonObject params = inner.getAsJsonObject("params");
        String api = inner.get("api").getAsString();
        File file = null;
        if ("backupHeader".equals(api)) {
            File candidate = new File(new File(dataDir, "backups"), params.get("folderName").getAsString() + "/" + params.get("fileName").getAsString());
            file = candidate.isFile() && !candidate.getPath().contains("..") ? candidate : null;
        } else if (params.has("uuid")) {
            file = files.fileOf(params.get("uuid").getAsString());
        }
        byte[] data = file == null || file.isDirectory() ? null
                : "thumbnail".equals(api) ? files.thumbnail(file) : Files.readAllBytes(file.toPath());
        if (data == null) {
            sendJson(exchange, 404, reply(404, "file not found", null));
        } else {
            send(exchange, 200, "application/octet-stream", data);
        }
    }

    // ---- members ----

    /**
     * Every signed-in phone, keyed by its client uuid, with its member's details.
     */
    private JsonObject memberList() {
        JsonObject results = new JsonObject();
        for (BoxState.Client client : state.clients.values()) {
            BoxState.Member member = state.members.get(client.aoId);
            if (member == null) {
                continue;
            }
            JsonObject user = new JsonObject();
            user.addProperty("userId", member.aoId);
            user.addProperty("nickName", member.nickName);
            user.addProperty("signature", member.signature);
            user.addProperty("avatarPath", member.avatarPath);
            user.addProperty("admin", member.admin);
            user.addProperty("userCreateTimestamp", member.userCreateTimestamp);
            user.addProperty("usedSize", member.syncFolderUuid == null ? 0L : sizeOf(files.fileOf(member.syncFolderUuid)));
            JsonObject device = new JsonObject();
            device.addProperty("phoneModel", client.phoneModel);
            user.addProperty("deviceInfo", device.toString());
            results.add(client.clientUuid, user);
        }
        return reply(200, "OK", results);
    }

    private static long sizeOf(File file) {
        if (file == null) {
            return 0;
        }
        File[] children = file.listFiles();
        long size = file.isFile() ? file.length() : 0;
        for (File child : children == null ? new File[0] : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * An invite link for member aoId (a new member when null); 413 once the box has ten members.
     */
    private JsonObject invite(String aoId) throws GeneralSecurityException {
        if ((aoId == null || !state.members.containsKey(aoId)) && state.members.size() >= 10) {
            return reply(413, "member limit reached", null);
        }
        if (aoId == null) {
            aoId = String.valueOf(state.members.size() + 1);
            while (state.members.containsKey(aoId)) {
                aoId = String.valueOf(Integer.parseInt(aoId) + 1);
            }
        }
        if (!state.members.containsKey(aoId)) {
            BoxState.Member member = new BoxState.Member();
            member.aoId = aoId;
            member.userCreateTimestamp = System.currentTimeMillis();
            state.members.put(aoId, member);
        }
        BoxState.Invite invite = new BoxState.Invite();
        invite.code = String.format("%06d", new Random().nextInt(1000000));
        invite.aoId = aoId;
        state.invites.put(invite.code, invite);
        String link = "https://" + state.domain + "/invite?subdomain=" + state.domain + "&invitecode=" + invite.code
                + "&keyfingerprint=" + fingerprint(state.publicKey) + "&aoid=" + aoId;
        JsonObject answer = reply(200, "OK", null);
        answer.addProperty("results", link);
        return answer;
    }

    /**
     * The admin removes a member, or a member leaves; the admin stays.
     */
    private JsonObject deleteMember(String aoId, BoxState.Member me) {
        BoxState.Member member = aoId == null ? null : state.members.get(aoId);
        if (member == null) {
            return reply(404, "member not found", null);
        }
        if (member.admin || me == null || (!me.admin && me != member)) {
            return reply(403, "not allowed", null);
        }
        state.members.remove(aoId);
        state.clients.values().removeIf(c -> aoId.equals(c.aoId));
        state.sessions.values().removeIf(s -> aoId.equals(s.aoId));
        return reply(200, "OK", null);
    }

    /**
     * The admin may rename anyone, a member only itself; nicknames up to 24 and signatures up to
     * 120 characters.
     */
    private JsonObject updateMember(Map<String, JsonElement> params, BoxState.Member me) {
        BoxState.Member member = state.members.get(text(params, "aoId"));
        String nickName = text(params, "nickName");
        String signature = text(params, "signature");
        if (member == null || me == null || (!me.admin && me != member)) {
            return reply(403, "not allowed", null);
        }
        if ((nickName != null && (nickName.isEmpty() || nickName.length() > 24)) || (signature != null && signature.length() > 120)) {
            return reply(400, "bad name", null);
        }
        member.nickName = nickName != null ? nickName : member.nickName;
        member.signature = signature != null ? signature : member.signature;
        return reply(200, "OK", null);
    }

    private JsonObject inviteKey(String code) {
        BoxState.Invite invite = code == null ? null : state.invites.get(code);
        if (invite == null || invite.used) {
            return reply(404, "invite not found", null);
        }
        JsonObject results = new JsonObject();
        results.addProperty("publicKey", state.publicKey);
        return reply(200, "OK", results);
    }

    /**
     * Opens the client key with the box's private key; it becomes the phone's auth key.
     */
    private JsonObject join(JsonObject request) throws GeneralSecurityException {
        BoxState.Invite invite = state.invites.get(request.get("inviteCode").getAsString());
        String aoId = request.has("aoId") && !request.get("aoId").isJsonNull() ? request.get("aoId").getAsString() : null;
        if (invite == null || invite.used || (aoId != null && !aoId.equals(invite.aoId))) {
            return reply(404, "invite not found", null);
        }
        String authKey = openWithPrivateKey(request.get("encryptedClientKey").getAsString());
        BoxState.Client client = new BoxState.Client();
        client.clientUuid = request.get("clientUUID").getAsString();
        client.aoId = invite.aoId;
        client.authKey = authKey;
        client.phoneModel = request.has("phoneModel") ? request.get("phoneModel").getAsString() : null;
        state.clients.put(client.clientUuid, client);
        BoxState.Member member = state.members.get(invite.aoId);
        if (member.nickName == null && request.has("nickName")) {
            member.nickName = request.get("nickName").getAsString();
        }
        invite.used = true;
        JsonObject results = new JsonObject();
        results.addProperty("boxUuid", state.boxUuid);
        results.addProperty("authKey", authKey);
        return reply(200, "OK", results);
    }

    private String openWithPrivateKey(String sealed) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(state.privateKey))));
        return new String(cipher.doFinal(Base64.getDecoder().decode(sealed)), StandardCharsets.UTF_8);
    }

    // ---- login grants ----

    private JsonObject authCode(Map<String, JsonElement> params, BoxState.Session session) {
        BoxState.Client client = state.clients.get(session.clientUuid);
        if (client == null || !client.authKey.equals(text(params, "authKey")) || !state.boxUuid.equals(text(params, "boxUUID"))) {
            return reply(403, "not allowed", null);
        }
        String boxKey = UUID.randomUUID().toString();
        state.boxKeys.put(boxKey, "issued");
        JsonObject results = new JsonObject();
        results.addProperty("authCode", String.format("%06d", new Random().nextInt(1000000)));
        results.addProperty("boxKey", boxKey);
        return reply(200, "OK", results);
    }

    private JsonObject verifyBoxKey(JsonObject request) {
        String boxKey = request.get("boxKey").getAsString();
        if (!state.boxUuid.equals(request.get("boxUUID").getAsString()) || !"issued".equals(state.boxKeys.get(boxKey))) {
            return reply(403, "box key refused", null);
        }
        state.boxKeys.put(boxKey, "verified");
        return reply(200, "OK", null);
    }

    private JsonObject bindPlatformKey(JsonObject request) {
        BoxState.Grant grant = state.loginRequests.get(request.get("platformKey").getAsString());
        String boxKey = request.get("boxKey").getAsString();
        if (grant == null || grant.boxKey != null) {
            return reply(404, "login request not found", null);
        }
        if (!"verified".equals(state.boxKeys.get(boxKey))) {
            return reply(403, "box key not verified", null);
        }
        grant.boxKey = boxKey;
        grant.userDomain = request.has("userDomain") && !request.get("userDomain").isJsonNull() ? request.get("userDomain").getAsString() : null;
        return reply(200, "OK", null);
    }

    // ---- agent ----

    /**
     * Binds the box. The body must open with the pairing key. A box without a password takes the
     * one given (if any); a box with one needs it (401 missing, 403 wrong). Answers the admin's login.
     */
    private JsonObject connect(JsonObject request) {
        JsonObject payload = openAgentRequest(request);
        if (payload == null) {
            return reply(400, "cannot open request", null);
        }
        return bind(payload.has("password") && !payload.get("password").isJsonNull() ? payload.get("password").getAsString() : null);
    }

    /**
     * An agent request's body, opened with the Bluetooth pairing key, the key a LAN pairing issued,
     * or the secret key of a session of the admin's; null when none opens it.
     */
    private JsonObject openAgentRequest(JsonObject request) {
        String body = request.get("body").getAsString();
        List<String[]> keys = new ArrayList<>();
        keys.add(new String[]{state.bleKey, state.bleIv});
        keys.add(new String[]{state.regKey, null});
        for (BoxState.Session session : state.sessions.values()) {
            BoxState.Member member = state.members.get(session.aoId);
            if (member != null && member.admin && session.expiresAt > System.currentTimeMillis()) {
                keys.add(new String[]{session.secretKey, session.iv});
            }
        }
        for (String[] key : keys) {
            try {
                if (key[0] != null) {
                    return JsonParser.parseString(open(body, key[0], key[1])).getAsJsonObject();
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                // not sealed with this key
            }
        }
        return null;
    }

    private JsonObject bind(String password) {
        if (state.password != null && password == null) {
            return reply(401, "password required", null);
        }
        if (state.password != null && !state.password.equals(password)) {
            return reply(403, "wrong password", null);
        }
        if (state.password == null) {
            state.password = password;
        }
        BoxState.Session session = state.newSession(null, "1");
        JsonObject login = new JsonObject();
        login.addProperty("boxUUID", state.boxUuid);
        login.addProperty("aoid", "1");
        login.addProperty("boxName", state.boxName);
        login.addProperty("domain", state.domain);
        login.addProperty("accessToken", session.accessToken);
        login.addProperty("secretKey", session.secretKey);
        login.addProperty("expiresAt", Instant.ofEpochMilli(session.expiresAt).toString());
        login.addProperty("refreshToken", session.refreshToken);
        login.add("algorithmConfig", algorithmConfig(session));
        JsonObject answer = reply(200, "OK", null);
        answer.addProperty("status", 1);
        answer.addProperty("results", login.toString());
        return answer;
    }

    private JsonObject changePassword(JsonObject request) {
        JsonObject payload = openAgentRequest(request);
        if (payload == null) {
            return reply(400, "cannot open request", null);
        }
        return changePassword(payload.get("uuid").getAsString(), payload);
    }

    private JsonObject changePassword(String uuid, JsonObject payload) {
        String oldPassword = payload.has("oldPassword") && !payload.get("oldPassword").isJsonNull() ? payload.get("oldPassword").getAsString() : null;
        String newPassword = payload.has("newPassword") && !payload.get("newPassword").isJsonNull() ? payload.get("newPassword").getAsString() : null;
        if (!state.boxUuid.equals(uuid) || newPassword == null || newPassword.isEmpty()) {
            return reply(400, "bad request", null);
        }
        if (oldPassword != null && state.password != null && !state.password.equals(oldPassword)) {
            return reply(403, "wrong password", null);
        }
        state.password = newPassword;
        return reply(200, "OK", null);
    }

    // ---- pairing: on the LAN, and over the box's Bluetooth side (BoxDevice) ----

    private static final int UNBIND_TRIES = 5;
    private static final long UNBIND_LOCK_MS = 60_000L;

    public synchronized void addWifiNetwork(String ssid, String password) throws IOException {
        state.wifiNetworks.put(ssid, password);
        save();
    }

    public synchronized String getWifiSsid() {
        return state.wifiSsid;
    }

    /**
     * True once a phone of the admin is registered with the box.
     */
    public synchronized boolean isBound() {
        for (BoxState.Client client : state.clients.values()) {
            BoxState.Member member = state.members.get(client.aoId);
            if (member != null && member.admin) {
                return true;
            }
        }
        return false;
    }

    private JsonObject pairInfo() {
        JsonObject info = new JsonObject();
        info.addProperty("boxUuid", state.boxUuid);
        info.addProperty("boxName", state.boxName);
        info.addProperty("publicKey", state.publicKey);
        info.addProperty("domain", state.domain);
        info.addProperty("bound", isBound());
        return info;
    }

    /**
     * Registers the phone as the admin's: its client key, sealed with the box's public key, becomes
     * its auth key, and a fresh key is issued to seal the agent requests that follow. 409 once the
     * box is bound.
     */
    private JsonObject pair(JsonObject request) throws GeneralSecurityException {
        if (isBound()) {
            return reply(409, "box already bound", null);
        }
        BoxState.Client client = new BoxState.Client();
        client.clientUuid = request.get("clientUUID").getAsString();
        client.aoId = "1";
        client.authKey = openWithPrivateKey(request.get("encryptedClientKey").getAsString());
        client.phoneModel = text(request, "phoneModel");
        state.clients.put(client.clientUuid, client);
        state.regKey = UUID.randomUUID().toString();
        JsonObject results = pairInfo();
        results.addProperty("authKey", client.authKey);
        results.addProperty("regKey", state.regKey);
        return reply(200, "OK", results);
    }

    private static String text(JsonObject object, String key) {
        return object == null || !object.has(key) || object.get(key).isJsonNull() ? null : object.get(key).getAsString();
    }

    /**
     * What the box's data characteristic reads before pairing: who it is, its pairing key and where
     * its agent listens.
     */
    public synchronized JsonObject getBluetoothInfo() {
        JsonObject info = pairInfo();
        info.remove("publicKey");
        info.addProperty("productId", "BT-1");
        info.addProperty("bleKey", state.bleKey);
        info.addProperty("bleIv", state.bleIv);
        info.addProperty("lanUrl", getUrl());
        return info;
    }

    /**
     * A request a paired phone wrote over Bluetooth, answered with at least its "code": 2 binds
     * with a password, 3 reports the Wi-Fi network, 4 joins a Wi-Fi network, 5 changes the password
     * and 6 unbinds the admin's phones after checking the password.
     */
    public synchronized JsonObject bluetooth(int type, JsonObject data) throws IOException {
        JsonObject answer = new JsonObject();
        switch (type) {
            case 2:
                JsonObject bound = bind(text(data, "password"));
                answer.addProperty("code", bound.get("codeInt").getAsInt());
                answer.add("results", bound.get("results"));
                break;
            case 3:
                JsonArray addresses = new JsonArray();
                addresses.add("127.0.0.1");
                answer.addProperty("code", 200);
                answer.addProperty("ssid", state.wifiSsid != null ? state.wifiSsid
                        : state.wifiNetworks.isEmpty() ? null : state.wifiNetworks.keySet().iterator().next());
                answer.add("ipAddresses", addresses);
                break;
            case 4:
                String ssid = text(data, "ssid");
                boolean joined = ssid != null && state.wifiNetworks.containsKey(ssid) && state.wifiNetworks.get(ssid).equals(text(data, "password"));
                if (joined) {
                    state.wifiSsid = ssid;
                }
                answer.addProperty("code", joined ? 200 : 403);
                break;
            case 5:
                answer.addProperty("code", changePassword(state.boxUuid, data).get("codeInt").getAsInt());
                break;
            case 6:
                answer = unbind(text(data, "password"));
                break;
            default:
                answer.addProperty("code", 404);
                break;
        }
        save();
        return answer;
    }

    /**
     * Five wrong passwords in a row lock unbinding for a minute.
     */
    private JsonObject unbind(String password) {
        JsonObject answer = new JsonObject();
        long now = System.currentTimeMillis();
        long wait = (state.unbindLockedUntil - now + 999) / 1000;
        if (wait > 0) {
            answer.addProperty("code", 429);
            answer.addProperty("errorTimes", UNBIND_TRIES);
            answer.addProperty("leftTryTimes", 0);
            answer.addProperty("tryAfterSeconds", wait);
        } else if (state.password != null && !state.password.equals(password)) {
            state.unbindErrors++;
            int left = UNBIND_TRIES - state.unbindErrors;
            answer.addProperty("code", 403);
            answer.addProperty("errorTimes", state.unbindErrors);
            answer.addProperty("leftTryTimes", Math.max(left, 0));
            answer.addProperty("tryAfterSeconds", left <= 0 ? UNBIND_LOCK_MS / 1000 : 0);
            if (left <= 0) {
                state.unbindLockedUntil = now + UNBIND_LOCK_MS;
                state.unbindErrors = 0;
            }
        } else {
            state.clients.values().removeIf(c -> state.members.get(c.aoId) != null && state.members.get(c.aoId).admin);
            state.sessions.values().removeIf(s -> state.members.get(s.aoId) != null && state.members.get(s.aoId).admin);
            state.password = null;
            state.regKey = null;
            state.unbindErrors = 0;
            answer.addProperty("code", 200);
        }
        return answer;
    }

    // ---- mailbox, platform, versions, backups ----

    /**
     * Up to 20 messages for clientUuid (and those for everyone) from id on.
     */
    private JsonObject messages(String clientUuid, String fromId) {
        JsonArray list = new JsonArray();
        int from = fromId == null ? 0 : Integer.parseInt(fromId);
        for (BoxState.Message message : state.messages) {
            if (message.id >= from && list.size() < 20 && (message.clientUUID == null || message.clientUUID.equals(clientUuid))) {
                list.add(GSON.toJsonTree(message));
            }
        }
        JsonObject results = new JsonObject();
        results.add("messageList", list);
        return reply(200, "OK", results);
    }

    private JsonObject platformUpload(byte[] data, HttpExchange exchange) throws IOException {
        if (data == null || data.length == 0) {
            return reply(400, "no file", null);
        }
        String fileId = UUID.randomUUID().toString();
        File folder = new File(dataDir, "platform");
        folder.mkdirs();
        Files.write(new File(folder, fileId).toPath(), data);
        JsonObject answer = reply(200, "OK", null);
        answer.addProperty("fileId", fileId);
        answer.addProperty("fileSize", data.length);
        answer.addProperty("fileUrl", getUrl() + "platform/v1/api/file/" + fileId);
        return answer;
    }

    private JsonObject proposal(JsonObject request) {
        BoxState.Proposal proposal = GSON.fromJson(request, BoxState.Proposal.class);
        if (proposal.content == null || proposal.content.trim().isEmpty()) {
            return reply(400, "content is empty", null);
        }
        for (String url : proposal.imageUrls == null ? new ArrayList<String>() : proposal.imageUrls) {
            if (!url.startsWith(getUrl() + "platform/v1/api/file/") || !new File(new File(dataDir, "platform"), url.substring(url.lastIndexOf('/') + 1)).isFile()) {
                return reply(400, "unknown image " + url, null);
            }
        }
        state.proposals.add(proposal);
        return reply(200, "OK", null);
    }

    private JsonObject questionnaires(int page, int pageSize) {
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * pageSize; i >= 0 && i < Math.min(state.questionnaires.size(), page * pageSize); i++) {
            list.add(GSON.toJsonTree(state.questionnaires.get(i)));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("page", page);
        pageInfo.addProperty("total", Math.max(1, (state.questionnaires.size() + pageSize - 1) / pageSize));
        JsonObject results = new JsonObject();
        results.add("list", list);
        results.add("pageInfo", pageInfo);
        return reply(200, "OK", results);
    }

    private JsonObject versions() throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dataDir, "versions.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    /**
     * The latest app (against the version asked about) or box package (against the box's current
     * one); a relative downloadUrl is served from the "apps" folder. With no package on offer the
     * answer holds neither a package nor the newVersionExist flag.
     */
    private JsonObject version(boolean box, String version) throws IOException {
        JsonObject versions = versions();
        JsonObject latest = box ? versions.getAsJsonObject("box").getAsJsonObject("latest") : versions.getAsJsonObject("app");
        if (latest == null) {
            return reply(200, "OK", new JsonObject());
        }
        String against = box ? versions.getAsJsonObject("box").get("current").getAsString() : version;
        if (latest.has("downloadUrl") && !latest.get("downloadUrl").getAsString().contains("://")) {
            latest.addProperty("downloadUrl", getUrl() + "platform/v1/api/app/download/" + latest.get("downloadUrl").getAsString());
        }
        boolean newer = compareVersions(latest.get("pkgVersion").getAsString(), against) > 0;
        JsonObject results = new JsonObject();
        results.add(box ? "latestBoxPkg" : "latestAppPkg", latest);
        results.addProperty("newVersionExist", newer);
        results.addProperty(box ? "isBoxNeedUpdate" : "isAppNeedUpdate", newer);
        return reply(200, "OK", results);
    }

    /**
     * The members held in a backup; a wrong password is refused with code 1028.
     */
    private JsonObject backupUsers(String folderName, String password) {
        BoxState.Backup backup = folderName == null ? null : state.backups.get(folderName);
        if (backup == null) {
            return reply(404, "backup not found", null);
        }
        if (backup.password != null && !backup.password.equals(password)) {
            return reply(1028, "wrong password", null);
        }
        JsonObject results = new JsonObject();
        results.add("userList", GSON.toJsonTree(backup.userList));
        return reply(200, "OK", results);
    }

    private JsonObject backupList() {
        JsonArray list = new JsonArray();
        for (String folderName : state.backups.keySet()) {
            JsonObject source = new JsonObject();
            source.addProperty("folderName", folderName);
            list.add(source);
        }
        JsonObject results = new JsonObject();
        results.add("sourceList", list);
        return reply(200, "OK", results);
    }

    /**
     * Brings the backup's members given by aoId onto the box. A member whose id the box already
     * holds is overwritten ("replace"), left as it is ("skip"), or kept beside the restored one,
     * which gets a new id ("combine"). Refused with 413 when the box would hold more than ten.
     */
    private JsonObject restore(Map<String, JsonElement> params) {
        BoxState.Backup backup = state.backups.get(text(params, "folderName"));
        String strategy = text(params, "strategy");
        if (backup == null) {
            return reply(404, "backup not found", null);
        }
        if (backup.password != null && !backup.password.equals(text(params, "password"))) {
            return reply(1028, "wrong password", null);
        }
        List<Map<String, Object>> chosen = new ArrayList<>();
        for (JsonElement aoId : params.get("aoIds").getAsJsonArray()) {
            backup.userList.stream().filter(u -> aoId.getAsString().equals(String.valueOf(u.get("aoId")))).forEach(chosen::add);
        }
        int count = state.members.size();
        for (Map<String, Object> user : chosen) {
            count += state.members.containsKey(String.valueOf(user.get("aoId"))) && !"combine".equals(strategy) ? 0 : 1;
        }
        if (count > 10) {
            return reply(413, "member limit reached", null);
        }
        for (Map<String, Object> user : chosen) {
            String aoId = String.valueOf(user.get("aoId"));
            BoxState.Member member = state.members.get(aoId);
            if (member != null && "skip".equals(strategy)) {
                continue;
            }
            if (member == null || "combine".equals(strategy)) {
                while (state.members.containsKey(aoId)) {
                    aoId = String.valueOf(Integer.parseInt(aoId) + 1);
                }
                member = new BoxState.Member();
                member.aoId = aoId;
                member.userCreateTimestamp = System.currentTimeMillis();
                state.members.put(aoId, member);
            }
            member.nickName = String.valueOf(user.get("personalName"));
        }
        return reply(200, "OK", null);
    }
}
