/*
 * Checks the history list reached from settings. Results are first saved by opening result screens
 * through ResultSteps, then history is opened from the same settings activity and its texts
 * compared. Rows list newest first: results opened as success, failure, identity card show as
 * identity card, failure, success. Tapping a row reopens the result on its own screen without
 * adding a row. A long press followed by the confirm view deletes the row.
 */
package com.selvara.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;

import com.S2i.s2i.R;
import com.selvara.abclove.AppDriver;
import com.selvara.fragment.S2iHistoryActivity;
import com.selvara.okhttp.nanogrid.model.NanogridDecodersResponseModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The history list that settings opens: results saved by earlier decodes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h2600dp")
public class HistoryJobsTest {
    /**
     * app is steps.app, so both drive one activity stack.
     */
    private final ResultSteps steps = new ResultSteps();
    private final AppDriver app = steps.app;

    @Test
    public void historyFromSettingsReopensAndDeletes() {
        S2iSettingActivity settings = steps.registered();
        S2iDecodeSuccessActivity success = steps.open(S2iDecodeSuccessActivity.class, "0011000010010001");
        // Captured before leaving so the history row can be compared with what the success screen
        // showed.
        List<String> shown = AppDriver.texts(success);
        steps.back();

        S2iHistoryActivity history = openHistory(settings);
        AppDriver.snapshot(history, "job-history");
        // The row's second text must equal whatever the success screen showed right after "First
        // query".
        assertEquals(List.of("History", shown.get(shown.indexOf("First query") + 1), "Demo Winery", "Genuine"),
                AppDriver.texts(history));
        tap(history, 0);
        S2iDecodeSuccessActivity reopened = app.waitFor(S2iDecodeSuccessActivity.class, 3000);
        assertTrue(AppDriver.texts(reopened).containsAll(List.of("0011000010010001", "Demo Winery",
                "Cabernet Sauvignon, vintage 2019", "Genuine", "First query")));
        // steps.back() returns the screen now in front, so leaving the reopened result lands on
        // the same history instance.
        assertEquals(history, steps.back());

        ListView list = history.findViewById(R.id.historyContent);
        // The long press opens a confirm dialog; clicking its dialog_view deletes the only row,
        // leaving the adapter empty and, after reopening, just the title.
        list.getChildAt(0).performLongClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.dialog_view).performClick();
        assertEquals(0, list.getAdapter().getCount());
        steps.back();
        assertEquals(List.of("History"), AppDriver.texts(openHistory(settings)));
    }

    /**
     * Each saved result reopens on its own screen: a genuine identity card on the identity card
     * screen, another genuine code on the success screen, anything else on the failure screen.
     * Results opened from history are not saved again.
     */
    @Test
    public void savedResultsReopenOnTheirScreens() {
        S2iSettingActivity settings = steps.registered();
        steps.open(S2iDecodeSuccessActivity.class, "0011000010010001");
        steps.back();
        String image = ResultSteps.noiseImage();
        NanogridDecodersResponseModel failed = steps.decode(image);
        // A failed decode of a noise image, opened on the failure screen with no code, is saved as
        // a non-genuine result.
        steps.startResult(S2iDecodeFailureActivity.class, null, ResultSteps.baseMessage(failed, image));
        steps.back();
        steps.open(S2iNewDecIdentityCardActivity.class, "0011000010020002");
        steps.back();

        S2iHistoryActivity history = openHistory(settings);
        assertEquals(List.of("History", "Demo Bureau", "Genuine", "验证失败", "Failed", "Demo Winery", "Genuine"),
                AppDriver.texts(history).stream().filter(text -> !text.startsWith("20")).collect(java.util.stream.Collectors.toList()));
        // Row 0 is the identity card, row 1 the failure and row 2 the success, matching the list
        // above.
        Class<?>[] screens = {S2iNewDecIdentityCardActivity.class, S2iDecodeFailureActivity.class, S2iDecodeSuccessActivity.class};
        for (int row = 0; row < screens.length; row++) {
            tap(history, row);
            // Waits until the tap has left history before checking which screen class opened.
            assertTrue(app.waitUntil(() -> app.current() != history, 3000));
            assertEquals(screens[row], app.current().getClass());
            steps.back();
        }
        steps.back();
        // Still three rows after three reopenings: opening a result from history saved nothing
        // new.
        assertEquals(3, ((ListView) openHistory(settings).findViewById(R.id.historyContent)).getAdapter().getCount());
    }

    /** Settings takes one click a second: the test waits that long first. */
    private S2iHistoryActivity openHistory(S2iSettingActivity settings) {
        app.run(1000);
        settings.findViewById(R.id.history).performClick();
        S2iHistoryActivity history = app.waitFor(S2iHistoryActivity.class, 3000);
        // The adapter appears only after the screen starts, so callers wait for it before reading
        // or tapping rows.
        app.waitUntil(() -> ((ListView) history.findViewById(R.id.historyContent)).getAdapter() != null, 3000);
        return history;
    }

    private static void tap(S2iHistoryActivity history, int row) {
        ListView list = history.findViewById(R.id.historyContent);
        // Sends the row's view, position and adapter id, as a real tap would deliver them to the
        // item-click listener; getChildAt sees only rows that are laid out, which the very tall
        // screen qualifier makes room for.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
    }
}
