/*
 * Shows one row per media bucket, with a thumbnail of the bucket's first item, the bucket name and
 * an item count, and opens LocalMediaSelectActivity for the tapped bucket. Thumbnails are read
 * from MediaStore through a ContentResolver taken once in the constructor. The single mediaType
 * decides whether the image or the video thumbnail API and count suffix are used for every row.
 * The tap starts the activity for a result with request code 0, so the hosting Activity is where
 * the selection outcome arrives.
 */
package xyz.britetra.space.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.ui.LocalMediaSelectActivity;
import xyz.britetra.space.util.ImageLoader;
import xyz.britetra.space.util.LogUpHelper;

public class LocalAlbumListAdapter extends RecyclerView.Adapter<LocalAlbumListAdapter.AlbumViewHolder> {
    /**
     * Read on every bind and count. Each bucket must hold at least one item, because the first
     * item's media id is parsed for the thumbnail and an empty list would throw.
     */
    public List<PhotoUpImageBucket> buckets;
    private Context context;
    private ContentResolver resolver;
    private int mediaType;
    /**
     * Optional. It is forwarded as the "path" extra only when non-null.
     */
    private String path;

    public LocalAlbumListAdapter(Context context, List<PhotoUpImageBucket> buckets, int mediaType, String path) {
        this.context = context;
        this.buckets = buckets;
        this.mediaType = mediaType;
        this.path = path;
        // Taken from the application context, so the resolver does not depend on the lifetime of
        // the passed context.
        resolver = context.getApplicationContext().getContentResolver();
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.local_album_list_layout, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        PhotoUpImageBucket bucket = buckets.get(position);
        Bitmap bitmap;
        // media type 1 is images, anything else is videos
        if (mediaType == 1) {
            // The media id must parse as a long, or parseLong throws. The MINI_KIND thumbnail is
            // fetched directly inside the bind call.
            bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, Long.parseLong(bucket.getImageList().get(0).getMediaId()), MediaStore.Images.Thumbnails.MINI_KIND, null);
            holder.desc.setText(bucket.getImageList().size() + "张");
        } else {
            bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, Long.parseLong(bucket.getImageList().get(0).getMediaId()), MediaStore.Video.Thumbnails.MINI_KIND, null);
            holder.desc.setText(bucket.getImageList().size() + "个");
        }
        ImageLoader.loadBitmap(bitmap, holder.thumbnail);
        holder.title.setText(bucket.getBucketName());

        holder.itemView.setOnClickListener(v -> {
            // Only an Activity can start another activity for a result. With any other context,
            // the tap does nothing.
            if (context instanceof Activity) {
                Intent intent = new Intent(context, LocalMediaSelectActivity.class);
                // A bucket of 4999 items is attached whole, but one of 5000 or more is not. In
                // that case the activity receives only the bucket name, the media type and the
                // optional path.
                if (bucket.getImageList().size() < 5000)
                    intent.putExtra("imagelist", bucket);
                intent.putExtra("bucketName", bucket.getBucketName());
                intent.putExtra("mediaType", mediaType);
                if (path != null)
                    intent.putExtra("path", path);
                // The event is logged before the launch, on every tap that reaches this point.
                LogUpHelper.onEvent(context, "file.click.photoCheck");
                ((Activity) context).startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return buckets.size();
    }

    /**
     * Caches the three views of the row layout so binding does not look them up again.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnail;
        public TextView title;
        public TextView desc;
        public AlbumViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.album_list_img);
            title = itemView.findViewById(R.id.album_title_tv);
            desc = itemView.findViewById(R.id.alubm_desc_tv);
        }
    }
}
