/*
 * Lists BluetoothDevice objects in a RecyclerView, one fixed-height row per device, showing its
 * name and hardware address. The adapter is the click listener for every row. onBindViewHolder
 * writes the position into the row's tag, and onClick reads it back and passes the view and
 * position to the registered OnDeviceClickListener. The same tag lets onViewAttachedToWindow
 * rebind a row when it reattaches, and setDevices swaps in a new list and redraws all rows.
 */
package xyz.britetra.space.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ScreenUtil;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.DeviceViewHolder> implements View.OnClickListener {
    private static final String TAG = BluetoothDeviceAdapter.class.getSimpleName();

    private Context context;
    private List<BluetoothDevice> bluetoothDevices;

    /**
     * Receives row taps. It stays null until setOnItemClickListener is called, and taps are
     * dropped while it is null.
     */
    private OnDeviceClickListener onItemClickListener;

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> bluetoothDevices) {
        this.context = context;
        this.bluetoothDevices = bluetoothDevices;
    }

    private int getItemHeight() {
        return Math.round(ScreenUtil.getDensity() * 76f);
    }

    /**
     * Shows the device's name and address, and does nothing for a null list, an out-of-range
     * position or a null device. getName may return null, and setText then shows an empty field.
     */
    private void bindItem(DeviceViewHolder holder, int position) {
        if (bluetoothDevices != null && bluetoothDevices.size() > position) {
            BluetoothDevice bluetoothDevice = bluetoothDevices.get(position);
            if (bluetoothDevice != null) {
                String name = bluetoothDevice.getName();
                String address = bluetoothDevice.getAddress();

                holder.name.setText(name);
                holder.address.setText(address);
            }
        }
    }

    public void setOnItemClickListener(OnDeviceClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Replaces the list by reference and rebinds all rows. Passing null empties the view, because
     * getItemCount then returns 0.
     */
    public void setDevices(List<BluetoothDevice> devices) {
        this.bluetoothDevices = devices;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtil.debug(TAG, "on create view holder");
        View view = LayoutInflater.from(context).inflate(R.layout.bluetooth_device_item, parent, false);
        int height = getItemHeight();
        if (height > 0) {
            view.getLayoutParams().height = height;
        }
        // One adapter instance listens to every row, so onClick can tell rows apart only through
        // the tag set at bind time.
        view.setOnClickListener(this);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        LogUtil.debug(TAG, "on bind view holder, position: " + position);
        // The stored position is the one onClick reports and the one onViewAttachedToWindow
        // rebinds.
        holder.itemView.setTag(position);
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return bluetoothDevices == null ? 0 : bluetoothDevices.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull DeviceViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        Object tag = holder.itemView.getTag();
        // Rebinds from the last bound position. Rows without an Integer tag were never bound and
        // are skipped.
        if (tag instanceof Integer) {
            int position = (int) tag;
            bindItem(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull DeviceViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onClick(View v) {
        // A tap counts only when the view carries an Integer tag. The reported position is the one
        // stored at the last bind and is not looked up again.
        if (v != null) {
            Object tag = v.getTag();
            if (tag instanceof Integer) {
                int position = (int) tag;
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        }
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView address;

        public DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            address = itemView.findViewById(R.id.device_address);
            // The name uses 20 units and the address 15 units, both scaled to pixels by the
            // density. At density 2.0 that is 40 px and 30 px.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 20f);
            address.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 15f);
        }
    }

    /**
     * Callback for row taps. The position indexes the device list as it was when the row was last
     * bound.
     */
    public interface OnDeviceClickListener {
        void onItemClick(View v, int position);
    }
}
