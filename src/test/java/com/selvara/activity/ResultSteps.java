package com.selvara.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.core.app.ApplicationProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.selvara.abclove.AppDriver;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.eventbus.message.DetectResultMessage;
import com.selvara.eventbus.message.DocResultMessage;
import com.selvara.main.S2iClientManager;
import com.selvara.net.DecodeRequest;
import com.selvara.okhttp.base.HttpClientCallbackForAndroid;
import com.selvara.okhttp.nanogrid.model.DatagridDecoder;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2iopencv.OpenCVDetectResult;
import com.selvara.util.Constants;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Steps the result-job tests share: the device registered through the app's client init, a
 * picture decoded by the server stand-in through the app's DecodeRequest, and a result screen
 * opened the way the camera screen opens it (sticky messages, then the extras it puts).
 */
class ResultSteps {
    final AppDriver app = new AppDriver();
    DecodeRequest lastRequest;

    /**
     * The settings screen, after it registered the device with the server stand-in. The event
     * bus starts empty, as in a new process.
     */
    S2iSettingActivity registered() {
        AppDriver.startServer();
        EventBus.getDefault().removeAllStickyEvents();
        S2iSettingActivity settings = app.start(new Intent(ApplicationProvider.getApplicationContext(), S2iSettingActivity.class));
        S2iClientManager.mClientInit = null;
        settings.doClientInitRequest();
        if (!app.waitUntil(() -> S2iClientManager.mClientInit != null, 10000)) {
            throw new AssertionError("client init got no answer");
        }
        return settings;
    }

    /** A photo (JPEG, Base64) of a QR code printed with the text, as the stand-in reads codes. */
    static String codeImage(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
            Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 240; y++) {
                for (int x = 0; x < 240; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return jpeg(bitmap);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A photo with texture but no code in it. */
    static String noiseImage() {
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                bitmap.setPixel(x, y, random.nextBoolean() ? Color.BLACK : Color.WHITE);
            }
        }
        return jpeg(bitmap);
    }

    static String jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** The stand-in's answer to a nanogrid decode of the picture, sent as the camera screen sends it. */
    NanogridDecodersResponseModel decode(String image) {
        AtomicReference<Object> answer = new AtomicReference<>();
        lastRequest = new DecodeRequest(image, new SlaviDetectResult(), 1, 35f, System.currentTimeMillis(),
                null, "", 1, 400, false, null);
        lastRequest.setOpenCvResult(new OpenCVDetectResult());
        lastRequest.decodeWithNanogrid(lastRequest, new HttpClientCallbackForAndroid<NanogridDecodersResponseModel>() {
            @Override
            public void onSuccess(Object request, NanogridDecodersResponseModel response) {
                answer.set(response);
            }

            @Override
            public void onFailure(int code, String message) {
                answer.set(code + " " + message);
            }
        });
        app.waitUntil(() -> answer.get() != null, 10000);
        if (!(answer.get() instanceof NanogridDecodersResponseModel)) {
            throw new AssertionError("decode failed: " + answer.get());
        }
        return (NanogridDecodersResponseModel) answer.get();
    }

    /** The stand-in's answer to a datagrid (document) decode, or the failure code. */
    Object decodeDocument(String image) {
        AtomicReference<Object> answer = new AtomicReference<>();
        lastRequest = new DecodeRequest(image, new SlaviDetectResult(), 5, 35f, System.currentTimeMillis(),
                null, "", 1, 400, 1, 1);
        lastRequest.setOpenCvResult(new OpenCVDetectResult());
        lastRequest.decodeWithDatagrid(lastRequest, new HttpClientCallbackForAndroid<DatagridDecoder>() {
            @Override
            public void onSuccess(Object request, DatagridDecoder response) {
                answer.set(response);
            }

            @Override
            public void onFailure(int code, String message) {
                answer.set(code);
            }
        });
        app.waitUntil(() -> answer.get() != null, 10000);
        return answer.get();
    }

    /** The DocResultMessage BaseS2iCameraActivity's datagrid callback posts for an answer. */
    DocResultMessage docMessage(DatagridDecoder decoder, String image) {
        DocResultMessage message = new DocResultMessage();
        message.setCreateTime(decoder.getCreateTime().getTime());
        message.setProvince(decoder.getProvince());
        message.setCity(decoder.getCity());
        message.setContentType(decoder.getDatagrid().getContentType());
        message.setGlobalSerialNumber(Constants.joinEncodedIntegers(decoder.getDatagrid().getClientId(),
                decoder.getDatagrid().getSerialNumber(), decoder.getDatagrid().getProductId()));
        message.setBrandOwnerName(decoder.getDatagrid().getBrandOwnerName());
        message.setStrSubDate(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(decoder.getDatagrid().getTimestamp()));
        message.setDataText(decoder.getDatagrid().getDataText());
        message.setId(decoder.getId());
        message.setImageBase64String(image);
        message.setDetectResult(lastRequest.buildDetectionText());
        message.setGuoMiCertificate(decoder.getGuoMiCertificate());
        message.setLdBlockchain(decoder.getLdBlockchain());
        message.setDecodeInfo(decoder.getImageQuality() + "_" + decoder.getNanoCount());
        return message;
    }

    /** The sticky messages BaseS2iCameraActivity.showDecodeResult posts for a decode answer. */
    DetectResultMessage detectMessage(NanogridDecodersResponseModel response, String image) {
        DetectResultMessage message = new DetectResultMessage();
        message.setImageBase64String(image);
        message.setDetectResult(lastRequest.buildDetectionText());
        message.setDecodersResponseModel(response);
        return message;
    }

    static DecodeBaseMessage baseMessage(NanogridDecodersResponseModel response, String image) {
        DecodeBaseMessage message = new DecodeBaseMessage();
        message.setImageBase64String(image);
        message.setDecodersResponseModel(response);
        return message;
    }

    /** Posts the messages sticky, then starts the screen with the capture extras the camera screen puts. */
    <T extends Activity> T startResult(Class<T> screen, Intent extras, Object... messages) {
        for (Object message : messages) {
            EventBus.getDefault().postSticky(message);
        }
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.putExtra("fromCapture", true);
        intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA, S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
        intent.putExtra("scan_mode_name", 0);
        T activity = app.start(intent);
        app.step();
        return activity;
    }

    /**
     * Decodes a picture of the code and opens the screen with the messages the camera screen posts
     * for it: the DecodeBaseMessage, and before it the DetectResultMessage for the identity card,
     * face, name card and trace screens.
     */
    <T extends Activity> T open(Class<T> screen, String code) {
        String image = codeImage(code);
        NanogridDecodersResponseModel response = decode(image);
        if (screen == S2iDecodeSuccessActivity.class) {
            return startResult(screen, null, baseMessage(response, image));
        }
        return startResult(screen, null, detectMessage(response, image), baseMessage(response, image));
    }

    /** Closes the screen in front, as its back button does, and returns to the one below. */
    Activity back() {
        Activity top = app.current();
        top.finish();
        app.waitUntil(() -> app.current() != top, 3000);
        return app.current();
    }

    /** Clicks the first visible view that shows the text. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                view.performClick();
                return;
            }
        }
        throw new AssertionError("no view shows " + text + " in " + AppDriver.texts(activity));
    }

    /** The visible views with the id, in layout order. */
    static List<View> views(Activity activity, int id) {
        List<View> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, out);
        return out;
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }
}
