/*
 * Checks the camera screen's scan-mode rules through a ScanJobsTest instance that owns the app
 * driver and the helpers for opening the camera, swiping, tapping and reading private fields. Each
 * test starts with that instance's setUp and ends with its tearDown, so the stub server's software
 * fields, config values and open screens are whatever those two leave. Software fields are
 * replaced through the "stubserver.software" system property before client init runs. The models
 * helper turns the camera's private scanModes list into its ScanModel values, which the list
 * assertions compare.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import com.S2i.s2i.R;
import com.selvara.abclove.AppDriver;
import com.selvara.activity.ScanMode.BaseScanMode;
import com.selvara.activity.ScanMode.BaseScanMode.ScanModel;
import com.selvara.main.S2iClientManager;
import com.selvara.s2idetect.SlaviDetectResult;
import com.selvara.s2idetect.SlaviDetectState.DetectState;
import com.selvara.util.Constants;
import com.selvara.util.GlobInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the scanning jobs rest on: the mode list the server's shooting modes give, the modes
 * found again by id, a tap on the mode indicator, the hint a detect state gives, and the retry
 * limit of the permission prompt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanModeRulesTest {
    /**
     * Helper that this class's setUp and tearDown forward to; its driver, app and static helpers
     * do the work in every test.
     */
    final ScanJobsTest scan = new ScanJobsTest();

    @Before
    public void setUp() {
        scan.setUp();
    }

    @After
    public void tearDown() {
        scan.tearDown();
    }

    @Test
    public void serverModesAreSortedByIdUnknownIdsSkippedAndMacroIsTheFallback() throws Exception {
        // Ids 9, 4 and 3 come out of order; the expected list of QR code then S2I seal code shows
        // the modes are sorted by id, and id 4 is left out.
        System.setProperty("stubserver.software", "{\"shootingModes\": [{\"id\": 9, \"name\": \"Seal\"}, {\"id\": 4, \"name\": \"USB\"}, {\"id\": 3, \"name\": \"QR\"}]}");
        // Client init is run again so the camera screen opened next reads the shooting modes just
        // set.
        scan.clientInit();
        // The remembered mode is not offered: the macro default is not either, so the first one.
        GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, ScanModel.ENUM_SCAN_STATE_LUPE.toString());
        S2iCameraActivity camera = scan.openCamera();
        assertEquals(Arrays.asList(ScanModel.ENUM_SCAN_STATE_QRCODE, ScanModel.ENUM_SCAN_STATE_S2I_SEAL_CODE), models(camera));
        assertEquals(ScanModel.ENUM_SCAN_STATE_QRCODE, ScanJobsTest.mode(camera).getScanModel());
        // Closing everything makes the next openCamera build a fresh screen from the second mode
        // list.
        scan.driver.closeAll();

        System.setProperty("stubserver.software", "{\"shootingModes\": [{\"id\": 4, \"name\": \"USB\"}]}");
        scan.clientInit();
        camera = scan.openCamera();
        // With only id 4 given, which maps to no mode, the list falls back to macro alone.
        assertEquals(Arrays.asList(ScanModel.ENUM_SCAN_STATE_MACRO), models(camera));
        View indicator = ScanJobsTest.field(camera, "rootView");
        // With a single mode the rootView indicator is hidden.
        assertEquals(View.INVISIBLE, indicator.getVisibility());
    }

    @Test
    public void modesAreFoundAgainByTheirIdWhenTheListIsRebuilt() throws Exception {
        S2iCameraActivity camera = scan.openCamera();
        // Copied because the screen may rebuild the list it holds; the copy keeps the instances
        // from before the reload.
        List<BaseScanMode> before = new ArrayList<>(ScanJobsTest.<List<BaseScanMode>>field(camera, "scanModes"));
        // Seven modes come from the stub server's default software fields.
        assertEquals(7, before.size());
        // Cleared so that the wait below can tell when the reload has finished a new client init.
        S2iClientManager.mClientInit = null;
        // The refresh button's action re-runs client init, which rebuilds the list from the ids.
        camera.reloadClientConfig();
        // Waits up to eight seconds for the new client init, then runs the driver 300 ms more so
        // the camera screen can rebuild its list.
        scan.driver.waitUntil(() -> S2iClientManager.mClientInit != null, 8000);
        scan.driver.run(300);
        List<BaseScanMode> after = ScanJobsTest.field(camera, "scanModes");
        // Each position must hold the very same object, not just an equal one, so a rebuild reuses
        // the existing mode whose id matches.
        for (int i = 0; i < before.size(); i++) {
            assertSame(before.get(i).getScanModel().toString(), before.get(i), after.get(i));
        }
    }

    /** From Loupe, Doc and S2i QR a tap on a neighbour's label picks that mode (swipes go on). */
    @Test
    public void tapOnANeighbourLabelOfTheIndicatorPicksThatMode() throws Exception {
        GlobInfo.setConfigValue(Constants.ZOOM_MODE_KEY, ScanModel.ENUM_SCAN_STATE_LUPE.toString());
        S2iCameraActivity camera = scan.openCamera();
        List<ScanModel> models = models(camera);
        // The viewRoot view takes the swipes and taps; modeViewPager's children are the labels,
        // indexed in the same order as the mode list.
        View indicator = ScanJobsTest.field(camera, "viewRoot");
        android.view.ViewGroup labels = ScanJobsTest.field(camera, "modeViewPager");
        ScanModel[] from = {ScanModel.ENUM_SCAN_STATE_LUPE, ScanModel.ENUM_SCAN_STATE_DOC, ScanModel.ENUM_SCAN_STATE_S2I_QRCODE};
        // For each mode both neighbours are tried: the label one before it and the one after it in
        // list order.
        for (ScanModel mode : from) {
            for (int step : new int[]{-1, 1}) {
                // Swipes until the mode is current again, because the previous tap moved away from
                // it, giving up after as many swipes as there are modes.
                for (int i = 0; i < models.size() && ScanJobsTest.mode(camera).getScanModel() != mode; i++) {
                    scan.swipe(indicator, -80);
                }
                View label = labels.getChildAt(models.indexOf(mode) + step);
                int[] at = new int[2];
                label.getLocationOnScreen(at);
                // Taps at the horizontal centre of the neighbour's label; a label at x 300 that is
                // 120 wide gets a tap at 360.
                scan.tap(indicator, at[0] + label.getWidth() / 2f);
                assertEquals(mode + " " + step, models.get(models.indexOf(mode) + step), ScanJobsTest.mode(camera).getScanModel());
            }
        }
    }

    @Test
    public void detectStateGivesItsHint() throws Exception {
        S2iCameraActivity camera = scan.openCamera();
        BaseScanMode macro = ScanJobsTest.mode(camera);
        // Each row pairs a detect state with the string resource id of the hint it must bring up.
        Object[][] cases = {
                {DetectState.ENUM_DETECT_SIZE_TOO_SMALL, R.string.s2i_assis_info_close},
                {DetectState.ENUM_DETECT_INVALID_CODE, R.string.s2i_msg_help_invalid_code_tip},
                {DetectState.ENUM_DETECT_UNSHARP, R.string.s2i_msg_help_blur_tip},
                {DetectState.ENUM_DETECT_REFLECTION, R.string.s2i_msg_help_reflection},
                {DetectState.ENUM_DETECT_S2I_TOO_DARK, R.string.s2i_msg_help_dark_tip},
                {DetectState.ENUM_DETECT_S2I_TOO_BRIGHT, R.string.s2i_msg_help_light_tip},
                {DetectState.ENUM_DETECT_ROTATE, R.string.s2i_msg_help_image_rotate_tip}};
        for (Object[] c : cases) {
            SlaviDetectResult result = new SlaviDetectResult();
            result.detectState = ((DetectState) c[0]).ordinal();
            // A hint shows once its state was reported as often as its model asks.
            for (int i = 0; i < 30 && !AppDriver.texts(camera).contains(camera.getString((Integer) c[1])); i++) {
                // At most 30 reports; the loop stops as soon as the hint's text is on screen.
                macro.onDetectNoResult(result);
            }
            assertTrue(c[0].toString(), AppDriver.texts(camera).contains(camera.getString((Integer) c[1])));
            // The hint goes after a second, and the next help may come.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
    }

    @Test
    public void cameraPermissionIsAskedTwiceThenTheTipShowsAndWithin48HoursOnlyTheTipUntilGrantedInSettings() throws Exception {
        // The camera permission starts denied, and the package manager reports that a rationale
        // should be shown for it.
        shadowOf(scan.app).denyPermissions(Manifest.permission.CAMERA);
        shadowOf(scan.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        S2iCameraActivity camera = scan.openCamera();
        String tip = camera.getString(R.string.s2i_permission_camera_android);
        // After the first refusal the screen asks for the camera again, and the tip is not yet
        // shown.
        ScanJobsTest.answerPermission(camera, Manifest.permission.CAMERA, false);
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(!AppDriver.texts(camera).contains(tip));
        // Kept to prove that the second refusal brings no third request.
        Object secondPrompt = shadowOf(camera).getLastRequestedPermission();
        ScanJobsTest.answerPermission(camera, Manifest.permission.CAMERA, false);
        assertSame(secondPrompt, shadowOf(camera).getLastRequestedPermission());
        assertTrue(AppDriver.texts(camera).contains(tip));
        // A new camera screen shows the refusals are remembered beyond the screen: the tip comes
        // at once and no request is made.
        scan.driver.closeAll();

        camera = scan.openCamera();
        assertTrue(AppDriver.texts(camera).contains(tip));
        assertEquals(null, shadowOf(camera).getLastRequestedPermission());

        // The tip's button opens the app's system settings; granted there, back: the preview.
        camera.findViewById(R.id.location_tip_btn_ok).performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(camera).getNextStartedActivity().getAction());
        shadowOf(scan.app).grantPermissions(Manifest.permission.CAMERA);
        // Going away and back is what lets the screen see the grant; the 300 ms run gives the
        // camera time to open.
        scan.driver.awayAndBack();
        scan.driver.run(300);
        assertTrue(!AppDriver.texts(camera).contains(tip));
        assertTrue(ScanJobsTest.camera(camera) != null);
        // Feeding the WINE image, with the 0.75 argument, ends on the decode success screen, so
        // scanning works after the grant.
        assertTrue(scan.feed(ScanJobsTest.WINE, 0.75f) instanceof S2iDecodeSuccessActivity);
    }

    /**
     * Maps the camera's private scanModes list, in its order, to each mode's ScanModel.
     */
    static List<ScanModel> models(S2iCameraActivity camera) throws Exception {
        List<ScanModel> models = new ArrayList<>();
        for (BaseScanMode mode : ScanJobsTest.<List<BaseScanMode>>field(camera, "scanModes")) {
            models.add(mode.getScanModel());
        }
        return models;
    }
}
