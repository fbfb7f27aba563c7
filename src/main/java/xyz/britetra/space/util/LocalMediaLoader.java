/*
 * Loads the device's media library from MediaStore on a background thread and hands the results to
 * a listener on the main thread. After newInstance, call init, then set the listener for the
 * chosen mode, then execute with one Boolean "refresh" argument. Mode 4 loads camera-folder images
 * and videos and merges them into one list sorted by date for CameraMediaListener. Every other
 * mode groups images (1), videos (2) or documents, archives and audio files by their MediaStore
 * bucket for AlbumListListener. Loaded lists and the loaded flags stay on the instance, so a later
 * run without refresh reuses them.
 */
package xyz.britetra.space.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.util.Constants.ScreenshotPathRules;

/**
 * The result of doInBackground is the bucket list in album modes and null in mode 4.
 */
public class LocalMediaLoader extends AsyncTask<Object, Object, Object> {
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Buckets keyed by MediaStore bucket id; each holds the items found in that folder.
     */
    private HashMap<String, PhotoUpImageBucket> bucketMap = new HashMap<>();
    /**
     * Every item accepted by loadBuckets, across all buckets, in newest-first query order; the
     * optional "all" bucket shares this list.
     */
    private List<LocalMediaUpItem> allItems = new ArrayList<>();
    /**
     * Camera images and videos merged in ascending modified date; imageItems and videoItems hold
     * the same items split by kind, each oldest first.
     */
    private List<LocalMediaUpItem> cameraMediaItems = new ArrayList<>();
    private List<LocalMediaUpItem> imageItems = new ArrayList<>();
    private List<LocalMediaUpItem> videoItems = new ArrayList<>();
    private boolean sizeLimited = true;
    /**
     * 300 MiB, that is 314,572,800 bytes; loadBuckets skips larger files while sizeLimited is
     * true.
     */
    private long sizeLimit = 300 * 1024 * 1024;
    boolean bucketsLoaded = false;
    boolean cameraMediaLoaded = false;
    /**
     * 1 = images, 2 = videos, 4 = camera merge; any other value queries the file table by
     * extension.
     */
    private int mediaType;
    private boolean includeGif = true;
    private boolean createAll = false;
    private CameraMediaListener cameraMediaListener;
    private AlbumListListener albumListListener;

    /**
     * Columns read by the file-table query in loadBuckets; the column indexes below are looked up
     * by these names.
     */
    private static final String[] FILE_PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.BUCKET_ID,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.DISPLAY_NAME,
            MediaStore.Files.FileColumns.TITLE,
            MediaStore.Files.FileColumns.SIZE,
            MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    /**
     * Instances are created only through newInstance.
     */
    private LocalMediaLoader() {
    }

    public static LocalMediaLoader newInstance() {
        return new LocalMediaLoader();
    }

    /**
     * Context and resolver are captured only on the first call, so later calls only change
     * mediaType; the application context is kept so the loader does not hold an Activity.
     */
    public void init(Context context, int mediaType) {
        if (this.context == null) {
            this.context = context.getApplicationContext();
            contentResolver = context.getContentResolver();
        }
        this.mediaType = mediaType;
    }

    public void setIncludeGif(boolean includeGif) {
        this.includeGif = includeGif;
    }

    public void setCreateAll(boolean createAll) {
        this.createAll = createAll;
    }

    public void setAlbumListListener(AlbumListListener albumListListener) {
        this.albumListListener = albumListListener;
    }

    public void setCameraMediaListener(CameraMediaListener cameraMediaListener) {
        this.cameraMediaListener = cameraMediaListener;
    }

    /**
     * objects[0] must be a Boolean refresh flag; calling execute() with no argument throws
     * ArrayIndexOutOfBoundsException, and a null argument throws when it is unboxed.
     */
    @Override
    protected Object doInBackground(Object... objects) {
        // media type 4: camera images and videos merged by date
        if (mediaType == 4) {
            mergeCameraMedia((boolean) objects[0]);
        } else {
            return getBuckets((boolean) objects[0]);
        }
        return null;
    }

    /**
     * Runs on the main thread; the listener for the current mode must have been set, or this
     * throws a NullPointerException. The lists passed are this loader's own fields, not copies.
     */
    @Override
    protected void onPostExecute(Object objs) {
        super.onPostExecute(objs);
        if (mediaType == 4) {
            cameraMediaListener.onCameraMediaLoaded(cameraMediaItems, imageItems, videoItems);
        } else {
            albumListListener.onAlbumListLoaded((List<PhotoUpImageBucket>) objs, allItems);
        }
    }

