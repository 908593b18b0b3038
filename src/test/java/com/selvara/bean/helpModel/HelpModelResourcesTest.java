/*
 * Checks, for each of twelve help models, that every non-zero resource id it reports resolves
 * under Robolectric: the text id to a non-blank string, the sound id to a raw stream with at least
 * one byte, and the image id to a drawable.
 */
package com.selvara.bean.helpModel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** The hint texts, sounds and pictures that the scan screen shows come from the help models' resource ids. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HelpModelResourcesTest {

    @Test
    public void everyHelpModelResourceResolves() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        Resources res = context.getResources();
        HelpModel[] models = {new HelpBlurModel(), new HelpDarkModel(), new HelpInvalidCodeModel(),
                new HelpInvalidSizeModel(), new HelpLargeSizeModel(), new HelpLevelModel(), new HelpLightModel(),
                new HelpReflectionModel(), new HelpSharpModel(), new HelpShakeModel(), new HelpSmallSizeModel(),
                new S2iHelpImageRotateModel()};
        for (HelpModel model : models) {
            // The simple class name is the assertion message, so a failure names the model whose
            // resource is broken.
            String name = model.getClass().getSimpleName();
            // An id of 0 means the model has no such resource, so it is skipped rather than looked
            // up; getString(0) would throw.
            if (model.getHelpTextId() != 0) {
                assertFalse(name, res.getString(model.getHelpTextId()).trim().isEmpty());
            }
            if (model.getHelpSoundId() != 0) {
                // try-with-resources closes the raw stream; read() returns -1 only at end of
                // stream, so >= 0 means the resource holds at least one byte.
                try (InputStream sound = res.openRawResource(model.getHelpSoundId())) {
                    assertTrue(name, sound.read() >= 0);
                }
            }
            if (model.getHelpImageId() != 0) {
                assertNotNull(name, context.getDrawable(model.getHelpImageId()));
            }
        }
    }
}
