/*
 * Feedback web page that extends the shared web view screen. It appends the intent's decodeId to
 * the page URL and answers the page's file-upload requests with a new camera photo. A file chooser
 * request stores the WebView callback in fileChooserCallback and launches the camera with an
 * output URI kept in captureUri. onActivityResult then hands back the photo URI, or null on cancel
 * or error, and clears the callback in each branch.
 */
package com.selvara.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;

public class FeedbackWebActivity extends S2iWebViewActivity {

    private ValueCallback<Uri[]> fileChooserCallback;
    private Uri captureUri;

    @Override
    protected void init() {
        super.init();

        // 设置WebChromeClient
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true tells the WebView the request is handled, so the stored callback
                // must later receive a value, either a URI array or null.
                fileChooserCallback = filePathCallback;
                launchCameraCapture();
                return true;
            }
        });

    }

    @Override
    protected void onSetup() {
        // A missing decodeId extra gives 0, which is appended to webUrl as text.
        int decodeId = getIntent().getIntExtra("decodeId", 0);
        webUrl += decodeId;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (resultCode == RESULT_OK) {
            if (requestCode == 129) {
                Uri[] results;
                // With EXTRA_OUTPUT set, the camera may return no intent or no data, so the URI
                // prepared before launch is used.
                if (intent == null || intent.getData() == null) {
                    results = new Uri[]{captureUri};
                } else {
                    results = new Uri[]{intent.getData()};
                }
                fileChooserCallback.onReceiveValue(results);
                fileChooserCallback = null;
            } else if (requestCode == 128) {
                Uri[] results;
                if (intent == null) {
                    results = new Uri[]{captureUri};
                } else {
                    results = new Uri[]{intent.getData()};
                }
                fileChooserCallback.onReceiveValue(results);
                fileChooserCallback = null;
            } else {
                // 处理其他情况
                if (fileChooserCallback != null) {
                    fileChooserCallback.onReceiveValue(null);
                    fileChooserCallback = null;
                }
            }
        } else {
            // 处理取消或错误情况
            if (fileChooserCallback != null) {
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
            }
        }
    }

    /**
     * Reuses a single feedback.jpg in the app's external pictures directory and creates it if
     * absent; if creation fails, the pending chooser is answered with null so the page is not left
     * waiting.
     */
    private void launchCameraCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String folderPath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + "feedback.jpg";
        File imageFile = new File(folderPath);
        if (!imageFile.exists()) {
            try {
                imageFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = null;
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            captureUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            captureUri = Uri.fromFile(imageFile);
        }

        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

        // 启动相机
        startActivityForResult(takePictureIntent, 129);
    }

}
