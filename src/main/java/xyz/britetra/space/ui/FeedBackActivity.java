/*
 * Collects a feedback report of a description of up to 500 characters, a phone number or email,
 * and up to four photos, then submits it through FeedbackPresenter. Photos come from an optional
 * screenshot path passed to start(), or from the camera or album via onActivityResult. Each file
 * of at most 5 MB is sent to presenter.uploadFeedbackFile, and onUploadResult adds the path to
 * photoAdapter.photoPaths on success. On submit, each listed path is looked up in
 * presenter.uploadedUrls and only the URLs found are sent. initData relies on screenShotPath
 * having already been read by readIntentData.
 */
package xyz.britetra.space.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.FeedBackPhotoAdapter;
import xyz.britetra.space.presenter.FeedbackPresenter;
import xyz.britetra.space.util.LogUpHelper;
import xyz.britetra.space.util.StatusBarUtil;
import xyz.britetra.space.util.StringUtils;
import xyz.britetra.space.util.PhotoPickUtil;
import xyz.britetra.space.util.ToastUtil;
import xyz.britetra.space.util.LogUtil;
import xyz.britetra.space.view.BottomDialog;
import xyz.britetra.space.view.LineItemDecoration;
import xyz.britetra.space.view.TitleBarWithSelect;
import xyz.britetra.space.view.dialog.DialogHelper;
import xyz.britetra.space.view.rv.HeaderFooterWrapper;

