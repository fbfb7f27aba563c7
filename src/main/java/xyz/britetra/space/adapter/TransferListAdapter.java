/*
 * Shows the list handed over by setItems, which replaces it whole. Each bind works out the row's
 * percent, state text and whether cancel is visible from that TransferItem's fields. The click
 * handlers are reset on every bind, so a recycled holder always reports the item it now shows.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.CustomizeFileMapper;
import xyz.britetra.space.util.FormatUtil;

/**
 * The uploads and downloads, each with its direction, state, progress and a cancel button while it
 * waits or runs. A tap on a row and the cancel button go to the listener.
 */
public class TransferListAdapter extends RecyclerView.Adapter<TransferListAdapter.TransferViewHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount works before the first setItems.
     */
    private List<TransferItem> items = new ArrayList<>();
    private TransferItemListener listener;

    public TransferListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<TransferItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(TransferItemListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TransferViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new TransferViewHolder(LayoutInflater.from(context).inflate(R.layout.item_transfer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull TransferViewHolder holder, int position) {
        TransferItem item = items.get(position);
        // A null name is treated as empty, which gives an empty extension for the icon lookup.
        String name = item.fileName == null ? "" : item.fileName;
        holder.icon.setImageResource(CustomizeFileMapper.getIconResource(
                CustomizeFileMapper.getDocType(name.substring(name.lastIndexOf('.') + 1))));
        holder.name.setText(name);
        // Integer division truncates, e.g. done 1023 of size 2048 gives 49; when size is 0 or
        // less, finished shows 100 and any other state 0.
        int percent = item.size > 0 ? (int) (item.done * 100 / item.size) : (item.state == TransferItem.STATE_FINISHED ? 100 : 0);
        holder.progress.setProgress(percent);
        // The row text is built from the direction, the state word, the percent and the size with
        // one decimal.
        holder.state.setText(context.getString(R.string.transfer_row_state,
                context.getString(item.transferType == FileApi.TRANSFER_DOWNLOAD ? R.string.transfer_download : R.string.transfer_upload),
                context.getString(stateText(item.state)), percent, FormatUtil.formatSize(item.size, "%.1f")));
        // Cancel shows only while a transfer waits or runs, never once it has finished or failed.
        boolean active = item.state != TransferItem.STATE_FINISHED && item.state != TransferItem.STATE_FAILED;
        holder.cancel.setVisibility(active ? View.VISIBLE : View.GONE);
        // Set again on every bind, so the lambda captures the item now at this position.
        holder.cancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onCancel(item);
            }
        });
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    private static int stateText(int state) {
        switch (state) {
            case TransferItem.STATE_FINISHED:
                return R.string.transfer_finished;
            case TransferItem.STATE_FAILED:
                return R.string.transfer_failed;
            case TransferItem.STATE_WAITING:
                return R.string.transfer_waiting;
            // Any state other than finished, failed or waiting is shown as running.
            default:
                return R.string.transfer_running;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class TransferViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;
        final TextView state;
        final ProgressBar progress;
        final TextView cancel;

        TransferViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.transfer_icon);
            name = itemView.findViewById(R.id.transfer_name);
            state = itemView.findViewById(R.id.transfer_state);
            progress = itemView.findViewById(R.id.transfer_progress);
            cancel = itemView.findViewById(R.id.transfer_cancel);
        }
    }

    public interface TransferItemListener {
        void onItemClick(TransferItem item);

        void onCancel(TransferItem item);
    }
}
