/*
 * Home screen reached after the privacy step. It draws edge to edge under transparent system bars,
 * colors the status bar from the configured title color, and starts the code-scanning camera from
 * either of two buttons. The back key is taken over for a press-twice-to-exit flow that shares the
 * static isExit flag with a short-lived Timer.
 */
package com.selvara.abclove.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.githang.statusbar.StatusBarCompat;
import com.selvara.abclove.R;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.ToastUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName: S2iMainActivity
 *
 */
public class S2iMainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        // 内容延伸到状态栏和导航栏下方
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);      //状态栏设置透明
        this.getWindow().setNavigationBarColor(Color.TRANSPARENT);  //导航栏设置透明
        setContentView(R.layout.s2i_activity_main);

        // The title color string is parsed twice, once as the bar color and once for
        // ImageUtil.isDark, whose result is the third argument; it must be valid for
        // Color.parseColor.
        StatusBarCompat.setStatusBarColor(this, Color.parseColor(GlobInfo.getTitleColor(S2iClientManager.ThisApplication)), ImageUtil.isDark(Color.parseColor(GlobInfo.getTitleColor(S2iClientManager.ThisApplication))));

        //for scan code
        View scanBtn = findViewById(R.id.scanCodeBtn);
        // Each button is wired only if the layout contains it; both do the same thing.
        if (scanBtn != null) {
            scanBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelvaRaModule.startS2iCamera(true);
                }
            });
        }

        View splashImageButton = findViewById(R.id.splashImageButton);
        if (splashImageButton != null) {
            splashImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SelvaRaModule.startS2iCamera(true);
                }
            });
        }



    }

    /**
     * Static, so it is shared by every instance; true only during the 2-second window after a
     * first back press.
     */
    private static Boolean isExit = false;

    /**
     * Only the back key goes to the exit check, and its default handling is skipped. Other keys
     * get the default key handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * A first press sets isExit, shows a toast and schedules a reset after 2000 ms; a second press
     * inside that window shuts down through S2iClientManager.exit and ends the process. Example:
     * presses at 0 s and 1.5 s exit, while presses at 0 s and 2.5 s show the toast twice.
     */
    protected void exitBy2Click() {
        if (!isExit) {
            isExit = true;
            ToastUtil.showToast(getString(R.string.s2i_msg_exit));
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // 取消退出
                    isExit = false;
                    // Cancelling after the single task ends the Timer's background thread.
                    timer.cancel();
                }
            }, 2000);
        } else {
            S2iClientManager.exit();
            System.exit(0);
            this.finish();
        }

    }

}
