/*
 * Drives the face check end to end under Robolectric. Each test calls steps.registered(), opens
 * the face validation screen for one code, and waits until a FACE_AUTH value starting with "face."
 * is stored before tapping through to the capture screen. ShadowPictureCamera.scene is static
 * state shared with the camera shadow, so it is set before every shutter tap. The matching case
 * must reach the identity card screen. The other case reads error dialog titles through capture(),
 * then holds AsyncTask work so it can leave while detection is still pending.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.S2i.s2i.R;
import com.selvara.abclove.AppDriver;
import com.selvara.shadows.ShadowFaceDetector;
import com.selvara.shadows.ShadowPictureCamera;
import com.selvara.util.GlobInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** The face check a face code opens: token, capture, detection, match. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp", shadows = {ShadowPictureCamera.class, ShadowFaceDetector.class})
public class FaceJobsTest {
    // app is taken from steps, so the test and ResultSteps drive one and the same AppDriver.
    private final ResultSteps steps = new ResultSteps();
    private final AppDriver app = steps.app;
    /** The face the stand-in face service holds for the code's face token. */
    private final Bitmap registered = BitmapFactory.decodeFile("stubs/stubserver/face-0001.png");

    @Before
    public void backCamera() {
        // Runs before each test: camera 0 is registered as back-facing with a 90-degree
        // orientation and CAMERA is granted, so the capture screen finds a camera and already
        // holds the permission.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void matchingFaceOpensIdentityCard() {
        steps.registered();
        // The registered face is scaled to fill the whole 480x480 scene, unlike the other test,
        // where the same face covers only 200x200 in a corner.
        ShadowPictureCamera.scene = Bitmap.createScaledBitmap(registered, 480, 480, true);
        steps.open(S2iFaceValidateActivity.class, "0011000010040004");
        // Up to 5000 ms for the token to be stored; the card later expects "face_token:face-0001",
        // the token this image belongs to.
        assertTrue(app.waitUntil(() -> GlobInfo.getConfigValue("FACE_AUTH", "").startsWith("face."), 5000));
        // Turned (recreated) before the tap: the check keeps its code.
        S2iFaceValidateActivity validate = app.recreate();
        validate.findViewById(R.id.face_image_validate).performClick();
        S2iFaceRecognizationActivity capture = app.waitFor(S2iFaceRecognizationActivity.class, 3000);
        // Lets 300 ms of scheduled work run so the capture screen is settled before its snapshot.
        app.run(300);
        AppDriver.snapshot(capture, "job-face-capture");
        capture.findViewById(R.id.tv_takepic).performClick();
        // The 10 s allows for capture, detection and the match to finish before the card screen
        // opens.
        S2iNewDecIdentityCardActivity card = app.waitFor(S2iNewDecIdentityCardActivity.class, 10000);
        AppDriver.snapshot(card, "job-face-identity-card");
        // The card's texts serve as the failure message, so a miss prints everything the card
        // shows.
        assertTrue(AppDriver.texts(card).toString(), AppDriver.texts(card).containsAll(List.of("Li Si face_token:face-0001", "Demo Bureau")));
    }

    /**
     * Another face (the check's face small in a corner) does not pass the match, and a photo
     * with no face is not sent: each ends in its error dialog, whose button returns to the check.
     */
    @Test
    public void otherFaceOrNoFaceEndsInErrorDialog() {
        steps.registered();
        S2iFaceValidateActivity validate = steps.open(S2iFaceValidateActivity.class, "0011000010040004");
        assertTrue(app.waitUntil(() -> GlobInfo.getConfigValue("FACE_AUTH", "").startsWith("face."), 5000));
        // A dark 480x480 frame with the registered face drawn at 200x200 in the top-left corner: a
        // face is present but it should not match.
        Bitmap other = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        other.eraseColor(Color.rgb(30, 30, 30));
        new Canvas(other).drawBitmap(Bitmap.createScaledBitmap(registered, 200, 200, true), 0, 0, null);
        // A plain grey frame with nothing drawn on it, expected to end in "No face found".
        Bitmap wall = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        wall.eraseColor(Color.rgb(120, 120, 120));

        // Order matters: each capture() call ends back on the same validate screen, so the second
        // call starts from there.
        assertEquals("Face check failed", capture(validate, other));
        assertEquals("No face found", capture(validate, wall));

        // Left while the detection runs: no dialog for the gone screen.
        List<Runnable> detections = new ArrayList<>();
        // AsyncTask work is queued into detections instead of running, which holds the detection
        // started by the shutter tap until after the screen is left.
        ShadowPausedAsyncTask.overrideExecutor(detections::add);
        ShadowPictureCamera.scene = wall;
        validate.findViewById(R.id.face_image_validate).performClick();
        app.waitFor(S2iFaceRecognizationActivity.class, 3000).findViewById(R.id.tv_takepic).performClick();
        app.waitFor(S2iFaceExecuteActivity.class, 3000);
        // If the held detection showed a dialog for the gone screen, getLatestDialog would change
        // and the final assertEquals would fail.
        Dialog before = ShadowDialog.getLatestDialog();
        steps.back();
        // The override is cleared before the held detections run and 300 ms of looper time passes.
        ShadowPausedAsyncTask.overrideExecutor(null);
        detections.forEach(Runnable::run);
        app.run(300);
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    /** Takes a picture of the scene from the check and returns the error dialog's title, back on the check. */
    private String capture(S2iFaceValidateActivity validate, Bitmap scene) {
        ShadowPictureCamera.scene = scene;
        validate.findViewById(R.id.face_image_validate).performClick();
        app.waitFor(S2iFaceRecognizationActivity.class, 3000).findViewById(R.id.tv_takepic).performClick();
        S2iFaceExecuteActivity execute = app.waitFor(S2iFaceExecuteActivity.class, 3000);
        // Up to 10 s for a dialog that is actually showing; the title is read from that dialog
        // before its OK button leads back to the validate screen.
        app.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String title = ((TextView) dialog.findViewById(R.id.location_tip_tv_title)).getText().toString();
        dialog.findViewById(R.id.grain_tip_btn_ok).performClick();
        app.waitFor(S2iFaceValidateActivity.class, 3000);
        return title;
    }
}
