/*
 * Shows CustomizeFile entries as image rows with a checkbox and a mask overlay that mark
 * selection. Binding sets a default icon first. For names whose MIME type mentions image or video,
 * it then loads the locally stored thumbnail if one exists, or enqueues the file id with
 * ThumbnailManager and starts it. The payload overload handles "refresh_thumb", which reloads only
 * the thumbnail, and "refresh_selected", which redraws only the selection state, so callers can
 * notify either without a full rebind. Tapping the check area flips the item's selected flag and
 * reports it to the SelectionListener, and tapping the row goes to the ItemClickListener.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.sync.ThumbnailManager;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.ImageLoader;

public class BoxGalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Backing list. Selection is read from and written to each CustomizeFile's own selected flag,
     * and changes made to the list show only after a notify call.
     */
    public List<CustomizeFile> items = new ArrayList<>();
    private ItemClickListener itemClickListener;
    private SelectionListener selectionListener;
    /**
     * When false, bind hides the checkbox and keeps the mask gone even for selected items.
     */
    private boolean showCheckboxes = true;

    public interface ItemClickListener {
        void  onItemClick (CustomizeFile file, int position);
    }

    public interface SelectionListener {
        void onSelectionChanged(CustomizeFile file, int position, boolean isSelected);
    }

    public BoxGalleryAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.image_select_item_layout, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CustomizeFile item = items.get(position);
        if (holder instanceof ImageViewHolder) {
            ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
            if (!showCheckboxes) {
                imageViewHolder.checkBox.setVisibility(View.GONE);
            }
            // The checkbox is display-only. Taps reach checkLayout, whose listener below toggles
            // the selection.
            imageViewHolder.checkBox.setClickable(false);
            if (item.isSelected()) {
                // The item view's tag mirrors the selected flag as a Boolean, true or false.
                imageViewHolder.itemView.setTag(true);
                imageViewHolder.mask.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
                imageViewHolder.checkBox.setChecked(true);
            } else {
                imageViewHolder.itemView.setTag(false);
                imageViewHolder.mask.setVisibility(View.GONE);
                imageViewHolder.checkBox.setChecked(false);
            }
            // The default icon is set before any thumbnail lookup, so a recycled row does not show
            // the previous file's picture while this file's thumbnail is missing.
            imageViewHolder.image.setImageResource(R.drawable.icon_box_gallery_default);
            String mimeType = CustomizeFileMapper.getMimeType(item.getName());
            // The MIME type is derived from the file name. Only names whose type contains image or
            // video get a thumbnail, and all others keep the default icon.
            if (mimeType.contains("image") || mimeType.contains("video")) {
                String thumbPath = FileApi.getThumbImagePath(context, item.getId());
                if (CustomizeFileMapper.exists(thumbPath)) {
                    ImageLoader.loadImage(thumbPath, imageViewHolder.image, R.drawable.icon_box_gallery_default);
                } else {
                    // no local thumbnail yet: queue it for download
                    ThumbnailManager.getInstance().enqueue(item.getId());
                    // The row keeps the default icon until a full rebind or a refresh_thumb
                    // payload finds the thumbnail file on disk.
                    ThumbnailManager.getInstance().start();
                }
            }

            // The handler uses the item and position captured at this bind. It writes the flipped
            // flag back to items at that index and then informs the SelectionListener.
            imageViewHolder.checkLayout.setOnClickListener(v -> {
                boolean lastStatus = item.isSelected();
                boolean newStatus =  !lastStatus;
                // The tapped row's checkbox and mask are updated directly, so no notify call is
                // needed for it.
                imageViewHolder.checkBox.setChecked(newStatus);
                if (newStatus) {
                    imageViewHolder.mask.setVisibility(View.VISIBLE);
                } else {
                    imageViewHolder.mask.setVisibility(View.GONE);
                }
                items.get(position).setSelected(newStatus);
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(items.get(position), position, newStatus);
                }
            });

            imageViewHolder.itemView.setOnClickListener(v -> {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(items.get(position), position);
                }
            });

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list is a full rebind request, so it falls through to the two-argument
        // bind.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            // Only the first payload is examined. Any value other than the two handled strings
            // leaves the row unchanged.
            if (payloads.get(0).equals("refresh_thumb")) {
                if (holder instanceof ImageViewHolder) {
                    CustomizeFile item = items.get(position);
                    String thumbPath = FileApi.getThumbImagePath(context, item.getId());
                    if (CustomizeFileMapper.exists(thumbPath)) {
                        // Unlike the full bind, this load passes no placeholder. If the file is
                        // still missing, the current image stays.
                        ImageLoader.loadImage(thumbPath, ((ImageViewHolder) holder).image);
                    }
                }
            } else if ("refresh_selected".equals(payloads.get(0))) {
                // Repeats the full bind's selection drawing without touching the image or the
                // click listeners.
                if (holder instanceof ImageViewHolder) {
                    CustomizeFile item = items.get(position);
                    ImageViewHolder imageViewHolder = (ImageViewHolder) holder;
                    if (!showCheckboxes) {
                        imageViewHolder.checkBox.setVisibility(View.GONE);
                    }
                    imageViewHolder.checkBox.setClickable(false);
                    if (item.isSelected()) {
                        imageViewHolder.itemView.setTag(true);
                        imageViewHolder.mask.setVisibility(showCheckboxes ? View.VISIBLE : View.GONE);
                        imageViewHolder.checkBox.setChecked(true);
                    } else {
                        imageViewHolder.itemView.setTag(false);
                        imageViewHolder.mask.setVisibility(View.GONE);
                        imageViewHolder.checkBox.setChecked(false);
                    }
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void  setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView mask;
        CheckBox checkBox;
        LinearLayout checkLayout;

        public ImageViewHolder(@NonNull View itemView) {
            super(itemView);

            image = itemView.findViewById(R.id.image_item);
            mask = itemView.findViewById(R.id.img_mask);
            checkBox = itemView.findViewById(R.id.checkbox_select);
            checkLayout = itemView.findViewById(R.id.layout_check);
        }
    }
}
