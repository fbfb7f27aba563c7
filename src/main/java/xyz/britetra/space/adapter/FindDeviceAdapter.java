/*
 * Lists found devices, showing each one's host name and serial number in a row that has a close
 * button. The row's position is stored as a tag on both the item view and the close button. The
 * item view tag lets a row rebind itself when it is reattached to the window. The close button tag
 * is read by the adapter's own onClick, which passes the clicked view and that position to the
 * registered device listener.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.BritetraDevice;
import xyz.britetra.space.util.LogUtil;

public class FindDeviceAdapter extends RecyclerView.Adapter<FindDeviceAdapter.DeviceViewHolder> implements
        View.OnClickListener {
    private static final String TAG = FindDeviceAdapter.class.getSimpleName();

    private Context context;
    private List<BritetraDevice> devices;
    private OnDeviceClickListener clickListener;

    /**
     * Fills a row only when the list exists, has an entry at that position and the entry is
     * non-null; otherwise the holder keeps what it showed before. For example, with two devices,
     * position 2 is skipped.
     */
    private void bindDevice(DeviceViewHolder viewHolder, int position) {
        if (devices != null && devices.size() > position) {
            BritetraDevice device = devices.get(position);
            if (device != null) {
                viewHolder.nameText.setText(device.getHostName());
                viewHolder.serialText.setText(device.getSerialNumber());
                // Stores the position so the shared onClick can tell which row's button was
                // pressed, since the adapter itself is the one listener for every row.
                viewHolder.closeButton.setTag(position);
                viewHolder.closeButton.setOnClickListener(this);
            }
        }
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtil.debug(TAG,"on create view holder");
        return new DeviceViewHolder(LayoutInflater.from(context).inflate(
                R.layout.britetra_device_found_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder viewHolder, int position) {
        LogUtil.debug(TAG,"on bind view holder, position: " + position);
        // Keeps the bound position on the row so onViewAttachedToWindow can rebind it later.
        viewHolder.itemView.setTag(position);
        bindDevice(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are created.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull DeviceViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        // Only an Integer tag, which onBindViewHolder sets, triggers a rebind; a row that was
        // never bound has no tag and is left alone.
        Object positionObj = holder.itemView.getTag();
        if (positionObj instanceof Integer) {
            int position = (int) positionObj;
            bindDevice(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull DeviceViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onClick(View v) {
        // Ignores a null view or a tag that is not an Integer, and does nothing while no listener
        // is set.
        if (v != null) {
            Object positionObj = v.getTag();
            if (positionObj instanceof Integer) {
                int position = (int) positionObj;
                if (clickListener != null) {
                    clickListener.onDeviceClick(v, position);
                }
            }
        }
    }

    public interface OnDeviceClickListener {
        void onDeviceClick(View pView, int pPosition);
    }

    /**
     * Caches the close button and the two text views of the device row layout so each bind avoids
     * repeated lookups.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private ImageButton closeButton;
        private TextView nameText;
        private TextView serialText;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            closeButton = itemView.findViewById(R.id.item_exit);
            nameText = itemView.findViewById(R.id.name);
            serialText = itemView.findViewById(R.id.device_hint);
        }
    }
}
