/*
 * First-launch consent screen: it shows the privacy text, turns the privacy-policy and
 * user-agreement names in the bottom sentence into red tappable links, and records consent.
 * onCreate runs initView to find and wire the views, then initData to locate the link ranges and
 * set the title. A link tap stores a title and URL in customTitle and customUrl, and gotoWebView
 * passes them to AbcWebViewActivity. Agreeing clears the first-launch flag and moves to
 * S2iMainActivity, while cancelling only shows a notice.
 */
package com.selvara.abclove.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.githang.statusbar.StatusBarCompat;
import com.selvara.abclove.R;
import com.selvara.util.GlobInfo;
import com.selvara.util.LanguageUtil;

/**
 * desc:  隐私政策Activity
 *
 */
public class S2iPrivacyActivity extends Activity implements View.OnClickListener {

    private TextView titleTextView;
    private TextView centerTextView;
    private TextView bottomTextView;
    private Button agreeButton;
    private Button cancelButton;
    /**
     * Written by a link's click handler just before gotoWebView reads them.
     */
    private String customTitle;
    private String customUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarCompat.setStatusBarColor(this, -1);
        setContentView(R.layout.s2i_activity_abc_privacy);
        initView();
        initData();
    }

    private void initView() {
        agreeButton = findViewById(R.id.btn_privacy_agree);
        cancelButton = findViewById(R.id.btn_privacy_cancel);
        centerTextView = findViewById(R.id.tv_privacy_center_text);
        bottomTextView = findViewById(R.id.tv_privacy_bottom_text);
        // The agree button's tint comes from the configured theme color string, parsed with
        // Color.parseColor.
        agreeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(S2iPrivacyActivity.this))));
        agreeButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Lets the long center text scroll inside its own view.
        centerTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        titleTextView = (TextView) findViewById(R.id.tv_privacy_title);
    }

    /**
     * Finds the [start, end) range of each link name in bottomText, with end one past the last
     * character, as setSpan expects.
     */
    private void initData() {
        String bottomText = getString(R.string.s2i_privacy_bottom);
        int privacyStart, agreementStart, privacyEnd, agreementEnd;
        // Chinese text marks the names with book-title brackets: the privacy link runs from the
        // first 《 through the first 》, the agreement link from the last 《 through the last 》. For
        // text ending 《A》和《B》 that gives 《A》 and 《B》; with a single pair, both links cover the
        // same range.
        if (LanguageUtil.isCurrentChinese()) {
            privacyStart = bottomText.indexOf("《");
            privacyEnd = bottomText.indexOf("》") + 1;
            agreementStart = bottomText.lastIndexOf("《");
            agreementEnd = bottomText.lastIndexOf("》") + 1;
        } else {
            // Other languages search for the link strings themselves, so each must occur in
            // bottomText for indexOf to give a real start.
            String privacy = getString(R.string.s2i_privacy);
            String user_agreement = getString(R.string.s2i_user_agreement);
            privacyStart = bottomText.indexOf(privacy);
            agreementStart = bottomText.indexOf(user_agreement);
            privacyEnd = privacyStart + privacy.length();
            agreementEnd = agreementStart + user_agreement.length();
        }

        setTextViewSpan(bottomText, privacyStart, agreementStart, privacyEnd, agreementEnd);

        // Chinese joins the app name and the title directly; other languages put a space between
        // them.
        titleTextView.setText(String.format(LanguageUtil.isCurrentChinese() ? "%1s%2s" : "%1s %2s", getString(R.string.app_name), getString(R.string.s2i_privacy_title)));
    }

    /**
     * Each link range gets two spans: a ClickableSpan for the tap and a ForegroundColorSpan that
     * draws it opaque red (ARGB 0xffff0000). The ClickableSpans receive taps only because
     * LinkMovementMethod is installed on the view.
     */
    private void setTextViewSpan(String bottomText, int privacyStart, int agreementStart, int privacyEnd, int agreementEnd) {
        @SuppressLint("ResourceAsColor")
        ForegroundColorSpan privacySpan = new ForegroundColorSpan(0xffff0000);
        @SuppressLint("ResourceAsColor")
        ForegroundColorSpan agreementSpan = new ForegroundColorSpan(0xffff0000);
        ClickableSpan userAgreementClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // 去掉阴影和下划线
                ds.clearShadowLayer();
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                customTitle = getString(R.string.s2i_user_agreement);
                customUrl = GlobInfo.getUserAgreement(S2iPrivacyActivity.this);
                gotoWebView();
            }
        };

        ClickableSpan privacyClickableSpan = new ClickableSpan() {
            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                // 去掉阴影和下划线
                ds.clearShadowLayer();
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(@NonNull View widget) {
                customTitle = getString(R.string.s2i_privacy_title);
                customUrl = GlobInfo.getPrivacyUrl(S2iPrivacyActivity.this);
                gotoWebView();
            }
        };

        //SpannableString对象
        SpannableString spannableStringBuilder = new SpannableString(bottomText);
        spannableStringBuilder.setSpan(privacyClickableSpan, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(userAgreementClickableSpan, agreementStart, agreementEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(privacySpan, privacyStart, privacyEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        spannableStringBuilder.setSpan(agreementSpan, agreementStart, agreementEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        // 消除点击后文字变色的高亮
        bottomTextView.setHighlightColor(getResources().getColor(android.R.color.transparent));
        bottomTextView.setMovementMethod(LinkMovementMethod.getInstance());
        bottomTextView.setText(spannableStringBuilder);
    }

    /**
     * The extra keys match the ones AbcWebViewActivity reads for its title and start URL.
     */
    private void gotoWebView(){
        Intent intent = new Intent(S2iPrivacyActivity.this, AbcWebViewActivity.class);
        intent.putExtra("custom_title", customTitle);
        intent.putExtra("custom_url", customUrl);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_privacy_agree:
                // Storing false makes the splash screen go straight to S2iMainActivity on later
                // launches.
                GlobInfo.setConfigValue(GlobInfo.PRIVACY_AGREE_FIRST, false);
                startActivity(new Intent(this, S2iMainActivity.class));
                finish();
                break;
            case R.id.btn_privacy_cancel:
                // The dialog cannot be cancelled by back or an outside tap, and its single button
                // has no listener, so it only closes the dialog and the user stays here.
                AlertDialog.Builder mAlterDialogTips = new AlertDialog.Builder(this, R.style.dialog_uvc);

                mAlterDialogTips.setMessage(getString(R.string.s2i_privacy_tip))
                        .setCancelable(false)
                        .setPositiveButton(R.string.s2i_read_know, null);
                AlertDialog alert = mAlterDialogTips.create();
                alert.show();
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor(GlobInfo.getThemeColor(S2iPrivacyActivity.this)));
                break;
            case R.id.tv_privacy_bottom_text:
                Intent progressIntent = new Intent(this, AbcWebViewActivity.class);
                startActivity(progressIntent);
                break;
        }
    }


    /**
     * Returns false for every key without calling super, skipping the Activity's own key-down
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
