/*
 * Displays local media for selection, either as image or video tiles or as file rows. Tiles carry
 * a checkbox, a mask and, for videos, a duration. File rows carry a type icon, a name, a size and
 * a modification time. The mediaType given to the constructor is returned as the view type for
 * every position, so one adapter instance shows only one kind. A tap flips the item's own selected
 * flag, updates that holder in place and reports to OnItemSelectListener. Code that changes
 * selection elsewhere can notify with the "refresh_selected" payload so only the marks are
 * redrawn.
 */
package xyz.britetra.space.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.LocalMediaUpItem;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.DeviceStatus;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.ImageLoader;

public class LocalMediaSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ContentResolver resolver;
    /**
     * Filled or replaced by callers. Selection lives in each item's selected flag, so it survives
     * recycling and rebinding.
     */
    public List<LocalMediaUpItem> items = new ArrayList<>();
    private OnItemSelectListener listener;
    private int mediaType;
    /**
     * When false, the checkbox and mask stay hidden and the file marks are left untouched. Taps
     * still toggle selection and notify the listener.
     */
    private boolean showCheckState = true;

    public LocalMediaSelectAdapter(Context context, int mediaType){
        this.context = context;
        resolver = context.getApplicationContext().getContentResolver();
        this.mediaType = mediaType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // view types 1 (image) and 2 (video) use the image layout, others the file layout
        if (viewType == 1 || viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.image_select_item_layout, parent, false);
            return new ImageViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.file_select_item_layout, parent, false);
            return new FileViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final LocalMediaUpItem item = items.get(position);
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder viewHolder = (ImageViewHolder) holder;
            // Making the checkbox non-clickable leaves taps to the row's listener, which sets the
            // checkbox and the item flag together so they cannot drift apart.
            viewHolder.checkBox.setClickable(false);
            if (!showCheckState) {
                viewHolder.checkBox.setVisibility(View.GONE);
            } else {
                viewHolder.checkBox.setVisibility(View.VISIBLE);
            }
            if (item.isSelected()) {
                viewHolder.checkBox.setChecked(true);
                // The mask shows only for a selected item while marks are visible.
                viewHolder.mask.setVisibility(showCheckState ? View.VISIBLE : View.GONE);
            } else {
                viewHolder.checkBox.setChecked(false);
                viewHolder.mask.setVisibility(View.GONE);
            }
            Bitmap bitmap;
            // Inside the tile branch, 1 uses image thumbnails, and any other tile type (2) uses
            // video thumbnails plus the duration label.
            if (mediaType == 1) {
                viewHolder.duration.setVisibility(View.GONE);
                // The media id must parse as a long. The thumbnail is fetched directly during the
                // bind.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(resolver, Long.parseLong(item.getMediaId()), MediaStore.Images.Thumbnails.MINI_KIND, null);
            } else {
                // The duration view is only ever made visible here, and only when a duration is
                // present; without one it is hidden. The duration string must parse as a long.
                if (!TextUtils.isEmpty(item.getDuration())) {
                    viewHolder.duration.setVisibility(View.VISIBLE);
                    viewHolder.duration.setText(DeviceStatus.formatDuration(Long.parseLong(item.getDuration())));
                } else {
                    viewHolder.duration.setVisibility(View.GONE);
                }
                bitmap = MediaStore.Video.Thumbnails.getThumbnail(resolver, Long.parseLong(item.getMediaId()), MediaStore.Video.Thumbnails.MINI_KIND, null);
            }

            ImageLoader.loadBitmap(bitmap, viewHolder.image);

            // The click updates the flag, checkbox and mask on this holder directly, without
            // notifying the adapter, so no rebind happens.
            holder.itemView.setOnClickListener(v -> {
                boolean selected = !item.isSelected();
                viewHolder.checkBox.setChecked(selected);
                item.setSelected(selected);
                if (selected) {
                    viewHolder.mask.setVisibility(showCheckState ? View.VISIBLE : View.GONE);
                } else {
                    viewHolder.mask.setVisibility(View.GONE);
                }
                if (listener != null) {
                    // The listener receives the item at the position captured when this row was
                    // bound, together with the new state.
                    listener.onItemSelected(items.get(position), position, selected);
                }
            });
        } else if (holder instanceof FileViewHolder) {
            FileViewHolder viewHolder = (FileViewHolder) holder;
            if (item.isSelected()) {
                // The row view's tag mirrors the selection as a Boolean, and it is set even when
                // marks are hidden.
                viewHolder.itemView.setTag(true);
                if (showCheckState)
                    viewHolder.mark.setImageResource(R.drawable.file_selected);
            } else {
                viewHolder.itemView.setTag(false);
                if (showCheckState)
                    viewHolder.mark.setImageResource(R.drawable.background_fff5f6fa_oval_13);
            }
            // With "/a/b/report.pdf", the extension is "pdf". With no dot, lastIndexOf gives -1
            // and the whole path becomes the extension.
            final int dotIndex = item.getMediaPath().lastIndexOf(".");
            String extension = item.getMediaPath().substring(dotIndex + 1);
            viewHolder.image.setImageResource(CustomizeFileMapper.getIconResource(CustomizeFileMapper.getDocType(extension)));
            // The file name is the text after the last slash, or the whole path if there is none.
            int index = item.getMediaPath().lastIndexOf("/");
            String fileName = item.getMediaPath().substring(index + 1);
            viewHolder.name.setText(fileName);
            StringBuilder builder = new StringBuilder();
            // Size and time are each appended only when their formatted text is non-empty, so the
            // description may contain just one of them or be empty.
            String fileSizeStr = FormatUtil.formatSize(item.getSize(), "%.1f");
            if (!TextUtils.isEmpty(fileSizeStr)) {
                builder.append(fileSizeStr).append(" ");
            }
            // The modified date is treated as seconds and turned into milliseconds. Casting to
            // long before the multiplication keeps a value like 1,700,000,000 × 1000 from
            // overflowing int.
            String dateStr = FormatUtil.formatTime(((long) item.getModifiedDate()) * 1000, "yyyy-MM-dd HH:mm:ss");
            if (!TextUtils.isEmpty(dateStr)) {
                builder.append(dateStr);
            }
            viewHolder.desc.setText(builder.toString());
            // The file mark is redrawn only while marks are shown, but the flag flips and the
            // listener runs either way.
            holder.itemView.setOnClickListener(v -> {
                boolean selected = !item.isSelected();
                item.setSelected(selected);
                if (showCheckState) {
                    if (selected) {
                        ((FileViewHolder) holder).mark.setImageResource(R.drawable.file_selected);
                    } else {
                        ((FileViewHolder) holder).mark.setImageResource(R.drawable.background_fff5f6fa_oval_13);
                    }
                }
                if (listener != null) {
                    listener.onItemSelected(items.get(position), position, selected);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full bind. Otherwise only the first payload is read and it
        // must be a String, or the cast throws. "refresh_selected" redraws just the checkbox,
        // mask, tag and mark, leaving thumbnails and text as they are. Any other string changes
        // nothing.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            String payload = (String) payloads.get(0);
            if ("refresh_selected".equals(payload)) {
                final LocalMediaUpItem item = items.get(position);
                if (holder instanceof ImageViewHolder) {
                    ImageViewHolder viewHolder = (ImageViewHolder) holder;
                    viewHolder.checkBox.setClickable(false);
                    if (!showCheckState) {
                        viewHolder.checkBox.setVisibility(View.GONE);
                    } else {
                        viewHolder.checkBox.setVisibility(View.VISIBLE);
                    }
                    if (item.isSelected()) {
                        viewHolder.checkBox.setChecked(true);
                        viewHolder.mask.setVisibility(showCheckState ? View.VISIBLE : View.GONE);
                    } else {
                        viewHolder.checkBox.setChecked(false);
                        viewHolder.mask.setVisibility(View.GONE);
                    }
                } else if (holder instanceof FileViewHolder) {
                    FileViewHolder viewHolder = (FileViewHolder) holder;
                    if (item.isSelected()) {
                        viewHolder.itemView.setTag(true);
                        if (showCheckState)
                            viewHolder.mark.setImageResource(R.drawable.file_selected);
                    } else {
                        viewHolder.itemView.setTag(false);
                        if (showCheckState) {
                            viewHolder.mark.setImageResource(R.drawable.background_fff5f6fa_oval_13);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, mediaType, which is what onCreateViewHolder
        // switches on.
        return mediaType;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView mask;
        CheckBox checkBox;
        TextView duration;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_item);
            mask = itemView.findViewById(R.id.img_mask);
            checkBox = itemView.findViewById(R.id.checkbox_select);
            duration = itemView.findViewById(R.id.video_duration);
        }
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView mark;
        TextView name;
        TextView desc;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image_item);
            mark = itemView.findViewById(R.id.image_mark);
            name = itemView.findViewById(R.id.tv_file_name);
            desc = itemView.findViewById(R.id.tv_file_desc);
        }
    }

    /**
     * This takes effect only on later binds. Visible rows change after the adapter is notified.
     */
    public void setCheckStateVisible(boolean visible) {
        showCheckState = visible;
    }

    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }
    /**
     * Called after the item's flag has already been set, with the new state in checked.
     */
    public interface OnItemSelectListener {
        void onItemSelected(LocalMediaUpItem item, int position, boolean checked);
    }
}
