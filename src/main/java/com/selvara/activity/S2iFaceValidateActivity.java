/*
 * Shows a face-validation screen that takes a scan result from a sticky event bus message and,
 * when the face image is tapped, passes it on to the face recognition screen. onCreate registers
 * with the default EventBus before it builds the views. The sticky DetectResultMessage is
 * therefore delivered on the main thread and stored in detectResult. At the same time the screen
 * requests an access token from the face-auth client and stores it under the FACE_AUTH config key.
 * When recognition returns RESULT_OK for request 2000, this screen closes as well.
 */
package com.selvara.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.S2i.s2i.R;
import com.selvara.eventbus.message.DetectResultMessage;
import com.selvara.net.FaceAuthClient;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.util.GlobInfo;

import java.util.LinkedHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iFaceValidateActivity extends AbsBaseActivity {

    /**
     * Holds the scan result from the last DetectResultMessage. It stays null until such a message
     * has been delivered.
     */
    private NanogridDecodersResponseModel detectResult;

    private void startRecognition(View view) {
        Intent intent = new Intent();
        // The face token is the segment after the first "face_token:" marker in the nanogrid data
        // string. For example, "id:7 face_token:abc" yields "abc", and data without the marker
        // yields an empty string.
        intent.putExtra("faceToken", this.detectResult.getNanogrid().getData().split("face_token:").length > 1 ? this.detectResult.getNanogrid().getData().split("face_token:")[1] : "");
        intent.putExtra("s2iResult", this.detectResult);
        intent.setClass(this, S2iFaceRecognizationActivity.class);
        // Request code 2000 is matched in onActivityResult, which closes this screen once
        // recognition reports success.
        startActivityForResult(intent, 2000);
    }

    private void fetchAccessToken() {
        new FaceAuthClient().requestBaiduFaceAuth(GlobInfo.getBaiduFaceClientId(this), GlobInfo.getBaiduFaceClientSecret(this), new HttpClientCallback() {
            @Override
            public void onSuccess(Object result) {
                // The response is read as a parsed JSON map, and its access_token value is written
                // to config under FACE_AUTH.
                GlobInfo.setConfigValue("FACE_AUTH", (String) ((LinkedHashMap) result).get("access_token"));
            }

            // A failed request changes nothing, so any FACE_AUTH value stored earlier stays as it
            // was.
            @Override
            public void onFailure(int code, String message) {

            }
        });
    }

    private void initViews() {
        enableBackBtn();
        setCustomTitle(getString(R.string.s2i_discover_face));
        ((ImageView) findViewById(R.id.face_image_validate)).setOnClickListener(view -> startRecognition(view));
    }

    /**
     * Because delivery is sticky, a message posted before this screen registered is still handed
     * over when registration happens. A null message leaves detectResult untouched.
     */
    @Subscribe(
            sticky = true,
            threadMode = ThreadMode.MAIN
    )
    public void getDetectData(DetectResultMessage detectResultMessage) {
        if (detectResultMessage != null) {
            this.detectResult = detectResultMessage.getDecodersResponseModel();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 2000) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering first lets the sticky DetectResultMessage arrive during onCreate, before the
        // user can tap the face image.
        EventBus.getDefault().register(this);
        setContentView(R.layout.s2i_face_activity_in);
        initViews();
        fetchAccessToken();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the sticky result when the screen is left for good keeps a later instance from
        // receiving this scan's data; a recreated screen (rotation) receives it again.
        DetectResultMessage stickyEvent = EventBus.getDefault().getStickyEvent(DetectResultMessage.class);
        if (stickyEvent != null && isFinishing()) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }

        EventBus.getDefault().unregister(this);
    }
}
