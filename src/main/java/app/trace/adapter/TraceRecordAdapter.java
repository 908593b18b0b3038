package app.trace.adapter;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selvara.okhttp.trace.model.TraceNumberRecord;
import com.selvara.util.DateUtil;

import java.util.List;

/**
 * Trace and scan history rows: number, time, place, and the blockchain button (child view
 * v_chain_background) when the record has a blockchain entry. The screens page through the list
 * with the load-more module.
 */
public class TraceRecordAdapter extends BaseQuickAdapter<TraceNumberRecord, BaseViewHolder> implements LoadMoreModule {
    /**
     * 0 until set. When set, rows count down from it (newest first, as the scan history lists
     * them); otherwise they count up from 1.
     */
    private int totalCount;

    public TraceRecordAdapter(List<TraceNumberRecord> data) {
        super(R.layout.s2i_trace_record_adapter_item, data);
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    protected void convert(BaseViewHolder holder, TraceNumberRecord item) {
        int position = getData().indexOf(item);
        int number = totalCount > 0 ? totalCount - position : position + 1;
        String province = item.getProvince() == null ? "" : item.getProvince();
        String city = item.getCity() == null ? "" : item.getCity();
        holder.setText(R.id.tv_trace_record_adapter_number, getContext().getString(R.string.s2i_trace_record_adapter_number, number))
                .setText(R.id.tv_trace_record_adapter_time, item.getCreateTime() == null ? "" : DateUtil.formatDate(item.getCreateTime().getTime()))
                .setText(R.id.tv_trace_record_adapter_place, province + city)
                .setGone(R.id.v_chain_background, item.getTraceNumberRecordBlockchain() == null);
    }
}
