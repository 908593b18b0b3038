/*
 * Shows a paged list of trace scan records, filled in one of two ways chosen by the "isNormal"
 * intent extra. When the extra is true, getData keeps the serial number and activation time from
 * the sticky S2iScanHistoryMessage, and requestRecords fetches pages of 20 from the server.
 * Otherwise getData keeps the message's records whose status id is 6, reverses them and shows up
 * to 20, and loadMoreData appends all the rest at once. The sticky message is delivered during
 * EventBus registration in onCreate, before the adapter is built on records.
 */
package com.selvara.activity;

import app.trace.adapter.TraceRecordAdapter;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.selvara.eventbus.message.S2iScanHistoryMessage;
import com.selvara.net.ScanHistoryRequest;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.NanogridDecodeRecord;
import com.selvara.okhttp.nanogrid.model.NanogridDecodeRecordInfo;
import com.selvara.okhttp.trace.model.TraceNumber;
import com.selvara.okhttp.trace.model.TraceNumberRecord;
import com.selvara.okhttp.trace.model.TraceNumberStatus;
import com.selvara.util.GlobInfo;
import com.selvara.util.NetUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iDecTraceScanHistoryActivity extends AbsBaseActivity {
    private String serialNumber;
    private String activationTime;
    /**
     * The next server page to request, starting at 1.
     */
    private int pageIndex = 1;
    private TraceRecordAdapter adapter;
    /**
     * The adapter is built on this same list instance, so rows are added to it in place rather
     * than by assigning a new list.
     */
    private List<TraceNumberRecord> records = new ArrayList<>();
    private BaseLoadMoreModule loadMoreModule;
    // 反查到的扫码记录（倒序），列表先取其中前 20 条
    private final List<TraceNumberRecord> scanRecords = new ArrayList<>();

    private void setupRecyclerView() {
        RecyclerView recyclerView = findViewById(R.id.rv_trace_scan_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TraceRecordAdapter(records);
        loadMoreModule = adapter.getLoadMoreModule();
        recyclerView.setAdapter(adapter);
        loadMoreModule.setEnableLoadMore(true);
        // In the non-normal mode scanRecords is already filled here, so the total is the count of
        // filtered records. In normal mode it is 0 until the first server page sets it.
        adapter.setTotalCount(scanRecords.size());
        loadMoreModule.setOnLoadMoreListener(this::loadMoreData);
    }

    /**
     * Runs when the list reaches its end: it fetches a server page in normal mode, or takes rows
     * from scanRecords otherwise.
     */
    private void loadMoreData() {
        if (getIntent().getBooleanExtra("isNormal", false)) {
            requestRecords();
        } else {
            int currentCount = records.size();
            int remainingCount = scanRecords.size() - records.size();   // 剩余记录的个数
            // The sublist runs from the shown count to the end of scanRecords, so one call adds
            // everything left. With 45 filtered records, 20 are shown first; this call adds 25 and
            // keeps loading open because 25 is at least 20, and the next call adds 0 and ends
            // loading.
            records.addAll(scanRecords.subList(currentCount, currentCount + remainingCount));   // 将剩余的记录加载到列表中。
            int newCount = records.size() - currentCount;
            runOnUiThread(() -> updateListRange(remainingCount, currentCount, newCount));
            pageIndex++;
        }
    }

    private void requestRecords() {
        HttpClientCallback<NanogridDecodeRecord> callback = new HttpClientCallback<NanogridDecodeRecord>() {
            @Override
            public void onSuccess(NanogridDecodeRecord nanogridDecodeRecord) {
                // Only the first page's total is given to the adapter.
                if (pageIndex == 1) {
                    adapter.setTotalCount(nanogridDecodeRecord.getTotal());
                }
                // Rows are appended on the UI thread, where the adapter is told of them.
                List<TraceNumberRecord> pageRecords = new ArrayList<>();
                List<NanogridDecodeRecordInfo> recordInfos = nanogridDecodeRecord.getDataList();
                // Each server row becomes a record that carries only the creation time, province
                // and city, with a new empty status object.
                for (NanogridDecodeRecordInfo recordInfo : recordInfos) {
                    TraceNumberRecord traceNumberRecord = new TraceNumberRecord();
                    traceNumberRecord.setCreateTime(recordInfo.getCreateTime());
                    traceNumberRecord.setProvince(recordInfo.getProvince());
                    traceNumberRecord.setCity(recordInfo.getCity());
                    traceNumberRecord.setTraceNumberStatus(new TraceNumberStatus());
                    pageRecords.add(traceNumberRecord);
                }
                runOnUiThread(() -> {
                    int currentCount = records.size();
                    records.addAll(pageRecords);
                    updateItems(currentCount, pageRecords.size());
                });
                // pageIndex advances only on success, so after a failure the next load asks for
                // the same page again.
                pageIndex++;
            }

            @Override
            public void onFailure(int statusCode, String error) {
                GlobInfo.createLoupeTipDialog(S2iDecTraceScanHistoryActivity.this, getString(R.string.s2i_detect_permission_title), NetUtil.getHttpStatusCodePromptInfo(statusCode));
                // loadMoreFail leaves the list able to try loading again, and that retry requests
                // the unchanged pageIndex.
                runOnUiThread(() -> loadMoreModule.loadMoreFail());
            }

            private void updateItems(int currentCount, int newRecordCount) {
                // A full page of 20 new rows lets loading continue, and a shorter or empty page ends it.
                // For example, 20 new rows keep loading and 7 or 0 stop.
                adapter.notifyItemRangeInserted(currentCount, newRecordCount); // 只更新新添加的项
                if (newRecordCount == 20) {
                    loadMoreModule.loadMoreComplete();
                } else {
                    loadMoreModule.loadMoreEnd(false);
                }
            }
        };
        // The page size of 20 here has to match the full-page check in updateItems.
        new ScanHistoryRequest().requestScanHistoryList(serialNumber, activationTime, pageIndex, 20, callback);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getData(S2iScanHistoryMessage message) {
        if (getIntent().getBooleanExtra("isNormal", false)) {
            serialNumber = message.getSerialNumber();
            activationTime = message.getActivationTime();
        } else {
            for (TraceNumberRecord record : message.getTraceNumber().getTraceNumberRecords()) {
                TraceNumberStatus traceNumberStatus = record.getTraceNumberStatus();          // 只保留状态为 6 的记录
                // Records with no status are skipped as well.
                if (traceNumberStatus != null && traceNumberStatus.getId() == 6) {
                    scanRecords.add(record);
                }
            }
            Collections.reverse(scanRecords);           // 翻转整个List
            // With 7 kept records, all 7 are shown; with 33, the first 20 are shown and the other
            // 13 wait for loadMoreData.
            if (scanRecords.size() < 20) {
                records.addAll(scanRecords.subList(0, scanRecords.size()));
            } else {
                records.addAll(scanRecords.subList(0, 20));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.s2i_trace_scan_history_records);
        // This list must be replaced before register on the next line, because the sticky message
        // is delivered during register and getData adds rows to records. Replacing it after
        // register would drop those rows.
        records = new ArrayList<>();
        EventBus.getDefault().register(this);
        setCustomTitle(getString(R.string.s2i_trace_scan_records));
        enableBackBtn();
        setupRecyclerView();
        // Normal mode loads page 1 at once, using the serial number and activation time that
        // getData stored during register.
        if (getIntent().getBooleanExtra("isNormal", false)) {
            requestRecords();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any sticky TraceNumber event still held, then stops this screen from receiving
        // events.
        TraceNumber record = EventBus.getDefault().getStickyEvent(TraceNumber.class);
        if (record != null) {
            EventBus.getDefault().removeStickyEvent(record);
        }
        EventBus.getDefault().unregister(this);
    }

    // 更新列表的方法
    private void updateListRange(int remainingCount, int startIndex, int itemCount) {
        adapter.notifyItemRangeInserted(startIndex, itemCount);
        // 更新加载更多的状态
        if (remainingCount < 20) {
            loadMoreModule.loadMoreEnd(false);
        } else {
            loadMoreModule.loadMoreComplete();
        }
    }
}
