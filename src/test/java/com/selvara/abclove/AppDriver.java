package com.selvara.abclove;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.SdkStubServer;

/**
 * Runs the app as a user would under Robolectric: the activity that the app starts comes to the
 * front, the one that finishes goes away (its result delivered), background answers reach the
 * main looper while the driver waits in real time. The SDK server stand-in listens on port 80 of
 * loopback, where the hosts file (stubs/hosts) sends the app's host names.
 */
public class AppDriver {
    public static SdkStubServer server;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    public boolean print;

    public static synchronized SdkStubServer startServer() {
        if (server == null) {
            try {
                server = SdkStubServer.start(80, new File("stubs/stubserver/data.json"));
                server.startTls(443, new File("stubs/stubserver/tls.p12"), "stubserver");
            } catch (BindException e) {
                // Already serving from an earlier sandbox of this JVM.
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return server;
    }

    /** Starts the launcher activity that the manifest names. */
    public Activity launch() {
        startServer();
        Intent launcher = ApplicationProvider.getApplicationContext().getPackageManager()
                .getLaunchIntentForPackage(ApplicationProvider.getApplicationContext().getPackageName());
        return start(launcher);
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (!stack.isEmpty()) {
                stack.peek().pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            stack.push(controller);
            shown(controller.get());
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity current() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** Runs the main looper and follows started and finished activities once. */
    public void step() {
        // The main looper's clock follows real time, so that delayed messages and animations run.
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(lastStep == 0 ? 0 : now - lastStep));
        lastStep = now;
        Activity top = current();
        if (top == null) {
            return;
        }
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if ((top.isFinishing() || top.isDestroyed()) && next != null && next.intent.getComponent() != null) {
            // As on a device, the activity that a finishing one started is created before the
            // finishing one is destroyed (whose result then goes to the one below).
            ActivityController<? extends Activity> done = stack.peek();
            Activity started = start(next.intent);
            if (next.requestCode >= 0) {
                requests.put(started, next.requestCode);
            }
            stack.remove(done);
            if (!done.get().isDestroyed()) {
                done.destroy();
            }
            Activity back = stack.size() > 1 ? ((ActivityController<?>) stack.toArray()[1]).get() : null;
            if (back != null && requests.containsKey(done.get())) {
                shadowOf(back).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
                        shadowOf(done.get()).getResultIntent());
            }
            return;
        }
        if (top.isFinishing() || top.isDestroyed()) {
            ActivityController<? extends Activity> done = stack.pop();
            int code = shadowOf(done.get()).getResultCode();
            Intent data = shadowOf(done.get()).getResultIntent();
            if (!done.get().isDestroyed()) {
                done.pause().stop().destroy();
            }
            if (!stack.isEmpty()) {
                Activity back = stack.peek().get();
                if (requests.containsKey(done.get())) {
                    shadowOf(back).receiveResult(done.getIntent(), code, data);
                }
                if (!back.isFinishing()) {
                    stack.peek().restart().resume();
                    shown(back);
                }
            }
        }
        if (next != null && next.intent.getComponent() != null) {
            Activity started = start(next.intent);
            if (next.requestCode >= 0) {
                requests.put(started, next.requestCode);
            }
        }
    }

    private long lastStep;
    private final java.util.Map<Activity, Integer> requests = new java.util.IdentityHashMap<>();

    /** Waits (real time, up to the timeout) until the condition holds, following the app. */
    public boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(Class<T> cls, long timeoutMs) {
        if (!waitUntil(() -> cls.isInstance(current()), timeoutMs)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " in front, found "
                    + (current() == null ? "none" : current().getClass().getSimpleName()));
        }
        return (T) current();
    }

    /** The user leaves the screen in front for another app (the system settings) and comes back. */
    public void awayAndBack() {
        stack.peek().pause().stop().restart().resume();
    }

    /** The screen in front is recreated, as on a rotation; returns the new instance. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T recreate() {
        return (T) stack.peek().recreate().get();
    }

    /** Lets the app run for a while (real time). */
    public void run(long ms) {
        waitUntil(() -> false, ms);
    }

    private void shown(Activity activity) {
        if (print) {
            System.out.println("== " + activity.getClass().getName() + ": " + texts(activity));
            snapshot(activity, activity.getClass().getSimpleName());
        }
    }

    /** The texts of the visible text views of the screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into target/screens/NAME.png (native graphics mode draws real pixels). */
    public static File snapshot(Activity activity, String name) {
        View root = activity.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A second frame a little later, when image fade-ins (Fresco) have run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /** Ends a run: the activities left are destroyed (the one in front paused and stopped first). */
    public void closeAll() {
        boolean front = true;
        while (!stack.isEmpty()) {
            ActivityController<? extends Activity> controller = stack.pop();
            if (!controller.get().isDestroyed()) {
                (front ? controller.pause().stop() : controller).destroy();
            }
            front = false;
        }
    }
}