    /**
     * Chooses the content URI, projection, sort order and column indexes from mediaType, then
     * walks the rows newest first, filling bucketMap and allItems.
     */
    void loadBuckets() {
        Cursor cur;
        ContentResolver cr = contentResolver;
        // Both start at 0 so they are definitely assigned; durationIndex is set only in the video
        // branch and is read only there.
        int photoIDIndex = 0;
        int durationIndex = 0;
        int photoPathIndex;
        int photoSizeIndex;
        int bucketDisplayNameIndex;
        int bucketIdIndex;
        int dateIndex;
        int dataTypeIndex;
        int mediaType = this.mediaType;
        String dataColumn = MediaStore.Files.FileColumns.DATA;
        if (mediaType == 1) {
            final String[] projection = ScreenshotPathRules.IMAGE_PROJECTION;
            final String selection = null;
            final String[] selectionArgs = null;
            final String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " desc";
            cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            bucketDisplayNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            bucketIdIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID);
            dateIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            dataTypeIndex = cur.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE);
        } else if (mediaType == 2) {
            final String[] projection = ScreenshotPathRules.VIDEO_PROJECTION;
            final String selection = null;
            final String[] selectionArgs = null;
            final String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " desc";
            cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            bucketDisplayNameIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
            bucketIdIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.BUCKET_ID);
            durationIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            dateIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            dataTypeIndex = cur.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.MIME_TYPE);
        } else {
            // Keeps only rows whose path ends in one of these extensions, e.g. "/Download/a.pdf"
            // matches the '%.pdf' pattern.
            String selection = "(" + dataColumn + " LIKE '%.txt' or " +
                    dataColumn + " LIKE '%.doc' or " +
                    dataColumn + " LIKE '%.docx' or " +
                    dataColumn + " LIKE '%.xls' or " +
                    dataColumn + " LIKE '%.xlsx' or " +
                    dataColumn + " LIKE '%.ppt' or " +
                    dataColumn + " LIKE '%.pptx' or " +
                    dataColumn + " LIKE '%.md' or " +
                    dataColumn + " LIKE '%.pdf' or " +
                    dataColumn + " LIKE '%.caj' or " +
                    dataColumn + " LIKE '%.kdh' or " +
                    dataColumn + " LIKE '%.nh' or " +
                    dataColumn + " LIKE '%.tar' or " +
                    dataColumn + " LIKE '%.gz' or " +
                    dataColumn + " LIKE '%.rar' or " +
                    dataColumn + " LIKE '%.zip' or " +
                    dataColumn + " LIKE '%.7z' or " +
                    dataColumn + " LIKE '%.apk' or " +
                    dataColumn + " LIKE '%.mp3' or " +
                    dataColumn + " LIKE '%.wav' or " +
                    dataColumn + " LIKE '%.wma'" + ")";
            String[] selectionArgs = null;
            String sortOrder = MediaStore.Files.FileColumns.DATE_MODIFIED + " desc";

            cur = cr.query(MediaStore.Files.getContentUri("external"), FILE_PROJECTION, selection, selectionArgs, sortOrder);
            photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            bucketDisplayNameIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_DISPLAY_NAME);
            bucketIdIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.BUCKET_ID);
            dateIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            dataTypeIndex = cur.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
        }

        // An empty cursor adds nothing, but bucketsLoaded is still set below.
        if (cur.moveToFirst()) {

            String _id;
            String path;
            long size;
            String bucket;
            String bucketId;
            long picDateLong;
            String mime;
            String fileName;
            String duration;
            String suffix;

            do {
                // fileName is the name after the last '/' up to its last '.', and suffix is the
                // text after that '.'. For "/DCIM/Camera/IMG_1.jpg" this gives "IMG_1" and "jpg";
                // a name with no '.' has an empty suffix.
                String name = cur.getString(photoPathIndex).substring(cur.getString(photoPathIndex).lastIndexOf("/") + 1);
                int typeIndex = name.contains(".") ? name.lastIndexOf(".") : name.length();
                fileName = name.substring(0, typeIndex);
                suffix = name.substring(Math.min(typeIndex + 1, name.length()));
                // Rows with no suffix or whose size is zero or negative are skipped.
                if (suffix.length() > 0 && cur.getLong(photoSizeIndex) > 0) {
                    // The comparison is exact, so a "GIF" suffix is kept even when includeGif is
                    // false.
                    if (!suffix.equals("gif") || includeGif) {
                        // 获取该图片的父路径名
                        _id = cur.getString(photoIDIndex);
                        path = cur.getString(photoPathIndex);
                        bucket = cur.getString(bucketDisplayNameIndex);

                        // MediaStore can list files already removed from disk; the continue inside
                        // do-while still reaches moveToNext, so the loop advances.
                        File file = new File(path);
                        if (!file.exists()) {
                            LogUtil.debug("zfy", "file not exist." + file.getAbsolutePath());
                            continue;
                        }

                        bucketId = cur.getString(bucketIdIndex);

                        size = cur.getLong(photoSizeIndex);
                        // A 400 MiB video, 419,430,400 bytes, is over the 314,572,800 limit and is
                        // skipped.
                        if (sizeLimited && size > sizeLimit) {
                            LogUtil.debug("zfy", fileName + ", file over size: " + size);
                            continue;
                        }
                        picDateLong = cur.getLong(dateIndex);
                        mime = cur.getString(dataTypeIndex);
                        // The first accepted row of a bucket creates it and fixes its name from
                        // that row; count then rises once per added item, so it matches the list
                        // size.
                        PhotoUpImageBucket imageBucket = bucketMap.get(bucketId);
                        if (imageBucket == null) {
                            imageBucket = new PhotoUpImageBucket();
                            bucketMap.put(bucketId, imageBucket);
                            imageBucket.setImageList(new ArrayList<>());
                            imageBucket.setBucketName(bucket);
                        }
                        imageBucket.setCount(imageBucket.getCount() + 1);
                        LocalMediaUpItem imageItem = new LocalMediaUpItem();
                        imageItem.setMediaId(_id);
                        imageItem.setDisplayName(fileName + "." + suffix);
                        imageItem.setMediaPath(path);
                        imageItem.setSize(size);
                        imageItem.setModifiedDate(picDateLong);
                        imageItem.setMimeType(mime);
                        // Only video rows have a duration column.
                        if (mediaType == 2) {
                            duration = cur.getString(durationIndex);
                            imageItem.setDuration(duration);
                        }
                        imageBucket.getImageList().add(imageItem);
                        allItems.add(imageItem);
                    }
                }

            } while (cur.moveToNext());
        }
        cur.close();
        bucketsLoaded = true;
    }

    /**
     * Reloads when asked to or when nothing has been loaded yet, then lists the map's buckets in
     * HashMap iteration order, which is unspecified.
     */
    private List<PhotoUpImageBucket> getBuckets(boolean refresh) {
        if (refresh || !bucketsLoaded) {
            loadBuckets();
        }

        List<PhotoUpImageBucket> tmpList = new ArrayList<>();
        Iterator<Map.Entry<String, PhotoUpImageBucket>> itr = bucketMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<String, PhotoUpImageBucket> entry = itr.next();
            tmpList.add(entry.getValue());
        }
        // The "all" bucket is added only when at least one real bucket exists, and it reuses
        // allItems rather than a copy.
        if (createAll && tmpList.size() > 0) {
            PhotoUpImageBucket allBucket = new PhotoUpImageBucket();
            allBucket.setBucketName(context.getResources().getString(R.string.all_pictures));
            allBucket.setImageList(allItems);
            allBucket.setCount(allItems.size());
            tmpList.add(0, allBucket);
        }
        // Image and video buckets are ordered by item count, largest first: counts 3, 10, 5 become
        // 10, 5, 3. Collections.sort is stable, so equal counts keep their earlier order, and the
        // "all" bucket, never smaller than any other, stays first. File-mode buckets stay in map
        // order.
        if (mediaType == 1 || mediaType == 2) {
            Collections.sort(tmpList, (o1, o2) -> {
                if (o1.getImageList() == null || o2.getImageList() == null) {
                    return 0;
                }

                int thisSize = o1.getImageList().size();
                int thatSize = o2.getImageList().size();
                if (thisSize != thatSize) {
                    return (thisSize < thatSize ? 1 : -1);
                }
                return 0;
            });
        }
        return tmpList;
    }

    /**
     * Type 1 queries images and any other value queries videos, each restricted to the camera
     * folders under ScreenshotPathRules.ROOT_DIR and sorted oldest first, which mergeCameraMedia
     * relies on. Unlike loadBuckets, rows are not checked for file existence, GIF suffix or the
     * size limit.
     */
    private void loadCameraMedia(int type) {
        Cursor cur;
        int photoIDIndex;
        int photoPathIndex;
        int photoSizeIndex;
        int dateIndex;
        int dataTypeIndex;
        int durationIndex = 0;
        if (type == 1) {
            final String where = "( _data like '" + ScreenshotPathRules.ROOT_DIR + "/Camera%' or " +
                    "_data like '" + ScreenshotPathRules.ROOT_DIR + "/camera%' or " +
                    "_data like '" + ScreenshotPathRules.ROOT_DIR + "/100ANDRO%' )";
            cur = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ScreenshotPathRules.IMAGE_PROJECTION, where, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " asc");
            photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            dateIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            dataTypeIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
        } else {
            final String where = "( _data like '" + ScreenshotPathRules.ROOT_DIR + "/Camera%' or " +
                    "_data like '" + ScreenshotPathRules.ROOT_DIR + "/camera%' or " +
                    "_data like '" + ScreenshotPathRules.ROOT_DIR + "/100ANDRO%' )";
            cur = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, ScreenshotPathRules.VIDEO_PROJECTION, where, null,
                    MediaStore.Video.Media.DATE_MODIFIED + " asc");
            photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            durationIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
            photoSizeIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE);
            dateIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED);
            dataTypeIndex = cur.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE);
        }

        if (cur.moveToFirst()) {
            String _id;
            String path;
            long size;
            long picDateLong;
            String mime;
            String duration;
            String fileName;
            String suffix;

            do {
                String name = cur.getString(photoPathIndex).substring(cur.getString(photoPathIndex).lastIndexOf("/") + 1);
                int typeIndex = name.contains(".") ? name.lastIndexOf(".") : name.length();
                fileName = name.substring(0, typeIndex);
                suffix = name.substring(Math.min(typeIndex + 1, name.length()));
                // Rows with no suffix or a size of zero or less are skipped; continue jumps to
                // moveToNext.
                if (suffix.length() <= 0 || cur.getLong(photoSizeIndex) <= 0) {
                    continue;
                }
                _id = cur.getString(photoIDIndex);
                path = cur.getString(photoPathIndex);
                size = cur.getLong(photoSizeIndex);
                picDateLong = cur.getLong(dateIndex);
                mime = cur.getString(dataTypeIndex);
                LocalMediaUpItem mediaItem = new LocalMediaUpItem();
                mediaItem.setMediaId(_id);
                mediaItem.setMediaPath(path);
                mediaItem.setSize(size);
                mediaItem.setDisplayName(fileName + "." + suffix);
                mediaItem.setModifiedDate(picDateLong);
                mediaItem.setMimeType(mime);
                if (type == 2) {
                    duration = cur.getString(durationIndex);
                    mediaItem.setDuration(duration);
                    videoItems.add(mediaItem);
                } else {
                    imageItems.add(mediaItem);
                }
                // Set only once a row is accepted, so if neither query yields an item the next run
                // reloads even without refresh.
                cameraMediaLoaded = true;
            } while (cur.moveToNext());
        }
        cur.close();
    }

    /**
     * Clears and reloads both camera lists, then merges them in modified-date order with two
     * indexes, appending whichever list is left over. On equal dates the image goes first because
     * the video must be strictly older. Images dated 10 and 30 and videos dated 20 and 30 give
     * image 10, video 20, image 30, video 30.
     */
    public void mergeCameraMedia(boolean refresh) {
        if (refresh || !cameraMediaLoaded) {
            imageItems.clear();
            videoItems.clear();
            cameraMediaItems.clear();
            loadCameraMedia(1);
            loadCameraMedia(2);
            int videoCount = 0, imageCount = 0;
            while (videoCount < videoItems.size() && imageCount < imageItems.size()) {
                LocalMediaUpItem itemVideo = videoItems.get(videoCount);
                LocalMediaUpItem itemImage = imageItems.get(imageCount);
                if (itemVideo.getModifiedDate() < itemImage.getModifiedDate()) {
                    cameraMediaItems.add(itemVideo);
                    videoCount++;
                } else {
                    cameraMediaItems.add(itemImage);
                    imageCount++;
                }
            }
            if (imageCount < imageItems.size()) {
                for (; imageCount < imageItems.size(); imageCount++) {
                    cameraMediaItems.add(imageItems.get(imageCount));
                }
            }
            if (videoCount < videoItems.size()) {
                for (; videoCount < videoItems.size(); videoCount++) {
                    cameraMediaItems.add(videoItems.get(videoCount));
                }
            }
        }
    }

    /**
     * Called on the main thread in mode 4.
     */
    public interface CameraMediaListener {
        void onCameraMediaLoaded(List<LocalMediaUpItem> cameraMediaItems, List<LocalMediaUpItem> imageItems, List<LocalMediaUpItem> videoItems);
    }

    /**
     * Called on the main thread in every mode other than 4.
     */
    public interface AlbumListListener {
        void onAlbumListLoaded(List<PhotoUpImageBucket> buckets, List<LocalMediaUpItem> allItems);
    }
}
