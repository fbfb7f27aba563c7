/*
 * Shows the chosen photos, one per RecyclerView row, from the public path list. Each bind loads
 * that row's image, wires the row's delete icon to report its position and path to the click
 * listener, and tells the limit listener whether fewer than four paths exist. Those signals are
 * sent only when rows bind, so callers that edit photoPaths need rows rebound for them to update.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.util.ImageLoader;

public class FeedBackPhotoAdapter extends RecyclerView.Adapter {

    private Context context;

    /**
     * Public and mutable: callers fill and edit it directly, and getItemCount and each bind read
     * it as it stands at that moment.
     */
    public List<String> photoPaths = new ArrayList<>();
    private OnPhotoClickListener clickListener;
    private OnPhotoLimitListener limitListener;

    public FeedBackPhotoAdapter(Context pContext) {
        this.context = pContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Uses the context given to the constructor; attach is false because RecyclerView adds the
        // row to its parent itself, and parent only supplies layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.feedback_pic_choose_item, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Guards against an empty list, in which case nothing is loaded and neither listener
        // fires.
        if(photoPaths.isEmpty()){
            return;
        }
        PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
        ImageLoader.loadImage(photoPaths.get(position), photoHolder.picView);
        // The listener keeps the position from this bind and looks up the path only when the icon
        // is clicked.
        photoHolder.deleteView.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onPhotoClick(position, photoPaths.get(position));
            }
        });

        // Tells whether more photos may still be added (fewer than 4 chosen)
        if (limitListener != null) {
            // Fires on every bind, not only when the count changes: with 3 paths it passes true,
            // and with 4 or more it passes false.
            limitListener.onPhotoLimitChanged(photoPaths.size() < 4);
        }
    }

    @Override
    public int getItemCount() {
        return photoPaths.size();
    }

    public void setClickListener(OnPhotoClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setLimitListener(OnPhotoLimitListener listener) {
        this.limitListener = listener;
    }

    /**
     * Holds the photo thumbnail and the delete icon found in the inflated item layout.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        public ImageView picView, deleteView;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            picView = itemView.findViewById(R.id.feed_pic_item);
            deleteView = itemView.findViewById(R.id.feed_pic_del);
        }
    }

    public interface OnPhotoClickListener {
        void onPhotoClick(int position, String path);
    }

    public interface OnPhotoLimitListener {
        void onPhotoLimitChanged(boolean active);
    }
}
