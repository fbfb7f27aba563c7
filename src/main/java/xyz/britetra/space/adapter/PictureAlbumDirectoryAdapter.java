/*
 * Lists photo album folders, each with a cover image loaded from its first item's path, its name
 * and its item count. The folder whose checked flag is set is shown as the selected view. A tap
 * clears the checked flag on every folder, sets it on the tapped one, redraws the whole list, and
 * passes the folder name and its items to OnFolderClickListener. setFolders replaces the list by
 * reference and redraws.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.bean.PhotoUpImageBucket;
import xyz.britetra.space.util.ImageLoader;

//图库相册目录Adapter
public class PictureAlbumDirectoryAdapter extends RecyclerView.Adapter<PictureAlbumDirectoryAdapter.FolderViewHolder> {
    private Context context;
    /**
     * Starts empty, so the count is zero until setFolders is called.
     */
    private List<PhotoUpImageBucket> folders = new ArrayList<>();
    private OnFolderClickListener listener;

    public void setFolders(List<PhotoUpImageBucket> folders) {
        this.folders = folders;
        // A full redraw is used, since the whole list may have changed.
        notifyDataSetChanged();
    }

    public PictureAlbumDirectoryAdapter(Context mContext) {
        context = mContext;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.picture_album_folder_item, parent, false);
        return new FolderViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        final PhotoUpImageBucket folder = folders.get(position);
        String name = folder.getBucketName();
        int imageNum = folder.getImageList().size();
        // Each folder must have at least one item, or get(0) throws.
        final String imagePath = folder.getImageList().get(0).getMediaPath();
        boolean isChecked = folder.isChecked();
        // The row's selected state follows the folder's checked flag on every bind, so the single
        // highlight survives recycling.
        holder.itemView.setSelected(isChecked);
        ImageLoader.loadImage(imagePath, holder.cover);

        holder.imageCount.setText(imageNum + "张");
        holder.folderName.setText(name);

        holder.itemView.setOnClickListener(v -> {
            // With no listener set, a tap changes nothing, not even the checked flags.
            if (listener != null) {
                for (PhotoUpImageBucket bucket : folders) {
                    bucket.setChecked(false);
                }
                folder.setChecked(true);
                // The whole list is redrawn because the previously checked row, possibly
                // elsewhere, must lose its highlight.
                notifyDataSetChanged();
                listener.onFolderClick(folder.getBucketName(), folder.getImageList());
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    class FolderViewHolder extends RecyclerView.ViewHolder {
        ImageView cover;
        TextView folderName;
        TextView imageCount;

        public FolderViewHolder(View itemView) {
            super(itemView);
            cover = itemView.findViewById(R.id.first_image);
            folderName = itemView.findViewById(R.id.tv_folder_name);
            imageCount = itemView.findViewById(R.id.image_num);
        }
    }

    public interface OnFolderClickListener {
        void onFolderClick(String folderName, List<LocalMediaUpItem> images);
    }

    public void setOnFolderClickListener(OnFolderClickListener onItemClickListener) {
        this.listener = onItemClickListener;
    }
}
