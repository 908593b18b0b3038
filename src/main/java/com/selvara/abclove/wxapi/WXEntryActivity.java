package com.selvara.abclove.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.selvara.util.LoginUtil;

/**
 * WeChat answers a login request by starting <package>.wxapi.WXEntryActivity. The answer is
 * handed to LoginUtil, which reads it, reports to its callback and finishes this screen.
 */
public class WXEntryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoginUtil.getInstance().handleWechatIntent(this, getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        LoginUtil.getInstance().handleWechatIntent(this, intent);
    }
}