public class FeedBackActivity extends AbsActivity<FeedbackPresenter.FeedbackView, FeedbackPresenter> implements
        FeedbackPresenter.FeedbackView {

    private TitleBarWithSelect titleBar;
    private TextView uploadTitle;
    private RecyclerView photoRecycler;
    private EditText descriptionEdit;
    private TextView countText;
    private EditText emailEdit;
    private EditText phoneEdit;
    private FeedBackPhotoAdapter photoAdapter;
    private HeaderFooterWrapper headerWrapper;
    private View addPhotoView;
    private Dialog photoDialog;
    private String screenShotPath;
    private TextView commitButton;//提交按钮

    /**
     * The extra is only put when path is non-empty, so readIntentData sees null otherwise and
     * initData skips the screenshot upload.
     */
    public static void start(Context context, String path) {
        Intent intent = new Intent(context, FeedBackActivity.class);
        if (!TextUtils.isEmpty(path)) {
            intent.putExtra("screen_shot_path", path);
        }
        context.startActivity(intent);
    }


    @Override
    public void initView() {
        setContentView(R.layout.activity_feed_back);

        titleBar = findViewById(R.id.title_bar);
        uploadTitle = findViewById(R.id.tv_upload_title);
        photoRecycler = findViewById(R.id.fb_pic_rv);
        descriptionEdit = findViewById(R.id.et_describe);
        countText = findViewById(R.id.tv_numbers);
        emailEdit = findViewById(R.id.et_email);
        phoneEdit = findViewById(R.id.et_phone_number);
        commitButton = findViewById(R.id.feedback_commit_btn);

        //详细描述输入监听
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Pasting text that makes the field 520 characters long calls setText with the
                // first 500. That re-enters this callback with length 500, so the else branch sets
                // the counter to "500/500". The cursor is then moved to the end at position 500.
                int maxCount = 500;
                if (s.length() > maxCount) {//超过最大数量则截断
                    descriptionEdit.setText(s.subSequence(0, maxCount));
                    Selection.setSelection(descriptionEdit.getText(), maxCount);
                    showImageTextToast(R.drawable.toast_refuse, R.string.over_maxcount);
                } else {
                    countText.setText(s.length() + "/500");
                }
            }
        });

        photoAdapter = new FeedBackPhotoAdapter(this);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoRecycler.setLayoutManager(manager);
        // The wrapper, not photoAdapter, is the recycler's adapter, so every change to photoPaths
        // is announced through headerWrapper. It also keeps the add-photo footer after the photos.
        headerWrapper = new HeaderFooterWrapper(photoAdapter);
        // Inflating against photoRecycler without attaching gives the footer RecyclerView layout
        // params, which setAddPhotoVisible later resizes.
        addPhotoView = LayoutInflater.from(this).inflate(R.layout.feedback_pic_choose_footer,
                photoRecycler, false);
        headerWrapper.addFooterView(addPhotoView, null);
        photoRecycler.addItemDecoration(new LineItemDecoration(RecyclerView.HORIZONTAL,
                Math.round(getResources().getDimension(R.dimen.dp_6)), getResources().getColor(R.color.transparent)));
        photoRecycler.setAdapter(headerWrapper);
    }

    /**
     * 沉浸式
     */
    @Override
    protected void setStatusBarColor() {
        StatusBarUtil.setStatusBarColor(ContextCompat.getColor(this, R.color.white_ffffffff), this);
    }


    @Override
    public void readIntentData() {
        screenShotPath = getIntent().getStringExtra("screen_shot_path");
    }

    @Override
    public void initData() {
        titleBar.setTitle(getResources().getString(R.string.feed_back));
        // The title starts with a count of zero before any upload finishes.
        updateUploadTitle(0);
        if (!TextUtils.isEmpty(screenShotPath)) {
            File screenShotFile = new File(screenShotPath);
            if (screenShotFile.exists()) {
                long size = screenShotFile.length();
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes; a larger screenshot only gets a
                // toast, and a missing file is silently ignored.
                if (size > 5 * 1024 * 1024) {
                    ToastUtil.showToast(this, "文件过大", false);
                } else {
                    showLoading("");
                    presenter.uploadFeedbackFile(screenShotPath);
                }
            }
        }
    }

    /**
     * Replaces every '%' character in the resource text with the count, rather than using a format
     * specifier.
     */
    private void updateUploadTitle(int num) {
        uploadTitle.setText(
                getResources().getString(R.string.feedback_upload_picture).replace("%", String.valueOf(num))
        );
    }

    @Override
    public void bindListeners() {
        addPhotoView.setOnClickListener(view -> {
            showPhotoChooseDialog();
        });

        // Tapping a photo removes it at pos; its URL stays in presenter.uploadedUrls but is not
        // sent, since submit only walks photoPaths.
        photoAdapter.setClickListener((pos, path) -> {
            photoAdapter.photoPaths.remove(pos);
            headerWrapper.notifyDataSetChanged();
            updateUploadTitle(photoAdapter.photoPaths.size());
        });

        // The adapter's limit callback shows or hides the add-photo footer through
        // setAddPhotoVisible.
        photoAdapter.setLimitListener(this::setAddPhotoVisible);

        commitButton.setOnClickListener(v -> {
            // Checks run in order: description required, then at least one contact, then the
            // format of each non-empty contact. The first failure toasts and returns before
            // loading is shown.
            if (TextUtils.isEmpty(descriptionEdit.getText().toString().trim())) {
                ToastUtil.showToast(this, "详细描述不能为空，请描述您的问题", false);
                return;
            }
            String phone = phoneEdit.getText().toString().trim();
            String email = emailEdit.getText().toString().trim();
            if (TextUtils.isEmpty(phone) && TextUtils.isEmpty(email)) {
                ToastUtil.showToast(this, "电话和联系邮箱请至少填写一个", false);
                return;
            }
            if (!TextUtils.isEmpty(phone)) {
                // Accepts forms such as 13812345678, +8613812345678, 010-12345678 and
                // 0755-1234567.
                String regex = "(((\\+86)|(86))?1[3-9][0-9]{9})" +
                        "|(\\d{3}-\\d{8})" +
                        "|(\\d{4}-\\d{7})";
                if (!StringUtils.matchRegex(phone, regex)) {
                    ToastUtil.showTextToast("请输入正确的联系方式");
                    return;
                }
            }
            if (!TextUtils.isEmpty(email)) {
                String regex = "^\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*$";
                if (!StringUtils.matchRegex(email, regex)) {
                    ToastUtil.showTextToast("请输入正确的联系邮箱");
                    return;
                }
            }

            showLoading("");
            ArrayList<String> imgUrls = new ArrayList<>();
            // Only photos whose upload has returned a URL are included, in list order.
            for (String path : photoAdapter.photoPaths) {
                if (presenter.uploadedUrls.containsKey(path)) {
                    imgUrls.add(presenter.uploadedUrls.get(path));
                }
            }
            //上报点击意见反馈事件
            LogUpHelper.onEvent(FeedBackActivity.this, "mine.click.feedback");
            presenter.submitFeedback(
                    descriptionEdit.getText().toString().trim(),
                    emailEdit.getText().toString().trim(),
                    phoneEdit.getText().toString().trim(),
                    imgUrls
            );
        });


    }

    /**
     * A hidden footer stays in the list as a 0x0 view instead of being removed; visible it is 72dp
     * square.
     */
    private void setAddPhotoVisible(boolean visible) {
        ViewGroup.LayoutParams param = addPhotoView.getLayoutParams();
        if (visible) {
            param.height = getResources().getDimensionPixelSize(R.dimen.dp_72);
            param.width = getResources().getDimensionPixelSize(R.dimen.dp_72);
        } else {
            param.height = 0;
            param.width = 0;
        }
        addPhotoView.setLayoutParams(param);
    }

    private void showPhotoChooseDialog() {
        // The dialog is built once on first use and reused on later clicks.
        if (photoDialog == null) {
            photoDialog = new BottomDialog(this);
            View dlgView = View.inflate(this, R.layout.picture_from_choose_dialog_layout, null);
            photoDialog.setContentView(dlgView);
            TextView cameraText = dlgView.findViewById(R.id.btn_camera);
            TextView albumText = dlgView.findViewById(R.id.btn_album);
            TextView cancelText = dlgView.findViewById(R.id.btn_cancel);
            cameraText.setOnClickListener(v -> {
                PhotoPickUtil.openCamera(this);
                photoDialog.dismiss();
            });
            albumText.setOnClickListener(v -> {
                PhotoPickUtil.openAlbum(this);
                photoDialog.dismiss();
            });
            cancelText.setOnClickListener(v -> photoDialog.dismiss());
        }
        photoDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A request code other than 2 or 3 leaves path empty, so new File("") does not exist and
        // nothing is uploaded.
        String path = "";
        switch (requestCode) {
            case 2://相册返回
                if (data == null) {
                    return;
                }
                // The album screen returns the chosen file in the "path" extra, while the camera
                // path comes from PhotoPickUtil.
                path = data.getStringExtra("path");
                LogUtil.debug("zfy", "图片地址：" + path);
                break;
            case 3://拍摄返回
                path = PhotoPickUtil.getCameraImagePath();
                LogUtil.debug("zfy", "照片地址：" + path);
                break;
        }

        // Same 5 MB rule as the screenshot in initData.
        File photoFile = new File(path);
        if (photoFile.exists()) {
            long size = photoFile.length();
            if (size > 5 * 1024 * 1024) {
                ToastUtil.showToast(this, "文件过大", false);
            } else {
                showLoading("");
                presenter.uploadFeedbackFile(path);
            }
        }
    }

    @Override
    public void onUploadResult(boolean result, String path) {
        dismissLoading();
        if (result) {
            // At most four photos are kept; a fifth successful upload is dropped from the list,
            // though the title is still refreshed.
            if (photoAdapter.photoPaths.size() < 4) {
                photoAdapter.photoPaths.add(path);
            }
            headerWrapper.notifyDataSetChanged();
            updateUploadTitle(photoAdapter.photoPaths.size());
        }
    }

    //提交
    @Override
    public void onSubmitResult(boolean result) {
        dismissLoading();
        if (result) {//成功，弹窗确认后结束当前activity
            // The activity finishes only after the success dialog is confirmed; on failure it
            // stays open with its inputs kept.
            DialogHelper.showSuccessDialog(this, (dialog, which) -> {
                finish();
            });
        } else {
            showImageTextToast(R.drawable.toast_wrong, R.string.commit_failed);
        }


    }

    @Override
    public FeedbackPresenter createPresenter() {
        return new FeedbackPresenter();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so each visit to the page is timed.
        LogUpHelper.onPageStart("mine.feedback");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUpHelper.onPageEnd("mine.feedback");
    }
}
