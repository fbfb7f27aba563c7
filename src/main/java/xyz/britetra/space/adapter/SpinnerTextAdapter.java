package xyz.britetra.space.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Text items of a settings spinner. updateItems swaps the texts in place, e.g. after the language
 * changed, and keeps the current selection index.
 */
public class SpinnerTextAdapter extends ArrayAdapter<String> {

    public SpinnerTextAdapter(Context context, int layoutRes, String[] items) {
        super(context, layoutRes);
        addAll(items);
    }

    public void updateItems(String[] items) {
        setNotifyOnChange(false);
        clear();
        addAll(items);
        notifyDataSetChanged();
    }
}
