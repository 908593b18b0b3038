package com.selvara.s2iuvc.uvccallback;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;

import com.selvara.s2iuvc.model.S2iUvcModel;

/**
 * What the UVC screen asks of the SDK: detection, decoding, client init and the SDK's screens.
 * Results come back as messages on the handler given to setDecodeHandler.
 */
public interface UvcSDKInterface {
    void setDecodeHandler(Handler handler);

    void addActivityToSDKManager(Activity activity);

    /**
     * Sends the last detected image to the decode service.
     */
    void callPdt();

    void cancelAllRequest();

    void doClientRequest(Context context);

    /**
     * Detects a code in one frame of width x height pixels shown in a view of viewWidth x
     * viewHeight.
     */
    void doDetect(Context context, byte[] data, int width, int height, int viewWidth, int viewHeight);

    SpannableStringBuilder getDetectResultInfo();

    S2iUvcModel getUvcModel();

    void gotoDecodeDetail();

    void gotoSetting();

    void onFailure(int statusCode, String errorMessage);

    void setActivityContext(Context context);

    void setToastUtilString(String message);

    void toLogin(Context context);
}
