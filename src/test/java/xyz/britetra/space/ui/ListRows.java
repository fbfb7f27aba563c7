package xyz.britetra.space.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays a list out on a phone-sized screen and hands back the row at a position.
 */
public final class ListRows {
    private ListRows() {
    }

    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
