// Stand-in for the USB camera library's base activity (com.serenegiant.common.BaseActivity).
package com.serenegiant.common;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
}
