/*
 * Shows a static guide screen from its layout whose only interaction is a back button that closes
 * the activity; it has no data or presenter work beyond an IdlePresenter.
 */
package xyz.britetra.space.ui;

import android.widget.ImageView;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.abs.BaseView;
import xyz.britetra.space.presenter.IdlePresenter;

public class NoviceGuideActivity extends AbsActivity<Object, IdlePresenter> implements BaseView {

    private ImageView backButton;

    @Override
    public void initView() {
        setContentView(R.layout.activity_novice_guide);

        backButton = findViewById(R.id.btn_back);

    }

    @Override
    public void initData() {
    }

    @Override
    public void loadData() {
        // The listener is attached here rather than in bindListeners, so backButton must already
        // be found by initView before loadData runs.
        backButton.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    public void bindListeners() {

    }

    @Override
    public IdlePresenter createPresenter() {
        return new IdlePresenter();
    }

}
