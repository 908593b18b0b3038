/*
 * Shows a scanned QR payload, passed in the intent, both as an 800 by 800 QR image and as text.
 * Payloads that are http or https URLs can be opened in the in-app web view. On destroy, the
 * static bitmap shared through BaseS2iCameraActivity is recycled and cleared.
 */
package com.selvara.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;

public class S2iBarcodeActivity extends AbsBaseActivity {

    private String qrContent = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_barcode);
        init();
        setCustomTitle(getString(R.string.s2i_qr_scan_title));
        enableBackBtn();
    }

    private void onQrLinkClick(View v) {
        openWebsite(qrContent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        RLog.i("QRBMP", "S2iCameraActivity.mQrBmp=" + BaseS2iCameraActivity.sharedBitmap);
        // Recycling frees the pixel memory, and clearing the field stops later readers from
        // touching the recycled bitmap.
        if (BaseS2iCameraActivity.sharedBitmap != null) {
            BaseS2iCameraActivity.sharedBitmap.recycle();
            BaseS2iCameraActivity.sharedBitmap = null;
        }
    }

    private void init() {
        Bundle bundle = getIntent().getExtras();
        // The intent must carry extras; with no extras bundle this line throws, and a missing
        // qrContent key leaves the field null.
        qrContent = bundle.getString("qrContent");
        TextView tvQrResult = findViewById(R.id.tv_qrResult);
        ImageView ivQr = findViewById(R.id.iv_qr);
        Bitmap qrBitmap = ImageUtil.createQrBitmap(qrContent, 800, 800);
        ivQr.setImageBitmap(qrBitmap);
        // Only http and https payloads are underlined and made clickable; anything else is shown
        // as plain text with no click action.
        if (URLUtil.isHttpUrl(qrContent) || URLUtil.isHttpsUrl(qrContent)) {
            tvQrResult.setText(Html.fromHtml("<u>" + qrContent + "</u>"));
            tvQrResult.setOnClickListener(this::onQrLinkClick);
        }else
            tvQrResult.setText(qrContent);

    }

    protected void openWebsite(String url) {
        Intent intent = new Intent(this, S2iWebViewActivity.class);
        // The title is passed as a string resource id, not as text.
        intent.putExtra("webSiteTitle", R.string.s2i_qr_scan_title);
        intent.putExtra("webSiteUrl", url);
        this.startActivity(intent);
    }

}
