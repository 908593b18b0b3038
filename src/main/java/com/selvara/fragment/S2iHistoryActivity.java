/*
 * Shows the stored scan history in a list and opens the matching result screen for a tapped entry.
 * onCreate sets up the views and HistoryDao and loads every entry synchronously. A short-lived
 * thread then posts a message to a Handler on the current looper, so setupAdapter runs on a later
 * pass of the main loop, and only if loading succeeded. A tap records selectedPosition, rebuilds
 * the decode model from the DAO, posts sticky EventBus events and starts a result screen; a long
 * press offers deletion. Only the success screens are started for a result, and the epicGroup they
 * return is written back to the selected entry.
 */
package com.selvara.fragment;

import app.database.HistoryDao;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.activity.AbsBaseActivity;
import com.selvara.activity.S2iDecodeBaseActivity;
import com.selvara.activity.S2iDecodeFailureActivity;
import com.selvara.activity.S2iDecodeSuccessActivity;
import com.selvara.activity.S2iNewDecIdentityCardActivity;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.activity.HistoryAdapter;
import com.selvara.database.dao.S2iShowHistoryDto;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.eventbus.message.DetectResultMessage;
import com.selvara.okhttp.nanogrid.model.DecodeRecord;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridProduct;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/* 历史记录 */
public class S2iHistoryActivity extends AbsBaseActivity {
    private ListView listView = null;
    private HistoryAdapter historyAdapter = null;
    private boolean loadSucceeded = false;
    private Handler handler = null;
    HistoryDao historyDataHelper;
    List<S2iShowHistoryDto> historyList = new ArrayList<>();
    /**
     * Stays -1 until a row is tapped; onActivityResult ignores results while it is negative.
     */
    public int selectedPosition = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Guards historyList.get below; historyList can be null if getAllHistory returned null,
        // because the assignment happens before the size call throws.
        if (historyList == null || historyList.size() == 0)
            return;


        // 2568 is the request code used in showHistoryResult, so only results from the success and
        // identity-card screens reach this branch.
        if (requestCode == 2568) {
            if (resultCode == RESULT_OK && data != null) {
                String str = data.getStringExtra("epicGroup");
                if (TextUtils.isEmpty(str))
                    return;
                if (selectedPosition < 0)
                    return;

                //更新历史记录
                S2iShowHistoryDto historyDto = historyList.get(selectedPosition);
                historyDto.setEpicGroup(str);
                historyDataHelper.updateHistory(historyDto);
                historyAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_s2ihistory);
        init();
        // Must run before startLoadingHistory, because the handler installed there reads
        // loadSucceeded to decide whether to attach the adapter.
        loadSucceeded = loadHistoryData();
        startLoadingHistory();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RLog.i("Bitmap", "history release");
    }

    private void setupAdapter() {
        historyAdapter = new HistoryAdapter(this, historyList);
        listView.setAdapter(historyAdapter);

        boolean m_bMove = false;
        boolean m_bSelectHistory = false;
        RLog.i("HISTORY", "m_bMove=" + m_bMove + "m_bSelectHistory=" + m_bSelectHistory);

        listView.setOnItemClickListener((parent, view, position, id) -> onHistoryItemClick(parent, view, position, id));
        // onHistoryListTouch returns false, so touches are not consumed and the ListView still
        // scrolls and fires its click listeners.
        listView.setOnTouchListener((v, event) -> onHistoryListTouch(v, event));
        // The long-click handler returns true, which consumes the press so the item click does not
        // also open a result screen.
        listView.setOnItemLongClickListener((parent, view, position, id) -> onHistoryItemLongClick(parent, view, position, id));
    }

    private void init() {
        enableBackBtn();
        listView = (ListView) findViewById(R.id.historyContent);
        setCustomTitle(getString(R.string.s2i_history));
        historyDataHelper = new HistoryDao();
    }

    private boolean loadHistoryData() {
        try {
            // Any exception makes this return false, in which case the handler never attaches an
            // adapter and the list stays empty.
            historyList = historyDataHelper.getAllHistory();
            RLog.i("LJLDecodeRecordDto", "getAllHistoryData" + historyList.size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private void sendRefreshMessage() {
        Message message = new Message();
        message.what = 0;
        handler.sendMessage(message);
    }

    private void startLoadingHistory() {
        // Binding to Looper.myLooper() on the thread running onCreate means handleMessage, and so
        // setupAdapter, runs on that UI thread even though the message is sent from a worker
        // thread.
        handler = new Handler(Looper.myLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != 0)
                    return;

                if (loadSucceeded) {
                    setupAdapter();
                }
            }
        };

        // The worker only sends the refresh message, so the adapter is attached after onCreate
        // returns rather than inside it.
        new Thread( () -> sendRefreshMessage() ).start();
    }


    private boolean onHistoryItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        S2iShowHistoryDto historyDto = historyAdapter.getHistory(position);
        showDeleteDialog(historyDto, historyAdapter);
        return true;
    }

