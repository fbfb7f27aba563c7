/*
 * RelativeLayout that, when both the widthRatio and heightRatio attributes are positive, derives
 * its height from the width it is given so it keeps that aspect ratio; otherwise it measures
 * normally.
 */
package xyz.britetra.space.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import xyz.britetra.space.R;

public class ScaleHeightRelativeLayout extends RelativeLayout {

    private Context context;

    /**
     * A value of 0, the default when an attribute is absent, turns the ratio off.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public ScaleHeightRelativeLayout(Context context) {
        this(context, null);
    }

    public ScaleHeightRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScaleHeightLayout);
        try {
            ratioWidth = ta.getInt(R.styleable.ScaleHeightLayout_widthRatio, 0);
            ratioHeight = ta.getInt(R.styleable.ScaleHeightLayout_heightRatio, 0);
        } finally {
            ta.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: with a width of 1080 and a 16:9 ratio, the height is 1080*9/16 = 607 after
        // integer division. Both sizes are passed as EXACTLY, so the parent's height spec is
        // ignored.
        if(ratioWidth>0&&ratioHeight>0){
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = width*ratioHeight/ratioWidth;
            super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                    MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height,
                    MeasureSpec.EXACTLY));
        }else{
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
