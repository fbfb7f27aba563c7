/*
 * Shows restore source folders as rows, each with "/" before the folder name and a check icon on
 * the bean whose isSelect is true. Taps are only forwarded to OnSourceSelectListener. The adapter
 * never changes isSelect itself, so the listener has to update the beans and notify the adapter
 * for the icon to move.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.network.backup.RestoreDataBean;

public class RestoreSourceAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Filled by callers. The selection shown comes from each bean's isSelect field.
     */
    public List<RestoreDataBean> items = new ArrayList<>();
    private OnSourceSelectListener listener;

    public RestoreSourceAdapter(Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_item_choose_restore_source, parent, false);
        return new SourceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // An empty list leaves the recycled holder unbound.
        if (items.isEmpty())
            return;
        SourceViewHolder viewHolder = (SourceViewHolder) holder;
        RestoreDataBean bean = items.get(position);
        viewHolder.name.setText("/" + bean.folderName);
        if (bean.isSelect) {
            viewHolder.checkState.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space, so the row layout does not shift between selected
            // and unselected.
            viewHolder.checkState.setVisibility(View.INVISIBLE);
        }

        // The bean captured here is the one bound at this position.
        viewHolder.itemView.setOnClickListener(v -> {
            if (listener != null)
                listener.onSourceSelected(bean);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SourceViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView checkState;
        public SourceViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_folder_name);
            checkState = itemView.findViewById(R.id.img_choose_state);
        }
    }

    public interface OnSourceSelectListener {
        void onSourceSelected(RestoreDataBean bean);
    }

    public void setOnSourceSelectListener(OnSourceSelectListener listener) {
        this.listener = listener;
    }
}
