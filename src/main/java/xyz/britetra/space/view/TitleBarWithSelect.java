package xyz.britetra.space.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;

import xyz.britetra.space.R;

/**
 * A screen's title bar: a back button and a centred title. Back acts like the hardware back key
 * of the hosting screen unless a listener is set.
 */
public class TitleBarWithSelect extends RelativeLayout {

    private final TextView titleView;
    private OnClickBackListener backListener;

    public TitleBarWithSelect(Context context) {
        this(context, null);
    }

    public TitleBarWithSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_title_bar_with_select, this);
        titleView = findViewById(R.id.title_bar_title);
        ImageView backView = findViewById(R.id.title_bar_back);
        backView.setOnClickListener(v -> {
            if (backListener != null) {
                backListener.onClickBack();
            } else if (context instanceof Activity) {
                ((Activity) context).onBackPressed();
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(@StringRes int titleRes) {
        titleView.setText(titleRes);
    }

    public void setOnClickBackListener(OnClickBackListener listener) {
        this.backListener = listener;
    }

    public interface OnClickBackListener {
        void onClickBack();
    }
}
