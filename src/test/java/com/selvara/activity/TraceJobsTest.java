/*
 * Walks the trace screens that open from a trace result, using ResultSteps to register, decode
 * code images, open result screens and find texts and views, with its AppDriver waiting for each
 * next screen. One test goes from the trace-all screen to the trace records, their blockchain
 * entry, the scan records and the anti-counterfeit check, returning each time. The other decodes
 * two codes many times so that scan history spans pages, then checks the rows against the trace
 * records the decode carried and against the server's decode count. Scan history is read in full
 * by loadAll, which scrolls until no new rows arrive.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.selvara.abclove.AppDriver;
import com.selvara.eventbus.message.S2iScanHistoryMessage;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;

import org.greenrobot.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The trace screens, from the trace result a trace code opens. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
public class TraceJobsTest {
    private final ResultSteps steps = new ResultSteps();
    private final AppDriver app = steps.app;

    @Test
    public void traceAllOpensRecordsBlockchainScanHistoryAndCheck() {
        steps.registered();
        // Opens trace-all for product number 0011000010060006, which the texts below show along
        // with its logistics number.
        S2iNewDecTraceAllActivity trace = steps.open(S2iNewDecTraceAllActivity.class, "0011000010060006");
        AppDriver.snapshot(trace, "job-trace-all");
        assertTrue(AppDriver.texts(trace).containsAll(List.of("About the tea", "Picked in April, pan-fired.",
                "Product number", "0011000010060006", "Logistics number", "LN-42-0001")));

        ResultSteps.click(trace, "Trace records");
        S2iDecTraceRecordsActivity records = app.waitFor(S2iDecTraceRecordsActivity.class, 3000);
        // Two records, one of them carrying a blockchain entry marked by its v_chain_background
        // view; tapping it opens the chain screen with hash, event and time.
        assertEquals(2, rows(records).size());
        List<View> chains = ResultSteps.views(records, R.id.v_chain_background);
        assertEquals(1, chains.size());
        chains.get(0).performClick();
        S2iTraceBlockChainActivity chain = app.waitFor(S2iTraceBlockChainActivity.class, 3000);
        AppDriver.snapshot(chain, "job-trace-blockchain");
        assertTrue(AppDriver.texts(chain).containsAll(List.of(
                "6742b24a1e29be8119d46a385ccc697d30804833d32b8f002c5fc43e439dcde1",
                "0011000010060006 shipped, LN-42-0001, Hangzhou to Shanghai", "2024-04-05 14:30:05")));
        // Two backs: from the chain screen to the records, then to trace-all.
        steps.back();
        steps.back();

        ResultSteps.click(trace, "Scan records");
        S2iDecTraceScanHistoryActivity scans = app.waitFor(S2iDecTraceScanHistoryActivity.class, 3000);
        assertTrue(rows(scans).size() >= 1);
        steps.back();

        ResultSteps.click(trace, "View the anti-counterfeit check");
        S2iDecodeSuccessActivity check = app.waitFor(S2iDecodeSuccessActivity.class, 3000);
        assertTrue(AppDriver.texts(check).contains("Longjing green tea, batch 42"));
    }

    /**
     * Scan history lists 20 rows a page: from the trace records the decode carried (trace screen)
     * and from the server's record of earlier decodes (check screen), numbered from the newest down.
     */
    @Test
    public void scanHistoryPagesTwentyRows() {
        steps.registered();
        // Forty decodes, twenty of each code, so the 0011000010060006 history goes past one
        // twenty-row page.
        for (int i = 0; i < 20; i++) {
            steps.decode(ResultSteps.codeImage("0011000010060006"));
            steps.decode(ResultSteps.codeImage("0011000010010001"));
        }
        S2iNewDecTraceAllActivity trace = steps.open(S2iNewDecTraceAllActivity.class, "0011000010060006");
        ResultSteps.click(trace, "Scan records");
        // The scan records tap posts the trace number as a sticky event; its records with status
        // id 6 are the rows the local history must list.
        S2iScanHistoryMessage carried = EventBus.getDefault().getStickyEvent(S2iScanHistoryMessage.class);
        long scans = carried.getTraceNumber().getTraceNumberRecords().stream()
                .filter(record -> record.getTraceNumberStatus().getId() == 6).count();
        S2iDecTraceScanHistoryActivity local = app.waitFor(S2iDecTraceScanHistoryActivity.class, 3000);
        // More than twenty proves at least a second page had to load.
        assertTrue(scans > 20);
        assertEquals(scans, loadAll(local));
        steps.back();

        String image = ResultSteps.codeImage("0011000010010001");
        // One more decode of the other code gives the server's decode count, which the success
        // screen's scan records must match.
        NanogridDecodersResponseModel response = steps.decode(image);
        int total = response.getDecodeRecord().getDecodeCount();
        S2iDecodeSuccessActivity success = steps.startResult(S2iDecodeSuccessActivity.class, null,
                ResultSteps.baseMessage(response, image));
        ResultSteps.click(success, "Scan records");
        S2iDecTraceScanHistoryActivity server = app.waitFor(S2iDecTraceScanHistoryActivity.class, 3000);
        assertEquals(total, loadAll(server));
        // The top row is the newest and is numbered with the total; a count of 21 gives a top row
        // reading Record 21.
        assertEquals("Record " + total, ((TextView) rows(server).get(0)).getText());
    }

    /** Scrolls the scan history down until no more pages come; the number of rows loaded. */
    private int loadAll(S2iDecTraceScanHistoryActivity history) {
        RecyclerView list = history.findViewById(R.id.rv_trace_scan_history);
        BaseQuickAdapter<?, ?> adapter = (BaseQuickAdapter<?, ?>) list.getAdapter();
        // One-element arrays let the polling lambda update the last size seen and the time it last
        // changed; -1 makes the first poll count as a change.
        int[] loaded = {-1};
        long[] since = {System.currentTimeMillis()};
        app.waitUntil(() -> {
            // Each poll scrolls to the last loaded item so the list reaches its end and can load
            // more.
            list.scrollToPosition(adapter.getItemCount() - 1);
            if (adapter.getData().size() != loaded[0]) {
                loaded[0] = adapter.getData().size();
                since[0] = System.currentTimeMillis();
            }
            // Done once the size has stayed the same for 1.5 s; otherwise the 10 s limit ends the
            // wait, and since its result is not checked the size is returned either way.
            return System.currentTimeMillis() - since[0] > 1500;
        }, 10000);
        return adapter.getData().size();
    }

    private static List<View> rows(Activity activity) {
        // Rows are the views carrying the record-number id.
        return ResultSteps.views(activity, R.id.tv_trace_record_adapter_number);
    }
}
