/*
 * Base activity shared by the app's screens. It applies the stored language when the context is
 * attached, keeps the screen on, routes volume keys to music, and colours the status bar, title
 * and back button from the configured title colours. It is also the HTTP callback for client-init:
 * doClientInitRequest queues a ClientInitNewRequest in the shared
 * S2iClientManager.runningRequestQueue, and onSuccess or onFailure handles the reply.
 * removeRequest drains that same shared queue and runs on back press and in onDestroy. In OTG
 * mode, onResume starts the UVC listener and onPause or onDestroy stops or removes the USB
 * monitor, with isConnected tracking the result.
 */
package com.selvara.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;
import com.selvara.net.ClientInitNewRequest;
import com.selvara.net.ClientInitSaver;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.ClientinitResponseModel;
import com.selvara.s2iuvc.main.S2iUVCModule;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.RLog;

import java.util.Objects;

public abstract class AbsBaseActivity extends AppCompatActivity implements HttpClientCallback {
    private final static String TAG = "AbsBaseActivity";
    protected boolean windowFeature = false;
    /**
     * Starts true so the first onResume skips re-applying the language already set in
     * attachBaseContext and onCreate; onPause clears it, so every later resume applies the
     * language again.
     */
    private boolean isLanguageSet = true;

    /**
     * Null unless a subclass assigns it; onResume passes it to the UVC module as it stands in OTG
     * mode.
     */
    protected Context activityContext = null;
    /**
     * Holds the result of startS2iUvcListener from onResume, and is reset to false whenever the
     * USB monitor is stopped or removed.
     */
    protected boolean isConnected = false;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Applied before super so that the base context this activity wraps already carries the
        // chosen language.
        GlobInfo.setLanguage(newBase);
        super.attachBaseContext(newBase);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Does nothing if the layout has no navigation_title_default view; otherwise colours and size
     * are read from GlobInfo on every call, with the size taken as dp.
     */
    protected void setCustomTitle(String title) {
        TextView tvTitle = findViewById(R.id.navigation_title_default);
        if (tvTitle != null) {
            tvTitle.setBackgroundColor(Color.parseColor(GlobInfo.getTitleColor(S2iClientManager.ThisApplication)));
            tvTitle.setTextColor(Color.parseColor(GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication)));
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, GlobInfo.getTitleTextSize(S2iClientManager.ThisApplication));

