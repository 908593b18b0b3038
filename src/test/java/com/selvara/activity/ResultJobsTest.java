/*
 * Robolectric tests that open each result screen with the sticky EventBus messages and extras the
 * camera screen would supply, then check its texts, pictures and the screens or intents its
 * buttons start. Each test first calls ResultSteps.registered, which starts the server, clears
 * sticky events and waits for the app's client init. ResultSteps.decode or decodeDocument then
 * fetch a real server answer for a generated QR or noise picture, and startResult posts the
 * messages before launching the screen. Navigation goes through AppDriver: waitFor returns once a
 * screen of the class is in front, and steps.back finishes the front screen and returns the one
 * below, so tests chain screens in order.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.test.core.app.ApplicationProvider;

import com.S2i.s2i.R;
import com.github.barteksc.pdfviewer.PDFView;
import com.selvara.abclove.AppDriver;
import com.selvara.eventbus.message.DocResultMessage;
import com.selvara.main.SelvaRaModule;
import com.selvara.net.DocumentDetailRequest;
import com.selvara.okhttp.android.base.model.DocumentDetail;
import com.selvara.okhttp.base.HttpClientCallback;
import com.selvara.okhttp.nanogrid.model.DatagridDecoder;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/** The result screens a decode answer opens, from the screen each job starts at. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
public class ResultJobsTest {
    /**
     * Shared step helper; its lastRequest is set by decode and decodeDocument and read by
     * docMessage and detectMessage, so a decode must come before either builder.
     */
    private final ResultSteps steps = new ResultSteps();
    /**
     * The helper's own driver, so screens it starts and screens waited on here are tracked in one
     * place.
     */
    private final AppDriver app = steps.app;

    /**
     * Walks the wine code's success screen: sections, spoken text, then each button's target, with
     * steps.back after each so the next click lands on the success screen again.
     */
    @Test
    public void decodeSuccessShowsSectionsSpeaksAndOpensEachButton() {
        steps.registered();
        // The stored role is set before the screen opens;
        // bigDataOnlyForRolesOtherThanNoneEightAndNine shows the success screen's rows depend on
        // it.
        GlobInfo.setConfigValue(GlobInfo.USER_ROLE, 2);
        // Makes the shadow speech engine report Chinese as available, so a language check against
        // it does not fail.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        S2iDecodeSuccessActivity success = steps.open(S2iDecodeSuccessActivity.class, "0011000010010001");
        AppDriver.snapshot(success, "job-decode-success");
        // containsAll tolerates other texts and any order; the message prints the whole list when
        // it fails.
        List<String> texts = AppDriver.texts(success);
        assertTrue(texts.toString(), texts.containsAll(List.of("Verification on the blockchain", "First query",
                "System information", "Genuine", "Authentication", "0011000010010001", "Demo Winery",
                "Encrypted information", "Cabernet Sauvignon, vintage 2019", "About the wine")));
        // English has no product voice: the decoded data is spoken.
        ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The shadow engine does not call its init listener by itself, so the test reports
        // SUCCESS; the screen speaks only after this, which is why the spoken text is read
        // afterwards.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Cabernet Sauvignon, vintage 2019", speech.getLastSpokenText());

        ResultSteps.click(success, "About the wine");
        // The web screen is checked through the URL extra it was started with, not through a
        // loaded page.
        assertEquals("http://www.scanservice.example/wine.html",
                app.waitFor(S2iWebViewActivity.class, 3000).getIntent().getStringExtra("webSiteUrl"));
        steps.back();
        ResultSteps.click(success, "Open");
        assertEquals("http://www.scanservice.example/lottery/0011000010010001",
                app.waitFor(S2iWebViewActivity.class, 3000).getIntent().getStringExtra("webSiteUrl"));
        steps.back();
        // The arrow button opens the map screen; waitFor fails if it is not in front within 3 s.
        ResultSteps.click(success, "➤");
        app.waitFor(S2iIMapActivity.class, 3000);
        steps.back();
        ResultSteps.click(success, "Scan records");
        S2iDecTraceScanHistoryActivity history = app.waitFor(S2iDecTraceScanHistoryActivity.class, 3000);
        // Scan records arrive from the server after the history screen opens, so the test polls
        // for a visible record number; waitUntil returns false on timeout, which fails the
        // assertion.
        assertTrue(app.waitUntil(() -> !ResultSteps.views(history, R.id.tv_trace_record_adapter_number).isEmpty(), 5000));
        steps.back();
        // The blockchain number shown here is kept to prove the chain screen shows the same value.
        String hash = ((TextView) ResultSteps.views(success, R.id.tv_dec_trace_blockchain_number).get(0)).getText().toString();
        ResultSteps.views(success, R.id.v_chain_background).get(0).performClick();
        S2iTraceBlockChainActivity chain = app.waitFor(S2iTraceBlockChainActivity.class, 3000);
        assertTrue(AppDriver.texts(chain).toString(), AppDriver.texts(chain).contains(hash));
        // Recreating the chain screen, as a configuration change would, must keep the hash;
        // recreate returns the new instance.
        chain = app.recreate();
        assertTrue(AppDriver.texts(chain).toString(), AppDriver.texts(chain).contains(hash));
        steps.back();
        // The chart URL ends in a time query that changes per run, so only the serial and the
        // start of the query are matched.
        ResultSteps.views(success, R.id.s2i_view_chart_button_background).get(0).performClick();
        assertTrue(app.waitFor(S2iWebViewActivity.class, 3000).getIntent().getStringExtra("webSiteUrl")
                .contains("/0011000010010001?time="));
    }

    @Test
    public void decodeFailureShowsCaptureRetriesAndOpensFeedbackWithFileChooser() {
        steps.registered();
        // noiseImage uses a Random seeded with 7, so every run sends the same codeless picture.
        String image = ResultSteps.noiseImage();
        // decode throws unless the server answers with a response model, so a codeless picture
        // still yields one; its id is reused in the feedback URL.
        NanogridDecodersResponseModel response = steps.decode(image);
        // Only the DecodeBaseMessage is posted sticky, with no extras beyond the capture ones
        // startResult always puts.
        S2iDecodeFailureActivity failure = steps.startResult(S2iDecodeFailureActivity.class, null,
                ResultSteps.baseMessage(response, image));
        // Half a second of driver time lets the screen read the sticky message and show its
        // picture before the snapshot.
        app.run(500);
        AppDriver.snapshot(failure, "job-decode-failure");
        assertTrue(AppDriver.texts(failure).containsAll(List.of("Not recognised", "Complaints and feedback", "Scan again")));
        // The captured picture is shown as a rounded drawable, not the layout's own image.
        assertTrue(((ImageView) failure.findViewById(R.id.iv_dec_current_icon)).getDrawable() instanceof RoundedBitmapDrawable);

        ResultSteps.click(failure, "Complaints and feedback");
        FeedbackWebActivity feedback = app.waitFor(FeedbackWebActivity.class, 3000);
        WebView web = feedback.findViewById(R.id.wv_web);
        // The feedback page is loaded with this answer's decode id appended as decodeId.
        assertEquals("http://www.scanservice.example/feedback.html?decodeId=" + response.getId(), shadowOf(web).getLastLoadedUrl());
        List<Uri[]> chosen = new ArrayList<>();
        // Calls the page's file chooser as the WebView would; the ValueCallback collects the Uri
        // arrays it is handed, and null stands for the chooser parameters.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, chosen::add, null);
        // The chooser answers with a camera capture started for result, taken here from the
        // shadow's queue.
        ShadowActivity.IntentForResult capture = shadowOf(feedback).getNextStartedActivityForResult();
        Uri photo = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals("content://com.selvara.abclove.fileprovider/pictures/feedback.jpg", photo.toString());
        // RESULT_OK with null data: the page must receive the Uri put as EXTRA_OUTPUT, since no
        // data intent comes back.
        shadowOf(feedback).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(photo, chosen.get(0)[0]);

        // Finishing the feedback screen brings the failure screen back to the front.
        assertEquals(failure, steps.back());
        ResultSteps.click(failure, "Scan again");
        // Scan again finishes the failure screen rather than starting another.
        assertTrue(failure.isFinishing());
    }

    @Test
    public void identityCardAndNameCard() {
        steps.registered();
        // open posts a DetectResultMessage before the DecodeBaseMessage for every screen other
        // than the decode success screen.
        S2iNewDecIdentityCardActivity identity = steps.open(S2iNewDecIdentityCardActivity.class, "0011000010020002");
        AppDriver.snapshot(identity, "job-identity-card");
        assertTrue(AppDriver.texts(identity).containsAll(List.of("Identity card",
                "Name: Zhang San; Born: 1990-01-01; Address: 1 Demo Road", "0011000010020002", "Demo Bureau")));
        steps.back();

        S2iNewNameCardActivity card = steps.open(S2iNewNameCardActivity.class, "0011000010030003");
        AppDriver.snapshot(card, "job-name-card");
        // assertEquals on the whole list fixes the order and rules out any other visible text on
        // the card.
        assertEquals(List.of("Anti-counterfeit name card", "张三", "ZHANGSAN", "Company", "Demo Co.", "Phone",
                "13800000001", "E-mail", "zhangsan@mail.example"), AppDriver.texts(card));
        List<View> buttons = ResultSteps.views(card, R.id.iv_card_button);
        // getNextStartedActivity removes each intent from the queue, so the second check sees only
        // the mail intent.
        buttons.get(0).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());
        buttons.get(1).performClick();
        assertEquals("mailto:zhangsan@mail.example", shadowOf(card).getNextStartedActivity().getDataString());
    }

    @Test
    public void documentAndGuomiSuccessAndDocumentFailure() {
        steps.registered();
        String image = ResultSteps.codeImage("0011000010010001");
        // decodeDocument returns the decoder on success and an Integer code on failure, hence the
        // cast.
        DatagridDecoder document = (DatagridDecoder) steps.decodeDocument(image);
        // docMessage copies the decoder's fields as the camera screen would, including decodeInfo
        // as imageQuality_nanoCount.
        S2iDocSuccessActivity success = steps.startResult(S2iDocSuccessActivity.class, null, steps.docMessage(document, image));
        AppDriver.snapshot(success, "job-doc-success");
        assertTrue(AppDriver.texts(success).toString(), AppDriver.texts(success).containsAll(List.of("解码区块链信息",
                "0011000010010001", "Demo Winery", "Cabernet Sauvignon, vintage 2019")));
        steps.back();

        image = ResultSteps.codeImage("0011000010070007");
        DatagridDecoder certified = (DatagridDecoder) steps.decodeDocument(image);
        S2iGuomiSuccessActivity guomi = steps.startResult(S2iGuomiSuccessActivity.class, null, steps.docMessage(certified, image));
        AppDriver.snapshot(guomi, "job-guomi-success");
        assertTrue(AppDriver.texts(guomi).toString(), AppDriver.texts(guomi).containsAll(List.of("数字签名", "成功",
                "Demo CA", "CERT-0007", "Certificate of origin No. 7")));
        steps.back();

        image = ResultSteps.noiseImage();
        // For the codeless picture the datagrid decode fails and decodeDocument returns the
        // failure code, compared here as a boxed Integer.
        assertEquals(525, steps.decodeDocument(image));
        // The guomi step left its DocResultMessage sticky; removing it leaves the failure screen
        // only the intent extras below.
        EventBus.getDefault().removeStickyEvent(DocResultMessage.class);
        // decodeInfo follows docMessage's imageQuality_nanoCount form, so 0_0 is zero quality and
        // zero count; detectResult is empty because no detection ran.
        Intent extras = new Intent().putExtra("base64String", image).putExtra("detectResult", "")
                .putExtra("decodeInfo", "0_0");
        S2iDocFailureActivity failure = steps.startResult(S2iDocFailureActivity.class, extras);
        // Time for the screen to decode the Base64 extra into its icon.
        app.run(300);
        AppDriver.snapshot(failure, "job-doc-failure");
        // sameAs compares size and pixels, so the icon must hold exactly the picture from the
        // extra, unscaled.
        assertTrue(ImageUtil.stringToBitmap(image).sameAs(((RoundedBitmapDrawable) ((ImageView)
                failure.findViewById(R.id.iv_dec_current_icon)).getDrawable()).getBitmap()));
    }

    /** A picture handed to the app by intent: a code opens the success screen, no code the failure screen. */
    @Test
    public void loadedImageIsDetectedAndDecoded() throws Exception {
        steps.registered();
        // load writes the picture to a cache file and opens the display screen on its file Uri.
        S2iDisplayActivity display = load(ResultSteps.codeImage("0011000010010001"));
        AppDriver.snapshot(display, "job-load-image");
        // The capture control sends the detected picture to decode; 10 s covers detection, the
        // server round trip and the screen change.
        display.findViewById(R.id.capture_rlayout_pai).performClick();
        S2iDecodeSuccessActivity success = app.waitFor(S2iDecodeSuccessActivity.class, 10000);
        assertTrue(AppDriver.texts(success).contains("0011000010010001"));

        load(ResultSteps.noiseImage()).findViewById(R.id.capture_rlayout_pai).performClick();
        app.waitFor(S2iDecodeFailureActivity.class, 10000);

        // A file that is no picture: nothing to detect or capture, the screen closes.
        assertTrue(load(Base64.encodeToString("no picture".getBytes(), Base64.DEFAULT)).isFinishing());
    }

    /** A tap on capture before the picture's detection has finished sends nothing; after it, the code decodes. */
    @Test
    public void captureWaitsForTheDetection() throws Exception {
        steps.registered();
        // Detection runs as an AsyncTask; with the executor replaced by the list's add, each task
        // is queued and held until the test runs it.
        List<Runnable> detections = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(detections::add);
        S2iDisplayActivity display = load(ResultSteps.codeImage("0011000010010001"));
        View capture = display.findViewById(R.id.capture_rlayout_pai);
        // Dialog count before the tap, to show the held tap opens no dialog either.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Touch events rather than performClick, so the view's touch handling sees a down and an
        // up.
        tap(capture);
        app.run(300);
        assertEquals(display, app.current());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The default executor is restored before the held tasks run, so any task they start runs
        // normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        detections.forEach(Runnable::run);
        // Lets the finished detection post its result to the main thread before the second tap.
        app.run(300);
        tap(capture);
        app.waitFor(S2iDecodeSuccessActivity.class, 10000);
    }

    /**
     * Down and up at point (1, 1) with event times 0 and no meta state: an immediate tap near the
     * view's top-left corner.
     */
    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private S2iDisplayActivity load(String jpeg) throws Exception {
        // A temporary .jpg in the app's cache directory, so the screen reads the picture through a
        // file Uri.
        File photo = File.createTempFile("photo", ".jpg", ApplicationProvider.getApplicationContext().getCacheDir());
        // The Base64 text is stored as raw bytes; in the no-picture case these bytes are plain
        // text and no image decodes from them.
        Files.write(photo.toPath(), Base64.decode(jpeg, Base64.DEFAULT));
        // The FROMLOAD view state tells the display screen the picture came by intent, not from
        // the camera.
        Intent load = new Intent(ApplicationProvider.getApplicationContext(), S2iDisplayActivity.class)
                .setData(Uri.fromFile(photo))
                .putExtra(S2iCameraActivity.viewStateKey, S2iDisplayActivity.CameraViewState.CAMERAVIEWSTATE_FROMLOAD);
        S2iDisplayActivity display = app.start(load);
        // One second of driver time for loading and detection; the screen is returned even if it
        // is finishing.
        app.run(1000);
        return display;
    }

    /** Big data rows are for signed-in roles other than 0 (none), 8 and 9. */
    @Test
    public void bigDataOnlyForRolesOtherThanNoneEightAndNine() {
        steps.registered();
        // Role 4 is the only one expected to show the rows and runs last; the screen is closed
        // after each role so the next one opens fresh.
        for (int role : new int[]{0, 8, 9, 4}) {
            GlobInfo.setConfigValue(GlobInfo.USER_ROLE, role);
            S2iDecodeSuccessActivity success = steps.open(S2iDecodeSuccessActivity.class, "0011000010010001");
            assertEquals("role " + role, role == 4, AppDriver.texts(success).contains("Big data"));
            steps.back();
        }
    }

    /**
     * Of three result screens in a row one offers the questionnaire; once opened (the feedback
     * page) it is not offered again.
     */
    @Test
    public void questionnaireOfferedOnEveryThirdResultUntilOpened() {
        steps.registered();
        String image = ResultSteps.noiseImage();
        NanogridDecodersResponseModel response = steps.decode(image);
        // Screens that show the questionnaire button stay open; the others are closed at once.
        List<S2iDecodeFailureActivity> offering = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            S2iDecodeFailureActivity failure = steps.startResult(S2iDecodeFailureActivity.class, null,
                    ResultSteps.baseMessage(response, image));
            // isShown is true only if the button and all its ancestors are visible.
            if (failure.findViewById(R.id.base_dec_questionnaire).isShown()) {
                offering.add(failure);
            } else {
                steps.back();
            }
        }
        assertEquals(1, offering.size());
        offering.get(0).findViewById(R.id.base_dec_questionnaire).performClick();
        assertEquals("http://www.scanservice.example/feedback.html",
                app.waitFor(S2iWebViewActivity.class, 3000).getIntent().getStringExtra("webSiteUrl"));
        // The first back closes the web page, the second the failure screen that offered the
        // questionnaire.
        steps.back();
        steps.back();
        // After the questionnaire was opened, three more result screens must all hide it.
        for (int i = 0; i < 3; i++) {
            S2iDecodeFailureActivity failure = steps.startResult(S2iDecodeFailureActivity.class, null,
                    ResultSteps.baseMessage(response, image));
            assertFalse(failure.findViewById(R.id.base_dec_questionnaire).isShown());
            steps.back();
        }
    }

    /** In Chinese the product names a voice: it is downloaded from the server and played. */
    @Test
    public void productVoiceIsDownloadedAndPlayed() {
        // Collects each shadow player the app creates; registered before the screen exists so the
        // first player is caught.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        File voice = new File(ApplicationProvider.getApplicationContext().getFilesDir(), "loadVoice/wine-genuine-zh.wav");
        // The shadow player needs media info for a data source before it is set; 500 ms duration
        // and no preparation delay let playback complete in driver time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(500, 0));
        steps.registered();
        // The language is switched after registering and before the screen opens, so the success
        // screen picks the product voice.
        SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_ZH);
        steps.open(S2iDecodeSuccessActivity.class, "0011000010010001");
        assertTrue(app.waitUntil(() -> !players.isEmpty()
                && players.get(0).getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED, 5000));
        assertEquals(DataSource.toDataSource(voice.getAbsolutePath()), players.get(0).getDataSource());
        // A 44-byte WAV header plus 8000 bytes of data: the whole download was written to the
        // file.
        assertEquals(44 + 8000, voice.length());
        // The download's thread has ended.
        assertTrue(app.waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getSimpleName().equals("VoiceDownloadThread")), 3000));
    }

    @Test
    public void contractShowsDocumentAndOpensItsPdf() {
        steps.registered();
        String image = ResultSteps.codeImage("0011000010050005");
        NanogridDecodersResponseModel response = steps.decode(image);
        // Holds the callback's answer, a DocumentDetail on success or a code-and-message string on
        // failure.
        AtomicReference<Object> detail = new AtomicReference<>();
        // Asks the server for the contract's document by the decoded code's client id, serial
        // number and product id.
        new DocumentDetailRequest().requestDocumentDetail(response.getNanogrid().getClientId(),
                response.getNanogrid().getSerialNumber().toString(), response.getNanogrid().getProductId(),
                new HttpClientCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        detail.set(result);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        detail.set(code + " " + message);
                    }
                });
        // The wait's outcome is not asserted; a failure string would surface as a
        // ClassCastException on the cast that follows.
        app.waitUntil(() -> detail.get() != null, 10000);
        Intent extras = new Intent().putExtra("pdfDetail", (DocumentDetail) detail.get());
        // The contract screen gets the document as the pdfDetail extra and the decode through a
        // sticky DetectResultMessage.
        S2iContractDecActivity contract = steps.startResult(S2iContractDecActivity.class, extras,
                steps.detectMessage(response, image));
        AppDriver.snapshot(contract, "job-contract");
        List<String> texts = AppDriver.texts(contract);
        assertTrue(texts.toString(), texts.containsAll(List.of("contract-2024-001.pdf",
                "Supply contract 2024-001 between Demo Co. and Demo Tea Garden", "Demo Co.", "legal@demo.example")));

        contract.findViewById(R.id.btn_dec_trace_more).performClick();
        S2iPDFPreviewActivity preview = app.waitFor(S2iPDFPreviewActivity.class, 3000);
        PDFView pdf = preview.findViewById(R.id.pdf_preview_view);
        // Rendering is asynchronous, so the page count is polled until the one-page PDF has
        // loaded.
        assertTrue(app.waitUntil(() -> pdf.getPageCount() == 1, 10000));
        AppDriver.snapshot(preview, "job-pdf");
    }
}
