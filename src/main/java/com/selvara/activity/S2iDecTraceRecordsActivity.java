/*
 * Lists the records of a trace number in pages of 20, taken from memory rather than fetched. The
 * TraceNumber arrives as a sticky EventBus event when onCreate registers. getData keeps each
 * qualifying record in totalTradeNumberRecords and the first page in tradeNumberRecords, the list
 * the adapter shows. Load-more then copies the next slice across. Tapping a record's chain area
 * posts its blockchain data as a sticky event and opens S2iTraceBlockChainActivity.
 */
package com.selvara.activity;

import app.trace.adapter.TraceRecordAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.okhttp.trace.model.TraceNumber;
import com.selvara.okhttp.trace.model.TraceNumberRecord;
import com.selvara.okhttp.trace.model.TraceNumberRecordBlockchain;
import com.selvara.okhttp.trace.model.TraceNumberStatus;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iDecTraceRecordsActivity extends AbsBaseActivity {
    private TraceRecordAdapter recordAdapter;
    /**
     * The records currently shown; adding here and notifying the adapter shows the new rows. Stays
     * null until a qualifying record arrives.
     */
    private List<TraceNumberRecord> tradeNumberRecords;
    /**
     * The shown list is always a prefix of this one, so an adapter position indexes both lists.
     */
    private List<TraceNumberRecord> totalTradeNumberRecords = new ArrayList<>();
    private int PAGE_SIZE = 20;         //默认显示数据条数
    /**
     * Counts pages already shown; it starts at 1 because getData fills the first page directly.
     */
    private int currentPage = 1;       //默认显示页的索引 第一次可以直接加载第二次需要从第二页开始

    /**
     * Only records with blockchain data open the detail screen; the item is posted sticky before
     * startActivity so it is already waiting in EventBus when that screen starts.
     */
    private void onRecordChildClick(BaseQuickAdapter adapter, View view, int pos) {
        TraceNumberRecord traceNumberRecord = totalTradeNumberRecords.get(pos);

        if (traceNumberRecord != null) {
            TraceNumberRecordBlockchain blockChain = traceNumberRecord.getTraceNumberRecordBlockchain();
            if (blockChain != null) {
                TraceItemBlockChainData blockChainItem = new TraceItemBlockChainData();
                blockChainItem.setDataHash(blockChain.getDataHash());
                blockChainItem.setDataInfo(blockChain.getDataInfo());
                blockChainItem.setTxHash(blockChain.getTxHash());
                String decoderInfo = "解码区块链信息";
                blockChainItem.setTitle(decoderInfo);
                blockChainItem.setCreateTime(blockChain.getCreateTime());

                EventBus.getDefault().postSticky(blockChainItem);
                Intent blockChainIntent = new Intent();
                blockChainIntent.setClass(this, S2iTraceBlockChainActivity.class);
                blockChainIntent.putExtra("block_data", blockChainItem.getTitle());
                startActivity(blockChainIntent);
            }
        }
    }

    private void initRecyclerView() {
        RecyclerView rvRecords = findViewById(R.id.rv_trace_history);
        rvRecords.setLayoutManager(new LinearLayoutManager(this));

        recordAdapter = new TraceRecordAdapter(tradeNumberRecords);
        // Only taps on v_chain_background reach onRecordChildClick.
        recordAdapter.addChildClickViewIds(R.id.v_chain_background);
        rvRecords.setAdapter(recordAdapter);

        recordAdapter.setOnItemChildClickListener(this::onRecordChildClick);

        BaseLoadMoreModule moreModule = recordAdapter.getLoadMoreModule();
        moreModule.setEnableLoadMore(true);
        moreModule.setOnLoadMoreListener(() -> loadNextPage(moreModule));
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getData(TraceNumber traceNumber) {
        List<TraceNumberRecord> records = traceNumber.getTraceNumberRecords();

        if (records != null) {
            for (TraceNumberRecord record : records) {
                if (record != null) {
                    TraceNumberStatus status = record.getTraceNumberStatus();

                    // 跳过状态id为6的记录
                    if (status != null && status.getId() != 6L) {
                        if (tradeNumberRecords == null) {
                            tradeNumberRecords = new ArrayList<>();
                        }

                        totalTradeNumberRecords.add(record);

                        if (tradeNumberRecords.size() < PAGE_SIZE) {
                            tradeNumberRecords.add(record);
                        }
                    }

                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s2i_trace_history_records);
        // Reset just before register, so the sticky delivery fills an empty list.
        totalTradeNumberRecords = new ArrayList<>();
        // Registering on the main thread delivers the sticky MAIN-mode event at once, so both
        // lists are filled before initRecyclerView builds the adapter.
        EventBus.getDefault().register(this);
        setCustomTitle(getString(R.string.s2i_trace_records));
        enableBackBtn();
        initRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the sticky TraceNumber stops a later instance of this screen from receiving it
        // again.
        TraceNumber traceNumber = EventBus.getDefault().getStickyEvent(TraceNumber.class);
        if (traceNumber != null) {
            EventBus.getDefault().removeStickyEvent(traceNumber);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Example with 45 records: the first call starts at 20, caps 25 to 20, adds 20..39 and
     * completes. The second call starts at 40, adds 5 and ends, since 5 < 20. With exactly 40
     * records, the second call adds nothing and ends.
     */
    private void loadNextPage(BaseLoadMoreModule moreModule) {
        if (totalTradeNumberRecords != null) {
            int startIndex = currentPage * PAGE_SIZE;
            int loadSizeInStep = totalTradeNumberRecords.size() - startIndex;
            if (loadSizeInStep > PAGE_SIZE) {
                loadSizeInStep = PAGE_SIZE;
            }
            if (loadSizeInStep > 0) {
                for (int index = startIndex; index < startIndex + loadSizeInStep; index++) {
                    tradeNumberRecords.add(totalTradeNumberRecords.get(index));
                }
                // The first new row's index, shifted by any header rows so the insert notification
                // lands on the right adapter positions.
                int position = tradeNumberRecords.size() - loadSizeInStep;
                recordAdapter.notifyItemRangeInserted(position + recordAdapter.getHeaderLayoutCount(), loadSizeInStep);
            }
            if (loadSizeInStep < PAGE_SIZE) {
                // A short or empty page means the records are used up, so load-more stops.
                moreModule.loadMoreEnd(false);
            } else {
                moreModule.loadMoreComplete();
            }
            // Advances even when nothing was added.
            currentPage++;
        } else {
            moreModule.loadMoreEnd(false);
        }
    }
}
