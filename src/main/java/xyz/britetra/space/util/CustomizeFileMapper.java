/*
 * Maps box file items to CustomizeFile values and sorts files into kinds by extension. A MIME type
 * comes first from a fixed table of lower-case extensions and then from Android's MimeTypeMap.
 * getDocType groups that MIME type into one of the DOC_ kinds and falls back to the document and
 * archive lists, and getIconResource turns a kind into a drawable. Every lookup goes through
 * getExtension, which lower-cases the part after the last dot of the last path segment.
 */
package xyz.britetra.space.util;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.annotation.DrawableRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.network.files.FileListItem;

/**
 * Turns the box's file items into the CustomizeFile the file screens show, and tells a file's MIME
 * type and document kind (with the icon of that kind) from its name.
 */
public class CustomizeFileMapper {
    /**
     * The kinds getDocType returns and getIconResource accepts.
     */
    public static final String DOC_IMAGE = "image";
    public static final String DOC_VIDEO = "video";
    public static final String DOC_AUDIO = "audio";
    public static final String DOC_DOCUMENT = "document";
    public static final String DOC_ARCHIVE = "archive";
    public static final String DOC_OTHER = "other";

    /**
     * Filled once by the static block; keys are lower-case extensions without the dot.
     */
    private static final Map<String, String> MIME_TYPES = new HashMap<>();
    /**
     * Consulted only when the MIME type is not image, video or audio, so txt and pdf land here
     * while apk falls through to other.
     */
    private static final List<String> DOCUMENTS = Arrays.asList("txt", "md", "pdf", "doc", "docx", "xls", "xlsx",
            "ppt", "pptx", "caj", "kdh", "nh");
    private static final List<String> ARCHIVES = Arrays.asList("zip", "rar", "7z", "tar", "gz");

    static {
        String[][] types = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"},
                {"mp4", "video/mp4"}, {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
                {"mkv", "video/x-matroska"}, {"3gp", "video/3gpp"}, {"wmv", "video/x-ms-wmv"}, {"flv", "video/x-flv"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"wma", "audio/x-ms-wma"}, {"aac", "audio/aac"},
                {"m4a", "audio/mp4"}, {"flac", "audio/flac"},
                {"txt", "text/plain"}, {"md", "text/markdown"}, {"pdf", "application/pdf"},
                {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"caj", "application/caj"}, {"kdh", "application/caj"}, {"nh", "application/caj"},
                {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"}, {"7z", "application/x-7z-compressed"},
                {"tar", "application/x-tar"}, {"gz", "application/gzip"},
                {"apk", "application/vnd.android.package-archive"}
        };
        for (String[] type : types) {
            MIME_TYPES.put(type[0], type[1]);
        }
    }

    private CustomizeFileMapper() {
    }

    public static CustomizeFile toCustomizeFile(FileListItem item) {
        CustomizeFile file = new CustomizeFile();
        file.setId(item.getUuid());
        file.setName(item.getName());
        file.setPath(item.getPath());
        // A null is_dir counts as a file, so its MIME type comes from the name; folders get the
        // fixed "folder".
        file.setMime(Boolean.TRUE.equals(item.getIs_dir()) ? "folder" : getMimeType(item.getName()));
        file.setMd5(item.getMd5());
        file.setSize(item.getSize() == null ? 0 : item.getSize());
        // Prefers the modify time, then the creation time, then 0: an item with no modifyAt and a
        // createdAt of 1700 gets 1700.
        Long time = item.getModifyAt() != null ? item.getModifyAt() : item.getCreatedAt();
        file.setTimestamp(time == null ? 0 : time);
        return file;
    }

    /**
     * A page with no items (null) gives an empty list.
     */
    public static List<CustomizeFile> toCustomizeFiles(List<FileListItem> items) {
        List<CustomizeFile> files = new ArrayList<>();
        if (items != null) {
            for (FileListItem item : items) {
                files.add(toCustomizeFile(item));
            }
        }
        return files;
    }

    /**
     * The MIME type of a file name or path by its extension; never null, "application/octet-stream"
     * when unknown.
     */
    public static String getMimeType(String fileName) {
        String ext = getExtension(fileName);
        String mime = MIME_TYPES.get(ext);
        // The platform map is asked only for extensions missing from the table; an empty extension
        // skips it.
        if (mime == null && !ext.isEmpty()) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        // E.g. "Report.PDF" gives pdf and then application/pdf, while "notes" has no extension and
        // gives application/octet-stream.
        return mime == null ? "application/octet-stream" : mime;
    }

    /**
     * The kind of document an extension (without the dot) names: one of the DOC_ values.
     */
    public static String getDocType(String ext) {
        // The added dot makes getExtension read ext as a whole name, so "MP4" becomes mp4, then
        // video/mp4, then DOC_VIDEO.
        String mime = getMimeType("." + ext);
        if (mime.startsWith("image/")) {
            return DOC_IMAGE;
        } else if (mime.startsWith("video/")) {
            return DOC_VIDEO;
        } else if (mime.startsWith("audio/")) {
            return DOC_AUDIO;
        }
        // Lower-cased here as well because both lists hold lower-case names.
        String lower = ext.toLowerCase(Locale.ROOT);
        if (DOCUMENTS.contains(lower)) {
            return DOC_DOCUMENT;
        } else if (ARCHIVES.contains(lower)) {
            return DOC_ARCHIVE;
        }
        return DOC_OTHER;
    }

    @DrawableRes
    public static int getIconResource(String docType) {
        // Any string other than the DOC_ values, and DOC_OTHER itself, gets the other icon.
        switch (docType) {
            case DOC_IMAGE:
                return R.drawable.icon_doc_image;
            case DOC_VIDEO:
                return R.drawable.icon_doc_video;
            case DOC_AUDIO:
                return R.drawable.icon_doc_audio;
            case DOC_DOCUMENT:
                return R.drawable.icon_doc_document;
            case DOC_ARCHIVE:
                return R.drawable.icon_doc_archive;
            default:
                return R.drawable.icon_doc_other;
        }
    }

    public static boolean exists(String path) {
        // A null or empty path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Only the last path segment counts, so a dot in a folder name is ignored: "a.b/readme"
        // has no extension.
        String name = fileName.substring(fileName.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        // A trailing dot gives "", and a name that starts with a dot keeps the rest, so
        // ".gitignore" gives gitignore.
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
