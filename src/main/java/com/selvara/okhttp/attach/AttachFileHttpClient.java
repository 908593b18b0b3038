package com.selvara.okhttp.attach;

import com.selvara.okhttp.base.BaseHttpClient;
import com.selvara.okhttp.base.HttpClientCallback;

import java.io.File;
import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads a file as an attachment to the attachment service.
 */
public class AttachFileHttpClient extends BaseHttpClient {

    private static final String ATTACH_SERVER = "http://file.sdkvendor.example/api";

    public AttachFileHttpClient(HttpClientCallback callback) {
        super(ATTACH_SERVER, callback, null, false, DEFAULT_TIMEOUT, null, null);
    }

    /**
     * Sends the file at filePath as multipart part "file", signed with the session token; the
     * answer (id, name, size of the stored attachment) comes as a LinkedHashMap.
     */
    public void uploadFile(String filePath, String sessionToken) {
        File file = new File(filePath);
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(),
                        RequestBody.create(MediaType.parse("application/octet-stream"), file))
                .build();
        enqueue(newRequest(url + "/attachments").header("X-User-Token", sessionToken == null ? "" : sessionToken)
                .post(body).build(), LinkedHashMap.class, null);
    }
}
