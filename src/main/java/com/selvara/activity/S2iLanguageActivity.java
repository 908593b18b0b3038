/*
 * Lets the user choose the SDK language from a radio group and applies the choice at once. init
 * checks the button for the current language, with English as the default. Choosing a button
 * stores the language through SelvaRaModule and sets the locale on both the application and the
 * activity resources. The screen then restarts itself so its texts reload in the new locale.
 */
package com.selvara.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.S2i.s2i.R;
import com.selvara.main.S2iClientManager;
import com.selvara.main.SelvaRaModule;
import com.selvara.util.GlobInfo;
import com.selvara.util.LanguageUtil;
import com.selvara.util.RLog;

import java.util.Locale;

/**
 * 语言切换界面
 */
public class S2iLanguageActivity extends AbsBaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup languageGroup;

    private void applyLocale(Locale locale) {
        Resources resources = getApplicationContext().getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // The application resources are updated as well as the activity's, so lookups through the
        // application context also use the new locale.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        getResources().getConfiguration().locale = locale;
        getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
        // Starting a fresh instance and finishing this one rebuilds the screen with strings from
        // the updated configuration.
        Intent intent = new Intent(this, S2iLanguageActivity.class);
        startActivity(intent);
        finish();
    }

    private void init() {
        enableBackBtn();
        // The back button gets this activity as its listener, and onClick finishes the screen when
        // that id is clicked.
        findViewById(R.id.navigation_btn_back).setOnClickListener(this);
        setCustomTitle(getResources().getString(R.string.s2i_settings_language));
        int color = Color.parseColor(GlobInfo.getThemeColor(S2iClientManager.ThisApplication));
        Drawable drawable2 = ContextCompat.getDrawable(this, R.drawable.s2i_choose);
        // A LightingColorFilter with multiply 0 and add color turns every pixel of the icon into
        // the theme color while keeping its alpha.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(0, color);
        if (drawable2 != null) {
            drawable2.setColorFilter(lightingColorFilter);
            drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
        }
        languageGroup = findViewById(R.id.rb_language);

        // Languages without a case here, English among them, select the English button.
        switch (LanguageUtil.getCurrentLanguage()) {
            case S2I_LANGUAGE_ZH:
                languageGroup.check(R.id.rb_language_zh);
                break;
            case S2I_LANGUAGE_DE:
                languageGroup.check(R.id.rb_language_de);
                break;
            case S2I_LANGUAGE_FR:
                languageGroup.check(R.id.rb_language_fr);
                break;
            case S2I_LANGUAGE_JP:
                languageGroup.check(R.id.rb_language_jp);
                break;
            default:
                languageGroup.check(R.id.rb_language_en);
        }
        // The listener is attached after the initial check so that checking the current language
        // does not fire onCheckedChanged and restart the screen.
        languageGroup.setOnCheckedChangeListener(this);
        RLog.i("S2iLanguageActivity", "Created");
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checked) {
        // Each button maps to an SDK language and a Locale. For example, the de button uses
        // Locale.GERMANY (de_DE) and the fr button uses Locale.FRANCE (fr_FR). An id that matches
        // no branch changes nothing.
        if (checked == R.id.rb_language_zh) {
            SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_ZH);
            applyLocale(Locale.SIMPLIFIED_CHINESE);
        } else if (checked == R.id.rb_language_en) {
            SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_EN);
            applyLocale(Locale.ENGLISH);
        } else if (checked == R.id.rb_language_de) {
            SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_DE);
            applyLocale(Locale.GERMANY);
        } else if (checked == R.id.rb_language_fr) {
            SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_FR);
            applyLocale(Locale.FRANCE);
        } else if (checked == R.id.rb_language_jp) {
            SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_JP);
            applyLocale(Locale.JAPAN);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.navigation_btn_back) {
            this.finish();
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_s2i_language);
        this.init();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