    protected void showDeleteDialog(S2iShowHistoryDto dto, HistoryAdapter itemAdapter) {
        View historyView = LayoutInflater.from(S2iHistoryActivity.this).inflate(
                R.layout.dialog_s2i_delete_history, null);

        // 设置提示文字
        TextView tv1 = (TextView) historyView.findViewById(R.id.tip1TextView);
        tv1.setText(getString(R.string.s2i_btn_history_delete_android));

        LinearLayout layout = (LinearLayout) historyView.findViewById(R.id.dialog_view);
        final Dialog dlg = new Dialog(this, R.style.delete_history_dialog);
        // Cancelable, so back or an outside tap closes the dialog without deleting.
        dlg.setCancelable(true);
        dlg.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        dlg.show();


        // A tap anywhere on the dialog's root layout confirms deletion.
        layout.setOnClickListener(v->deleteHistoryItem(dto, itemAdapter, dlg, v));
    }

    /**
     * Removes the entry from the database, then from the adapter's own list, then refreshes the
     * rows and closes the dialog.
     */
    private void deleteHistoryItem(S2iShowHistoryDto dto, HistoryAdapter itemAdapter, Dialog dlg, View v) {
        //删除当前项目
        historyDataHelper.deleteHistory(dto);
        itemAdapter.getHistories().remove(dto);
        itemAdapter.notifyDataSetChanged();
        dlg.dismiss();
    }

    private void onHistoryItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Remembered so onActivityResult can update this entry when the result screen returns an
        // epicGroup.
        this.selectedPosition = position;
        S2iShowHistoryDto dto = historyAdapter.getHistory(position);
        showHistoryResult(dto);
    }

    private void showHistoryResult(S2iShowHistoryDto dto) {

        // All three lookups use the entry's nanoGridId. decodersResponseModel is dereferenced
        // without a check when a product or decode record is found, so it must exist in that case.
        NanogridDecodersResponseModel decodersResponseModel = historyDataHelper.findDecoderById(dto.getNanoGridId());
        DecodeRecord decodeRecordDb = historyDataHelper.findDecodeRecord(dto.getNanoGridId());
        NanogridProduct nanoGridProduct = historyDataHelper.findProductById(dto.getNanoGridId());
        if(nanoGridProduct!=null){
            //产品信息
            decodersResponseModel.getNanogrid().setNanogridProduct(nanoGridProduct);
        }
        //解码信息
        if (decodeRecordDb != null) {
            // Decode infos are fetched separately and attached to the record before the record
            // joins the model.
            List decodeInfoList = historyDataHelper.getDecodeInfos2(dto.getNanoGridId());
            decodeRecordDb.setDecodeInfos(decodeInfoList);
            decodersResponseModel.setDecodeRecord(decodeRecordDb);
            RLog.i("LJLDecodeRecordDto", "@@@@decodeInfosDtos查询" + decodeInfoList.size());
        }

        // 根据类型显示成功、失败结果
        Intent intent = new Intent();
        DecodeBaseMessage event = new DecodeBaseMessage();
        // When GlobInfo.isDebug() is true, the entry's path and detect result are added to the
        // event, each only when non-empty.
        if (GlobInfo.isDebug()) {
            String f = dto.getPath();
            if (!TextUtils.isEmpty(f)) {
                event.setImageBase64String(f);
            }

            String detect_result = dto.getDetectResult();
            if (!TextUtils.isEmpty(detect_result)) {
                event.setDetectResult(detect_result);
            }
        }
        event.setDecodersResponseModel(decodersResponseModel);
        // Posted sticky, so a subscriber that registers later, such as the screen started below,
        // still receives the latest event of this type.
        EventBus.getDefault().postSticky(event);

        // Marks the result screen as opened from history and fixes the scan mode to the macro
        // mode's ordinal.
        intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA,S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_HISTORY);
        intent.putExtra("scan_mode_name", BaseScanMode.ScanModel.ENUM_SCAN_STATE_MACRO.ordinal());

        // resultCode 2 takes the success path. With a product whose decodeResultType is 1, the
        // identity-card screen opens; otherwise the general success screen does. For example,
        // resultCode 2 with no product gives S2iDecodeSuccessActivity, and any other resultCode
        // gives the failure screen.
        if (dto.getResultCode() == 2) {
            if (nanoGridProduct!=null&& nanoGridProduct.getDecodeResultType()==1) {
                intent.setClass(S2iHistoryActivity.this, S2iNewDecIdentityCardActivity.class);
            }else{
                intent.setClass(S2iHistoryActivity.this, S2iDecodeSuccessActivity.class);
            }
            startActivityForResult(intent, 2568);
        } else {
            // The failure screen gets a second sticky event with the same model and is started
            // without a request code, so it never triggers onActivityResult.
            DetectResultMessage detectResultMessage = new DetectResultMessage();
            detectResultMessage.setDecodersResponseModel(decodersResponseModel);
            EventBus.getDefault().postSticky(detectResultMessage);
            intent.setClass(S2iHistoryActivity.this, S2iDecodeFailureActivity.class);
            startActivity(intent);

        }
    }

    private static boolean onHistoryListTouch(View v, MotionEvent event) {
        boolean m_bMove = false;
        return m_bMove;
    }
}
