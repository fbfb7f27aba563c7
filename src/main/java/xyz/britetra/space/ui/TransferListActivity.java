/*
 * loadData re-reads every row from TransferDatabase and replaces the adapter's list; it is the one
 * refresh path, run on load, after a cancel and on each TransferStateEvent or TransferCountEvent
 * from the event bus. States and progress shown are what the rows hold at that moment.
 */
package xyz.britetra.space.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

import xyz.britetra.space.R;
import xyz.britetra.space.abs.AbsActivity;
import xyz.britetra.space.adapter.TransferListAdapter;
import xyz.britetra.space.network.files.FileApi;
import xyz.britetra.space.network.transfer.TransferCountEvent;
import xyz.britetra.space.network.transfer.TransferStateEvent;
import xyz.britetra.space.presenter.NoViewPresenter;
import xyz.britetra.space.transfer.TransferManager;
import xyz.britetra.space.transfer.db.TransferDatabase;
import xyz.britetra.space.transfer.model.TransferItem;
import xyz.britetra.space.util.EventBusUtil;
import xyz.britetra.space.util.file.FileOpener;
import xyz.britetra.space.view.TitleBarWithSelect;

/**
 * The uploads and downloads kept in TransferDatabase with their state and progress, the latest
 * first. A waiting or running one can be cancelled; a finished download opens.
 */
public class TransferListActivity extends AbsActivity<Object, NoViewPresenter> implements TransferListAdapter.TransferItemListener {
    private RecyclerView transferList;
    private TextView emptyView;
    private TransferListAdapter adapter;

    @Override
    public NoViewPresenter createPresenter() {
        return new NoViewPresenter();
    }

    @Override
    public void initView() {
        setContentView(R.layout.activity_transfer_list);
        TitleBarWithSelect titleBar = findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.transfer_list);
        transferList = findViewById(R.id.transfer_list);
        emptyView = findViewById(R.id.transfer_empty);
        adapter = new TransferListAdapter(this);
        adapter.setListener(this);
        transferList.setLayoutManager(new LinearLayoutManager(this));
        transferList.setAdapter(adapter);
    }

    @Override
    public void registerEventBus() {
        EventBusUtil.register(this);
    }

    @Override
    public void loadData() {
        // A full reload each time, not a diff; the empty text follows the size of the fresh list.
        List<TransferItem> items = TransferDatabase.getInstance(this).queryTransferItems();
        adapter.setItems(items);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(TransferItem item) {
        // Only finished downloads open; localPath and fileName are joined as they are, so
        // localPath has to end with a separator.
        if (item.transferType == FileApi.TRANSFER_DOWNLOAD && item.state == TransferItem.STATE_FINISHED) {
            FileOpener.openFile(this, item.localPath + item.fileName);
        }
    }

    @Override
    public void onCancel(TransferItem item) {
        // The list is re-read at once after cancel instead of waiting for an event.
        TransferManager.getInstance(this).cancel(item.keyName, item.transferType);
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferStateEvent event) {
        // Any state change, for any transfer, reloads the whole list.
        loadData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TransferCountEvent event) {
        loadData();
    }

    @Override
    protected void onDestroy() {
        // Stops bus events reaching this screen after it is destroyed.
        EventBusUtil.unregister(this);
        super.onDestroy();
    }
}
