/*
 * Binds a list of BritetraUser entries to RecyclerView rows and routes row and button clicks back
 * to one listener by position. onBindViewHolder stores the position in the row view's tag, and
 * updateItem renders every row from the current list and selectedPosition. updateItem is also run
 * from onViewAttachedToWindow and refreshItem, so a row can be redrawn without a full rebind.
 * setSelectedPosition only records the switching row; one of those redraw paths or a notify must
 * follow for it to show. The nested ItemDecoration reserves and paints fixed-size dividers between
 * rows.
 */
package xyz.britetra.space.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.bean.BritetraUser;
import xyz.britetra.space.util.DisplayHelper;
import xyz.britetra.space.util.LogUtil;

/**
 * The spaces on the phone, one row per stored box: its name and state (0 offline, 1 online but a
 * login is needed, 2 online, 3 in use) with the action that state allows. A click on a row or its
 * action reports the row's position; the row being switched to shows that it is switching.
 */
public class BritetraDeviceAdapter extends RecyclerView.Adapter<BritetraDeviceAdapter.DeviceViewHolder> implements View.OnClickListener {
    private static final String TAG = BritetraDeviceAdapter.class.getSimpleName();

    private List<BritetraUser> devices;
    private Context context;
    private OnItemClickListener listener;
    /**
     * -1 matches no row, since adapter positions start at 0, so no row shows the switching text
     * until a real position is set.
     */
    private int selectedPosition = -1;

