package xyz.britetra.space.adapter.files;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Formatter;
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
import java.util.TreeSet;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.CustomizeFile;
import xyz.britetra.space.util.CustomizeFileMapper;

/**
 * Rows of box files and folders: an icon by kind, the name, size and time, and a check box. A tap
 * on a row opens it while nothing is selected and otherwise toggles it; a tap on the check box
 * always toggles. A folder picker list shows no check boxes and only opens.
 */
public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final int viewType;
    private final boolean folderPicker;
    private final TreeSet<Integer> selected = new TreeSet<>();
    private List<CustomizeFile> data;
    private FileItemListener itemListener;

    /**
     * viewType is what getItemViewType reports for every row (2 for a file row).
     */
    public FileAdapter(Context context, List<CustomizeFile> data, int viewType, boolean folderPicker) {
        this.context = context;
        this.data = data == null ? new ArrayList<>() : data;
        this.viewType = viewType;
        this.folderPicker = folderPicker;
    }

    public void setItemListener(FileItemListener itemListener) {
        this.itemListener = itemListener;
    }

    /**
     * Shows list. With keepSelection (a page added to what is shown) the selection stays;
     * otherwise it is cleared.
     */
    public void setData(List<CustomizeFile> list, boolean keepSelection) {
        data = list == null ? new ArrayList<>() : list;
        if (!keepSelection) {
            selected.clear();
        }
        selected.removeIf(position -> position >= data.size());
        notifyDataSetChanged();
    }

    public List<CustomizeFile> getData() {
        return data;
    }

    /**
     * Shows list with the rows at positions selected.
     */
    public void setDataWithSelection(List<CustomizeFile> list, List<Integer> positions) {
        setData(list, false);
        if (positions != null) {
            for (Integer position : positions) {
                if (position != null && position >= 0 && position < data.size()) {
                    selected.add(position);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Show type 2 selects every row; 0 (nothing selected) and 1 (selection mode, none yet) clear
     * the selection.
     */
    public void setShowType(int showType) {
        selected.clear();
        if (showType == 2) {
            for (int i = 0; i < data.size(); i++) {
                selected.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public List<Integer> getSelectedPositions() {
        return new ArrayList<>(selected);
    }

    /**
     * Checks or clears the check box of a row on screen as show type type would.
     */
    public void updateItemView(View itemView, int type) {
        CheckBox checkBox = itemView.findViewById(R.id.file_check);
        if (checkBox != null) {
            checkBox.setChecked(type == 2);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return viewType;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FileHolder(LayoutInflater.from(context).inflate(R.layout.item_box_file, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FileHolder fileHolder = (FileHolder) holder;
        CustomizeFile file = data.get(position);
        boolean folder = "folder".equals(file.getMime());
        fileHolder.icon.setImageResource(getIconRes(file));
        fileHolder.name.setText(file.getName());
        String time = file.getTimestamp() > 0 ? DateFormat.format("yyyy-MM-dd HH:mm", file.getTimestamp()).toString() : "";
        fileHolder.desc.setText(folder ? time : Formatter.formatShortFileSize(context, file.getSize()) + "  " + time);
        fileHolder.check.setVisibility(folderPicker ? View.GONE : View.VISIBLE);
        fileHolder.check.setChecked(selected.contains(position));
        fileHolder.itemView.setOnClickListener(v -> {
            int at = fileHolder.getAdapterPosition();
            if (at == RecyclerView.NO_POSITION) {
                return;
            }
            if (folderPicker || selected.isEmpty()) {
                notifyClick(v, at, true);
            } else {
                toggle(at, fileHolder);
            }
        });
        fileHolder.check.setOnClickListener(v -> {
            int at = fileHolder.getAdapterPosition();
            if (at != RecyclerView.NO_POSITION) {
                toggle(at, fileHolder);
            }
        });
    }

    private void toggle(int position, FileHolder holder) {
        if (!selected.remove(position)) {
            selected.add(position);
        }
        holder.check.setChecked(selected.contains(position));
        notifyClick(holder.itemView, position, false);
    }

    private void notifyClick(View view, int position, boolean enable) {
        if (itemListener != null) {
            itemListener.onItemClick(view, position, enable);
        }
    }

    private static int getIconRes(CustomizeFile file) {
        if ("folder".equals(file.getMime())) {
            return R.drawable.ic_file_folder;
        }
        String name = file.getName() == null ? "" : file.getName();
        return CustomizeFileMapper.getIconResource(CustomizeFileMapper.getDocType(name.substring(name.lastIndexOf('.') + 1)));
    }

    static class FileHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView desc;
        final CheckBox check;

        FileHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.file_icon);
            name = itemView.findViewById(R.id.file_name);
            desc = itemView.findViewById(R.id.file_desc);
            check = itemView.findViewById(R.id.file_check);
        }
    }

    /**
     * enable is true for a tap that opens the row, false for one that changed the selection.
     */
    public interface FileItemListener {
        void onItemClick(View view, int position, boolean enable);
    }
}
