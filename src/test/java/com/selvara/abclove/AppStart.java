package com.selvara.abclove;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (build/start.sh): the app from its launcher activity, with the server stand-in
 * on loopback; prints each screen that comes to the front with its texts and saves its PNG under
 * target/screens. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() {
        AppDriver app = new AppDriver();
        app.print = true;
        app.launch();
        app.run(Long.getLong("start.seconds", 5) * 1000);
    }
}
