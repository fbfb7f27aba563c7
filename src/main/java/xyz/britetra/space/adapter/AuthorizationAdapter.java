/*
 * Feeds a RecyclerView with Authorization entries, showing each entry's application name and a
 * formatted timestamp in a fixed-height row. The adapter holds the caller's list by reference, and
 * setAuthorizations swaps it and redraws every row. onBindViewHolder stores the row's position as
 * the item view's tag, and onViewAttachedToWindow reads that tag to bind the same entry again when
 * the row reattaches. Row height and text sizes are scaled by the density reported by ScreenUtil.
 */
package xyz.britetra.space.adapter;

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
import xyz.britetra.space.bean.Authorization;
import xyz.britetra.space.util.FormatUtil;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.util.ScreenUtil;

public class AuthorizationAdapter extends RecyclerView.Adapter<AuthorizationAdapter.AuthorizationItemHolder> {
    private static final String TAG = AuthorizationAdapter.class.getSimpleName();

    private Context context;
    private List<Authorization> authorizations;

    public AuthorizationAdapter(Context context, List<Authorization> authorizations) {
        this.context = context;
        this.authorizations = authorizations;
    }

    /**
     * Row height in pixels is 76 density-independent units times the density, so density 2.0 gives
     * 152 px. A non-positive result makes the caller keep the layout's own height.
     */
    private int getItemHeight() {
        return Math.round(ScreenUtil.getDensity() * 76f);
    }

    /**
     * Fills the name and date views from the entry at position. A null list, an out-of-range
     * position or a null entry leaves the row's previous text untouched. Each view is null-checked
     * before use.
     */
    private void bindItem(AuthorizationItemHolder holder, int position) {
        if (authorizations != null && authorizations.size() > position) {
            Authorization authorization = authorizations.get(position);
            if (authorization != null) {
                String name = authorization.getApplicationName();
                long timestamp = authorization.getTimestamp();

                if (holder.name != null) {
                    holder.name.setText(name);
                }
                if (holder.date != null) {
                    // Two patterns are passed, one with month/day and time and one with time only,
                    // and FormatUtil decides which one to use.
                    holder.date.setText(FormatUtil.formatTime(timestamp, "MM/dd HH:mm", "HH:mm"));
                }
            }
        }
    }

    /**
     * Keeps the given list by reference and asks the RecyclerView to rebind all rows. Later
     * changes to that list show only after another notify. A null list makes getItemCount return
     * 0.
     */
    public void setAuthorizations(List<Authorization> authorizations) {
        this.authorizations = authorizations;
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AuthorizationItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LogUtil.debug(TAG, "on create view holder");
        View view = LayoutInflater.from(context).inflate(R.layout.authorization_item, parent, false);
        int height = getItemHeight();
        if (height > 0) {
            // Inflating with the parent and attachToRoot false gives the view layout params, and
            // this line relies on them to override the height.
            view.getLayoutParams().height = height;
        }
        return new AuthorizationItemHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AuthorizationItemHolder holder, int position) {
        LogUtil.debug(TAG, "on bind view holder, position: " + position);
        // The tag records the bound position so onViewAttachedToWindow can rebind the same entry.
        // The tag is only set here.
        holder.itemView.setTag(position);
        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {
        return authorizations == null ? 0 : authorizations.size();
    }

    @Override
    public void onViewAttachedToWindow(@NonNull AuthorizationItemHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only an Integer tag, which onBindViewHolder sets, triggers the rebind. A row that was
        // never bound has no tag and is skipped.
        Object tag = holder.itemView.getTag();
        if (tag instanceof Integer) {
            int position = (int) tag;
            bindItem(holder, position);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull AuthorizationItemHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    static class AuthorizationItemHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView date;

        public AuthorizationItemHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.britetra_item_name);
            date = itemView.findViewById(R.id.britetra_item_date);
            // Sizes are given in raw pixels as 17 and 15 units times the density, so density 3.0
            // gives 51 px for the name and 45 px for the date. Pixel units do not follow the
            // system font scale, unlike sp.
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 17f);
            date.setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenUtil.getDensity() * 15f);
        }
    }
}
