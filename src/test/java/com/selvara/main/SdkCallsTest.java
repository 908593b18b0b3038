/*
 * Exercises the public SelvaRaModule entry points under Robolectric: the reported SDK version, the
 * language setting as it lands in GlobInfo's config, and the client-init-then-decode flow. The
 * decode test sets the software property, starts the server through AppDriver and registers both
 * result interfaces. It then checks the return codes of startS2iDecode before and after init, and
 * waits for the decode result. tearDown clears the property and both static interfaces, so a later
 * test starts without them.
 */
package com.selvara.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selvara.abclove.AppDriver;
import com.selvara.activity.ScanJobsTest;
import com.selvara.callback.S2iClientInitBase;
import com.selvara.callback.S2iClientInitResult;
import com.selvara.callback.SelvaRaResult;
import com.selvara.callback.SelvaRaResultBase;
import com.selvara.util.GlobInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The SDK calls a host app makes (README, "SDK calls"), with the server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SdkCallsTest {

    @After
    public void tearDown() {
        System.clearProperty("stubserver.software");
        SelvaRaModule.setS2iClientInitInterface(null);
        SelvaRaModule.setSelvaRaResultInterface(null);
    }

    @Test
    public void versionAndLanguage() {
        assertEquals("4.14.0", SelvaRaModule.getSDKVersion());
        // Setting ZH stores the SDK_LANGUAGE_CH value; NO_SET leaves no value, so the lookup below
        // returns the null default passed to it.
        SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_ZH);
        assertEquals(GlobInfo.SDK_LANGUAGE_CH, GlobInfo.getConfigValue(GlobInfo.SDK_LANGUAGE, ""));
        SelvaRaModule.setSDKLanguage(SelvaRaModule.Language.S2I_LANGUAGE_NO_SET);
        assertNull(GlobInfo.getConfigValue(GlobInfo.SDK_LANGUAGE, null));
    }

    @Test
    public void clientInitThenAFrameInGivesTheDecodeResultThroughTheInterfaces() throws Exception {
        // The host's software is one that may scan without the SDK's camera screen.
        System.setProperty("stubserver.software", "{\"skipCamera\": true}");
        AppDriver driver = new AppDriver();
        AppDriver.startServer();
        // Single-element arrays let the anonymous callbacks store a result, since captured locals
        // must be effectively final; waitUntil polls until a slot is non-null.
        Object[] init = new Object[1];
        SelvaRaModule.setS2iClientInitInterface(new S2iClientInitInterface() {
            @Override
            public void onS2iClientInit(S2iClientInitResult result) {
                init[0] = result;
            }

            @Override
            public void onS2iClientInitError(S2iClientInitBase error) {
                init[0] = error;
            }
        });
        Object[] decoded = new Object[1];
        SelvaRaModule.setSelvaRaResultInterface(new SelvaRaResultInterface() {
            @Override
            public void onSelvaRaResult(SelvaRaResult result) {
                decoded[0] = result;
            }

            @Override
            public void onSelvaRaError(SelvaRaResultBase error) {
                decoded[0] = error;
            }
        });
        // A 640x480 frame showing the WINE code, built by ScanJobsTest; the same bytes are sent
        // before init and twice after it.
        byte[] frame = ScanJobsTest.frame(ScanJobsTest.WINE, 640, 480, 0.75f);

        // startS2iClient returns before the init answer arrives through the interface, which is
        // why the decode call right after it still gets 3.
        SelvaRaModule.startS2iClient();
        // The return codes as the README gives them: 3 before the client init answered.
        assertEquals(3, SelvaRaModule.startS2iDecode(frame, 640, 480, 0, true));
        // Waits up to 8000 ms for either init callback; the cast below fails if the error callback
        // fired instead.
        assertTrue(driver.waitUntil(() -> init[0] != null, 8000));
        S2iClientInitResult result = (S2iClientInitResult) init[0];
        assertEquals(1, result.getResult());
        // The preview width comes from the init answer, not from the 640 of the frames passed in.
        assertEquals(1280, result.getS2iParam().getPreviewImageWidth());

        // -1 for a frame with no code, 1 sent for decoding, 2 while that decode is under way.
        byte[] plain = new byte[frame.length];
        // A uniform mid-grey frame of the same length holds no code, so it gives -1.
        java.util.Arrays.fill(plain, (byte) 128);
        assertEquals(-1, SelvaRaModule.startS2iDecode(plain, 640, 480, 0, true));
        assertEquals(1, SelvaRaModule.startS2iDecode(frame, 640, 480, 0, true));
        assertEquals(2, SelvaRaModule.startS2iDecode(frame, 640, 480, 0, true));
        // The result arrives through onSelvaRaResult; the expected strings are what the server
        // answers for the WINE code.
        assertTrue(driver.waitUntil(() -> decoded[0] != null, 8000));
        SelvaRaResult selvaRa = (SelvaRaResult) decoded[0];
        assertEquals("Cabernet Sauvignon, vintage 2019", selvaRa.data);
        assertEquals("Red wine 2019", selvaRa.productName);
    }
}
