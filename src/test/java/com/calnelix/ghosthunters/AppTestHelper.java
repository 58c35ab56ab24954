package com.calnelix.ghosthunters;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Frames for the stand-in camera, the app's static state, and waiting on the main looper. */
final class AppTestHelper {
    static final int WIDTH = 1280;
    static final int HEIGHT = 720;

    private AppTestHelper() {}

    /** A frame whose pixel (x, y) is (x + 3y) mod 251, with the IR and battery bytes set. */
    static byte[] frame(int ir, int battery) {
        byte[] frame = new byte[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                frame[y * WIDTH + x] = (byte) pixel(x, y);
            }
        }
        frame[4] = (byte) ir;
        frame[5] = (byte) battery;
        return frame;
    }

    static int pixel(int x, int y) {
        return (x + 3 * y) % 251;
    }

    /** Writes the frames file that the stand-in camera plays (CALNELIX_FRAMES). */
    static void writeFrames(byte[]... frames) throws IOException {
        String path = System.getenv("CALNELIX_FRAMES");
        assertNotNull("CALNELIX_FRAMES is set by the pom", path);
        try (FileOutputStream out = new FileOutputStream(path)) {
            for (byte[] frame : frames) {
                out.write(frame);
            }
        }
    }

    /** The app's statics live as long as the JVM; each test starts from a fresh app. */
    static void resetApp() {
        CalneLix.started = false;
        CalneLix.pauseLock = true;
        CalneLix.startRecord = false;
        CalneLix.connected = false;
        CalneLix.micMute = false;
        CalneLix.fisheyeMode = false;
        CalneLix.iconHidden = false;
        CalneLix.xOffset = 128;
        CalneLix.yOffset = 72;
        WaitingForConnection.started = false;
        File[] saved = CalneLix.OUTPUT_DIR.listFiles();
        for (int i = 0; saved != null && i < saved.length; i++) {
            saved[i].delete();
        }
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    static void idleUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time. */
    static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil("time", ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    /** The next screen that the activity starts, waiting for it. */
    static Intent nextScreen(Activity activity, long timeoutMs) {
        Intent[] next = new Intent[1];
        idleUntil("the next screen", timeoutMs, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
