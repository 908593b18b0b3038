/*
 * Runs the face check step after the camera screen has taken a frame. The frame, face token,
 * decode result and camera side arrive as a sticky S2iFaceResultMessage, and onCreate finishes the
 * screen when any of the first three is missing. FaceDetectTask decodes and rotates the frame off
 * the main thread, starts a spinning frame animation and looks for faces. When a face is found,
 * validateFace sends the image and token to FaceAuthClient. A passing score opens
 * S2iNewDecIdentityCardActivity and reports RESULT_OK; each failure goes through showErrorDialog,
 * whose confirm button closes the screen.
 */
package com.selvara.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.eventbus.message.S2iFaceResultMessage;
import com.selvara.net.FaceAuthClient;
import com.selvara.okhttp.android.base.model.FaceBack;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;
import com.selvara.util.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class S2iFaceExecuteActivity extends AbsBaseActivity {

    private static final String TAG = "S2iFaceExecuteActivity";
    private byte[] faceImageData;
    private String faceToken;
    /**
     * True when the frame came from the flipped camera; it selects the rotation applied to the
     * frame.
     */
    private boolean cameraChanged = false;
    private NanogridDecodersResponseModel decoderResult;
    private ImageView frameView;
    private ImageView faceView;
    private TextView waitText;
    /**
     * Non-null while an error dialog is up; showErrorDialog ignores further calls until it is
     * cleared.
     */
    private AlertDialog errorDialog;
    private RotateAnimation spinAnimation;
    /**
     * Read from GlobInfo's FACE_AUTH key with an empty default and passed as is to FaceAuthClient.
     */
    private String faceAuthConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the null checks: registering delivers the sticky message to
        // getFaceMessage on this main-thread call, which fills faceImageData, faceToken and
        // decoderResult.
        EventBus.getDefault().register(this);

        if (faceImageData == null) {
            RLog.e(TAG, "no face image data was found, please check");
            finish();
            return;
        }

        if (StringUtils.isEmpty(faceToken)) {
            RLog.e(TAG, "no face token was found, please check");
            finish();
            return;
        }

        if (decoderResult == null) {
            RLog.e(TAG, "no result was found, please check");
            finish();
            return;
        }

        faceAuthConfig = GlobInfo.getConfigValue("FACE_AUTH", "");
        // The layout is set only after the checks pass, so a screen that finishes early never
        // inflates its views.
        setContentView(R.layout.s2i_face_execute);

        enableBackBtn();
        setCustomTitle(getString(R.string.s2i_discover_face));

        frameView = (ImageView) findViewById(R.id.face_image_frame);
        faceView = (ImageView) findViewById(R.id.face_image_real);
        waitText = (TextView) findViewById(R.id.wait_validate_text);
        FaceDetectTask faceDetectTask = new FaceDetectTask(faceImageData);
        faceDetectTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When the screen is left for good, clears every sticky event on the default bus, not only
        // face messages, so a later instance cannot pick up this frame again. A screen recreated
        // (rotation) keeps them and reads the frame again.
        if (isFinishing()) {
            EventBus.getDefault().removeAllStickyEvents();
        }
        EventBus.getDefault().unregister(this);
    }

    //人脸检测及等待动画
    private class FaceDetectTask extends AsyncTask<Void, Void, FaceDetector.Face[]> {

        /**
         * bitmap is written in doInBackground and read later on the UI thread by
         * startFaceAnimation and onPostExecute.
         */
        private Bitmap bitmap;
        private final byte[] imageData;

        FaceDetectTask(byte[] imageDatas) {
            super();
            imageData = imageDatas;
        }

        @Override
        protected FaceDetector.Face[] doInBackground(Void... params) {
            bitmap = ImageUtil.bytesToBitmap(imageData);
            // Frames from the flipped camera are rotated 270 degrees, others 90.
            int rotateDegree = cameraChanged ? 270 : 90;
            bitmap = ImageUtil.rotateBitmap(bitmap, rotateDegree);
            // Android's FaceDetector accepts only RGB_565 bitmaps, so a mutable copy in that
            // format is made.
            bitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            // The circular preview and spin start on the UI thread as soon as the bitmap is ready,
            // while detection keeps running here.
            runOnUiThread(this::startFaceAnimation);
            // Up to five faces are looked for; the array is returned only when at least one was
            // found, and null otherwise.
            FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 5);
            FaceDetector.Face[] faces = new FaceDetector.Face[5];
            int faceCount = faceDetector.findFaces(bitmap, faces);
            return faceCount > 0 ? faces : null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        private void startFaceAnimation() {
            faceView.setImageBitmap(cropToCircle(bitmap));
            // One full turn about the view's center every 2000 ms, repeating until showErrorDialog
            // clears it.
            spinAnimation = new RotateAnimation(0f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator linearInterpolator = new LinearInterpolator();
            spinAnimation.setInterpolator(linearInterpolator);
            spinAnimation.setDuration(2000);
            spinAnimation.setRepeatCount(Animation.INFINITE);
            spinAnimation.setFillAfter(false);
            spinAnimation.setStartOffset(10);
            frameView.startAnimation(spinAnimation);
        }

        @Override
        protected void onPostExecute(FaceDetector.Face[] faces) {
            // The user may have left while detection ran: nothing is shown or sent for a gone screen.
            if (isFinishing()) {
                return;
            }
            // When no face or no bitmap is found, the unidentified-face error is shown and nothing
            // is sent.
            if (faces == null || bitmap == null) {
                showErrorDialog(getString(R.string.s2i_face_unidentified_title),
                        getString(R.string.s2i_face_unidentified_message));
                return;
            }
            JSONArray requestParams = buildRequestParams(bitmap);
            // A null array means an entry could not be built, and then no request is made.
            if (requestParams != null) {
                validateFace(requestParams);
            }
        }
    }

    private void showErrorForCode(int errorCode) {
        String errorMsg;
        // Response error codes map to fixed messages, with two codes sharing one message; any
        // other code gets the generic validation-failed text.
        switch (errorCode) {
            case 222201:
            case 222205:
                errorMsg = "服务端请求失败";
                break;
            case 222202:
                errorMsg = "图片中没有人脸";
                break;
            case 222209:
                errorMsg = "face token不存在";
                break;
            case 223115:
                errorMsg = "人脸光照不好";
                break;
            case 223120:
                errorMsg = "活体检测未通过";
                break;
            default:
                errorMsg = getString(R.string.s2i_face_validation_failed_message);
        }
        showErrorDialog(getString(R.string.s2i_face_validation_failed_title), errorMsg);
    }

    private void showValidationFailed() {
        showErrorDialog(getString(R.string.s2i_face_validation_failed_title),
                getString(R.string.s2i_face_validation_failed_message));
    }

    //api校验
    private void validateFace(JSONArray params) {
        FaceAuthClient client = new FaceAuthClient();
        client.requestFaceValidation(faceAuthConfig, params.toString(), new HttpClientCallback<FaceBack>() {
            @Override
            public void onSuccess(FaceBack faceBack) {
                // Success needs a response with a face result, error code 0 and a score above 80,
                // so a score of exactly 80 fails; any other non-null response shows the dialog for
                // its error code.
                if (faceBack == null || faceBack.getFaceResult() == null || faceBack.getError_code() != 0 || faceBack.getFaceResult().getScore() <= 80) {
                    if (faceBack != null) {
                        runOnUiThread(() -> handleFaceError(faceBack));
                    }

                } else {
                    // 继续走下一步
                    Intent intent = new Intent();
                    // The decode result is passed on, marked as coming from capture, and RESULT_OK
                    // tells the camera screen that started this one to close too.
                    intent.setClass(S2iFaceExecuteActivity.this, S2iNewDecIdentityCardActivity.class);
                    intent.putExtra("s2i_result", decoderResult);
                    intent.putExtra(S2iDecodeBaseActivity.VIEW_STATE_EXTRA, S2iDecodeBaseActivity.ResultViewState.VIEW_STATE_FROM_CAPTURE);
                    startActivity(intent);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                // Transport failures show the generic validation-failed dialog on the UI thread.
                runOnUiThread(() -> showFaceFailure());
            }

            private void showFaceFailure() {
                showValidationFailed();
            }

            private void handleFaceError(FaceBack faceBack) {
                showErrorForCode(faceBack.getError_code());
            }
        });
    }

    /*
       请求参数校验
    */
    private JSONArray buildRequestParams(Bitmap bitmap) {
        // The array holds two entries in order: the detected frame as Base64, then the face token,
        // each with the same LIVE, LOW and HIGH settings; if either entry fails to build, null is
        // returned.
        JSONArray jsonArray = new JSONArray();
        String convertedImage = ImageUtil.bitmapToBase64(bitmap);
        JSONObject image = buildImageParam(convertedImage, "BASE64");
        JSONObject token = buildImageParam(faceToken, "FACE_TOKEN");
        if (image != null && token != null) {
            jsonArray.put(image);
            jsonArray.put(token);
        } else {
            jsonArray = null;
        }

        return jsonArray;
    }

    /**
     * Builds one request entry; on a JSONException it returns null rather than a partial object.
     */
    private JSONObject buildImageParam(String image, String type) {
        JSONObject jsonImage = null;
        try {
            jsonImage = new JSONObject();
            jsonImage.put("image", image);
            jsonImage.put("image_type", type);
            jsonImage.put("face_type", "LIVE");
            jsonImage.put("liveness_control", "LOW");
            jsonImage.put("quality_control", "HIGH");
        } catch (JSONException e) {
            e.printStackTrace();
            jsonImage = null;
        }

        return jsonImage;
    }

    /**
     * Cuts a square whose side is the shorter edge and masks it to a circle. For a 600x400 image,
     * left is 100 and right is 500, so the source rect is (100,0)-(500,400) and the output is
     * 400x400 with radius 200. For a 400x600 image, the top 400x400 square is used. The radius
     * comes from integer halving, so an odd side like 401 gives 200.
     */
    public Bitmap cropToCircle(Bitmap source) {
        int length = source.getWidth();
        int height = source.getHeight();
        float radius;
        float side;
        float right;
        float left;
        if (length <= height) {
            radius = (float) (length / 2);
            side = length;
            right = side;
            left = 0f;
        } else {
            radius = (float) (height / 2);
            left = (float) ((length - height) / 2);
            right = length - left;
            length = height;
            side = height;
        }

        // 裁剪为以较短边为边长的正方形，再绘制为圆形
        Bitmap output = Bitmap.createBitmap(length, length, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff35cbc9;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, 0, (int) right, (int) side);
        final Rect dst = new Rect(0, 0, (int) side, (int) side);

        paint.setAntiAlias(true);
        // Clears to transparent and draws an opaque circle; SRC_IN then keeps the bitmap's pixels
        // only where the circle was drawn, so the circle color never shows.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(source, src, dst, paint);
        return output;
    }

    /**
     * Only one dialog at a time: calls made while one is open are dropped.
     */
    public void showErrorDialog(String title, String msg) {
        if (errorDialog != null) {
            return;
        }

        View dialogRoot = LayoutInflater
                .from(this).inflate(R.layout.dialog_s2i_exit_confirm, new RelativeLayout(this), false);
        RelativeLayout contentView = dialogRoot.findViewById(R.id.rl_exit);
        errorDialog = new AlertDialog.Builder(this).create();
        // show() comes before setContentView because AlertDialog installs its own layout when
        // first shown, which would replace earlier content.
        errorDialog.show();
        // Stops the spin and hides the waiting text.
        frameView.clearAnimation();
        waitText.setVisibility(View.GONE);
        errorDialog.setContentView(contentView);
        errorDialog.setCanceledOnTouchOutside(false);
        // Back and outside touches are ignored, so only the confirm button closes the dialog.
        errorDialog.setCancelable(false);
        Button btnConfirm = (Button) contentView.findViewById(R.id.grain_tip_btn_ok);
        TextView tvTitle = (TextView) contentView.findViewById(R.id.location_tip_tv_title);
        tvTitle.setText(title);
        (contentView.findViewById(R.id.btn_cancel_layout)).setVisibility(View.GONE);
        TextView tvMsg = (TextView) contentView.findViewById(R.id.location_tip_tv_msg);
        tvMsg.setText(msg);
        btnConfirm.setText(R.string.s2i_btn_confirm);
        btnConfirm.setOnClickListener(v -> onDialogConfirm(v));
    }

    /**
     * Confirming clears errorDialog and finishes the screen, so there is no retry from here.
     */
    private void onDialogConfirm(View v) {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
            finish();
        }
    }

    /**
     * Sticky and main-thread, so a message posted before this screen registers is delivered during
     * register; a null message leaves the fields untouched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void getFaceMessage(S2iFaceResultMessage message) {
        if (message != null) {
            faceImageData = message.getData();
            decoderResult = message.getNanogridDecoderDto();
            faceToken = message.getFaceToken();
            cameraChanged = message.isCameraChanged();
        }
    }
}
