/*
 * Compound tab view that inflates an icon and a label into itself. setTabData stores the selected
 * and normal drawable ids and shows the normal one, and setChecked swaps the icon, the label
 * colour and the selected state. setTabData must come before setChecked, because both ids stay 0
 * until it runs.
 */
package xyz.britetra.space.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import xyz.britetra.space.R;

public class TabImageView extends LinearLayout {

    private int selectImgId;
    private int normalImgId;

    private TextView label;//文字
    private ImageView icon;//图片
    private Context context;

    public TabImageView(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public TabImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    private void initView() {
        // Passing this as the root attaches the inflated layout directly to this view.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_tab_image_view, this);
        icon = view.findViewById(R.id.tab_image_view);
        label = view.findViewById(R.id.tab_text);
    }

    public void setTabData(int selectImgId, int normalImgId, String tabName) {
        this.selectImgId = selectImgId;
        this.normalImgId = normalImgId;

        label.setText(tabName);
        icon.setImageDrawable(getResources().getDrawable(normalImgId));
    }

    public void setChecked(Boolean isChecked) {
        if (isChecked) {
            icon.setImageDrawable(getResources().getDrawable(selectImgId));
            label.setTextColor(getResources().getColor(R.color.c_ff337aff));
            // setSelected also passes the selected state to the child views, so selector-based
            // drawables in them can react.
            setSelected(true);
        } else {
            icon.setImageDrawable(getResources().getDrawable(normalImgId));
            label.setTextColor(getResources().getColor(R.color.c_ff85899c));
            setSelected(false);
        }
    }
}
