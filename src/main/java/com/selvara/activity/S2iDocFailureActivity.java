/*
 * Shows the failure result for a document decode, taking its data from a sticky DocResultMessage
 * delivered on the main thread or, when the intent has a decodeInfo extra, from extras read in
 * initState. It fills the inherited failure screen's hooks with the uploaded image, a fixed
 * not-found image, a fixed message and, in debug, a line built from decodeInfo. decodeInfo holds
 * an underscore-separated score and integer and defaults to "0_0".
 */
package com.selvara.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.eventbus.message.DocResultMessage;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iDocFailureActivity extends S2iDecodeFailureActivity {
    protected String decodeInfo;
    private long decodeId;
    private String resultInfoText;

    private TraceItemImageData buildDrawableImageData(int drawableId){
        TraceItemImageData itemImageData = new TraceItemImageData();
        itemImageData.setImages(Collections.singletonList("res://" + getPackageName() + "/" + drawableId));
        return itemImageData;
    }

    @Override
    protected void updateDebugText() {
        buildDebugInfo();
        // The debug line is shown only in debug mode and when buildDebugInfo produced text.
        if (GlobInfo.isDebug() && !TextUtils.isEmpty(resultInfoText)) {
            scoreView.setText(resultInfoText);
        }
    }

    @Override
    protected void showUploadImage() {

        debugInfoGroup.setVisibility(View.VISIBLE);
        Bitmap bitmap;
        // A BMP data-URI prefix is stripped before decoding; other strings are decoded as plain
        // Base64.
        if (imageBase64.startsWith("data:image/bmp;base64,")) {
            bitmap = ImageUtil.base64WithPrefixToBitmap(imageBase64, "data:image/bmp;base64,");
        } else {
            bitmap = ImageUtil.stringToBitmap(imageBase64);
        }
        uploadImageView.setImageBitmap(bitmap);
        detectResultView.setText(detectResult);
    }

    @Override
    protected ArrayList<MultiItemEntity> buildSystemInfoItems() {
        ArrayList<MultiItemEntity> itemEntities = new ArrayList<>();
        TraceItemTitleData systemTitle = new TraceItemTitleData();
        systemTitle.setTitle(getString(R.string.s2i_system_info));
        systemTitle.setDrawableId(R.drawable.s2i_ic_decode_xt);
        itemEntities.add(systemTitle);
        TraceItemDescriptionData systemInfo = new TraceItemDescriptionData();
        // Fixed message: the image is blurry, scan again, and contact the maker or dealer if
        // verification keeps failing.
        systemInfo.setContent("图片模糊，请重新扫码。如反复验证都无法成功，请联系厂家或经销商协助鉴定");
        itemEntities.add(systemInfo);
        return itemEntities;
    }

    @Override
    protected TraceItemImageData buildImageData(boolean isSuccess) {
        // The not-found image is used whether or not isSuccess is set.
        return buildDrawableImageData(R.drawable.s2i_seg_notfound);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getDocData(DocResultMessage message) {
        if (message != null) {
            this.imageBase64 = message.getImageBase64String();
            this.detectResult = message.getDetectResult();
            this.decodeInfo = message.getDecodeInfo();
            decodeId = message.getId();
            // A missing decodeInfo becomes "0_0", so buildDebugInfo shows a zero score.
            if(TextUtils.isEmpty(decodeInfo)){
                this.decodeInfo = "0_0";
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    protected void buildDebugInfo() {
        DecimalFormat df = new DecimalFormat("#0.00");
        if(TextUtils.isEmpty(decodeInfo)){
            return;
        }
        // "0.8567_12" gives a score of 0.86 (format "#0.00") and a nano value of 12.
        resultInfoText = "解码id:" + decodeId + "    " +
                "分值:" + df.format(Double.parseDouble(decodeInfo.split("_")[0])) +
                "    " +
                "纳米:" + Integer.parseInt(decodeInfo.split("_")[1]);
    }

    @Override
    protected void initState() {
        super.initState();
        // At the failure limit the camera screen passes the capture as extras, with no message.
        if (getIntent().hasExtra("decodeInfo")) {
            imageBase64 = getIntent().getStringExtra("base64String");
            detectResult = getIntent().getStringExtra("detectResult");
            decodeInfo = getIntent().getStringExtra("decodeInfo");
        }
    }

    /**
     * Empty, so this screen performs no debug upload.
     */
    @Override
    protected void uploadDebugInfo() {

    }

    /**
     * Empty, so no result voice is played.
     */
    @Override
    protected void playResultVoice(boolean success){

    }

}
