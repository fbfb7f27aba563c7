// Stand-in for the box and the maker's platform, used by tests and the start command; not app code.
package xyz.britetra.space.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the box's file service (not app code): the box's files are real files under the
 * data folder's "files" directory; each gets a uuid kept in the state's index. Lists page, search,
 * folders, delete, rename, move and copy, upload, download and picture thumbnails work on them.
 */
class BoxFiles {
    private static final String ROOT_UUID = "00000000-0000-0000-0000-000000000000";
    private final File root;
    private final BoxState state;

    BoxFiles(File root, BoxState state) {
        this.root = root;
        this.state = state;
        root.mkdirs();
    }

    private String pathOf(File file) {
        String path = root.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
        return "/" + path;
    }

    String uuidOf(File file) {
        String path = pathOf(file);
        for (Map.Entry<String, BoxState.FileEntry> entry : state.files.entrySet()) {
            if (entry.getValue().path.equals(path)) {
                return entry.getKey();
            }
        }
        BoxState.FileEntry entry = new BoxState.FileEntry();
        entry.path = path;
        String uuid = UUID.randomUUID().toString();
        state.files.put(uuid, entry);
        return uuid;
    }

    /**
     * The file or folder with uuid, the root for null or the all-zero uuid, or null when unknown or gone.
     */
    File fileOf(String uuid) {
        if (uuid == null || ROOT_UUID.equals(uuid)) {
            return root;
        }
        BoxState.FileEntry entry = state.files.get(uuid);
        File file = entry == null ? null : new File(root, entry.path.substring(1));
        return file != null && file.exists() ? file : null;
    }

    File folderAt(String path, boolean create) {
        File folder = new File(root, path.replaceAll("^/+", ""));
        if (create) {
            folder.mkdirs();
        }
        return folder.isDirectory() ? folder : null;
    }

    static String category(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        if (Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic").contains(ext)) {
            return "picture";
        } else if (Arrays.asList("mp4", "mov", "avi", "mkv", "3gp").contains(ext)) {
            return "video";
        } else if (Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt").contains(ext)) {
            return "document";
        }
        return "other";
    }

    JsonObject item(File file) {
        JsonObject item = new JsonObject();
        String path = pathOf(file);
        item.addProperty("uuid", uuidOf(file));
        File parent = file.getParentFile();
        item.addProperty("parentUuid", parent.equals(root) ? ROOT_UUID : uuidOf(parent));
        item.addProperty("name", file.getName());
        item.addProperty("path", path.substring(0, path.lastIndexOf('/') + 1));
        item.addProperty("is_dir", file.isDirectory());
        item.addProperty("size", file.isDirectory() ? 0 : file.length());
        BoxState.FileEntry entry = state.files.get(uuidOf(file));
        item.addProperty("md5", entry.md5);
        item.addProperty("mime", file.isDirectory() ? "folder" : category(file.getName()));
        item.addProperty("category", file.isDirectory() ? "folder" : category(file.getName()));
        item.addProperty("createdAt", file.lastModified());
        item.addProperty("modifyAt", file.lastModified());
        return item;
    }

