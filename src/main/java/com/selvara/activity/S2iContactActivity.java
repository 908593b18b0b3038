/*
 * Builds the contact screen with phone, website and email rows, all tinted with the theme color.
 * init runs from onCreate after the layout is set, and it wires the rows to onClick and the
 * website text to onWebsiteClick. Both website paths open S2iWebViewActivity with the shown text
 * as the "webSiteUrl" extra. The phone row opens the dialer with a number from resources. The
 * email row opens a mail composer addressed from resources and shows a toast if no mail app
 * handles it.
 */
package com.selvara.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.S2i.s2i.R;
import com.selvara.util.GlobInfo;
import com.selvara.util.LinkSpan;
import com.selvara.util.ToastUtil;

public class S2iContactActivity extends AbsBaseActivity implements View.OnClickListener {
    /**
     * Kept as a field because both website handlers read its current text as the address to open.
     */
    private TextView tvWebsite;

    private void onWebsiteClick(View v) {
        Intent intent = new Intent();
        // getText returns a CharSequence, so the extra carries a CharSequence rather than a
        // String.
        intent.putExtra("webSiteUrl", tvWebsite.getText());
        intent.setClass(this, S2iWebViewActivity.class);
        startActivity(intent);
    }

    /**
     * Must run after setContentView, since every findViewById here would otherwise return null.
     */
    private void init() {
        setCustomTitle(getString(R.string.s2i_contact));
        enableBackBtn();

        TextView tvPhone = findViewById(R.id.tv_phone);
        tvWebsite = findViewById(R.id.tv_website);
        TextView tvEmail = findViewById(R.id.tv_email);

        LinearLayout llPhone = findViewById(R.id.ll_phone);
        LinearLayout llWebsite = findViewById(R.id.ll_website);
        LinearLayout llEmail = findViewById(R.id.ll_email);

        llPhone.setOnClickListener(this);
        llWebsite.setOnClickListener(this);
        llEmail.setOnClickListener(this);

        // Color.parseColor throws IllegalArgumentException on an empty or malformed string, so the
        // stored theme color must be a valid color string such as "#RRGGBB".
        tvPhone.setTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        tvWebsite.setTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        tvEmail.setTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));

        tvPhone.setLinkTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        tvWebsite.setLinkTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
        tvEmail.setLinkTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));

        // A tap on the text itself goes to onWebsiteClick, while a tap elsewhere in its row goes
        // through onClick; both open the same screen.
        tvWebsite.setOnClickListener(this::onWebsiteClick);

        // A single span instance is set on all three texts.
        LinkSpan lStyle = new LinkSpan();

        // Texts that are not Spannable are left without the span.
        if (tvPhone.getText() instanceof Spannable) {
            Spannable spannableText = (Spannable) tvPhone.getText();
            // SPAN_INCLUSIVE_EXCLUSIVE over 0..length covers all current text; text inserted at
            // the start would also be covered, but text appended at the end would not.
            spannableText.setSpan(lStyle, 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (tvWebsite.getText() instanceof Spannable) {
            Spannable spannableText = (Spannable) tvWebsite.getText();
            spannableText.setSpan(lStyle, 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (tvEmail.getText() instanceof Spannable) {
            Spannable spannableText = (Spannable) tvEmail.getText();
            spannableText.setSpan(lStyle, 0, spannableText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ll_phone) {
            // ACTION_DIAL only fills in the number in the dialer; it doesn't place the call and
            // needs no call permission.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            Uri data = Uri.parse("tel:" + getString(R.string.s2i_contact_tel_num));
            intent.setData(data);
            // With no app to handle ACTION_DIAL, the tap simply does nothing.
            try {
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                // no dialer on this device; nothing to open
            }
        } else if (v.getId() == R.id.ll_website) {
            Intent intent = new Intent();
            intent.putExtra("webSiteUrl", tvWebsite.getText());
            intent.setClass(this, S2iWebViewActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.ll_email) {
            try {
                // ACTION_SENDTO with a mailto: URI limits the choice to email apps; the empty
                // subject and body leave those fields blank.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                Uri data = Uri.parse("mailto:" + getString(R.string.s2i_contact_email_addr));
                intent.setData(data);
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                ToastUtil.showToast(R.string.s2i_no_mail_android);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s2i_contact_us);
        init();

    }
}
