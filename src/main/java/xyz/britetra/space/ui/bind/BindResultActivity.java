/*
 * Shows the outcome of a device bind or unbind and lets the user move on from it. handleIntent
 * reads the operation kind and a status code from the Intent, and refreshUi turns that pair into
 * the title, image, text, hint and button states, with codes below 400 counting as success. After
 * a failed bind, the function button opens a confirm dialog whose confirm button starts
 * UnbindDeviceActivity. Its result comes back through onActivityResult, which turns the page into
 * an unbind result and redraws it. Both forward exits notify the shared ReconnectBridge before
 * finishing, and the back key is swallowed, so only the buttons can close the page.
 */
package xyz.britetra.space.ui.bind;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.bridge.ReconnectBridge;
import xyz.britetra.space.presenter.PlaceholderPresenter;
import xyz.britetra.space.ui.BritetraMainActivity;
import xyz.britetra.space.util.StatusBarUtil;

/**
 * Description: 绑定结果页面
 */
public class BindResultActivity extends AbsActivity<Object, PlaceholderPresenter> implements BaseView,
        View.OnClickListener {
    private ImageButton backButton;
    private TextView titleView;
    private ImageView resultImage;
    private TextView resultText;
    private TextView hintText;
    private Button returnButton;
    private Button functionButton;
    // true：绑定，false：解绑
    private Boolean bindType;
    /**
     * Status code of the operation: below 400 is success, 400 and above is failure. It stays null
     * until an Intent or an unbind result supplies it, and refreshUi draws nothing while this or
     * bindType is null.
     */
    private Integer bindResult;
    private Dialog dialog;
    private TextView dialogTitle;
    private TextView dialogContent;
    private Button dialogCancel;
    private Button dialogConfirm;

    private ReconnectBridge reconnectBridge;

    @Override
    public void initView() {
        setContentView(R.layout.activity_bind_result);
        backButton = findViewById(R.id.back);
        titleView = findViewById(R.id.title);
        resultImage = findViewById(R.id.bind_result_image);
        resultText = findViewById(R.id.bind_result_text);
        hintText = findViewById(R.id.bind_result_hint);
        returnButton = findViewById(R.id.bind_return);
        functionButton = findViewById(R.id.bind_function);

        // 解绑设备确认弹窗
        View unbindDeviceDialogView = LayoutInflater.from(this).inflate(R.layout.britetra_space_two_button_dialog, null);
        dialogTitle = unbindDeviceDialogView.findViewById(R.id.dialog_title);
        dialogContent = unbindDeviceDialogView.findViewById(R.id.dialog_content);
        dialogCancel = unbindDeviceDialogView.findViewById(R.id.dialog_cancel);
        dialogConfirm = unbindDeviceDialogView.findViewById(R.id.dialog_confirm);
        dialog = new Dialog(this, R.style.BritetraDialog);
        // Taps outside the dialog and the back key don't close it, so the user must press cancel
        // or confirm.
        dialog.setCancelable(false);
        dialog.setContentView(unbindDeviceDialogView);
    }

    @Override
    public void initData() {
        handleIntent(getIntent());
        reconnectBridge = ReconnectBridge.getInstance();
    }

    @Override
    public void setStaticViews() {
        // The page has no back arrow; the user leaves it only through its own buttons.
        backButton.setVisibility(View.GONE);

        dialogTitle.setText(R.string.unbind_device);
        dialogContent.setText(R.string.unbind_content);
        dialogConfirm.setText(R.string.ok);
    }

    @Override
    public void bindListeners() {
        returnButton.setOnClickListener(this);
        functionButton.setOnClickListener(this);
        dialogCancel.setOnClickListener(this);
        dialogConfirm.setOnClickListener(this);

        // Draws the first state, which needs both the views and the extras to be set already;
        // otherwise the null guard in refreshUi makes this a no-op.
        refreshUi();
    }

    @Override
    public PlaceholderPresenter createPresenter() {
        return new PlaceholderPresenter();
    }

    @Override
    protected void setStatusBarColor() {
        super.setStatusBarColor();
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }

    /**
     * Falls back to the launch Intent when given null. Each field changes only if its extra is
     * present, so a later Intent that omits one keeps the earlier value. The defaults true and 400
     * apply only when an extra exists but can't be read as that type.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) {
            intent = getIntent();
        }
        if (intent != null) {
            if (intent.hasExtra("bind_type")) {
                bindType = intent.getBooleanExtra("bind_type", true);
            }
            if (intent.hasExtra("bind_result")) {
                bindResult = intent.getIntExtra("bind_result", 400);
            }
        }
    }

    /**
     * Outcomes drawn here: bind success shows the success hint and "start use". Bind failure shows
     * a code-specific hint, the unbind button and the return button. Unbind success shows only the return button.
     * Unbind failure shows a fixed hint and the return button.
     */
    private void refreshUi() {
        if (bindType != null && bindResult != null) {
            titleView.setText(bindType ? R.string.bind_result : R.string.unbind_device);

            resultImage.setImageResource(bindResult < 400 ? R.drawable.bind_success_2x : R.drawable.bind_failed_2x);
            resultText.setText(bindType ?
                    (bindResult < 400 ? R.string.bind_device_success : R.string.bind_device_failed) :
                    (bindResult < 400 ? R.string.unbind_success : R.string.unbind_fail));

            // Any failure code other than 409 and 461, for example 500, falls through to the 400
            // hint. The code-specific hint is used only for binds; every unbind failure gets the
            // fixed unbind hint instead.
            if (bindResult >= 400) {
                String failHint;
                switch (bindResult) {
                    case 409:
                        failHint = getString(R.string.bind_device_failed_hint_409);
                        break;

                    case 461:
                        failHint = getString(R.string.bind_device_failed_hint_461);
                        break;

                    case 400:
                    default:
                        failHint = getString(R.string.bind_device_failed_hint_400);
                        break;
                }
                if (bindType) {
                    hintText.setText(failHint);
                } else {
                    hintText.setText(R.string.unbind_fail_hint);
                }
            } else {
                hintText.setText(R.string.bind_success_hint);
            }
            // Example: bindType true with 461 shows the failed image, the 461 hint, the return
            // button and a function button labelled unbind device. bindType false with 200 sets
            // the success hint but hides it and the function button, so only return is left.
            // INVISIBLE keeps each view's layout space.
            hintText.setVisibility((bindType || bindResult >= 400) ? View.VISIBLE : View.INVISIBLE);
            returnButton.setVisibility((!bindType || bindResult >= 400) ? View.VISIBLE : View.INVISIBLE);
            functionButton.setText(bindResult < 400 ? R.string.start_use : R.string.unbind_device);
            functionButton.setVisibility(bindType ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * The isShowing check stops repeated taps from stacking the dialog. The window is sized after
     * show(): its width is fixed to the dp_259 dimension and its height wraps the content.
     */
    private void showDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);

                window.setLayout(getResources().getDimensionPixelSize(R.dimen.dp_259),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shared exit for the start-use and return buttons: it asks the bridge to reconnect, then
     * closes this page.
     */
    private void releaseAndFinish() {
        if (reconnectBridge != null) {
            reconnectBridge.notifyReconnect();
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
        refreshUi();
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Drops only this page's reference to the shared bridge instance.
     */
    @Override
    protected void onDestroy() {
        if (reconnectBridge != null) {
            reconnectBridge = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consume = false;

        // Consumes the back key so super never sees it, which matches the empty onBackPressed; all
        // other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            consume = true;
        }

        return consume || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            switch (id) {
                case R.id.bind_function:
                    // Acts only after a bind. For unbinds the button is invisible, and the null
                    // checks cover the case where no state has been loaded.
                    if (bindType != null && bindType && bindResult != null) {
                        if (bindResult < 400) {
                            Intent intent = new Intent(this, BritetraMainActivity.class);
                            startActivity(intent);
                            releaseAndFinish();
                        } else {
                            showDialog();
                        }
                    }
                    break;

                case R.id.bind_return:
                    releaseAndFinish();
                    break;

                case R.id.dialog_cancel:
                    dismissDialog();
                    break;

                case R.id.dialog_confirm:
                    dismissDialog();
                    // Request code 1005 links the reply to onActivityResult; the unbind screen
                    // receives a bluetooth flag set to true.
                    Intent intent = new Intent(this, UnbindDeviceActivity.class);
                    intent.putExtra("bluetooth", true);
                    startActivityForResult(intent, 1005);
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK maps to 200, a successful unbind. Any other code, including RESULT_CANCELED
        // when the user backs out, maps to 400, a failed unbind. refreshUi then redraws the page
        // with these values.
        if (requestCode == 1005) {
            bindType = false;
            bindResult = resultCode == RESULT_OK ? 200 : 400;
            refreshUi();
        }
    }
}
