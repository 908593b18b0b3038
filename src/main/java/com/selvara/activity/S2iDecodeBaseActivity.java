/*
 * Shows a finished decode result. The decode response arrives through a sticky EventBus message or
 * the saved instance state. It lands in shared fields that builder methods turn into lists of
 * trace items for a result list. onCreate runs initState, restores any saved state, registers with
 * EventBus so getDetectResult can replace that state, and then wires the views. Result audio comes
 * from a downloaded product voice file, played on the main thread through playbackHandler, or from
 * text-to-speech of the decoded data. In debug mode, the uploaded image, score text and an upload
 * record are also produced. The builders assume initState has already set chinese and apiBaseUrl.
 */
package com.selvara.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import com.S2i.s2i.R;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.selvara.adapterData.trace.TraceItemAddressInfoData;
import com.selvara.adapterData.trace.TraceItemBlockChainData;
import com.selvara.adapterData.trace.TraceItemDescriptionData;
import com.selvara.adapterData.trace.TraceItemHistoryData;
import com.selvara.adapterData.trace.TraceItemImageButtonData;
import com.selvara.adapterData.trace.TraceItemImageData;
import com.selvara.adapterData.trace.TraceItemInfoData;
import com.selvara.adapterData.trace.TraceItemScanData;
import com.selvara.adapterData.trace.TraceItemTitleData;
import com.selvara.database.dao.S2iShowHistoryDto;
import com.selvara.eventbus.message.DecodeBaseMessage;
import com.selvara.eventbus.message.DetectResultMessage;
import com.selvara.main.S2iClientManager;
import com.selvara.okhttp.nanogrid.model.DecodeInfo;
import com.selvara.okhttp.nanogrid.model.DecodeRecord;
import com.selvara.okhttp.nanogrid.model.GuoMiCertificate;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;
import com.selvara.okhttp.nanogrid.model.NanogridEpicImage;
import com.selvara.okhttp.nanogrid.model.NanogridProduct;
import com.selvara.okhttp.nanogrid.model.UploadFileContentModel;
import com.selvara.okhttp.nanogrid.model.decodeldBlockchain.LDBlockchain;
import com.selvara.util.Constants;
import com.selvara.util.DateUtil;
import com.selvara.util.FileUtil;
import com.selvara.util.GlobInfo;
import com.selvara.util.ImageUtil;
import com.selvara.util.LanguageUtil;
import com.selvara.util.LoadingHelper;
import com.selvara.util.RLog;
import com.selvara.util.VoicePlayer;

