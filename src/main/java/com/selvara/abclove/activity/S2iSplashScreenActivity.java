/*
 * Full-screen splash that waits 2 seconds, then routes to the privacy screen on first launch or to
 * S2iMainActivity afterwards. onCreate registers the activity with S2iClientManager and schedules
 * MyTimerTask on m_objSplashTime. The task sets the language, picks the next screen from the
 * PRIVACY_AGREE_FIRST flag, finishes this activity and cancels the timer. onDestroy cancels the
 * timer, so a splash closed early launches nothing.
 */
package com.selvara.abclove.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.selvara.abclove.R;
import com.selvara.main.S2iClientManager;
import com.selvara.util.GlobInfo;
import com.selvara.util.RLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * ClassName: S2iSplashScreenActivity
 *
 */
public class S2iSplashScreenActivity extends Activity {

    //定时器
    private Timer m_objSplashTime = null;

    //定时任务
    private MyTimerTask m_objSplashTimeTask = null;

    /**
     * 在activity创建的时候初始化.
     *
     * @param savedInstanceState the PARAM 01
     * @see Activity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 隐藏状态栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 保持屏幕常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.s2i_main);


        // 登记到Activity管理
        S2iClientManager.addActivity(this);

        // 开启任务
        m_objSplashTime = new Timer();
        m_objSplashTimeTask = new MyTimerTask();
        // One-shot delay of 2000 ms before routing.
        m_objSplashTime.schedule(m_objSplashTimeTask, 2000);

    }

    @Override
    protected void onDestroy() {
        if (m_objSplashTime != null) {
            m_objSplashTime.cancel();
        }
        super.onDestroy();
    }


    /**
     * PRIVACY_AGREE_FIRST defaults to true, so with nothing stored the privacy screen opens;
     * S2iPrivacyActivity stores false once the user agrees.
     */
    private void showStateDialog() {

        // 初始化国际化语言
        GlobInfo.setLanguage(S2iSplashScreenActivity.this);
        // 隐私协议
        Intent intent = new Intent();
        if(GlobInfo.getConfigValue(GlobInfo.PRIVACY_AGREE_FIRST, true)){
            intent.setClass(S2iSplashScreenActivity.this, S2iPrivacyActivity.class);
        } else {
            // 进入二维码扫描界面
            intent.setClass(S2iSplashScreenActivity.this, S2iMainActivity.class);
        }
        startActivity(intent);
        S2iSplashScreenActivity.this.finish();

    }


    /**
     * run executes on the Timer's own thread, not the main thread.
     */
    class MyTimerTask extends TimerTask {
        //定义当前线程处理的任务
        public void run() {

            showStateDialog();

            // The count is only logged and plays no part in routing.
            int counts = GlobInfo.getConfigValue(GlobInfo.STR_REG_ISFIRSTPAGE, 0);

            // 删除定时器的所以任务
            m_objSplashTime.cancel();
            // 删除任务
            m_objSplashTimeTask.cancel();

            RLog.i("LJL", counts + "..counts");

        }


        public long scheduledExecutionTime() {
            return super.scheduledExecutionTime();
        }
    }
}
