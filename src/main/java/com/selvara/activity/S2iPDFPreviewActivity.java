/*
 * Downloads the PDF named by the "pdfLink" intent extra with the app's shared OkHttp client and
 * shows it in a PDFView. The request runs asynchronously. onCreate sets the layout before loadPdf
 * so the view can be found.
 */
package com.selvara.activity;

import android.os.Bundle;

import com.S2i.s2i.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.selvara.okhttp.base.OkHttpUtil;
import com.selvara.util.RLog;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class S2iPDFPreviewActivity extends AbsBaseActivity {

    private PDFView pdfView;

    private void loadPdf() {
        pdfView = findViewById(R.id.pdf_preview_view);
        OkHttpClient okHttpClient = OkHttpUtil.getInstance().getOkHttpClient();

        String pdfLink = getIntent().getStringExtra("pdfLink");

        Request request = new Request.Builder()
                .url(pdfLink)
                .build();
        // enqueue calls back on an OkHttp worker thread, not the UI thread. Failures and
        // non-success codes are only logged, which leaves the view empty.
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                RLog.e("S2iPDFPreviewActivity", "下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) {
                if (!response.isSuccessful()) {
                    RLog.e("S2iPDFPreviewActivity", "下载失败: " + response.code());
                    // The unused response is closed to release its connection.
                    response.close();
                    return;
                }
                ResponseBody body = response.body();
                if (body == null) {
                    RLog.e("S2iPDFPreviewActivity", "body为空");
                    return;
                }
                final InputStream stream = body.byteStream();
                // The body's stream is handed to the PDFView on the UI thread, since views may
                // only be touched there.
                runOnUiThread(() -> {
                    pdfView.fromStream(stream)
                            .onError(t -> {
                                RLog.e("S2iPDFPreviewActivity", t.getMessage());
                            })
                            .load();
                });
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_pdf_preview);
        enableBackBtn();
        setCustomTitle(getString(R.string.s2i_e_file));
        loadPdf();
    }
}