    /**
     * mode is the list's display mode; the space list shows its rows in mode 3.
     */
    public BritetraDeviceAdapter(Context context, int mode, List<BritetraUser> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the switching mark along with the data, because the old position may point at a
     * different entry in the new list, then redraws every row.
     */
    public void updateData(List<BritetraUser> devices) {
        this.devices = devices;
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    /**
     * Does not notify the RecyclerView; the mark appears only on the next bind, attach or
     * refreshItem call for that row.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Draws the row view itemView again as the row at position.
     */
    public void refreshItem(View itemView, int position) {
        // A null view is ignored; otherwise a fresh holder looks the child views up again and
        // resets the name's max width, while the row's position tag is left as it was.
        if (itemView != null) {
            updateItem(new DeviceViewHolder(itemView, context), position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Divider between rows: getItemOffsets makes room after each item, and onDraw fills that room
     * with the paint colour.
     */
    public static class ItemDecoration extends RecyclerView.ItemDecoration {
        private int orientation;
        private int dividerSize;
        private Paint paint;

        public ItemDecoration(int orientation, int dividerSize, @ColorInt int dividerColor) {
            this.orientation = orientation;
            this.dividerSize = dividerSize;
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(dividerColor);
            paint.setStyle(Paint.Style.FILL);
        }

        private void drawHorizontal(Canvas canvas, RecyclerView parent) {
            int top = parent.getPaddingTop();
            int bottom = parent.getMeasuredHeight() - parent.getPaddingBottom();
            int childSize = parent.getChildCount();
            // Stops before the last attached child, so nothing is painted after it; with zero or
            // one child nothing is drawn at all.
            for (int i = 0; i < childSize - 1; ++i) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts past the child's margin; e.g. child right 300, rightMargin 8,
                // dividerSize 2 gives a rect from 308 to 310 across the padded height.
                int left = child.getRight() + layoutParams.rightMargin;
                int right = left + dividerSize;
                if (null != paint) {
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }

        private void drawVertical(Canvas canvas, RecyclerView parent) {
            int left = parent.getPaddingLeft();
            int right = parent.getMeasuredWidth() - parent.getPaddingRight();
            int childSize = parent.getChildCount();
            for (int i = 0; i < childSize - 1; ++i) {
                View child = parent.getChildAt(i);
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                int top = child.getBottom() + layoutParams.bottomMargin;
                int bottom = top + dividerSize;
                if (null != paint) {
                    canvas.drawRect(left, top, right, bottom, paint);
                }
            }
        }

        @Override
        public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(c, parent, state);
            // Any orientation other than HORIZONTAL is drawn as vertical.
            if (orientation == RecyclerView.HORIZONTAL) {
                drawHorizontal(c, parent);
            } else {
                drawVertical(c, parent);
            }
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            if (orientation == RecyclerView.HORIZONTAL) {
                // The space goes on the right (horizontal) or bottom (vertical) of every item, the
                // last one included, though no divider is painted there.
                outRect.set(0, 0, dividerSize, 0);
            } else {
                outRect.set(0, 0, 0, dividerSize);
            }
        }
    }

    private void updateItem(DeviceViewHolder holder, int position) {
        // A position past the end leaves the holder untouched, so a recycled view keeps whatever
        // it showed before.
        if (null != devices && devices.size() > position) {
            BritetraUser britetraDevice = devices.get(position);
            // The button carries its own position tag because onClick reads the tag of the clicked
            // view; the row view's tag comes from onBindViewHolder.
            holder.functionButton.setTag(position);
            holder.functionButton.setOnClickListener(this);
            holder.itemView.setOnClickListener(this);
            if (null != britetraDevice) {
                holder.nameView.setText(britetraDevice.getName());
                // A state outside 0 to 3 changes none of the state, button or hint views, so a
                // recycled holder keeps the look of its previous row.
                switch (britetraDevice.getSpaceState()) {
                    // online, login required
                    case 1:
                        // Each case sets the state badge, button and hint together, since a
                        // recycled holder may come from a row in another state.
                        holder.stateView.setText(R.string.online);
                        holder.stateView.setBackgroundResource(R.drawable.background_26337aff_rectangle_4);
                        holder.stateView.setTextColor(context.getResources().getColor(R.color.blue_ff337aff));
                        holder.functionButton.setBackgroundResource(R.drawable.background_ff337aff_ff16b9ff_rectangle_10);
                        holder.functionButton.setTextColor(Color.WHITE);
                        holder.functionButton.setText(R.string.click_to_login);
                        holder.functionButton.setVisibility(View.VISIBLE);
                        holder.functionButton.setClickable(true);
                        holder.hintView.setVisibility(View.VISIBLE);
                        holder.hintView.setText(R.string.online_request_login_hint);
                        break;
                    // online, not in use
                    case 2:
                        holder.hintView.setVisibility(View.GONE);
                        holder.stateView.setText(R.string.online);
                        holder.stateView.setBackgroundResource(R.drawable.background_26337aff_rectangle_4);
                        holder.stateView.setTextColor(context.getResources().getColor(R.color.blue_ff337aff));
                        holder.functionButton.setBackgroundResource(R.drawable.background_ff337aff_ff16b9ff_rectangle_10);
                        holder.functionButton.setTextColor(Color.WHITE);
                        holder.functionButton.setText(R.string.click_to_use);
                        holder.functionButton.setVisibility(View.VISIBLE);
                        holder.functionButton.setClickable(true);
                        break;
                    // offline
                    case 0:
                        // The button is emptied, hidden and made unclickable, so an offline row
                        // offers no action, and the hint explains why.
                        holder.stateView.setText(R.string.offline);
                        holder.stateView.setBackgroundResource(R.drawable.background_fff5f6fa_rectangle_4);
                        holder.stateView.setTextColor(context.getResources().getColor(R.color.gray_ff85899c));
                        holder.functionButton.setBackgroundColor(Color.TRANSPARENT);
                        holder.functionButton.setTextColor(Color.TRANSPARENT);
                        holder.functionButton.setText("");
                        holder.functionButton.setClickable(false);
                        holder.functionButton.setVisibility(View.INVISIBLE);
                        holder.hintView.setVisibility(View.VISIBLE);
                        holder.hintView.setText(R.string.offline_hint);
                        break;
                    // online, in use
                    case 3:
                        holder.hintView.setVisibility(View.GONE);
                        holder.stateView.setText(R.string.online);
                        holder.stateView.setBackgroundResource(R.drawable.background_26337aff_rectangle_4);
                        holder.stateView.setTextColor(context.getResources().getColor(R.color.blue_ff337aff));
                        // Shown as plain blue text with no background and no click, marking the
                        // space as the one in use.
                        holder.functionButton.setBackgroundColor(Color.TRANSPARENT);
                        holder.functionButton.setTextColor(context.getResources().getColor(R.color.blue_ff337aff));
                        holder.functionButton.setVisibility(View.VISIBLE);
                        holder.functionButton.setClickable(false);
                        holder.functionButton.setText(R.string.using);
                        break;
                    default:
                        break;
                }
                // Runs after the switch so it overrides the button text. It applies only to rows
                // that offer an action. E.g. selectedPosition 2 with row 2 in state 2 shows
                // switching and cannot be clicked again; in state 3 row 2 still shows using.
                if (position == selectedPosition && (britetraDevice.getSpaceState() == 1 || britetraDevice.getSpaceState() == 2)) {
                    holder.functionButton.setText(R.string.switching);
                    holder.functionButton.setClickable(false);
                }
            }
        }
    }

    @Override
    @NonNull
    public BritetraDeviceAdapter.DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtil.debug(TAG, "on create view holder");
        // attachToRoot is false because the RecyclerView attaches the row itself; the parent is
        // passed only so the layout params are resolved.
        return new BritetraDeviceAdapter.DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.britetra_device_item, parent, false), context);
    }

    @Override
    public void onBindViewHolder(@NonNull BritetraDeviceAdapter.DeviceViewHolder holder, int position) {
        LogUtil.debug(TAG, "on bind view holder, position: " + position);
        // This tag is what onClick and onViewAttachedToWindow read back to find the row's
        // position.
        holder.itemView.setTag(position);
        updateItem(holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list rather than failing.
        return null == devices ? 0 : devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Using the space state as view type keeps recycled holders within the same state. Null
        // entries and positions past the end fall back to the default type 0, the same value as
        // offline.
        if (null != devices && devices.size() > position && null != devices.get(position)) {
            return devices.get(position).getSpaceState();
        }

        return super.getItemViewType(position);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull DeviceViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Re-renders on every attach from the position stored at the last bind, so a row scrolled
        // back into view picks up the current selectedPosition and data without a rebind.
        Object positionTag = holder.itemView.getTag();
        if (positionTag instanceof Integer) {
            int position = (Integer) positionTag;
            updateItem(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull DeviceViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onClick(View v) {
        if (null != v) {
            Object positionTag = v.getTag();
            if (positionTag instanceof Integer) {
                int position = (Integer) positionTag;
                if (null != listener) {
                    listener.onItemClick(v, position);
                }
            }
        }
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView stateView;
        private Button functionButton;
        private TextView hintView;

        public DeviceViewHolder(@NonNull View itemView, Context context) {
            super(itemView);
            nameView = itemView.findViewById(R.id.britetra_device_name);
            stateView = itemView.findViewById(R.id.britetra_device_state);
            functionButton = itemView.findViewById(R.id.britetra_device_function);
            hintView = itemView.findViewById(R.id.britetra_device_hint);
            // The name's max width is the screen width minus the dp_199 dimension, floored at 0.
            // E.g. a 1080 px screen with that dimension at 597 px allows 483 px.
            if (null != context && null != nameView) {
                nameView.setMaxWidth(Math.max(DisplayHelper.getScreenWidth(context) - context.getResources().getDimensionPixelSize(R.dimen.dp_199), 0));
            }
        }
    }
}
