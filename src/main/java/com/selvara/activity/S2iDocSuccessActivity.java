/*
 * Shows the result screen for a document decode by filling the list items that
 * S2iDecodeSuccessActivity asks for through its build hooks. The data arrives as a sticky
 * DocResultMessage on the main thread, and getDocData copies it into the fields. The builders, the
 * debug text and the uploaded image then read whatever that message last set. The image item uses
 * the decoded payload when one was found and a bundled drawable otherwise. The history and
 * blockchain items are null while no blockchain record is held.
 */
package com.selvara.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemHistoryData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemInfoData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.eventbus.message.DocResultMessage;
import com.selvara.okhttp.nanogrid.model.decodeldBlockchain.LDBlockchain;
import com.selvara.util.DateUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iDocSuccessActivity extends S2iDecodeSuccessActivity {
    private static final String TAG2 = "S2iDocSuccessActivity";

    private String encryptedData;
    protected String decodeInfo;
    private String debugInfo2;
    /**
     * Identifier of the decode result, shown only in the debug line.
     */
    private long resultId;
    /**
     * Set only when the message content type is 3, from the Base64 payload; buildImageData
     * replaces it with an enlarged copy.
     */
    private Bitmap bitmap;

    private String serialNumber;
    private String brandOwnerName = "";
    /**
     * While this is null, both buildHistoryItem and buildBlockChainItem return null.
     */
    private LDBlockchain blockchain;

    private long createTime;

    private String province;
    private String city;
    /**
     * Starts empty so the date row shows blank text before any message arrives.
     */
    private String subDate = "";


    @Override
    protected void updateDebugText() {


        // The debug line is rebuilt on each call and shown only when GlobInfo reports debug mode
        // and the line is not empty; otherwise scoreView keeps its text.
        buildDebugInfo();

        if (GlobInfo.isDebug() && !TextUtils.isEmpty(debugInfo2)) {
            scoreView.setText(debugInfo2);
        }


    }

    @Override
    protected void initState() {
        super.initState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RLog.i(TAG2, "Created");

    }

    @Override
    protected void buildDebugInfo() {
        String[] splitStr;
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");

        // Empty info leaves debugInfo2 as it was, so updateDebugText shows nothing new.
        if (TextUtils.isEmpty(decodeInfo)) {
            return;
        }

        // decodeInfo holds a score and a nano count joined by an underscore, and both parts must
        // be present and numeric. Example: "0.876_3" gives score 0.876, shown as "0.88" by the
        // #0.00 pattern, and nano 3; the "0_0" default set in getDocData gives "0.00" and 0.
        splitStr = decodeInfo.split("_");
        double versionScore = Double.parseDouble(splitStr[0]);
        int versionNano = Integer.parseInt(splitStr[1]);
        debugInfo2 = "解码id:" + resultId + "    分值:" + decimalFormat.format(versionScore) + "    纳米:" + versionNano;

    }

    @Override
    protected void uploadDebugInfo() {

    }

    @Override
    protected void showUploadImage() {

        // Makes the debug group visible before filling the uploaded image and the detection text.
        debugInfoGroup.setVisibility(View.VISIBLE);
        // 显示上传的图片
        Bitmap bitmap;
        // A BMP data URL is decoded after its prefix is dropped; any other string is treated as
        // bare Base64.
        if (imageBase64.startsWith("data:image/bmp;base64,")) {
            bitmap = ImageUtil.prefixedStringToBitmap(imageBase64, "data:image/bmp;base64,");
        } else {
            bitmap = ImageUtil.stringToBitmap(imageBase64);
        }
        uploadImageView.setImageBitmap(bitmap);

        detectResultView.setText(detectResult);
    }

    @Override
    protected void playResultVoice(boolean isResultSuccess) {

    }

    private TraceItemImageData createResourceImageData(int resid) {
        TraceItemImageData traceOriginData = new TraceItemImageData();
        traceOriginData.setImages(Collections.singletonList("res://" + getPackageName() + "/" + resid));
        return traceOriginData;
    }

    @Override
    protected TraceItemImageData buildImageData(boolean isSuccess) {
        TraceItemImageData traceOriginData;
        if (bitmap != null) {
            traceOriginData = new TraceItemImageData();
            // Each side is scaled by four, e.g. 120x90 becomes 480x360, and the result is kept in
            // the field.
            bitmap = ImageUtil.scaleBitmap(bitmap, bitmap.getWidth() * 4, bitmap.getHeight() * 4);
            traceOriginData.setBitmap(bitmap);
        } else {
            // Without a decoded bitmap, the bundled verified drawable is shown.
            traceOriginData = createResourceImageData(R.drawable.s2i_seg_verified);
        }

        return traceOriginData;
    }

    @Override
    protected ArrayList<MultiItemEntity> buildEncryptedInfoItems() {
        TraceItemTitleData encryptedInfoTitle = new TraceItemTitleData();
        encryptedInfoTitle.setTitle(getString(R.string.s2i_encrypted_info));
        encryptedInfoTitle.setDrawableId(R.drawable.s2i_ic_decode_jm);

        TraceItemDescriptionData data1 = new TraceItemDescriptionData();

        // The raw data text from the message is shown as is.
        data1.setContent(encryptedData);
        ArrayList<MultiItemEntity> multiItemEntities = new ArrayList<>();
        multiItemEntities.add(encryptedInfoTitle);
        multiItemEntities.add(data1);
        return multiItemEntities;
    }

    @Override
    protected TraceItemHistoryData buildHistoryItem() {
        if (blockchain == null) {
            return null;
        }

        TraceItemHistoryData historyData = new TraceItemHistoryData();
        historyData.setShowRecords(false);
        historyData.setTime(DateUtil.formatTime(createTime));
        // Province and city are joined with no separator.
        historyData.setLocation(province + city);
        historyData.setTimeTitle(getString(R.string.s2i_result_query_this_time));
        // 地址标题
        historyData.setLocationTitle(getString(R.string.s2i_result_query_this_local));
        return historyData;
    }

    @Override
    protected ArrayList<MultiItemEntity> buildAuthInfoItems() {
        ArrayList<MultiItemEntity> multiItemEntities = new ArrayList<>();
        TraceItemTitleData serialTitle = new TraceItemTitleData();
        serialTitle.setTitle(getString(R.string.s2i_auth_info));
        serialTitle.setDrawableId(R.drawable.s2i_ic_decode_sq);
        multiItemEntities.add(serialTitle);

        TraceItemInfoData eventToken = new TraceItemInfoData();
        // Each key is the label resource's text before its first colon, e.g. "Serial number:"
        // gives "Serial number"; text with no colon is kept whole.
        eventToken.setKey(getString(R.string.s2i_result_secured_unique_num).split(":")[0]);
        eventToken.setValue(serialNumber);

        TraceItemInfoData dataMD5 = new TraceItemInfoData();
        dataMD5.setKey(getString(R.string.s2i_result_secured_date).split(":")[0]);
        dataMD5.setValue(subDate);

        TraceItemInfoData enterpriseName = new TraceItemInfoData();
        enterpriseName.setKey(getString(R.string.s2i_copyright_organization).split(":")[0]);
        enterpriseName.setValue(brandOwnerName);
        // Extra bottom padding goes under the last row only.
        enterpriseName.setAddBottomPadding(true);

        multiItemEntities.add(eventToken);
        multiItemEntities.add(dataMD5);
        multiItemEntities.add(enterpriseName);
        return multiItemEntities;
    }

    @Override
    protected TraceItemBlockChainData buildBlockChainItem() {
        if (blockchain == null) {
            return null;
        }

        // A record without a data hash is not shown.
        if (!TextUtils.isEmpty(blockchain.getDataHash())) {
            // 展示区块链
            TraceItemBlockChainData traceBlockChainData = new TraceItemBlockChainData();
            // White text and icons sit on the theme color, with alpha 25 applied.
            traceBlockChainData.setBackgroundDrawableColor(Color.WHITE);
            traceBlockChainData.setTextColor(Color.WHITE);
            traceBlockChainData.setDrawableColor(Color.WHITE);
            traceBlockChainData.setBackgroundColor(Color.parseColor(GlobInfo.getThemeColor(this)));
            traceBlockChainData.setAlpha(25);
            traceBlockChainData.setDataHash(blockchain.getDataHash());
            traceBlockChainData.setDataInfo(blockchain.getDataInfo());
            traceBlockChainData.setCreateTime(blockchain.getCreateTime());
            traceBlockChainData.setTxHash(blockchain.getTxHash());
            traceBlockChainData.setTitle("解码区块链信息");
            return traceBlockChainData;
        } else {
            return null;
        }
    }

    /**
     * Sticky, so a message posted before this screen registers is still delivered, and it runs on
     * the main thread; a null message changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getDocData(DocResultMessage message) {
        if (message != null) {
            encryptedData = message.getDataText();
            imageBase64 = message.getImageBase64String();
            detectResult = message.getDetectResult();
            decodeInfo = message.getDecodeInfo();
            resultId = message.getId();
            serialNumber = message.getGlobalSerialNumber();
            brandOwnerName = message.getBrandOwnerName();
            subDate = message.getStrSubDate();
            blockchain = message.getLdBlockchain();
            createTime = message.getCreateTime();
            province = message.getProvince();
            city = message.getCity();


            // For content type 3, the data text is Base64 without line breaks and decodes to an
            // image.
            if (message.getContentType() == 3) {
                bitmap = ImageUtil.bytesToBitmap(Base64.decode(encryptedData, Base64.NO_WRAP));
            }

            // An empty decode info becomes "0_0" so buildDebugInfo has two numeric parts to parse.
            if (TextUtils.isEmpty(decodeInfo)){
                decodeInfo = "0_0";
            }

        }
    }

}