import app.database.HistoryDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class S2iDecodeBaseActivity extends AbsBaseActivity implements View.OnClickListener {

    /**
     * Log tag passed to RLog when the speech text is built and when the text-to-speech language is
     * rejected.
     */
    private static final String TAG = S2iDecodeBaseActivity.class.getSimpleName();

    /**
     * Intent extra key that initState reads into viewState; the extra is expected to hold a
     * ResultViewState.
     */
    public static String VIEW_STATE_EXTRA = "baseViewState";

    /**
     * Server root that initState derives. It is prefixed onto every relative voice and image path.
     * Because it is static, it is shared by all instances and overwritten each time initState
     * runs.
     */
    public static String apiBaseUrl = "";

    /**
     * The decode result shown on this screen. It stays null until it is restored from the bundle
     * or delivered by getDetectResult, and most builders return null while it is null.
     */
    public NanogridDecodersResponseModel decodeResponse;

    /**
     * imageBase64 is the uploaded photo as base64; it is decoded for the debug preview and stored
     * as the history path. systemImagePath stays empty until loadSystemImage finds a product
     * image, and empty makes buildImageItem fall back to a drawable.
     */
    public String imageBase64, systemImagePath = "";
    public String detectResult;

    /**
     * Set from the current language in initState. It selects the Chinese or English voice paths,
     * image paths and result texts.
     */
    protected boolean chinese = true;
    /**
     * Cleared by onDestroy or by a failed download; the download loop checks it per buffer, and
     * the thread posts playback only while it is still true.
     */
    private boolean downloadActive = true;

    /**
     * Only dismissed here, in onDestroy, when a subclass has created it.
     */
    protected LoadingHelper loader = null;
    /**
     * Limits showUploadImage to writing one upload record per screen. onDestroy sets it so that no
     * record is written after teardown.
     */
    private boolean uploaded = false;
    /**
     * True from the moment text-to-speech starts speaking until its utterance is done, stopped or
     * the activity pauses. onClick reads it to toggle between stopping and starting speech.
     */
    private boolean speaking = false;

    protected HistoryDao historySaver;

    /**
     * Built once from the decoded data in startSpeech and reused on every later speech start.
     */
    private String speechText;

    /**
     * Server-relative voice file path chosen by prepareVoice. Its last '/' segment is used as the
     * local file name, for example "a/b/ok.mp3" gives "ok.mp3".
     */
    private String voicePath;

    /**
     * How the screen was opened, read from the intent in initState; null when the extra is absent.
     */
    private ResultViewState viewState;

    /**
     * Frame animation taken from voiceImageView's drawable. It runs while audio or speech plays
     * and is reset to frame 0 to show idle.
     */
    private AnimationDrawable voiceAnimation;
    /**
     * Created anew by each startSpeech call and shut down and nulled in onPause and onDestroy.
     */
    private TextToSpeech tts;
    protected ImageView voiceImageView;
    private TextView questionnaireView;
    /**
     * Text assembled by buildDebugInfo and copied into upload records and the score view.
     */
    private String debugInfo;
    protected Group debugInfoGroup;
    protected GestureImageView uploadImageView;
    protected TextView detectResultView;
    protected Button closeButton;
    protected ImageView viewPicImage;
    protected TextView scoreView;

    /**
     * How the result screen was reached. playResultVoice acts only on VIEW_STATE_FROM_HISTORY,
     * where it reuses a cached voice file, and on VIEW_STATE_FROM_CAPTURE, where it downloads one.
     */
    public enum ResultViewState {
        /**
         * 从历史记录中打开查询结果
         */
        VIEW_STATE_FROM_HISTORY,
        /**
         * playResultVoice has no branch for this state, so after prepareVoice hides the voice
         * button nothing else happens.
         */
        VIEW_STATE_FROM_LOAD,

        /**
         * 从拍照完成后展开查询结果
         */
        VIEW_STATE_FROM_CAPTURE
    }

    /**
     * Main-looper handler that receives the downloaded voice file name from VoiceDownloadThread,
     * so that playback and the animation start on the UI thread.
     */
    private final Handler playbackHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            // Code 0 is the only message the download thread sends, carrying the file name in obj.
            if (msg.what == 0) {
                AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//音频管理器
                // If the audio service is unavailable, mode stays 0, which is
                // AudioManager.RINGER_MODE_SILENT, so nothing plays.
                int mode = 0;
                if (audio != null) mode = audio.getRingerMode();//得到模式


                // Plays only in normal ringer mode and when the help-sound setting is on; that
                // setting defaults to true when it has never been stored.
                if (mode == AudioManager.RINGER_MODE_NORMAL) {
                    if (GlobInfo.getConfigValue(GlobInfo.STR_REG_IS_HELP_SOUND_OPEN, true)) {
                        voiceAnimation.start();
                        // The completion callback resets the animation once the clip ends.
                        VoicePlayer.playVoice(S2iDecodeBaseActivity.this, (String) msg.obj, mediaPlayer -> stopVoice(mediaPlayer));
                    }
                }
                return;
            }
        }
    };


    /**
     * Fetches voicePath from apiBaseUrl into the app files directory under
     * Constants.MUSIC_DIR_PATCH unless a file of that name already exists. Then it asks
     * playbackHandler to play it. A cached file therefore still triggers playback.
     */
    private class VoiceDownloadThread extends Thread {
        @Override
        public void run() {
            // Gives this worker its own looper; the quit-then-loop at the end returns from loop at
            // once.
            Looper.prepare();
            super.run();
            String path = Constants.MUSIC_DIR_PATCH;
            String[] temp = voicePath.split("/");
            // Computed before the try so the finally block can send the same name to the handler.
            String fileName = temp[temp.length - 1];

            OutputStream os = null;
            try {
                URL url = new URL(apiBaseUrl + voicePath);
                // The connection object is created even for cached files, but no request is read
                // unless the file is missing.
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                String basePath = getApplicationContext().getFilesDir().getAbsolutePath();
                String localPath = basePath + "/" + path + "/" + fileName;
                File localFile = new File(localPath);

                // An existing local file counts as already downloaded, so the network is only read
                // the first time a given file name is seen.
                if (!localFile.exists()) {

                    InputStream is = connection.getInputStream();

                    // 创建目录
                    String dirStr = basePath + "/" + path;
                    File dir = new File(dirStr);
                    boolean success = true;
                    if (!dir.exists()) {
                        // mkdir creates only the last directory level, so this relies on the files
                        // directory already existing.
                        success = dir.mkdir();
                    }
                    // createNewFile runs first and regardless of the mkdir result; it returns
                    // false if the file appeared in the meantime, and either failure skips
                    // writing.
                    success = localFile.createNewFile() && success;
                    if (success) {
                        os = new FileOutputStream(localFile);
                        byte[] buffer = new byte[1024];
                        int ch;
                        // Copies in 1024-byte chunks until read returns -1 or 0. It stops early
                        // once onDestroy clears downloadActive.
                        while ((ch = is.read(buffer)) > 0) {
                            os.write(buffer, 0, ch);
                            if (!downloadActive) break;
                        }
                    } else return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Any network or file error turns off the playback request in the finally block.
                downloadActive = false;
            } finally {
                try {
                    if (os != null) {
                        os.flush();
                        os.close();
                    }
                    // Sends the file name, not the full path, because VoicePlayer is given only
                    // the name here and in onClick.
                    if (downloadActive) {
                        Message msg = playbackHandler.obtainMessage();
                        msg.what = 0;
                        msg.obj = fileName;
                        playbackHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


            }
            // Quit first, so loop() only runs what the download posted here and the thread ends.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    }

    /**
     * 播放语音提示
     */
    protected void playResultVoice(boolean isVerifySuccess) {

        // Needs a nanogrid in the response, otherwise nothing is shown or played. A false
        // prepareVoice result is turned into a NullPointerException so that it lands in the same
        // catch as a missing product or view. That catch is the text-to-speech fallback.
        if (decodeResponse == null || decodeResponse.getNanogrid() == null) {
            return;
        }
        try {
            if (!prepareVoice(isVerifySuccess))
                throw new NullPointerException();
            // From history, nothing is downloaded; the voice button is shown only if the file for
            // this path was cached by an earlier capture.
            if (viewState == ResultViewState.VIEW_STATE_FROM_HISTORY) {
                String[] temp = voicePath.split("/");
                String path = getFilesDir().getAbsolutePath() + "/" + Constants.MUSIC_DIR_PATCH + "/" + temp[temp.length - 1];
                File localFile = new File(path);
                if (localFile.exists()) {
                    voiceImageView.setVisibility(View.VISIBLE);
                }
            } else if (viewState == ResultViewState.VIEW_STATE_FROM_CAPTURE) {
                // From a capture, the button is shown at once and the file is fetched and played
                // in the background.
                voiceImageView.setVisibility(View.VISIBLE);
                new VoiceDownloadThread().start();
            }
        } catch (NullPointerException e) {
            // The spoken fallback is used only for a successful verification and only when
            // speech-text output is enabled.
            if (GlobInfo.isSpeechText(this) && isVerifySuccess) {
                startSpeech();
            }
        }


    }

    /**
     * Picks one of four voice paths by language and verification result, then hides the voice
     * button until playResultVoice decides to show it. It returns true only if the product allows
     * system voice and the chosen path is non-empty. voicePath is set even when it returns false,
     * and onClick plays the file whenever voicePath is non-empty.
     */
    private boolean prepareVoice(boolean isVerifySuccess) {

        final NanogridProduct product = decodeResponse.getNanogrid().getNanogridProduct();

        if (chinese) {
            if (isVerifySuccess) {
                voicePath = product.getSystemSuccessVoicePath();
            } else {
                voicePath = product.getSystemFailureVoicePath();
            }

        } else {
            if (isVerifySuccess) {
                voicePath = product.getSystemSuccessEnVoicePath();
            } else {
                voicePath = product.getSystemFailureEnVoicePath();
            }
        }

        voiceImageView.setVisibility(View.GONE);
        return product.isPlaySystemVoice() && !TextUtils.isEmpty(voicePath);
    }

    /**
     * Called when VoicePlayer finishes a clip. Selecting frame 0 before stopping leaves the icon
     * in its idle picture.
     */
    private void stopVoice(MediaPlayer mediaPlayer) {
        voiceAnimation.selectDrawable(0);
        voiceAnimation.stop();
    }

    /**
     * Expects voiceImageView to be set and to hold an AnimationDrawable; the cast fails for any
     * other drawable. Debug views are wired only in debug builds, so their fields stay null
     * otherwise.
     */
    protected void initViews() {
        voiceImageView.setOnClickListener(this);
        voiceAnimation = (AnimationDrawable) voiceImageView.getDrawable();
        setupQuestionnaire();

        if (GlobInfo.isDebug()) {
            initDebugViews();
        }
        setCustomTitle(getString(R.string.s2i_result_title));
        enableBackBtn();
    }

    /**
     * The questionnaire link is visible for 5000 ms and then fades out through hideQuestionnaire.
     */
    private void setupQuestionnaire() {
        // 加入调查问卷按钮
        if (Constants.shouldShowQuestionnaire(this)) {
            questionnaireView = findViewById(R.id.base_dec_questionnaire);
            questionnaireView.setOnClickListener(this);
            questionnaireView.setVisibility(View.VISIBLE);
            questionnaireView.postDelayed(this::hideQuestionnaire, 5000);
        }
    }

    /**
     * Sets the view to GONE when the fade ends, so the invisible link no longer takes space or
     * clicks.
     */
    private void hideQuestionnaire() {
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.s2i_alpha_disappear);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                questionnaireView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        questionnaireView.startAnimation(animation);
    }

    /**
     * Looks up the debug preview views, tints the close button with the theme color, and shows the
     * preview and score controls. It ends with updateDebugText, which needs scoreView to be
     * assigned first. Color.parseColor throws if the theme color string is not a valid color.
     */
    protected void initDebugViews() {
        debugInfoGroup = findViewById(R.id.group_dec_debug_info);
        uploadImageView = findViewById(R.id.upload_image);
        detectResultView = findViewById(R.id.detect_result);
        closeButton = findViewById(R.id.close_upload_image);
        closeButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(GlobInfo.getThemeColor(this))));
        viewPicImage = findViewById(R.id.iv_view_pic);
        scoreView = findViewById(R.id.new_dec_tv_score);
        viewPicImage.setVisibility(View.VISIBLE);
        scoreView.setVisibility(View.VISIBLE);
        viewPicImage.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        updateDebugText();
    }

    protected TraceItemImageData buildImageItem(String imagePath, int errorResourceId) {
        TraceItemImageData traceItemImageData = new TraceItemImageData();
        ArrayList<String> list = new ArrayList<>();
        if (!TextUtils.isEmpty(imagePath)) {
            list.add(imagePath);
        } else {
            String url = "res://" + getPackageName() + "/" + errorResourceId;
            list.add(url);
        }
        traceItemImageData.setImages(list);
        return traceItemImageData;
    }

    /**
     * Returns null unless the product counts decodes and the response has a decode record. If the
     * product's count date is later than this decode's createTime, the code is treated as not yet
     * activated. For example, a count date of 2000 ms and a createTime of 1000 ms give 1000 > 0.
     * Such a code shows a count of 0, an unactivated title and the count date. Otherwise a count
     * of 1 gets the first-scan tip and higher counts get the count text.
     */
    protected TraceItemScanData buildScanItem() {
        TraceItemScanData traceItemScanData = null;
        if (isUsageCountOpen() && decodeResponse.getDecodeRecord() != null) {

            DecodeRecord decodeRecord = decodeResponse.getDecodeRecord();
            int count = decodeRecord.getDecodeCount();
            traceItemScanData = new TraceItemScanData();
            traceItemScanData.setIdentifyNum(count);

            // isUsageCountOpen has already checked that the nanogrid and product are non-null, so
            // only the count date needs checking here.
            NanogridProduct nanogridProduct = decodeResponse.getNanogrid().getNanogridProduct();
            if (nanogridProduct != null && nanogridProduct.getDecodeCountDate() != null && nanogridProduct.getDecodeCountDate().getTime() - decodeResponse.getCreateTime() > 0) {
                traceItemScanData.setIdentifyNum(0);
                traceItemScanData.setIdentifyTitle(String.format("%s\n%s", getString(R.string.s2i_result_active_state), getString(R.string.s2i_result_active_state_unactive)));
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                traceItemScanData.setIdentifyHint(getString(R.string.s2i_result_active_date, dateFormat.format(nanogridProduct.getDecodeCountDate())));
            } else {
                if (count == 1) {
                    traceItemScanData.setIdentifyTitle(getString(R.string.s2i_first_scan_tip_android));
                } else {
                    traceItemScanData.setIdentifyTitle(getString(R.string.s2i_result_query_count_sub_describe_android, count));
                }
                // The server's own decode message, when present, becomes the hint under the count.
                if (!TextUtils.isEmpty(decodeRecord.getDecodeMessage())) {
                    traceItemScanData.setIdentifyHint(decodeRecord.getDecodeMessage());
                }
            }
        }


        return traceItemScanData;
    }

    /**
     * Block-chain card for this decode: white text and icon on a theme-colored background. It is
     * null for non-block-chain products or when the record has no data hash.
     */
    protected TraceItemBlockChainData buildBlockChainItem() {
        TraceItemBlockChainData blockChainData = null;
        if (!isBlockchainProduct()) return null;

        LDBlockchain ldBlockChain = decodeResponse.getLdBlockchain();
        if (ldBlockChain != null && !TextUtils.isEmpty(ldBlockChain.getDataHash())) {
            blockChainData = new TraceItemBlockChainData();

            blockChainData.setBackgroundDrawableColor(Color.WHITE);
            blockChainData.setTextColor(Color.WHITE);
            blockChainData.setDrawableColor(Color.WHITE);
            blockChainData.setBackgroundColor(Color.parseColor(GlobInfo.getThemeColor(this)));

            blockChainData.setAlpha(25);
            blockChainData.setDataHash(ldBlockChain.getDataHash());
            blockChainData.setDataInfo(ldBlockChain.getDataInfo());
            blockChainData.setCreateTime(ldBlockChain.getCreateTime());
            blockChainData.setTxHash(ldBlockChain.getTxHash());
            blockChainData.setTitle(getString(R.string.s2i_decode_block_chain));
        }

        return blockChainData;
    }

    /**
     * Block-chain card for the product itself, using the last entry in the product's list. The
     * colors are the reverse of buildBlockChainItem: theme-colored text on white.
     */
    protected TraceItemBlockChainData buildProductBlockChainItem() {

        TraceItemBlockChainData productBlockChainData = null;

        if (decodeResponse == null || decodeResponse.getNanogrid() == null || decodeResponse.getNanogrid().getNanogridProduct() == null) {
            return null;
        }
        NanogridProduct product = decodeResponse.getNanogrid().getNanogridProduct();
        List<LDBlockchain> productLDBlockChainList = product.getLdBlockchains();
        if (productLDBlockChainList != null && productLDBlockChainList.size() >= 1) {
            LDBlockchain productLDBlockChain = productLDBlockChainList.get(productLDBlockChainList.size() - 1);
            if (productLDBlockChain != null && !TextUtils.isEmpty(productLDBlockChain.getDataHash())) {
                productBlockChainData = new TraceItemBlockChainData();
                productBlockChainData.setBackgroundDrawableColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                productBlockChainData.setTextColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                productBlockChainData.setDrawableColor(Color.parseColor(GlobInfo.getThemeColor(this)));
                productBlockChainData.setBackgroundColor(Color.WHITE);

                productBlockChainData.setAlpha(25);
                productBlockChainData.setDataHash(productLDBlockChain.getDataHash());
                productBlockChainData.setDataInfo(productLDBlockChain.getDataInfo());
                productBlockChainData.setTxHash(productLDBlockChain.getTxHash());
                productBlockChainData.setCreateTime(productLDBlockChain.getCreateTime());
                productBlockChainData.setTitle(getString(R.string.s2i_product_block_chain));

            }
        }
        return productBlockChainData;
    }

    /**
     * Chooses the history card in three cases. When usage counting is on and the code is not yet
     * activated, block-chain products get this decode's own time and place with records hidden.
     * When counting is on and the code is activated, the card shows the latest decode record. When
     * counting is off, block-chain products again get this decode's own time and place. All other
     * combinations return null.
     */
    protected TraceItemHistoryData buildHistoryItem() {
        if (decodeResponse == null) return null;
        TraceItemHistoryData traceItemHistoryData;
        NanogridProduct product;
        if (isUsageCountOpen()) {
            // Same activation test as buildScanItem: a count date later than this decode's
            // createTime means not yet activated.
            if ((product = decodeResponse.getNanogrid().getNanogridProduct()).getDecodeCountDate() != null
                    && (product.getDecodeCountDate().getTime() - decodeResponse.getCreateTime() > 0)) {

                if (isBlockchainProduct()) {

                    traceItemHistoryData = new TraceItemHistoryData();
                    traceItemHistoryData.setShowRecords(false);

                    String time = DateUtil.formatDate(decodeResponse.getCreateTime());
                    traceItemHistoryData.setTime(time);

                    // Province and city are joined with no separator.
                    String localization = decodeResponse.getProvince() + decodeResponse.getCity();
                    traceItemHistoryData.setLocation(localization);

                    traceItemHistoryData.setTimeTitle(getString(R.string.s2i_result_query_this_time));
                    traceItemHistoryData.setLocationTitle(getString(R.string.s2i_result_query_this_local));
                    return traceItemHistoryData;
                }
                return null;
            } else {
                if (decodeResponse != null && decodeResponse.getDecodeRecord() != null && decodeResponse.getDecodeRecord().getDecodeInfos() != null) {
                    List<DecodeInfo> decodeRecords = decodeResponse.getDecodeRecord().getDecodeInfos();
                    if (decodeRecords == null || decodeRecords.size() <= 0) return null;

                    // Sorts the records ascending by time so that the last element is the most
                    // recent decode.
                    Collections.sort(decodeRecords, (decodeInfo1, decodeInfo2) -> {
                        long time1 = decodeInfo1.getTime().getTime();
                        long time2 = decodeInfo2.getTime().getTime();
                        return Long.compare(time1, time2);
                    });
                    final DecodeInfo decodeInfo = decodeRecords.get(decodeRecords.size() - 1);

                    traceItemHistoryData = new TraceItemHistoryData();
                    traceItemHistoryData.setShowRecords(isUsageCountOpen());

                    String time = DateUtil.formatDate(decodeInfo.getTime().getTime());
                    traceItemHistoryData.setTime(time);

                    // Province and city are joined only from non-empty parts. The location is left
                    // unset when both are empty or the result is blank.
                    StringBuilder localization = null;
                    if (!TextUtils.isEmpty(decodeInfo.getProvince())) {
                        localization = new StringBuilder(decodeInfo.getProvince());
                    }
                    if (!TextUtils.isEmpty(decodeInfo.getCity())) {
                        if (localization == null) {
                            localization = new StringBuilder(decodeInfo.getCity());
                        } else {
                            localization.append(decodeInfo.getCity());
                        }
                    }
                    if (localization != null && localization.length() != 0 && !TextUtils.isEmpty(localization.toString().trim()))
                        traceItemHistoryData.setLocation(localization.toString());
                    // These labels use the "first time / first place" strings even though the
                    // values come from the most recent record.
                    traceItemHistoryData.setTimeTitle(getString(R.string.s2i_result_query_first_time));
                    traceItemHistoryData.setLocationTitle(getString(R.string.s2i_result_query_first_local));
                    return traceItemHistoryData;
                }

            }
        } else {
            if (isBlockchainProduct()) {
                traceItemHistoryData = new TraceItemHistoryData();
                // This branch is reached only when usage counting is off, so showRecords is always
                // false here.
                traceItemHistoryData.setShowRecords(isUsageCountOpen());

                String time = DateUtil.formatDate(decodeResponse.getCreateTime());
                traceItemHistoryData.setTime(time);

                String localization = decodeResponse.getProvince() + decodeResponse.getCity();
                traceItemHistoryData.setLocation(localization);

                traceItemHistoryData.setTimeTitle(getString(R.string.s2i_result_query_this_time));
                traceItemHistoryData.setLocationTitle(getString(R.string.s2i_result_query_this_local));
                return traceItemHistoryData;
            }
        }


        return null;
    }

    /**
     * Sticky delivery on the main thread means a message posted before this activity registered is
     * handed over when onCreate registers. The message replaces any state restored from the
     * bundle. initState runs again because only now can its upload step see a response. History is
     * saved only when the intent marks the screen as opened from a capture.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void getDetectResult(DecodeBaseMessage decodeBaseMessage) {
        if (decodeBaseMessage != null) {
            decodeResponse = decodeBaseMessage.getDecodersResponseModel();

            imageBase64 = decodeBaseMessage.getImageBase64String();
            detectResult = decodeBaseMessage.getDetectResult();
            if (decodeResponse != null) {
                initState();

                boolean isCapture = getIntent().getBooleanExtra("fromCapture", false);
                if (isCapture) {
                    saveHistory();
                }
            }
        }
    }

    /**
     * Stores the result code, brand owner (empty without a nanogrid), createTime formatted as
     * "yyyy-MM-dd HH:mm:ss", the id, the base64 image as the path and the detect text. The full
     * response is also handed to HistoryDao.
     */
    protected void saveHistory() {
        // 需要保存数据
        if (decodeResponse != null) {
            S2iShowHistoryDto dto = new S2iShowHistoryDto();
            dto.setResultCode(decodeResponse.getResultCode());
            if (decodeResponse.getNanogrid() != null) {
                dto.setBrandOwnerName(decodeResponse.getNanogrid().getBrandOwnerName());
            } else {
                dto.setBrandOwnerName("");
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            dto.setDate(dateFormat.format(new Date(decodeResponse.getCreateTime())));
            dto.setNanoGridId(decodeResponse.getId());
            dto.setPath(imageBase64);
            dto.setDetectResult(detectResult);

            historySaver.saveHistory(dto, decodeResponse);

        }
    }

    /**
     * initState runs before anything is restored, so its upload step sees a null response and
     * skips. The bundle is restored before EventBus registration, so a pending sticky message
     * still overrides it. initViews runs last, after any sticky delivery, so the debug text can
     * use the received response.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initState();
        if (savedInstanceState != null) {
            // Same key that onSaveInstanceState writes.
            DetectResultMessage message = (DetectResultMessage) savedInstanceState.getSerializable("destroyedMessage");
            if (message != null) {
                decodeResponse = message.getDecodersResponseModel();
                imageBase64 = message.getImageBase64String();
                detectResult = message.getDetectResult();
            }
        }
        EventBus.getDefault().register(this);
        VoicePlayer.init(this);
        Fresco.initialize(this);
        initViews();
    }

    /**
     * Pausing stops any voice clip and ends text-to-speech completely. Nulling tts makes the next
     * click build a fresh engine.
     */
    @Override
    protected void onPause() {
        super.onPause();
        VoicePlayer.pause();
        if (tts != null) {
            speaking = false;
            voiceAnimation.selectDrawable(0);
            voiceAnimation.stop();
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        if (voiceAnimation != null) {
            voiceAnimation.selectDrawable(0);
            voiceAnimation.stop();
        }
    }

    /**
     * Packs the response, image and detect text into a DetectResultMessage so onCreate can rebuild
     * the screen after recreation. Any failure is printed and nothing is stored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            DetectResultMessage message = new DetectResultMessage();
            message.setDecodersResponseModel(decodeResponse);
            message.setImageBase64String(imageBase64);
            message.setDetectResult(detectResult);
            outState.putSerializable("destroyedMessage", message);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Stops the download thread from copying further or requesting playback, and blocks any later
     * debug upload record. It removes the sticky message so a new result screen does not receive
     * this result again. It then releases voice and text-to-speech resources before the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (loader != null) loader.dismiss();
        downloadActive = false;
        uploaded = true;
        DecodeBaseMessage decodeBaseMessage = EventBus.getDefault().getStickyEvent(DecodeBaseMessage.class);
        if (decodeBaseMessage != null) {
            EventBus.getDefault().removeStickyEvent(decodeBaseMessage);
        }
        VoicePlayer.release(this);
        VoicePlayer.stopAll();
        EventBus.getDefault().unregister(this);
        if (tts != null) {
            voiceAnimation.selectDrawable(0);
            voiceAnimation.stop();
            speaking = false;
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        super.onDestroy();
    }

    /**
     * buildDebugInfo must run before fillUploadModel so the record carries the current debug text.
     */
    protected void uploadDebugInfo() {
        UploadFileContentModel model = new UploadFileContentModel();
        buildDebugInfo();
        fillUploadModel(model);
        FileUtil.writeUploadRecord(this, model);
    }

    /**
     * Fills the record with device details, user name and result fields. The serial number joins
     * the nanogrid's client id, serial number and product id, and is empty without a nanogrid.
     * Result code 2 is written as "Success" and any other code as "Failed". Epic value and sample
     * name are added only when the response carries an epic result.
     */
    private void fillUploadModel(UploadFileContentModel model) {
        model.setDeviceName(Constants.getDeviceModel());
        model.setUniqueDevice(GlobInfo.getUUID(this, false));
        final String serialNumber = decodeResponse == null || decodeResponse.getNanogrid() == null ? "" :
                Constants.joinEncodedIntegers(decodeResponse.getNanogrid().getClientId(), decodeResponse.getNanogrid().getSerialNumber(), decodeResponse.getNanogrid().getProductId());
        model.setSerialNumber(serialNumber);
        model.setUsername(GlobInfo.getConfigValue(GlobInfo.USER_LOGIN_USER_NAME, null));
        if (decodeResponse != null) {
            model.setDecodeResult(decodeResponse.getResultCode() == 2 ? "Success" : "Failed");
            model.setDecodeId(String.valueOf(decodeResponse.getId()));
            model.setImageQuality(String.valueOf(decodeResponse.getImageQuality()));
            model.setNanoCount(String.valueOf(decodeResponse.getNanoCount()));
            if (decodeResponse.getEpicSuccess() != null) {
                model.setEpicValue(String.valueOf(decodeResponse.getEpicValue()));
                model.setEpicSampleName(decodeResponse.getDebugEpicSampleName());
            }
        }
        model.setDebugInfo(debugInfo);
        model.setDetectInfo(detectResult);
    }

    /**
     * Builds the debug summary: id, image quality with two decimals (87.456 becomes "87.46"), nano
     * count, then epic value with three decimals (0.5 becomes "0.500"). An epic result of 1 adds
     * "成功" and 0 adds "失败"; other values add no comparison text. Sample name and id follow when
     * present. It leaves debugInfo unchanged when there is no response.
     */
    protected void buildDebugInfo() {
        if (decodeResponse == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        DecimalFormat decimalFormatEpic = new DecimalFormat("#0.000");
        builder.append("解码id:").append(decodeResponse.getId()).append("    ").append("分值:")
                .append(decimalFormat.format(decodeResponse.getImageQuality())).append("    ").append("纳米:").append(decodeResponse.getNanoCount());
        if (decodeResponse.getEpicSuccess() != null) {
            builder.append("\n");
            builder.append("纹理:").append(decimalFormatEpic.format(decodeResponse.getEpicValue()));
            if (decodeResponse.getEpicSuccess() == 1) {
                builder.append("    ").append("纹理对比结果:").append("成功");
            } else if (decodeResponse.getEpicSuccess() == 0) {
                builder.append("    ").append("纹理对比结果:").append("失败");
            }
        }
        if (!TextUtils.isEmpty(decodeResponse.getDebugEpicSampleName())) {
            builder.append("\n");
            builder.append("纹理样本名称:").append(decodeResponse.getDebugEpicSampleName());
        }
        if (!TextUtils.isEmpty(decodeResponse.getDebugEpicSampleSerialNumber())) {
            builder.append("    ").append("纹理样本ID:").append(decodeResponse.getDebugEpicSampleSerialNumber());
        }
        debugInfo = builder.toString();
    }

    /**
     * Only non-empty debug text replaces what the score view already shows.
     */
    protected void updateDebugText() {
        if (GlobInfo.isDebug()) {
            buildDebugInfo();
            if (!TextUtils.isEmpty(debugInfo)) {
                scoreView.setText(debugInfo);
            }
        }
    }

    /**
     * Handles back, questionnaire, voice, image-preview and preview-close clicks by view id.
     * Opening the questionnaire also stores the questionnaireShown setting and hides the link.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navigation_btn_back) {
            finish();
        } else if (v.getId() == R.id.base_dec_questionnaire) {
            GlobInfo.setConfigValue("questionnaireShown", true);
            questionnaireView.setVisibility(View.GONE);
            Intent intent = new Intent(this, S2iWebViewActivity.class);
            intent.putExtra("webSiteTitle", R.string.s2i_questionnaire);
            intent.putExtra("webSiteUrl", GlobInfo.getFeedbackUrl(this));
            startActivity(intent);
        } else if (v.getId() == R.id.base_dec_img_voice) {
            // A non-empty voicePath always plays that file, even when prepareVoice reported that
            // system voice is off. Stopping a running animation first makes it restart from the
            // beginning.
            if (!TextUtils.isEmpty(voicePath)) {
                if (voiceAnimation.isRunning()) voiceAnimation.stop();
                voiceAnimation.start();
                String[] temp = voicePath.split("/");
                VoicePlayer.playVoice(S2iDecodeBaseActivity.this, temp[temp.length - 1], mp -> stopVoice(mp));
            } else {
                // With no voice file, the button toggles text-to-speech: it stops the animation
                // and the engine while speaking, otherwise it starts a new utterance.
                if (GlobInfo.isSpeechText(this)) {
                    if (speaking) {
                        speaking = false;
                        voiceAnimation.selectDrawable(0);
                        voiceAnimation.stop();
                        if (tts != null) tts.stop();
                    } else {
                        voiceAnimation.start();
                        startSpeech();
                    }
                }
            }
        } else if (v.getId() == R.id.iv_view_pic) {
            showUploadImage();
        } else if (v.getId() == R.id.close_upload_image) {
            // Hides the preview and resets any zoom or pan so the next preview opens unscaled.
            debugInfoGroup.setVisibility(View.GONE);
            uploadImageView.getController().resetState();
        }

    }

    /**
     * Shows the uploaded photo decoded from imageBase64. In debug builds it also shows the detect
     * text and writes one upload record. That record is skipped when the preview setting is on,
     * because initState has already written one through uploadDebugInfo in that case.
     */
    protected void showUploadImage() {
        debugInfoGroup.setVisibility(View.VISIBLE);
        final Bitmap uploadImage = ImageUtil.stringToBitmap(imageBase64);
        uploadImageView.setImageBitmap(uploadImage);
        if (GlobInfo.isDebug()) {
            detectResultView.setVisibility(View.VISIBLE);
            detectResultView.setText(detectResult);
            UploadFileContentModel model = new UploadFileContentModel();
            fillUploadModel(model);
            if (!uploaded && !GlobInfo.getConfigValue(GlobInfo.STR_PREVIEW_DETECTION_PICTIRE, false)) {
                FileUtil.writeUploadRecord(this, model);
                uploaded = true;
            }
        } else {
            detectResultView.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a line break only after non-empty text: "abc" becomes "abc\n" and an empty value stays
     * "".
     */
    private String appendNewline(String epicInfo) {
        final String newLine = "\n";
        if (!TextUtils.isEmpty(epicInfo)) {
            return epicInfo + newLine;
        }
        return "";
    }

    /**
     * Maps a null or empty sample name to "" so callers can append it unchecked.
     */
    private String getSafeEpicSampleName() {
        if (!TextUtils.isEmpty(decodeResponse.getEpicSampleName())) {
            return decodeResponse.getEpicSampleName();
        }
        return "";
    }

    /**
     * Two-item section: a title and the decoded nanogrid data as its description. It is null
     * without a response or nanogrid.
     */
    protected ArrayList<MultiItemEntity> buildEncryptedInfoItems() {
        if (decodeResponse == null || decodeResponse.getNanogrid() == null || decodeResponse.getNanogrid() == null)
            return null;

        TraceItemTitleData traceItemTitleData = new TraceItemTitleData();
        traceItemTitleData.setTitle(getString(R.string.s2i_encrypted_info));
        traceItemTitleData.setDrawableId(R.drawable.s2i_ic_decode_jm);
        TraceItemDescriptionData traceItemDescriptionData = new TraceItemDescriptionData();
        traceItemDescriptionData.setContent(decodeResponse.getNanogrid().getData());
        ArrayList<MultiItemEntity> sectionTraceItems = new ArrayList<>();
        sectionTraceItems.add(traceItemTitleData);
        sectionTraceItems.add(traceItemDescriptionData);
        return sectionTraceItems;
    }

    /**
     * Chooses the Chinese epic text when the language is Chinese and that text exists, and
     * otherwise the English text if present. The sample name goes on a new line, so "OK" with
     * sample "S1" gives "OK\nS1" and an empty text gives "S1". It returns null when both are
     * empty.
     */
    protected ArrayList<MultiItemEntity> buildEpicInfoItems() {
        if (decodeResponse == null) return null;
        final TraceItemTitleData traceItemTitleData = new TraceItemTitleData();
        traceItemTitleData.setTitle(getString(R.string.s2i_epic_info));
        traceItemTitleData.setDrawableId(R.drawable.s2i_ic_decode_wl);
        final TraceItemDescriptionData descriptionData = new TraceItemDescriptionData();
        String epicInfo = "";

        if (chinese && !TextUtils.isEmpty(decodeResponse.getChEpicValidateInfo())) {
            epicInfo = decodeResponse.getChEpicValidateInfo();
        } else if (!TextUtils.isEmpty(decodeResponse.getEnEpicValidateInfo())) {
            epicInfo = decodeResponse.getEnEpicValidateInfo();
        }

        String sampleName = getSafeEpicSampleName();
        if (!TextUtils.isEmpty(sampleName)) {
            epicInfo = appendNewline(epicInfo) + sampleName;
        }

        if (TextUtils.isEmpty(epicInfo)) return null;
        ArrayList<MultiItemEntity> sectionTraceItems = new ArrayList<>();
        descriptionData.setContent(epicInfo);
        sectionTraceItems.add(traceItemTitleData);
        sectionTraceItems.add(descriptionData);
        return sectionTraceItems;
    }

    /**
     * No section when the response has no certificate; otherwise buildCertificateItems may still
     * return null for an unknown encryption type.
     */
    protected ArrayList<MultiItemEntity> buildCertificateSection() {
        if (decodeResponse == null || decodeResponse.getGuoMiCertificate() == null) return null;
        GuoMiCertificate model = decodeResponse.getGuoMiCertificate();
        return buildCertificateItems(model);
    }

    /**
     * Returns a title followed by twelve key/value rows and then an image-button item, fourteen
     * items in all. The rows are time, device, app, mode, GPS, address, driver key, stamp type,
     * decode id, decode type, DPI and device id. Row keys are fixed Chinese or English labels, not
     * string resources.
     */
    protected ArrayList<MultiItemEntity> buildBigDataItems() {

        if (decodeResponse == null || decodeResponse.getNanogrid() == null)
            return null;
        ArrayList<MultiItemEntity> traceItemDetects = new ArrayList<>();

        String title = getString(R.string.s2i_big_data);
        TraceItemTitleData bigTitle = new TraceItemTitleData();
        bigTitle.setTitle(title);
        bigTitle.setDrawableId(R.drawable.s2i_ic_decode_dsj);
        traceItemDetects.add(bigTitle);
        if (decodeResponse.getNanogrid() != null) {

            TraceItemInfoData itemInfoData;
            String time = DateUtil.formatDate(decodeResponse.getCreateTime(), "yyyy-MM-dd hh:mm:ss");
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("解码时间");
            itemInfoData.setValue(time);
            traceItemDetects.add(itemInfoData);

            String deviceInfo = Constants.getDeviceOrDefault().getName();
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("解码设备");
            itemInfoData.setValue(deviceInfo);
            traceItemDetects.add(itemInfoData);

            // S2iClientManager.mClientInit must already be set up, because its software name is
            // read with no null check.
            String tradpeInfo = S2iClientManager.mClientInit.getSoftware().getName();
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("解码APP");
            itemInfoData.setValue(tradpeInfo);
            traceItemDetects.add(itemInfoData);

            String modeInfo = GlobInfo.getConfigValue("big_data_scan_mode_name", "");
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("拍摄模式");
            // The stored mode name "防伪码" is shown as "防伪识别"; any other value is shown unchanged.
            itemInfoData.setValue("防伪码".equals(modeInfo) ? "防伪识别" : modeInfo);
            traceItemDetects.add(itemInfoData);

            // Shown as "longitude, latitude".
            String location = decodeResponse.getLongitude() + ", " + decodeResponse.getLatitude();
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("解码GPS");
            itemInfoData.setValue(location);
            traceItemDetects.add(itemInfoData);


            String localAddress = decodeResponse.getAddress();
            final TraceItemAddressInfoData addressInfoData = new TraceItemAddressInfoData();
            addressInfoData.setKey("解码地址");
            // The address uses its own item type and gets an arrow suffix, unlike the plain info
            // rows.
            addressInfoData.setValue(localAddress + "  ➤");
            traceItemDetects.add(addressInfoData);

            String driverKey = String.valueOf(decodeResponse.getCodermeterDecoderSn());
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("驱动CodeKey");
            itemInfoData.setValue(driverKey);
            traceItemDetects.add(itemInfoData);

            String stampType = String.valueOf(decodeResponse.getNanogrid().getStampType());
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("StampType");
            itemInfoData.setValue(stampType);
            traceItemDetects.add(itemInfoData);

            String decodeId = decodeResponse.getId() + "";
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("Decode ID");
            itemInfoData.setValue(decodeId);
            traceItemDetects.add(itemInfoData);

            String decodeType = decodeResponse.getNanogrid().getStampStyle() + "";
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("DecodeType");
            itemInfoData.setValue(decodeType);
            traceItemDetects.add(itemInfoData);

            // Falls back to the DPI value from Constants when none is stored.
            String dpiValue = GlobInfo.getConfigValue(GlobInfo.DPI, String.valueOf(Constants.getNanogridDpiValue()));
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("DPI");
            itemInfoData.setValue(dpiValue);
            traceItemDetects.add(itemInfoData);

            String uuid = GlobInfo.getUUID(this, false);
            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey("UDID");
            itemInfoData.setValue(uuid);
            traceItemDetects.add(itemInfoData);

            TraceItemImageButtonData imageButtonData = new TraceItemImageButtonData();
            traceItemDetects.add(imageButtonData);
        }
        return traceItemDetects;
    }

    /**
     * Picks the service text and the result text for the current language. The result text comes
     * first and the service text is joined on a new line, so "A" and "B" give "A\nB" and only "B"
     * gives "B". It returns null when both are empty.
     */
    protected ArrayList<MultiItemEntity> buildSystemInfoItems() {
        String detectInfo = null;
        String clientServiceInfo = null;
        if (decodeResponse == null) return null;
        if (chinese) {
            clientServiceInfo = decodeResponse.getChClientServiceInfo();
        } else {
            clientServiceInfo = decodeResponse.getEnClientServiceInfo();
        }

        if (chinese) {
            detectInfo = decodeResponse.getChResultInfo();
        } else {
            detectInfo = decodeResponse.getEnResultInfo();
        }

        if (TextUtils.isEmpty(clientServiceInfo) && TextUtils.isEmpty(detectInfo))
            return null;
        final ArrayList<MultiItemEntity> traceItemDetects = new ArrayList<>();
        final TraceItemTitleData titleData = new TraceItemTitleData();
        titleData.setTitle(getString(R.string.s2i_system_info));
        titleData.setDrawableId(R.drawable.s2i_ic_decode_xt);
        traceItemDetects.add(titleData);
        if (!TextUtils.isEmpty(detectInfo)) {
            StringBuilder stringBuilder = null;
            stringBuilder = new StringBuilder();
            stringBuilder.append(detectInfo);
            if (!TextUtils.isEmpty(clientServiceInfo)) {
                detectInfo = stringBuilder.append("\n").toString();
                detectInfo += clientServiceInfo;
            } else {
                detectInfo = stringBuilder.toString();
            }
        } else {
            detectInfo = clientServiceInfo;
        }

        TraceItemDescriptionData resultInfo = new TraceItemDescriptionData();
        resultInfo.setContent(detectInfo);
        traceItemDetects.add(resultInfo);
        return traceItemDetects;
    }


    /**
     * 初始化信息及判断
     */
    protected void initState() {
        // Runs from onCreate and again from getDetectResult, so every step here must be safe to
        // repeat.
        chinese = LanguageUtil.isCurrentChinese();
        historySaver = new HistoryDao();
        // Keeps the part of the web service URL before "/api/svc" and appends "/api". A URL
        // without "/api/svc" gets "/api" added to its full text.
        apiBaseUrl = S2iClientManager.getWebServiceUrl().split("/api/svc")[0] + "/api";
        viewState = (ResultViewState) getIntent().getSerializableExtra(VIEW_STATE_EXTRA);

        // With the preview setting on, an upload record is written as soon as a response exists,
        // not when the preview is opened.
        if (GlobInfo.getConfigValue(GlobInfo.STR_PREVIEW_DETECTION_PICTIRE, false)) {
            if (decodeResponse == null) return;
            uploadDebugInfo();
        }
    }


    /**
     * Sets systemImagePath to one of four product images chosen by language and result, prefixed
     * with apiBaseUrl. A null path becomes "". Without a product, or when the product hides system
     * images, it returns early and leaves systemImagePath as it was.
     */
    protected void loadSystemImage(boolean isVerifySuccess) {
        if (decodeResponse == null || decodeResponse.getNanogrid() == null) {
            return;
        }

        final NanogridProduct product = decodeResponse.getNanogrid().getNanogridProduct();
        if (product == null || !product.isShowSystemImage()) {
            return;
        }


        if (chinese) {
            if (isVerifySuccess) {
                systemImagePath = product.getSystemSuccessImagePath();
            } else {
                systemImagePath = product.getSystemFailureImagePath();
            }

        } else {
            if (isVerifySuccess) {
                systemImagePath = product.getSystemSuccessEnImagePath();
            } else {
                systemImagePath = product.getSystemFailureEnImagePath();
            }
        }

        if (systemImagePath == null) {
            systemImagePath = "";
        } else if (!TextUtils.isEmpty(systemImagePath)) {
            systemImagePath = apiBaseUrl + systemImagePath;
        }
    }

    /**
     * Shows the voice button and, on first use only, builds speechText from the decoded data with
     * each "\r\n" replaced by "。", so "a\r\nb" becomes "a。b". Speech itself starts later in
     * onTtsInit once the engine reports it is ready.
     */
    protected void startSpeech() {
        voiceImageView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(speechText) && decodeResponse != null && decodeResponse.getNanogrid() != null
                && decodeResponse.getNanogrid().getData() != null) {
            speechText = decodeResponse.getNanogrid().getData().replace("\r\n", "。");
            RLog.e(TAG, speechText);
        }
        // A new engine is created on every call. The settings below are applied before
        // initialization finishes, and the language is set again in onTtsInit.
        tts = new TextToSpeech(this, this::onTtsInit);
        tts.setLanguage(Locale.CHINA);
        tts.setSpeechRate(0.9f);
        tts.setPitch(1.0f);
    }

    /**
     * Speaks only after a successful init and only when the engine supports Chinese at least at
     * the language or country level; otherwise it logs and stays silent. The utterance id "1" is
     * what onDone checks before resetting the speaking flag and the animation.
     */
    private void onTtsInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // 设置朗读语言
            int supported = tts.setLanguage(Locale.CHINA);
            // 判断是否支持当前语言朗读
            if ((supported != TextToSpeech.LANG_AVAILABLE) && (supported != TextToSpeech.LANG_COUNTRY_AVAILABLE)) {
                RLog.e(TAG, "不支持当前语言！");
            } else {
                speaking = true;
                voiceAnimation.start();
                tts.speak(speechText, TextToSpeech.QUEUE_FLUSH, null, "1");
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {

                    }

                    @Override
                    public void onDone(String utteranceId) {
                        if (TextUtils.equals("1", utteranceId)) {
                            speaking = false;
                            voiceAnimation.selectDrawable(0);
                            voiceAnimation.stop();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                });
            }
        }
    }

    /**
     * Builds a title plus three rows: the unique code from client id, serial number and product
     * id, the nanogrid timestamp as "yyyy-MM-dd", and the brand owner. Each key is the resource
     * text before its first ':', so "Code:" becomes "Code". The last row gets bottom padding to
     * close the section.
     */
    protected ArrayList<MultiItemEntity> buildAuthInfoItems() {
        if (decodeResponse == null || decodeResponse.getNanogrid() == null) {
            return null;
        }
        ArrayList<MultiItemEntity> traceItemDetects = new ArrayList<>();
        final TraceItemTitleData titleData = new TraceItemTitleData();
        titleData.setTitle(getString(R.string.s2i_auth_info));
        titleData.setDrawableId(R.drawable.s2i_ic_decode_sq);
        traceItemDetects.add(titleData);

        if (decodeResponse.getNanogrid() != null) {

            String author = decodeResponse.getNanogrid().getBrandOwnerName();
            long time = decodeResponse.getNanogrid().getTimestamp().getTime();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String date = dateFormat.format(new Date(time));

            final String uniqueCode = Constants.joinEncodedIntegers(decodeResponse.getNanogrid().getClientId(), decodeResponse.getNanogrid().getSerialNumber(), decodeResponse.getNanogrid().getProductId());

            TraceItemInfoData itemInfoData;

            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey(getString(R.string.s2i_result_secured_unique_num).split(":")[0]);
            itemInfoData.setValue(uniqueCode);
            traceItemDetects.add(itemInfoData);

            itemInfoData = new TraceItemInfoData();
            itemInfoData.setKey(getString(R.string.s2i_result_secured_date).split(":")[0]);
            itemInfoData.setValue(date);
            traceItemDetects.add(itemInfoData);

            itemInfoData = new TraceItemInfoData();
            itemInfoData.setAddBottomPadding(true);
            itemInfoData.setKey(getString(R.string.s2i_copyright_organization).split(":")[0]);
            itemInfoData.setValue(author);
            traceItemDetects.add(itemInfoData);


        }

        return traceItemDetects;
    }

    /**
     * Encryption type 3 maps to "SM2加密", 4 to "SM4加密" and 5 to "数字签名". Any other type drops the
     * whole section by returning null. A signature value of 1 adds a success row, 2 adds a failure
     * row, and other values add no row. Eight fixed certificate rows follow. String.valueOf turns
     * a null value into the text "null", while algorithm and OID are set as they are.
     */
    protected ArrayList<MultiItemEntity> buildCertificateItems(GuoMiCertificate model) {
        ArrayList<MultiItemEntity> traceItemDetects = new ArrayList<>();
        TraceItemTitleData titleData = new TraceItemTitleData();
        titleData.setTitle(getString(R.string.s2i_result_secured_cert_info));
        titleData.setDrawableId(R.drawable.s2i_ic_decode_sq);
        traceItemDetects.add(titleData);

        TraceItemInfoData certData;

        String encryptionMode = null;

        int encryptType = model.getEncryptType();
        if (encryptType == 3) {
            encryptionMode = "SM2加密";
        } else if (encryptType == 4) {
            encryptionMode = "SM4加密";
        } else if (encryptType == 5) {
            encryptionMode = "数字签名";
        } else {
            return null;
        }
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_encrypt_type).split(":")[0]);
        certData.setValue(encryptionMode);
        traceItemDetects.add(certData);

        int digitalSignature = model.getDigitalSignature();
        if (digitalSignature == 1) {
            certData = new TraceItemInfoData();
            certData.setKey(getString(R.string.s2i_result_secured_cert_verify).split(":")[0]);
            certData.setValue("成功");
            traceItemDetects.add(certData);
        } else if (digitalSignature == 2) {
            certData = new TraceItemInfoData();
            certData.setKey(getString(R.string.s2i_result_secured_cert_verify).split(":")[0]);
            certData.setValue("失败");
            traceItemDetects.add(certData);
        }

        String certVersion = model.getCertVersion();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_version).split(":")[0]);
        certData.setValue(String.valueOf(certVersion));
        traceItemDetects.add(certData);

        String algorithm = model.getAlgorithm();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_algorithm).split(":")[0]);
        certData.setValue(algorithm);
        traceItemDetects.add(certData);

        String certOID = model.getCertOID();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_oid).split(":")[0]);
        certData.setValue(certOID);
        traceItemDetects.add(certData);

        String certIssuer = model.getCertIssuer();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_issuer).split(":")[0]);
        certData.setValue(String.valueOf(certIssuer));
        traceItemDetects.add(certData);

        String certID = model.getCertID();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_id).split(":")[0]);
        certData.setValue(String.valueOf(certID));
        traceItemDetects.add(certData);

        String certTheme = model.getCertTheme();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_theme).split(":")[0]);
        certData.setValue(String.valueOf(certTheme));
        traceItemDetects.add(certData);

        String certStartTime = model.getCertStartTime();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_start_time).split(":")[0]);
        certData.setValue(String.valueOf(certStartTime));
        traceItemDetects.add(certData);

        String certEndTime = model.getCertEndTime();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_end_time).split(":")[0]);
        certData.setValue(String.valueOf(certEndTime));
        traceItemDetects.add(certData);

        String certSerialNumber = model.getCertSerialNumber();
        certData = new TraceItemInfoData();
        certData.setKey(getString(R.string.s2i_result_secured_cert_serial_number).split(":")[0]);
        certData.setValue(String.valueOf(certSerialNumber));
        traceItemDetects.add(certData);
        return traceItemDetects;
    }

    /**
     * False whenever the response, nanogrid or product is missing; otherwise it returns the
     * product's own usage-count switch.
     */
    protected boolean isUsageCountOpen() {
        if (decodeResponse != null && decodeResponse.getNanogrid() != null && decodeResponse.getNanogrid().getNanogridProduct() != null) {
            NanogridProduct product = decodeResponse.getNanogrid().getNanogridProduct();
            return product.isOpenUsageCount();
        }
        return false;
    }

    /**
     * False whenever the response, nanogrid or product is missing; otherwise it returns the
     * product's block-chain flag.
     */
    private boolean isBlockchainProduct() {
        if (decodeResponse != null && decodeResponse.getNanogrid() != null && decodeResponse.getNanogrid().getNanogridProduct() != null) {
            NanogridProduct product = decodeResponse.getNanogrid().getNanogridProduct();
            return product.isBlockchainCode();
        }
        return false;
    }

    /**
     * The first item is built from systemImagePath before loadSystemImage runs, and it is what
     * gets returned when there is no response or nanogrid. On success with an epic sample name and
     * images, it lists every sample image with apiBaseUrl prefixed. Otherwise it shows the success
     * system image, or the verified drawable, with goods display on. On failure it shows the
     * failure image or the not-found drawable.
     */
    protected TraceItemImageData buildImageData(boolean isVerifySuccess) {
        TraceItemImageData productImageData = buildImageItem(systemImagePath, R.drawable.s2i_seg_notfound);
        productImageData.setShowGoodsPic(false);
        if (decodeResponse != null && decodeResponse.getNanogrid() != null) {
            // Must run before the branches below, which all read the systemImagePath it sets.
            loadSystemImage(isVerifySuccess);
            if (isVerifySuccess) {

                // 展示解码图片
                if (!TextUtils.isEmpty(decodeResponse.getEpicSampleName()) && decodeResponse.getEpicSampleGroupImages() != null && decodeResponse.getEpicSampleGroupImages().size() > 0) {
                    ArrayList<String> images = new ArrayList<>();
                    for (NanogridEpicImage image : decodeResponse.getEpicSampleGroupImages()) {
                        images.add(apiBaseUrl + image.getImagePath());
                    }
                    productImageData.setImages(images);
                    productImageData.setShowGoodsPic(false);
                } else {
                    productImageData = buildImageItem(systemImagePath, R.drawable.s2i_seg_verified);
                    productImageData.setShowGoodsPic(true);
                }

            } else {
                productImageData = buildImageItem(systemImagePath, R.drawable.s2i_seg_notfound);
                productImageData.setShowGoodsPic(false);
            }
        }
        return productImageData;
    }

}
