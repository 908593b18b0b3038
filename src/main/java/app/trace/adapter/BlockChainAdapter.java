package app.trace.adapter;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.selvara.adapterData.S2iBlockChainData;

import java.util.List;

/**
 * Rows of the blockchain detail screen: each shows a title over its value. The screen adds the
 * rating header itself.
 */
public class BlockChainAdapter extends BaseQuickAdapter<S2iBlockChainData, BaseViewHolder> {

    public BlockChainAdapter(List<S2iBlockChainData> data) {
        super(R.layout.s2i_block_chain_adapter_item, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, S2iBlockChainData item) {
        holder.setText(R.id.tv_block_chain_adapter_title, item.getTitle())
                .setText(R.id.tv_block_chain_adapter_content, item.getContent());
    }
}