    private void collect(File folder, String category, String name, List<File> out) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            boolean matches = (category == null || (!child.isDirectory() && category.equals(category(child.getName()))))
                    && (name == null || child.getName().toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT)));
            if (matches) {
                out.add(child);
            }
            if (child.isDirectory() && (category != null || name != null)) {
                collect(child, category, name, out);
            }
        }
    }

    /**
     * Folders first, then by the order asked ("name", "size", "modifyAt" or "operation_time",
     * "mime" for the kind, optionally " desc"); of a list such as "is_dir desc,name asc" the last
     * key counts.
     */
    private JsonObject page(List<File> found, Map<String, JsonElement> params) {
        String order = BoxServer.text(params, "orderBy");
        order = order == null ? null : order.substring(order.lastIndexOf(',') + 1).trim();
        Comparator<File> comparator = Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT));
        if (order != null && order.startsWith("size")) {
            comparator = Comparator.comparingLong(File::length);
        } else if (order != null && (order.startsWith("modifyAt") || order.startsWith("operation_time"))) {
            comparator = Comparator.comparingLong(File::lastModified);
        } else if (order != null && order.startsWith("mime")) {
            comparator = Comparator.comparing((File f) -> category(f.getName())).thenComparing(comparator);
        }
        if (order != null && order.endsWith(" desc")) {
            comparator = comparator.reversed();
        }
        found.sort(Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(comparator));
        int page = BoxServer.number(params, "page", 1);
        int pageSize = page <= 0 ? Math.max(found.size(), 1) : BoxServer.number(params, "pageSize", 20);
        int from = page <= 0 ? 0 : (page - 1) * pageSize;
        JsonArray list = new JsonArray();
        for (int i = from; i < Math.min(found.size(), from + pageSize); i++) {
            list.add(item(found.get(i)));
        }
        JsonObject pageInfo = new JsonObject();
        pageInfo.addProperty("page", Math.max(page, 1));
        pageInfo.addProperty("pageSize", pageSize);
        pageInfo.addProperty("total", Math.max(1, (found.size() + pageSize - 1) / pageSize));
        JsonObject results = new JsonObject();
        results.add("fileList", list);
        results.add("pageInfo", pageInfo);
        results.addProperty("count", found.size());
        return BoxServer.reply(200, "OK", results);
    }

    /**
     * A folder's children by uuid or path; with a category and no folder, every such file on the box.
     */
    JsonObject list(Map<String, JsonElement> params) {
        String uuid = BoxServer.text(params, "uuid");
        String path = BoxServer.text(params, "path");
        String category = BoxServer.text(params, "category");
        File folder = path != null ? folderAt(path, false) : fileOf(uuid);
        if (folder == null || !folder.isDirectory()) {
            return BoxServer.reply(404, "folder not found", null);
        }
        List<File> found = new ArrayList<>();
        if (category != null && uuid == null && path == null) {
            collect(root, category, null, found);
        } else {
            File[] children = folder.listFiles();
            for (File child : children == null ? new File[0] : children) {
                if (category == null || (!child.isDirectory() && category.equals(category(child.getName())))) {
                    found.add(child);
                }
            }
        }
        return page(found, params);
    }

    JsonObject search(Map<String, JsonElement> params) {
        List<File> found = new ArrayList<>();
        collect(root, null, BoxServer.text(params, "name") == null ? "" : BoxServer.text(params, "name"), found);
        return page(found, params);
    }

    JsonObject mkdir(Map<String, JsonElement> params) {
        File parent = fileOf(BoxServer.text(params, "parentUuid"));
        String name = BoxServer.text(params, "name");
        if (parent == null || !parent.isDirectory() || name == null || name.isEmpty() || name.contains("/")) {
            return BoxServer.reply(404, "parent folder not found", null);
        }
        File folder = new File(parent, name);
        if (folder.exists()) {
            return BoxServer.reply(1013, "name exists", null);
        }
        folder.mkdir();
        return BoxServer.reply(200, "OK", item(folder));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }

    JsonObject delete(Map<String, JsonElement> params) {
        for (JsonElement uuid : params.get("uuids").getAsJsonArray()) {
            File file = fileOf(uuid.getAsString());
            if (file == null || file.equals(root)) {
                return BoxServer.reply(404, "file not found", null);
            }
            deleteTree(file);
        }
        state.files.values().removeIf(entry -> !new File(root, entry.path.substring(1)).exists());
        return BoxServer.reply(200, "OK", null);
    }

    JsonObject rename(Map<String, JsonElement> params) {
        File file = fileOf(BoxServer.text(params, "uuid"));
        String name = BoxServer.text(params, "name");
        if (file == null || file.equals(root) || name == null || name.isEmpty() || name.contains("/")) {
            return BoxServer.reply(404, "file not found", null);
        }
        File target = new File(file.getParentFile(), name);
        if (target.exists()) {
            return BoxServer.reply(1013, "name exists", null);
        }
        return moveTo(BoxServer.text(params, "uuid"), file, target) ? BoxServer.reply(200, "OK", item(target))
                : BoxServer.reply(500, "rename failed", null);
    }

    private boolean moveTo(String uuid, File file, File target) {
        String from = pathOf(file);
        if (!file.renameTo(target)) {
            return false;
        }
        String to = pathOf(target);
        for (BoxState.FileEntry entry : state.files.values()) {
            if (entry.path.equals(from) || entry.path.startsWith(from + "/")) {
                entry.path = to + entry.path.substring(from.length());
            }
        }
        return true;
    }

    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            File[] children = from.listFiles();
            for (File child : children == null ? new File[0] : children) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    JsonObject move(Map<String, JsonElement> params) throws IOException {
        File target = fileOf(BoxServer.text(params, "destParentUuid"));
        boolean copy = params.containsKey("copy") && params.get("copy").getAsBoolean();
        if (target == null || !target.isDirectory()) {
            return BoxServer.reply(404, "folder not found", null);
        }
        for (JsonElement uuid : params.get("uuids").getAsJsonArray()) {
            File file = fileOf(uuid.getAsString());
            if (file == null || file.equals(root)) {
                return BoxServer.reply(404, "file not found", null);
            }
            File to = new File(target, file.getName());
            if (to.exists() || to.toPath().startsWith(file.toPath())) {
                return BoxServer.reply(1013, "name exists", null);
            }
            if (copy) {
                copyTree(file, to);
            } else if (!moveTo(uuid.getAsString(), file, to)) {
                return BoxServer.reply(500, "move failed", null);
            }
        }
        return BoxServer.reply(200, "OK", null);
    }

    /**
     * Stores uploaded bytes in the folder with parentUuid, or at path (made when missing); the md5
     * sent must match the bytes when one is sent.
     */
    JsonObject upload(Map<String, JsonElement> params, byte[] data) throws IOException {
        String path = BoxServer.text(params, "path");
        File folder = path != null ? folderAt(path, true) : fileOf(BoxServer.text(params, "parentUuid"));
        String name = BoxServer.text(params, "name");
        if (folder == null || !folder.isDirectory() || name == null || name.contains("/")) {
            return BoxServer.reply(404, "folder not found", null);
        }
        String md5 = md5(data);
        String sent = BoxServer.text(params, "md5");
        if (sent != null && !sent.equalsIgnoreCase(md5)) {
            return BoxServer.reply(400, "md5 mismatch", null);
        }
        File file = new File(folder, name);
        File part = new File(folder, name + ".part");
        Files.write(part.toPath(), data);
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        state.files.get(uuidOf(file)).md5 = md5;
        return BoxServer.reply(200, "OK", item(file));
    }

    static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A picture scaled to at most 200 pixels a side, as PNG; null for anything else.
     */
    byte[] thumbnail(File file) throws IOException {
        BufferedImage image = "picture".equals(category(file.getName())) ? ImageIO.read(file) : null;
        if (image == null) {
            return null;
        }
        double scale = Math.min(1.0, 200.0 / Math.max(image.getWidth(), image.getHeight()));
        int width = Math.max(1, (int) (image.getWidth() * scale));
        int height = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        thumb.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(thumb, "png", out);
        return out.toByteArray();
    }

    /**
     * The member's sync folder, or no results while it has none (or it was deleted).
     */
    JsonObject syncFolder(BoxState.Member member) {
        File folder = member == null ? null : fileOf(member.syncFolderUuid);
        if (member == null || member.syncFolderUuid == null || folder == null) {
            return BoxServer.reply(200, "no sync folder", null);
        }
        return BoxServer.reply(200, "OK", item(folder));
    }

    JsonObject createSyncFolder(BoxState.Member member, String name) {
        if (member == null || name == null || name.isEmpty() || name.contains("/")) {
            return BoxServer.reply(400, "bad sync folder", null);
        }
        File folder = new File(root, name);
        folder.mkdirs();
        member.syncFolderUuid = uuidOf(folder);
        return BoxServer.reply(200, "OK", item(folder));
    }
}
