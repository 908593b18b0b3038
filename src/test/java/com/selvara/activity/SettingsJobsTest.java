/*
 * Drives the settings screen and the screens its rows open, using a LoginSteps instance that
 * builds a settings screen (plain, logged in, or registered with the stub server's software fields
 * replaced) and an AppDriver that runs the main loop, waits and tracks the current screen.
 * Navigation goes through open, which pauses before each tap and waits for a new current screen,
 * and close, which finishes a screen and waits for the one beneath it. The debug scan settings are
 * reached by scanSettings, which makes ten version taps and enters the debug key; scanSettingsRow
 * then opens one of its rows by index. Web pages are checked by the URL their WebView last loaded.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.S2i.s2i.R;
import com.selvara.abclove.AppDriver;
import com.selvara.fragment.S2iHistoryActivity;
import com.selvara.main.S2iClientManager;
import com.selvara.util.GlobInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen's rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {
    /**
     * Builds the screens and state each test starts from; app is its driver, so both act on the
     * same app.
     */
    private final LoginSteps steps = new LoginSteps();
    private final AppDriver app = steps.app;

    /** The screens the test left (camera screens among them) go, as in the other job tests. */
    @After
    public void tearDown() {
        app.closeAll();
    }

    /** The settings screen registered with the server stand-in's software fields replaced. */
    private S2iSettingActivity settingsWith(String software) {
        // The property only lasts for this registration: finally clears it, so later tests get the
        // default software fields even if registering throws.
        System.setProperty("stubserver.software", software);
        try {
            return steps.settings();
        } finally {
            System.clearProperty("stubserver.software");
        }
    }

    /** The screen a row opens (the settings screen drops a tap within a second of the last). */
    private Activity open(Activity from, int id) {
        app.run(1100);
        from.findViewById(id).performClick();
        // Waits up to two seconds for another screen to become current; the assert fails the test
        // if the tap opened nothing.
        assertTrue(app.waitUntil(() -> app.current() != from, 2000));
        return app.current();
    }

    private void close(Activity screen, Activity back) {
        screen.finish();
        // Finishing alone is not enough; the wait makes sure the screen underneath is current
        // again before the next tap.
        assertTrue(app.waitUntil(() -> app.current() == back, 2000));
    }

    private static String loaded(Activity web) {
        return shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl();
    }

    @Test
    public void settingsRowsOpenWhatTheyName() {
        // supportDeviceUrl feeds the Recommended modules page below, and the single software
        // version with its download url feeds the update dialog at the end.
        S2iSettingActivity settings = settingsWith("{\"supportDeviceUrl\": \"http://www.scanservice.example/modules.html\","
                + " \"updateBadge\": true, \"softwareVersions\": [{\"id\": 2, \"version\": \"3.9.0\", \"versionCode\": 390,"
                + " \"url\": \"http://www.scanservice.example/download.html\"}]}");
        // Each row id is paired with the activity class its tap must open; each screen is closed
        // before the next row is tried.
        Object[][] rows = {{R.id.help, S2iHelpActivity.class}, {R.id.history, S2iHistoryActivity.class},
                {R.id.language, S2iLanguageActivity.class}, {R.id.c_MZSM, S2iProtocolActivity.class},
                {R.id.ContactUs, S2iContactActivity.class}, {R.id.openLicenses, S2iOpenSourceLicensesActivity.class},
                {R.id.ll_login, S2iLoginActivity.class}};
        for (Object[] row : rows) {
            Activity screen = open(settings, (Integer) row[0]);
            assertEquals(row[1], screen.getClass());
            close(screen, settings);
        }
        // Rows that open a web page: the id, a title the page must show, and the URL it must load.
        Object[][] pages = {{R.id.user_agreement_in, "User Agreement", "http://www.scanservice.example/agreement.html"},
                {R.id.ll_questionnaire, "Questionnaire", "http://www.scanservice.example/feedback.html"},
                {R.id.ll_recommended_modules, "Recommended modules", "http://www.scanservice.example/modules.html"}};
        for (Object[] page : pages) {
            Activity web = open(settings, (Integer) page[0]);
            assertTrue(AppDriver.texts(web).contains(page[1]));
            assertEquals(page[2], loaded(web));
            close(web, settings);
        }

        // Waits out the one-second tap guard before the clear row is tapped.
        app.run(1100);
        // Drops the intents recorded so far so that the one read below comes from the update
        // dialog.
        shadowOf(steps.context).clearNextStartedActivities();
        settings.findViewById(R.id.clear).performClick();
        // The clear row shows a platform AlertDialog whose positive button starts the download.
        android.app.AlertDialog update = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.step();
        // The started intent carries the software version's url as its data.
        Intent download = shadowOf(settings).getNextStartedActivity();
        assertEquals("http://www.scanservice.example/download.html", download.getDataString());
    }

    /** The debug scan settings: ten taps on the version, then the debug key. */
    private S2iScanSettingActivity scanSettings() {
        S2iSettingActivity settings = settingsWith("{\"login\": false}");
        // Ten taps on the version row, made without the pause that open uses, bring up the debug
        // key dialog.
        for (int i = 0; i < 10; i++) {
            settings.findViewById(R.id.c_version).performClick();
        }
        AlertDialog keyDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The key field is the first child of the dialog's custom view container.
        EditText key = (EditText) ((android.view.ViewGroup) keyDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        key.setText("DEBUG_KEY");
        keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to two seconds for the debug scan settings screen that the accepted key opens.
        return app.waitFor(S2iScanSettingActivity.class, 2000);
    }

    /** The screen that a row of the debug scan settings opens. */
    private Activity scanSettingsRow(int row) {
        S2iScanSettingActivity scanSettings = scanSettings();
        ((android.view.ViewGroup) scanSettings.findViewById(R.id.ll_s2i_scan_setting_list)).getChildAt(row).performClick();
        // Rows are taken by child index, so row numbers follow the list's layout order; the wait
        // returns once another screen is current.
        assertTrue(app.waitUntil(() -> app.current() != scanSettings, 2000));
        return app.current();
    }

    @Test
    public void tenVersionTapsAskForTheDebugKeyThenOpenScanSettings() {
        S2iScanSettingActivity scanSettings = scanSettings();
        // The accepted key also switches the app into debug mode.
        assertTrue(GlobInfo.isDebug());

        // Child 6 is a switch that starts checked; a click stores false under STR_REG_ISCAMERA1,
        // which is read with true as default so an unset value counts as on.
        Switch camera1 = (Switch) ((android.view.ViewGroup) scanSettings.findViewById(R.id.ll_s2i_scan_setting_list)).getChildAt(6);
        assertTrue(camera1.isChecked());
        camera1.performClick();
        assertFalse(GlobInfo.getConfigValue(GlobInfo.STR_REG_ISCAMERA1, true));
    }

    @Test
    public void languageIsStoredAppliedAndTheScreenRestarts() {
        S2iLanguageActivity language = (S2iLanguageActivity) open(steps.settings(), R.id.language);
        language.findViewById(R.id.rb_language_de).performClick();
        // Choosing a language restarts the screen, so waitFor returns a new instance, as
        // assertNotSame checks.
        S2iLanguageActivity restarted = app.waitFor(S2iLanguageActivity.class, 2000);
        assertNotSame(language, restarted);
        assertEquals(GlobInfo.SDK_LANGUAGE_DE, GlobInfo.getConfigValue(GlobInfo.SDK_LANGUAGE, ""));
        // The app's resources are switched to German too, so the restarted screen's text is
        // German.
        assertEquals("de", steps.context.getResources().getConfiguration().locale.getLanguage());
        assertTrue(AppDriver.texts(restarted).contains("Sprache"));

        restarted.findViewById(R.id.rb_language_zh).performClick();
        // Switching back waits for whichever screen comes next, then checks that its label is in
        // Chinese and that SDK_LANGUAGE_CH is stored.
        assertTrue(app.waitUntil(() -> app.current() != restarted, 2000));
        assertTrue(AppDriver.texts(app.current()).contains("语言"));
        assertEquals(GlobInfo.SDK_LANGUAGE_CH, GlobInfo.getConfigValue(GlobInfo.SDK_LANGUAGE, ""));
    }

    @Test
    public void cancellingTheAccountThroughTheWebPageClearsTheLogin() throws Exception {
        // Starts logged in, so the account and safety row is shown.
        S2iSettingActivity settings = steps.loggedIn();
        Activity account = open(settings, R.id.tv_account_and_safety);
        assertEquals("demo", ((TextView) account.findViewById(R.id.tv_username)).getText().toString());
        Activity cancel = open(account, R.id.tv_cancel_account);
        // The cancel page URL carries the stored userId and token plus the username as query
        // parameters.
        assertEquals("https://feedback.vendor.example/cancel_account/index.html?color=2A7DE1&id="
                + GlobInfo.getConfigValue("userId", "") + "&token=" + GlobInfo.getConfigValue(GlobInfo.USER_TOKEN, "")
                + "&username=username:demo", loaded(cancel));
        // The page calls back through a JavaScript interface named cancelResult; the test has no
        // type for it, so onCancelSuccess is found and called by reflection.
        Object bridge = shadowOf((WebView) cancel.findViewById(R.id.wv_web)).getJavascriptInterface("cancelResult");
        bridge.getClass().getMethod("onCancelSuccess").invoke(bridge);
        // Going back after the success returns to settings with auto login turned off and the
        // account row gone.
        cancel.findViewById(R.id.navigation_btn_back).performClick();
        assertTrue(app.waitUntil(() -> app.current() == settings, 3000));
        assertFalse(GlobInfo.getConfigValue(GlobInfo.USER_AUTO_LOGIN, true));
        assertEquals(View.GONE, settings.findViewById(R.id.tv_account_and_safety).getVisibility());
    }

    @Test
    public void contactUsDialsOpensTheWebsiteAndWritesMail() {
        Activity contact = open(steps.settings(), R.id.ContactUs);
        // The phone and email rows start intents, read from the contact screen's started-activity
        // queue, while the website row opens an in-app web page.
        contact.findViewById(R.id.ll_phone).performClick();
        Intent dial = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-1234", dial.getDataString());
        contact.findViewById(R.id.ll_email).performClick();
        assertEquals("mailto:support@selvara.example", shadowOf(contact).getNextStartedActivity().getDataString());
        Activity web = open(contact, R.id.ll_website);
        assertEquals("https://www.selvara.com", loaded(web));
    }

    @Test
    public void protocolShowsThePrivacyPage() {
        Activity protocol = open(steps.settings(), R.id.c_MZSM);
        assertTrue(AppDriver.texts(protocol).contains("Privacy Policy"));
        assertEquals("http://www.scanservice.example/privacy.html",
                shadowOf((WebView) protocol.findViewById(R.id.webview_protocol)).getLastLoadedUrl());
    }

    @Test
    public void licencesListTheAssetAndOpenTheLicencePage() {
        Activity licences = open(steps.settings(), R.id.openLicenses);
        ListView list = licences.findViewById(R.id.openSourceLicenses);
        // Sixteen licence entries; position 4 is ORMLite, whose tap opens the web screen on the
        // ISC licence page.
        assertEquals(16, list.getAdapter().getCount());
        list.performItemClick(list.getChildAt(4), 4, 0);
        Activity web = app.waitFor(S2iWebViewActivity.class, 2000);
        assertTrue(AppDriver.texts(web).contains("ORMLite"));
        assertEquals("https://opensource.org/licenses/ISC", loaded(web));
    }

    @Test
    public void helpOpensTheModeSlideshowsAndTheVideo() {
        Activity help = open(steps.settings(), R.id.help);
        // Each help row opens its slideshow: the macro one shows c_AngleView and the loupe one
        // c_BaseView.
        Activity macro = open(help, R.id.c_Help1);
        assertTrue(AppDriver.texts(macro).contains("Macro mode"));
        assertEquals(View.VISIBLE, macro.findViewById(R.id.c_AngleView).getVisibility());
        close(macro, help);
        Activity loupe = open(help, R.id.c_Help2);
        assertTrue(AppDriver.texts(loupe).contains("Loupe mode"));
        assertEquals(View.VISIBLE, loupe.findViewById(R.id.c_BaseView).getVisibility());
        close(loupe, help);
        Activity video = open(help, R.id.c_Help_video);
        assertEquals(S2iHelpVideoWebActivity.class, video.getClass());
        assertEquals("http://www.scanservice.example/help-video.html", loaded(video));
    }

    @Test
    public void webViewScreenRules() {
        // The URL is given without a scheme and the title as a string resource id.
        Intent intent = new Intent(steps.context, S2iWebViewActivity.class)
                .putExtra("webSiteUrl", "www.scanservice.example/page.html")
                .putExtra("webSiteTitle", R.string.s2i_questionnaire);
        S2iWebViewActivity web = app.start(intent);
        assertTrue(AppDriver.texts(web).contains("Questionnaire"));
        assertEquals("https://www.scanservice.example/page.html", loaded(web));
        WebView view = web.findViewById(R.id.wv_web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // tel links return true and start a dial intent instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(view, "tel:4008001234"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(web).getNextStartedActivity().getAction());
        // Links of other schemes, market here, start a browsable VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=demo"));
        Intent other = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertTrue(other.hasCategory(Intent.CATEGORY_BROWSABLE));
        // http links are also taken by the client, which loads them in the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.scanservice.example/next.html"));
        assertEquals("http://www.scanservice.example/next.html", loaded(web));
        // weixin links are consumed and finish the screen.
        assertTrue(client.shouldOverrideUrlLoading(view, "weixin://wap/miniapp/gh_demo/0/pages/index"));
        assertTrue(web.isFinishing());

        S2iWebViewActivity titled = app.start(new Intent(steps.context, S2iWebViewActivity.class)
                .putExtra("webSiteUrl", "https://www.scanservice.example/x.html")
                .putExtra("webSiteTitle", "A title given as text").putExtra("usetitle", "yes"));
        assertTrue(AppDriver.texts(titled).contains("A title given as text"));
    }

    @Test
    public void serverUrlScreenAddsAndChoosesAnAddressThenInitialises() {
        // Row 7 of the debug scan settings opens the server address list; it greets with a toast
        // reading 3, and adding one address below brings the list to four rows.
        Activity urls = scanSettingsRow(7);
        assertEquals(S2iSettingServerUrlActivity.class, urls.getClass());
        assertEquals("3", ShadowToast.getTextOfLatestToast());
        // The refresh icon in the navigation bar opens the add-address dialog.
        urls.findViewById(R.id.nacigation_img_refrush).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.modify_et_url)).setText("http://svc5.scanservice.example/api/svc");
        add.findViewById(R.id.modify_tip_btn_ok).performClick();
        ListView list = urls.findViewById(R.id.urlistView);
        // A 100 ms run lets the list lay out the added row before its children are counted.
        app.run(100);
        assertEquals(4, list.getChildCount());
        // Cleared so that the non-null check at the end proves choosing an address ran client init
        // again.
        S2iClientManager.mClientInit = null;
        // The row view is built through the adapter at position 3, the address just added, and its
        // itemLinearLayout is clicked.
        list.getAdapter().getView(3, null, list).findViewById(R.id.itemLinearLayout).performClick();
        // Choosing finishes the screen within five seconds after client init against that address,
        // which becomes WEB_URL and is first in the stored address list.
        assertTrue(app.waitUntil(urls::isFinishing, 5000));
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        assertEquals("http://svc5.scanservice.example/api/svc", GlobInfo.getConfigValue("WEB_URL", ""));
        assertEquals("http://svc5.scanservice.example/api/svc", GlobInfo.getServerUrlList().get(0));
        assertTrue(S2iClientManager.mClientInit != null);
    }

    @Test
    public void viewParamsShowsTheServerDetectionParameters() {
        // Row 8 opens the view params screen; its OpenCV text lists the server's detection
        // parameters one per line, starting with min_sharpness and max_reflection.
        Activity params = scanSettingsRow(8);
        assertEquals(S2iViewParamsActivity.class, params.getClass());
        String opencv = ((TextView) params.findViewById(R.id.tv_view_opencv_params_detail)).getText().toString();
        assertTrue(opencv, opencv.startsWith("min_sharpness:200\n max_reflection:50\n"));
    }
}
