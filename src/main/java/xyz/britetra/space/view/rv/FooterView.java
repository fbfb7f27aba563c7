/*
 * Shows a list footer row that switches between a looping loading animation with a "loading more"
 * message and a static end-of-list text. Construction inflates the layout into the view itself and
 * starts it in the loading state. showLoading, showEndFlag and setFooterText switch between the
 * two states. Attaching to a window restarts the animation and detaching cancels it.
 */
package xyz.britetra.space.view.rv;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.airbnb.lottie.LottieAnimationView;

import xyz.britetra.space.R;
import xyz.britetra.space.util.AnimationUtil;

public class FooterView extends LinearLayout {

    private TextView footerText;
    private LottieAnimationView loadingView;
    /**
     * Kept for inflating the layout and for resolving the end-flag string resource.
     */
    private Context context;

    public FooterView(Context context) {
        this(context, null);
    }

    public FooterView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors delegate here, so init runs exactly once, after the superclass is
     * set up.
     */
    public FooterView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated children to this LinearLayout, so view is
        // this view and the lookups below search its new children.
        View view = LayoutInflater.from(context).inflate(R.layout.item_adapter_footer, this);
        // Full width and content height, so the footer spans the whole row.
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setVisibility(VISIBLE);
        footerText = view.findViewById(R.id.footer_tv);
        loadingView = view.findViewById(R.id.footer_loading);
        // Starts animating at once, so a freshly built footer begins in the loading state.
        playLoadingAnimation();
    }

    private void playLoadingAnimation() {
        AnimationUtil.playAnimation(loadingView, "loading_button_dark.json");
    }

    public void showLoading() {
        footerText.setText("正在加载更多...");
        loadingView.setVisibility(View.VISIBLE);
        playLoadingAnimation();
    }

    public void showEndFlag() {
        AnimationUtil.cancelAnimation(loadingView);
        loadingView.setVisibility(View.GONE);
        // The end state stops and hides the spinner so only the text remains.
        footerText.setText(context.getResources().getString(R.string.home_bottom_flag));
    }

    public void setFooterText(String text) {
        // Null or empty text falls back to the standard end-flag text; any other text replaces the
        // message and hides the spinner.
        if (TextUtils.isEmpty(text)) {
            showEndFlag();
        } else {
            AnimationUtil.cancelAnimation(loadingView);
            loadingView.setVisibility(View.GONE);
            footerText.setText(text);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loadingView != null) {
            // Runs on every attach, such as a recycled row scrolling back in; the spinner's
            // visibility is left unchanged here.
            playLoadingAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the animation whenever the view leaves the window.
        AnimationUtil.cancelAnimation(loadingView);
    }
}
