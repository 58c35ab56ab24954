/*
 * Runs the camera activity CalneLix against the USB device that UsbCamera.plugIn registers, with
 * frames written by AppTestHelper.writeFrames. It checks what reaches the screen: the static
 * showPreview bitmaps, the IR and battery indicators, and an error toast when the frames file is
 * missing. startCamera keeps the activity's controller so tearDown can take the activity through
 * pause, stop and destroy after each test. Frames are handled off the main thread, so the tests
 * poll with idleUntil under a time limit instead of asserting once.
 */
package com.calnelix.ghosthunters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.calnelix.core.DataReceiver;
import com.calnelix.stubs.UsbCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LivePreviewTest {
    private Application app;
    private ActivityController<CalneLix> controller;

    @Before
    public void setUp() {
        AppTestHelper.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // The controller stays null when a test fails, or ends, before startCamera runs.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private CalneLix startCamera() {
        // Carries the same started extra that the other screens put on the intent when they open
        // the camera.
        Intent intent = new Intent(app, CalneLix.class).putExtra("started", true);
        controller = Robolectric.buildActivity(CalneLix.class, intent).setup();
        return controller.get();
    }

    private static int drawableId(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void framesAreCroppedAndTurnedIntoPreviewWithIrAndBatteryIndicators() throws Exception {
        // The first argument of frame sets the IR byte that the indicator follows, as the IR test
        // shows with 1 for on and 0 for off.
        AppTestHelper.writeFrames(AppTestHelper.frame(1, 7));
        UsbCamera.plugIn(app);
        CalneLix camera = startCamera();
        // With orientation 0 the previews are portrait, 576 wide and 1024 high, which is the
        // cropped 1024x576 frame turned.
        assertEquals(0, CalneLix.orientation);
        assertEquals(576, CalneLix.showPreview[0].getWidth());
        assertEquals(1024, CalneLix.showPreview[0].getHeight());

        ImageView ir = camera.findViewById(R.id.irIndicator);
        ImageView battery = camera.findViewById(R.id.batteryIndicator);
        // Waits up to 5000 ms for the battery report; the IR indicator is then checked only once.
        AppTestHelper.idleUntil("the battery report", 5000, () -> drawableId(battery) == R.drawable.battery_level_3);
        assertEquals(R.drawable.ir_indicator_on, drawableId(ir));

        // Rotation 0 turns the cropped 1024x576 frame 90 degrees clockwise, into opaque gray pixels.
        int[][] points = {{0, 0}, {575, 0}, {0, 1023}, {300, 500}};
        AppTestHelper.idleUntil("four preview bitmaps of the frame", 5000, () -> {
            for (Bitmap preview : CalneLix.showPreview) {
                for (int[] p : points) {
                    // Preview point (x, y) is compared with AppTestHelper.pixel(128 + y, 72 + 575
                    // - x); for example, (300, 500) reads pixel(628, 347), and (0, 0) reads
                    // pixel(128, 647).
                    int expected = AppTestHelper.pixel(128 + p[1], 72 + 575 - p[0]);
                    // The gray value is copied into red, green and blue by multiplying by 0x010101
                    // and given full alpha, so 0x80 becomes 0xFF808080; all four bitmaps must
                    // match at all four points.
                    if (preview.getPixel(p[0], p[1]) != (0xFF000000 | expected * 0x010101)) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    @Test
    public void irIndicatorFollowsFrameByte() throws Exception {
        byte[] irOn = AppTestHelper.frame(1, 15);
        byte[] irOff = AppTestHelper.frame(0, 15);
        // 200 ms of IR on, then 200 ms off, in a loop.
        AppTestHelper.writeFrames(irOn, irOn, irOn, irOn, irOn, irOff, irOff, irOff, irOff, irOff);
        UsbCamera.plugIn(app);
        ImageView ir = startCamera().findViewById(R.id.irIndicator);
        // Each wait allows 3000 ms, many loops of the 400 ms sequence, so the indicator has to
        // follow the on, off, on changes and not just stay put.
        AppTestHelper.idleUntil("IR on", 3000, () -> drawableId(ir) == R.drawable.ir_indicator_on);
        AppTestHelper.idleUntil("IR off", 3000, () -> drawableId(ir) == R.drawable.ir_indicator_off);
        AppTestHelper.idleUntil("IR on again", 3000, () -> drawableId(ir) == R.drawable.ir_indicator_on);
    }

    @Test
    public void closeReturnsWhenTheReadLoopHasAlreadyEnded() throws Exception {
        AppTestHelper.writeFrames(AppTestHelper.frame(1, 15));
        UsbCamera.plugIn(app);
        CalneLix camera = startCamera();
        // Waiting for connected comes first, before vp and thVP are read by reflection.
        AppTestHelper.idleUntil("the camera connected", 3000, () -> CalneLix.connected);
        DataReceiver receiver = ReflectionHelpers.getField(camera, "vp");
        Thread reader = ReflectionHelpers.getField(camera, "thVP");
        // Clearing loop lets the reader thread end, and the join waits up to 2000 ms for it. close
        // then runs on its own thread, so a hang shows up as a thread still alive instead of
        // blocking the test.
        receiver.loop = false;
        reader.join(2000);
        Thread closer = new Thread(receiver::close);
        closer.start();
        closer.join(2000);
        try {
            assertFalse("close() returns", closer.isAlive());
        } finally {
            // The activity's own close at teardown then has nothing to wait for, even if this one hung.
            CalneLix.connected = false;
            closer.interrupt();
        }
    }

    @Test
    public void missingFramesFileGivesUsbInitErrorToast() throws Exception {
        // new File throws NullPointerException if CALNELIX_FRAMES is not set in the environment.
        new java.io.File(System.getenv("CALNELIX_FRAMES")).delete();
        UsbCamera.plugIn(app);
        startCamera();
        AppTestHelper.idleUntil("the toast", 3000, () -> "USB init error!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
