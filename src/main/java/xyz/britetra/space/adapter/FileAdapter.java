/*
 * Rows are drawn from showTypeMap, which is keyed by adapter position and rebuilt whenever the
 * data or the default show type changes. onBindViewHolder reads the map, so recycled rows show the
 * right check state. The click handler updates both the map and the tapped row before calling the
 * listener. Listener calls carry positions, which index the list passed to updateData.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.util.CustomizeFileMapper;

/**
 * Box files of the storage screen's file tab as a list (view type 0) or a grid (view type 1).
 * Each position has a show type: 0 normal, 1 selectable and not selected, 2 selected; in select
 * mode a tap toggles between 1 and 2 before the listener hears of it.
 */
public class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {
    private final Context context;
    private List<CustomizeFile> files;
    /**
     * 1 picks the grid layout and any other value the list layout; every position shares it.
     */
    private int viewType;
    /**
     * Fallback show type for any position that has no entry in the map.
     */
    private int showType;
    /**
     * Entries follow positions, not files, so they are only valid until the next updateData or
     * setShowType rebuilds them.
     */
    private final Map<Integer, Integer> showTypeMap = new HashMap<>();
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);

        boolean onItemLongClick(View v, int position);
    }

    public FileAdapter(Context context, List<CustomizeFile> files, int viewType) {
        this.context = context;
        this.viewType = viewType;
        // A new adapter starts in normal mode, with no checkboxes.
        updateData(files, false);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Shows files; in select mode every position starts as not selected.
     */
    public void updateData(List<CustomizeFile> files, boolean inSelectMode) {
        this.files = files;
        showType = inSelectMode ? 1 : 0;
        fillShowTypes();
        notifyDataSetChanged();
    }

    private void fillShowTypes() {
        showTypeMap.clear();
        // One entry for each position from 0 to count minus 1; a null list gives an empty map.
        for (int i = 0; i < getItemCount(); i++) {
            showTypeMap.put(i, showType);
        }
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
        notifyDataSetChanged();
    }

    /**
     * Sets every position to type; rows already on screen are updated by the caller.
     */
    public void setShowType(int type) {
        showType = type;
        // No notify is sent, so rows already bound keep their old checkbox until they are rebound
        // or changed through changeListItemShowType.
        fillShowTypes();
    }

    public Map<Integer, Integer> getShowTypeMap() {
        // The live map is returned, so a caller's changes show up at the next bind.
        return showTypeMap;
    }

    public void changeListItemShowType(View item, int type) {
        applyShowType(item, type);
    }

    public void changeGridItemShowType(View item, int type) {
        applyShowType(item, type);
    }

    private void applyShowType(View item, int type) {
        CheckBox check = item.findViewById(R.id.file_item_check);
        // 0 hides the checkbox, 1 shows it unchecked and 2 shows it checked.
        check.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        check.setChecked(type == 2);
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(type == 1 ? R.layout.file_grid_item : R.layout.file_list_item, parent, false);
        FileViewHolder holder = new FileViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            Integer current = showTypeMap.get(position);
            // Only select mode toggles, flipping 1 to 2 and 2 to 1; a row whose holder has lost
            // its position looks up key -1, finds nothing and stays unchanged.
            if (null != current && current != 0) {
                showTypeMap.put(position, current == 2 ? 1 : 2);
                applyShowType(v, showTypeMap.get(position));
            }
            // The listener runs after the toggle, so reading the map gives the new state.
            if (null != listener && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        });
        // The long click counts as handled only when the listener returns true.
        view.setOnLongClickListener(v -> null != listener && holder.getAdapterPosition() != RecyclerView.NO_POSITION
                && listener.onItemLongClick(v, holder.getAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        CustomizeFile file = files.get(position);
        holder.name.setText(file.getName());
        String name = file.getName() == null ? "" : file.getName();
        // Any mime other than "folder" is matched by the text after the last dot; with no dot,
        // lastIndexOf gives -1, so the whole name (e.g. "README") is used.
        holder.icon.setImageResource("folder".equals(file.getMime()) ? R.drawable.file_item_folder
                : CustomizeFileMapper.getIconResource(CustomizeFileMapper.getDocType(name.substring(name.lastIndexOf('.') + 1))));
        Integer type = showTypeMap.get(position);
        // A position missing from the map falls back to showType.
        applyShowType(holder.itemView, null == type ? showType : type);
    }

    @Override
    public int getItemCount() {
        return files == null ? 0 : files.size();
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView name;

        FileViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.file_item_icon);
            name = itemView.findViewById(R.id.file_item_name);
        }
    }
}
