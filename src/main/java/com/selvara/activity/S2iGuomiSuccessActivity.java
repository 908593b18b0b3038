/*
 * Reuses the parent document-success screen but shows a fixed success image and a certificate
 * section built from a GuoMi certificate. The overriding sticky subscriber first lets the parent
 * handle the DocResultMessage, then keeps the message's certificate. buildCertificateSection turns
 * that certificate into list items, or returns null when no certificate arrived.
 */
package com.selvara.activity;

import android.os.Bundle;

import com.S2i.s2i.R;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.eventbus.message.DocResultMessage;
import com.selvara.okhttp.nanogrid.model.GuoMiCertificate;
import com.selvara.util.RLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * {@link S2iDocSuccessActivity} subclass that shows GuoMi certificates.
 */
public class S2iGuomiSuccessActivity extends S2iDocSuccessActivity {
    private static final String TAG3 = "S2iGuomiSuccessActivity";
    private GuoMiCertificate guoMiCertificate;

    @Override
    protected TraceItemImageData buildImageData(boolean isSymbiosis) {
        // Every call returns the same bundled drawable, whatever the value of isSymbiosis.
        return createResourceImageData(R.drawable.s2i_doc_decode_success);
    }

    @Override
    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void getDocData(DocResultMessage docResultMessage) {
        // The parent handler runs first, so whatever the parent keeps from the message is in place
        // before the certificate is stored.
        super.getDocData(docResultMessage);
        if (docResultMessage != null) {
            this.guoMiCertificate = docResultMessage.getGuoMiCertificate();
        }
    }

    private TraceItemImageData createResourceImageData(int resource) {
        TraceItemImageData imageData = new TraceItemImageData();
        List<String> images = Collections.singletonList("res://" + this.getPackageName() + "/" + resource);
        imageData.setImages(images);
        return imageData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RLog.i(TAG3, "Created");
    }

    @Override
    protected ArrayList<MultiItemEntity> buildCertificateSection() {
        // A null certificate yields a null section rather than an empty list.
        return this.guoMiCertificate == null ? null : this.buildCertificateItems(this.guoMiCertificate);
    }
}
