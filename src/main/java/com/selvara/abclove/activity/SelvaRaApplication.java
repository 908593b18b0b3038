/*
 * Process-wide setup: runs SelvaRaModule.init with the application before any activity starts.
 */
package com.selvara.abclove.activity;

import android.app.Application;

import com.selvara.main.SelvaRaModule;

public class SelvaRaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        //调用S2icode 初始化
        SelvaRaModule.init(this);
    }
}
