/*
 * Generic base activity that pairs each screen with a presenter and runs the attach and detach of
 * that presenter. It also owns one shared loading dialog and offers status bar setup and toast
 * helpers. Subclasses supply createPresenter and override only the no-op hooks they need.
 * onDestroy closes the dialog and detaches the presenter before the framework teardown.
 */
package xyz.britetra.space.abs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;

import xyz.britetra.space.R;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.ToastUtil;

/**
 * Base of the presenter-driven screens. onCreate sets the status bar, creates and attaches the
 * presenter, then runs the setup hooks in a fixed order: handler, views, intent extras, data,
 * event bus and dialogs, titles and bound data, listeners and events, and last onInitFinished.
 */
public abstract class AbsActivity<V, P extends BasePresenter<V>> extends AppCompatActivity {
    /**
     * Null when createPresenter returns null, so every use here checks it first.
     */
    public P presenter;
    /**
     * Created on the first showLoading call and reused after that.
     */
    private Dialog loadingDialog;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before createPresenter and every hook, so overrides of isFullScreen or
        // isStatusBarTransparent cannot rely on anything the hooks set up.
        setStatusBar();
        presenter = createPresenter();
        if (presenter != null) {
            // Because of type erasure this cast never fails here; if the subclass does not
            // implement V, the error shows up later where the presenter uses its view.
            presenter.attachView((V) this, this);
        }
        initHandler();
        initView();
        readIntentData();
        initData();
        registerEventBus();
        initDialog();
        initTitle();
        setTitleText();
        setStaticViews();
        bindData();
        loadData();
        initViewData();
        showSettings();
        bindListeners();
        initEvent();
        onInitFinished();
    }

    @Override
    protected void onDestroy() {
        // The dialog is closed before teardown, because a dialog still showing on a destroyed
        // activity leaks its window.
        dismissLoading();
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }

    public abstract P createPresenter();

    protected boolean isPresenterAttached() {
        // True only between attachView and detachView, so callbacks that arrive after onDestroy
        // can test it before touching the view.
        return presenter != null && presenter.view != null;
    }

    public void initHandler() {
    }

    public void initView() {
    }

    public void readIntentData() {
    }

    public void initData() {
    }

    public void registerEventBus() {
    }

    public void initDialog() {
    }

    public void initTitle() {
    }

    public void setTitleText() {
    }

    public void setStaticViews() {
    }

    public void bindData() {
    }

    public void loadData() {
    }

    public void initViewData() {
    }

    public void showSettings() {
    }

    public void bindListeners() {
    }

    public void initEvent() {
    }

    protected void onInitFinished() {
    }

    protected boolean isFullScreen() {
        return false;
    }

    protected boolean isStatusBarTransparent() {
        return false;
    }

    /**
     * Full screen hides the status bar, a transparent bar lets the content draw under it, and
     * otherwise the bar takes the colour from setStatusBarColor.
     */
    protected void setStatusBar() {
        if (isFullScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (isStatusBarTransparent()) {
            // Content is laid out under the status bar, and the light-status-bar flag draws dark
            // icons for a light background.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // 0 is a fully transparent ARGB colour.
            getWindow().setStatusBarColor(0);
        } else {
            setStatusBarColor();
        }
    }

    protected void setStatusBarColor() {
        StatusBarUtil.setStatusBarColor(getColor(R.color.white_ffffffff), this);
    }

    /**
     * A modal spinner with an optional text; a second call only changes the text.
     */
    public void showLoading(@Nullable String text) {
        // No dialog is shown on an activity that is already finishing.
        if (isFinishing()) {
            return;
        }
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.BritetraDialog);
            loadingDialog.setContentView(R.layout.dialog_loading);
            // Back cannot close it; only dismissLoading does.
            loadingDialog.setCancelable(false);
        }
        TextView textView = loadingDialog.findViewById(R.id.loading_text);
        textView.setText(text);
        // Null or empty text hides the label, so only the spinner is shown.
        textView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        loadingDialog.show();
    }

    public void dismissLoading() {
        // Does nothing when no dialog was ever made or it is already hidden, so extra calls do no
        // harm.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(@StringRes int stringRes) {
        ToastUtil.showTextToast(getString(stringRes));
    }

    /**
     * A centred toast with an icon above its text.
     */
    public void showImageTextToast(@DrawableRes int drawableRes, @StringRes int stringRes) {
        // The view is inflated with no parent because the toast becomes its owner.
        View view = LayoutInflater.from(this).inflate(R.layout.custom_toast_view_image_text_pattern, null);
        ((ImageView) view.findViewById(R.id.toast_image)).setImageResource(drawableRes);
        ((TextView) view.findViewById(R.id.toast_text)).setText(stringRes);
        // The application context is used, so the toast does not depend on this activity.
        Toast toast = new Toast(getApplicationContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