            tvTitle.setText(title);
        }
    }

    /**
     * The back button cancels all queued requests before finishing, so no reply is handled after
     * the screen closes. Tint failures, such as a colour string that Color.parseColor rejects, are
     * caught and printed, and the button keeps its original image.
     */
    protected void enableBackBtn() {
        ImageButton backBtn = (ImageButton) findViewById(R.id.navigation_btn_back);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeRequest();
                    finish();
                }
            });
            try {
                String svgBtnColor = GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication);
                int svgRainbowId = R.drawable.s2i_back;
                int color = Color.parseColor(svgBtnColor);
                Drawable drawable = ContextCompat.getDrawable(AbsBaseActivity.this, svgRainbowId);
                if (drawable != null) {
                    // Wrap, mutate and tint the drawable to ensure compatibility
                    drawable = DrawableCompat.wrap(drawable).mutate();
                    DrawableCompat.setTint(drawable, color);
                    backBtn.setImageDrawable(drawable);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Unlike enableBackBtn this has no null checks, so the layout must contain navigation_btn_back
     * and the s2i_back drawable must load; mutate keeps the tint from changing other users of the
     * same drawable.
     */
    protected void setBackButtonColor(int color) {
        ImageButton backBtn = (ImageButton) findViewById(R.id.navigation_btn_back);
        Drawable drawable = Objects.requireNonNull(ContextCompat.getDrawable(AbsBaseActivity.this, R.drawable.s2i_back));
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, color);
        backBtn.setImageDrawable(drawable);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobInfo.setLanguage(this);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The status bar takes the title background colour, and ImageUtil.isDark on the title text
        // colour supplies the third argument to StatusBarCompat, which chooses dark or light
        // status-bar icons.
        int statusBarColor = Color.parseColor(GlobInfo.getTitleColor(S2iClientManager.ThisApplication));
        int textColor = Color.parseColor(GlobInfo.getTitleTextColor(S2iClientManager.ThisApplication));
        boolean isBlackBar = ImageUtil.isDark(textColor);
        com.githang.statusbar.StatusBarCompat.setStatusBarColor(this, statusBarColor, isBlackBar);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whatever is still in the shared request queue once the activity is destroyed.
        removeRequest();
        if (Constants.getOtgMode() == Constants.otgMode.HAS_OTG_MODE) {
            S2iUVCModule.getInstance().removeUsbMonitor();
            isConnected = false;
        }
    }

    @Override
        public void onSuccess(Object result) {
            try {
                // Drains the whole shared queue, cancelling only each head request's Nanogrid
                // client, whereas removeRequest also cancels the Android and API clients.
                // Exceptions from the loop are printed, and the response is still processed below.
                while (S2iClientManager.runningRequestQueue.iterator().hasNext()) {
                    if (S2iClientManager.runningRequestQueue.getFirst().getNanogridHttpClient() != null) {
                        S2iClientManager.runningRequestQueue.getFirst().getNanogridHttpClient().cancelAll();
                    }
                    S2iClientManager.runningRequestQueue.removeFirst();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Expects result to be a ClientinitResponseModel with a unique device and device
            // present; the camera feature flags are recorded before ClientInitSaver persists the
            // whole response.
            Constants.markCameraFeatureUpload(((ClientinitResponseModel) result).getUniqueDevice().getDevice().getCamera1Feature(), ((ClientinitResponseModel) result).getUniqueDevice().getDevice().getCamera2Feature());
            ClientInitSaver clientInitSaver = new ClientInitSaver();
            clientInitSaver.saveClientInit((ClientinitResponseModel) result);
        }

        @Override
        public void onFailure(int code, String msg) {
            RLog.e(TAG, "第一次发送clientInit失败");
            GlobInfo.recordErrorMessage(AbsBaseActivity.this, code, msg);
            // Only failure code 467 triggers another client-init attempt, queued like the first
            // but with the flag set to true; other codes are just logged and recorded.
            if (code == 467) {
                ClientInitNewRequest request1 = new ClientInitNewRequest();
                S2iClientManager.runningRequestQueue.add(request1);
                request1.doClientInit(this, true);
            }
        }

    /**
     * The request is queued before it starts so that removeRequest can cancel it if the screen
     * closes first; this activity receives the onSuccess or onFailure callback.
     */
    protected void doClientInitRequest() {
        ClientInitNewRequest request1 = new ClientInitNewRequest();
        S2iClientManager.runningRequestQueue.add(request1);
        request1.doClientInit(AbsBaseActivity.this, false);
    }
    @Override
    protected void onPause() {
        super.onPause();
        isLanguageSet = false;
        // Stops USB monitoring while paused; onResume starts it again.
        if (Constants.getOtgMode() == Constants.otgMode.HAS_OTG_MODE) { //usb_events
            S2iUVCModule.getInstance().stopUsbMonitor();
            isConnected = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isLanguageSet) {
            GlobInfo.setLanguage(this);
        }
        // The request callback and context are set before startS2iUvcListener runs, and its return
        // value becomes isConnected.
        if (Constants.getOtgMode() == Constants.otgMode.HAS_OTG_MODE) { //usb_events
            S2iUVCModule.getInstance().setUvcRequestCallback(S2iClientManager.uvcRequestListener);
            S2iUVCModule.getInstance().setActivityContext(activityContext);
            isConnected = S2iUVCModule.getInstance().startS2iUvcListener(this);
        }
    }

    /**
     * Returns at once when the queue is null or empty. Otherwise it cancels the head request's
     * Nanogrid, Android and API clients, whichever are non-null, removes that request, and repeats
     * until the queue is empty.
     */
    public void removeRequest() {
        if(S2iClientManager.runningRequestQueue != null && !S2iClientManager.runningRequestQueue.isEmpty()){
            while (S2iClientManager.runningRequestQueue.iterator().hasNext()) {
                if (S2iClientManager.runningRequestQueue.getFirst().getNanogridHttpClient() != null) {
                    S2iClientManager.runningRequestQueue.getFirst().getNanogridHttpClient().cancelAll();
                }
                if (S2iClientManager.runningRequestQueue.getFirst().getAndroidHttpClient() != null) {
                    S2iClientManager.runningRequestQueue.getFirst().getAndroidHttpClient().cancelAll();
                }
                if (S2iClientManager.runningRequestQueue.getFirst().getNanogridApiHttpClient() != null) {
                    S2iClientManager.runningRequestQueue.getFirst().getNanogridApiHttpClient().cancelAll();
                }
                S2iClientManager.runningRequestQueue.removeFirst();
            }
        }
    }
}
