/*
 * Starts an attachment upload through a new file HTTP client per call, and reports the outcome
 * only as a short toast rather than returning anything to the caller.
 */
package com.selvara.net;

import com.selvara.okhttp.attach.AttachFileHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.util.ToastUtil;

public class AttachmentUploadHelper {

    public static void uploadAttachment(String attachmentId, String sessionToken) {
        AttachFileHttpClient client = new AttachFileHttpClient(new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
                ToastUtil.showToast("success");
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // The error code and message are not used, so every failure shows the same toast
                // text.
                ToastUtil.showToast("failed");
            }
        });

        client.uploadFile(attachmentId, sessionToken);
    }
}
