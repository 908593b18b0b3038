/*
 * Drives the launcher, privacy and main screens through AppDriver, which brings each started
 * activity to the front and waits in real time for the expected one. Whether launch leads from the
 * splash to the privacy screen or straight to the main screen depends on the GlobInfo flag
 * PRIVACY_AGREE_FIRST, which the privacy screen's Agree button clears. The main-screen test stops
 * System.exit with a temporary security manager so that the double-back exit can be asserted
 * without ending the JVM.
 */
package com.selvara.abclove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.selvara.abclove.activity.AbcWebViewActivity;
import com.selvara.abclove.activity.S2iMainActivity;
import com.selvara.abclove.activity.S2iPrivacyActivity;
import com.selvara.abclove.activity.S2iSplashScreenActivity;
import com.selvara.activity.S2iInitializeActivity;
import com.selvara.util.GlobInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.util.Arrays;
import java.util.Comparator;

/** The shell jobs: launch, the privacy screen, the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {
    private final Application context = ApplicationProvider.getApplicationContext();
    private final AppDriver app = new AppDriver();

    @Test
    public void launchShowsSplashForTwoSecondsThenPrivacyOrAfterAgreeingMain() {
        long start = System.currentTimeMillis();
        assertTrue(app.launch() instanceof S2iSplashScreenActivity);
        app.waitFor(S2iPrivacyActivity.class, 5000);
        // The splash must hold about two seconds; 1900 ms allows for timer and clock granularity
        // in the real-time wait.
        assertTrue(System.currentTimeMillis() - start >= 1900);

        // Clearing the activity stack first makes the second launch begin again from the splash
        // screen.
        app.closeAll();
        // With the flag false the splash goes straight to the main screen, skipping privacy.
        GlobInfo.setConfigValue(GlobInfo.PRIVACY_AGREE_FIRST, false);
        app.launch();
        app.waitFor(S2iMainActivity.class, 5000);
    }

    @Test
    public void privacyLinksOpenTheConfiguredPagesCancelTipsAgreeOpensMain() {
        S2iPrivacyActivity privacy = app.start(new Intent(context, S2iPrivacyActivity.class));
        TextView bottom = privacy.findViewById(R.id.tv_privacy_bottom_text);
        Spanned text = (Spanned) bottom.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Spans come back in no guaranteed order; sorting by start offset makes index 0 the first
        // link in the text, matching the expected table.
        Arrays.sort(links, Comparator.comparingInt(text::getSpanStart));
        String[][] expected = {{"Privacy Policy", "http://www.scanservice.example/privacy.html"},
                {"User Agreement", "http://www.scanservice.example/agreement.html"}};
        for (int i = 0; i < 2; i++) {
            links[i].onClick(bottom);
            AbcWebViewActivity web = app.waitFor(AbcWebViewActivity.class, 2000);
            assertTrue(AppDriver.texts(web).contains(expected[i][0]));
            assertEquals(expected[i][1], shadowOf((WebView) web.findViewById(R.id.wv_web)).getLastLoadedUrl());
            // Back must return to the privacy screen before the next link is clicked, or the wait
            // for the web view would see the old one.
            web.findViewById(R.id.navigation_btn_back).performClick();
            app.waitFor(S2iPrivacyActivity.class, 2000);
        }

        privacy.findViewById(R.id.btn_privacy_cancel).performClick();
        AlertDialog tip = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        assertEquals(privacy.getString(R.string.s2i_privacy_tip),
                ((TextView) tip.findViewById(android.R.id.message)).getText().toString());
        // The tip's positive button leaves the flag true, so the user still counts as not having
        // agreed.
        tip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(GlobInfo.getConfigValue(GlobInfo.PRIVACY_AGREE_FIRST, true));

        privacy.findViewById(R.id.btn_privacy_agree).performClick();
        app.waitFor(S2iMainActivity.class, 2000);
        // Agreeing stores false, which is what lets later launches skip this screen.
        assertFalse(GlobInfo.getConfigValue(GlobInfo.PRIVACY_AGREE_FIRST, true));
    }

    @Test
    public void mainScanOpensClientInitAndTwoKeyPressesExit() {
        AppDriver.startServer();
        S2iMainActivity main = app.start(new Intent(context, S2iMainActivity.class));
        main.findViewById(R.id.scanCodeBtn).performClick();
        // Backing out of the init screen must land on the same main instance, whose key handling
        // is tested next.
        app.waitFor(S2iInitializeActivity.class, 2000).onBackPressed();
        app.waitFor(S2iMainActivity.class, 2000);

        // Only back counts toward the exit: a volume key keeps its own handling.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertNotEquals(main.getString(R.string.s2i_msg_exit), ShadowToast.getTextOfLatestToast());
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.s2i_msg_exit), ShadowToast.getTextOfLatestToast());
        // Kept so the finally block can put back whatever manager was installed before.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Turning System.exit into an exception carrying the status lets the test check it
                // asked for status 0.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            // Reached only if the second back press within the exit window does not call
            // System.exit.
            fail("the second press within 2 s ends the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
    }
}
