/*
 * Runs the camera screen CalneLix under Robolectric, with frames from the UsbCamera stub device,
 * which plays the frames file written in setUp. Each test resets the app's statics and the output
 * folder, then startCamera launches the activity and waits for the first converted frame. The
 * tests cover single photos and bursts, photo and video modes, icon toggling, video recording and
 * its timer, the mic, fisheye cropping, display rotation, opening the gallery, and unplugging.
 * They read private fields such as vr and recordButtonLock by reflection, and the saved files in
 * CalneLix.OUTPUT_DIR. The 1280 x 720 frames with offsets 128 and 72 give the 576 x 1024 portrait
 * size checked throughout.
 */
package com.calnelix.ghosthunters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnelix.mediautils.VideoRecorder;
import com.calnelix.stubs.ShadowDisplaySurface;
import com.calnelix.stubs.UsbCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private Application app;
    private UsbDevice device;
    private ActivityController<CalneLix> controller;
    private CalneLix camera;
    private ImageView recordButton;

    @Before
    public void setUp() throws Exception {
        // Must run first: the statics outlive each test, and it also empties the output folder so
        // saved-file counts start at zero.
        AppTestHelper.resetApp();
        app = RuntimeEnvironment.getApplication();
        // One frame with IR byte 1 and battery byte 15, written before the device is plugged in.
        AppTestHelper.writeFrames(AppTestHelper.frame(1, 15));
        device = UsbCamera.plugIn(app);
    }

    @After
    public void tearDown() {
        // Tests that already destroyed the activity skip teardown.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void startCamera() {
        Intent intent = new Intent(app, CalneLix.class).putExtra("started", true);
        // setup drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(CalneLix.class, intent).setup();
        camera = controller.get();
        recordButton = camera.findViewById(R.id.recordButton);
        // A black pixel at (300, 500) means no frame has reached the first preview bitmap yet.
        AppTestHelper.idleUntil("the first frames", 5000,
                () -> CalneLix.showPreview[0].getPixel(300, 500) != Color.BLACK);
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private void touchRecordButton(int action, float x, float y) {
        recordButton.dispatchTouchEvent(event(action, x, y));
    }

    /** A swipe or tap on the preview, from (x1, y1) to (x2, y2). */
    private void touchPreview(float x1, float y1, float x2, float y2) {
        // A down and an up with no move in between: equal points make a tap, different ones a
        // swipe.
        camera.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x1, y1));
        camera.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x2, y2));
    }

    private static int drawableId(ImageView view) {
        // Tells which drawable resource the ImageView currently shows, used to detect the photo or
        // video mode.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static File[] savedFiles() {
        File[] files = CalneLix.OUTPUT_DIR.listFiles();
        if (files == null) {
            return new File[0];
        }
        // Names carry the time and then the burst suffix, so sorting by path gives burst shots in
        // shooting order.
        Arrays.sort(files);
        return files;
    }

    private void switchToVideo() {
        camera.findViewById(R.id.videoTextView).performClick();
        assertEquals(R.drawable.record_video_button_selector, drawableId(recordButton));
    }

    private TextView timer() {
        return camera.findViewById(R.id.recordTimer);
    }

    @Test
    public void photoTapSavesCroppedTurnedFrameAndShowsThumbnail() throws Exception {
        startCamera();
        touchRecordButton(MotionEvent.ACTION_DOWN, 10, 10);
        touchRecordButton(MotionEvent.ACTION_UP, 10, 10);
        AppTestHelper.idleFor(100);

        File[] files = savedFiles();
        assertEquals(1, files.length);
        // A single photo's name is eight digits, an underscore, six digits and .jpg, with no burst
        // suffix.
        assertTrue(files[0].getName(), files[0].getName().matches("\\d{8}_\\d{6}\\.jpg"));
        BufferedImage photo = ImageIO.read(files[0]);
        // Cropping 128 and 72 off each edge of 1280 x 720 leaves 1024 x 576, saved turned to
        // portrait.
        assertEquals(576, photo.getWidth());
        assertEquals(1024, photo.getHeight());
        int[][] points = {{100, 200}, {400, 300}, {200, 900}};
        for (int[] p : points) {
            // Photo pixel (px, py) comes from frame pixel (128 + py, 72 + 575 - px); for (100,
            // 200) that is frame (328, 547), level (328 + 1641) % 251 = 212. The tolerance of 6
            // allows for JPEG loss.
            int expected = AppTestHelper.pixel(128 + p[1], 72 + 575 - p[0]);
            int gray = photo.getRGB(p[0], p[1]) & 0xFF;
            assertTrue("pixel " + gray + " near " + expected, Math.abs(gray - expected) <= 6);
        }
        ImageView thumbnail = camera.findViewById(R.id.thumbnailImage);
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
        assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
    }

    @Test
    public void photoWhileSurfaceIsNotReadyIsSavedWithoutWaitingForIt() throws Exception {
        startCamera();
        // ShadowDisplaySurface lets the test mark the preview surface as not ready; a second
        // thread marks it ready again after two seconds.
        ShadowDisplaySurface surface = Shadow.extract(camera.sv);
        surface.setSurfaceReady(false);
        Thread recreated = new Thread(() -> {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            surface.setSurfaceReady(true);
        });
        recreated.start();
        long start = System.currentTimeMillis();
        touchRecordButton(MotionEvent.ACTION_DOWN, 10, 10);
        touchRecordButton(MotionEvent.ACTION_UP, 10, 10);
        // The tap returns well before the surface is ready, and the photo is already on disk.
        assertTrue("the tap returns at once", System.currentTimeMillis() - start < 1000);
        assertEquals(1, savedFiles().length);
        // Joined so the thread does not outlive this test.
        recreated.join();
    }

    @Test
    public void holdingRecordButtonSavesBurstAndSlidingOffSavesNothing() {
        startCamera();
        TextView counter = camera.findViewById(R.id.photoBurstCounter);
        touchRecordButton(MotionEvent.ACTION_DOWN, 10, 10);
        // Holding for 900 ms shows the counter and lets it count at least two shots.
        AppTestHelper.idleFor(900);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertTrue("the counter counts the shots", Integer.parseInt(counter.getText().toString()) >= 2);
        touchRecordButton(MotionEvent.ACTION_UP, 10, 10);
        AppTestHelper.idleFor(100);
        assertEquals(View.INVISIBLE, counter.getVisibility());
        File[] burst = savedFiles();
        // Burst files end _001, _002 and so on in order; the three to five expected keep the
        // suffix a single digit.
        assertTrue("a burst of " + burst.length, burst.length >= 3 && burst.length <= 5);
        for (int i = 0; i < burst.length; i++) {
            assertTrue(burst[i].getName(), burst[i].getName().matches("\\d{8}_\\d{6}_00" + (i + 1) + "\\.jpg"));
        }

        for (File file : burst) {
            file.delete();
        }
        touchRecordButton(MotionEvent.ACTION_DOWN, 10, 10);
        // Sliding far off the button before release means no file is saved, even after an 800 ms
        // hold.
        touchRecordButton(MotionEvent.ACTION_MOVE, -500, 10);
        AppTestHelper.idleFor(800);
        touchRecordButton(MotionEvent.ACTION_UP, -500, 10);
        AppTestHelper.idleFor(100);
        assertEquals(0, savedFiles().length);

        touchRecordButton(MotionEvent.ACTION_DOWN, 10, 10);
        AppTestHelper.idleFor(700);
        touchRecordButton(MotionEvent.ACTION_CANCEL, 10, 10);
        // The count is taken right after the cancel; no more files may appear during the next 400
        // ms.
        int shots = savedFiles().length;
        AppTestHelper.idleFor(400);
        assertEquals("a cancelled hold ends the burst", shots, savedFiles().length);
        assertEquals(View.INVISIBLE, counter.getVisibility());
    }

    @Test
    public void swipeAndLabelsSwitchModeAndTapTogglesIcons() {
        startCamera();
        TextView photoLabel = camera.findViewById(R.id.photoTextView);
        TextView videoLabel = camera.findViewById(R.id.videoTextView);
        int active = app.getColor(R.color.mode_active);

        // A leftward swipe switches to video mode, which shows the timer at zero; a rightward
        // swipe switches back and hides it.
        touchPreview(250, 200, 20, 200);
        assertEquals(R.drawable.record_video_button_selector, drawableId(recordButton));
        assertEquals(active, videoLabel.getCurrentTextColor());
        assertEquals(View.VISIBLE, timer().getVisibility());
        assertEquals("00:00:00", timer().getText().toString());
        touchPreview(20, 200, 250, 200);
        assertEquals(R.drawable.take_photo_button_selector, drawableId(recordButton));
        assertEquals(active, photoLabel.getCurrentTextColor());
        assertEquals(View.INVISIBLE, timer().getVisibility());

        videoLabel.performClick();
        assertEquals(R.drawable.record_video_button_selector, drawableId(recordButton));
        photoLabel.performClick();
        assertEquals(R.drawable.take_photo_button_selector, drawableId(recordButton));

        View[] icons = {camera.findViewById(R.id.irIndicator), camera.findViewById(R.id.fisheye),
                camera.findViewById(R.id.batteryIndicator)};
        // A tap on the preview hides the IR, fisheye and battery icons, and a second tap shows
        // them again.
        touchPreview(150, 200, 150, 200);
        for (View icon : icons) {
            assertEquals(View.GONE, icon.getVisibility());
        }
        touchPreview(150, 200, 150, 200);
        for (View icon : icons) {
            assertEquals(View.VISIBLE, icon.getVisibility());
        }
    }

    @Test
    public void videoRecordsFramesWithTimerAndStopsOnSecondTapOrBack() {
        startCamera();
        switchToVideo();
        ImageView indicator = camera.findViewById(R.id.recordingIndicator);
        recordButton.performClick();
        assertTrue(CalneLix.startRecord);
        // The MediaRecorder sits in the private mMediaRecorder field of the camera's private vr
        // field.
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "vr"), "mMediaRecorder");
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        // Video is recorded at the same cropped portrait size as photos, with sound from the
        // microphone.
        assertEquals(576, shadowRecorder.getVideoWidth());
        assertEquals(1024, shadowRecorder.getVideoHeight());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowRecorder.getAudioSource());
        File output = new File(shadowRecorder.getOutputPath());
        assertEquals(CalneLix.OUTPUT_DIR, output.getParentFile());
        assertTrue(output.getName().matches("\\d{8}_\\d{6}\\.mp4"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        AppTestHelper.idleUntil("a frame on the recorder", 3000,
                () -> CalneLix.recordImage[0].getPixel(300, 500) != Color.BLACK);
        VideoRecorder videoRecorder = ReflectionHelpers.getField(camera, "vr");
        Surface recorderSurface = videoRecorder.mInputSurface.mSurface;
        // The shadow surface's canvas field becomes non-null once a frame has been drawn onto the
        // recorder's input surface.
        AppTestHelper.idleUntil("a frame drawn on the recorder's surface", 3000,
                () -> ReflectionHelpers.getField(shadowOf(recorderSurface), "canvas") != null);
        AppTestHelper.idleUntil("the indicator", 1000, () -> indicator.getVisibility() == View.VISIBLE);
        AppTestHelper.idleUntil("one second", 3000, () -> "00:00:01".equals(timer().getText().toString()));
        // The next click is made only once recordButtonLock is false.
        AppTestHelper.idleUntil("the record button's lock", 3000,
                () -> !ReflectionHelpers.<Boolean>getField(camera, "recordButtonLock"));

        // The second click stops recording: the recorder is released, the timer goes back to zero
        // and the indicator is hidden.
        recordButton.performClick();
        assertFalse(CalneLix.startRecord);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowRecorder.getState());
        AppTestHelper.idleFor(100);
        assertEquals("00:00:00", timer().getText().toString());
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        AppTestHelper.idleUntil("the record button's lock", 3000,
                () -> !ReflectionHelpers.<Boolean>getField(camera, "recordButtonLock"));
        recordButton.performClick();
        assertTrue(CalneLix.startRecord);
        // Back while recording only stops the recording; the activity stays open.
        camera.onBackPressed();
        assertFalse(CalneLix.startRecord);
        assertFalse(camera.isFinishing());
    }

    @Test
    public void micTogglesOnlyInVideoModeWhenNotRecording() {
        startCamera();
        View mic = camera.findViewById(R.id.muteMicContainer);
        ImageView micIcon = camera.findViewById(R.id.muteMic);
        // In photo mode the mic click leaves micMute unchanged.
        mic.performClick();
        assertFalse(CalneLix.micMute);
        switchToVideo();
        mic.performClick();
        assertTrue(CalneLix.micMute);
        assertEquals(R.drawable.mute_icon, drawableId(micIcon));
        recordButton.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "vr"), "mMediaRecorder");
        // When muted, the recorder's audio source is 0, not the MIC source set by the unmuted
        // test.
        assertEquals(0, shadowOf(recorder).getAudioSource());
        // Mic clicks during recording do not change the mute state.
        mic.performClick();
        assertTrue(CalneLix.micMute);
    }

    @Test
    public void fisheyeSwitchesCropAndRebuildsPreview() {
        startCamera();
        View fisheye = camera.findViewById(R.id.fisheyeContainer);
        // Fisheye drops the crop, so the preview becomes the full frame turned to portrait, 720 x
        // 1280.
        fisheye.performClick();
        assertEquals(0, CalneLix.xOffset);
        assertEquals(720, CalneLix.showPreview[0].getWidth());
        assertEquals(1280, CalneLix.showPreview[0].getHeight());
        assertEquals(R.drawable.fisheye_on, drawableId(camera.findViewById(R.id.fisheye)));
        // By the mapping in the photo test with no offsets, preview pixel (719, 0) comes from
        // frame pixel (0, 0).
        AppTestHelper.idleUntil("uncropped frames", 3000,
                () -> CalneLix.showPreview[0].getPixel(719, 0) == (0xFF000000 | AppTestHelper.pixel(0, 0) * 0x010101));

        fisheye.performClick();
        assertEquals(128, CalneLix.xOffset);
        assertEquals(72, CalneLix.yOffset);
        assertEquals(576, CalneLix.showPreview[0].getWidth());
        assertEquals(1024, CalneLix.showPreview[0].getHeight());

        switchToVideo();
        recordButton.performClick();
        // While recording, fisheye clicks are ignored and the crop and preview size stay as they
        // were.
        fisheye.performClick();
        assertEquals("no switch while recording", 128, CalneLix.xOffset);
        assertEquals(576, CalneLix.showPreview[0].getWidth());
    }

    @Test
    public void rotatedDisplayMovesControlBarAndSwapsBitmaps() {
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        // The accelerometer is registered before the activity starts, so the activity can find it
        // and listen to it.
        shadowOf(sensors).addSensor(accelerometer);
        startCamera();
        shadowOf(camera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // After the display is set to 90 degrees, an accelerometer reading with gravity along x
        // makes the screen react.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {9.8f, 0, 0}).build());

        assertEquals(1, CalneLix.orientation);
        // The preview bitmaps swap to landscape, 1024 x 576, and the control bar moves to the
        // right edge, 120 dp wide.
        assertEquals(1024, CalneLix.showPreview[0].getWidth());
        assertEquals(576, CalneLix.showPreview[0].getHeight());
        RelativeLayout.LayoutParams bar = (RelativeLayout.LayoutParams)
                camera.findViewById(R.id.controlPanel).getLayoutParams();
        int[] rules = bar.getRules(View.LAYOUT_DIRECTION_LTR);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals((int) (120 * CalneLix.dp), bar.width);
        // With no turn, preview pixel (0, 0) is the crop origin, frame pixel (128, 72).
        AppTestHelper.idleUntil("landscape frames", 3000,
                () -> CalneLix.showPreview[0].getPixel(0, 0) == (0xFF000000 | AppTestHelper.pixel(128, 72) * 0x010101));

        controller.pause().stop().destroy();
        // Destroying the activity must also unregister its sensor listener.
        assertTrue("the rotation listener goes with the screen", shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void thumbnailOpensGalleryOnlyWhenFileExists() {
        startCamera();
        View thumbnail = camera.findViewById(R.id.thumbnailImage);
        // With no saved file, the thumbnail click starts no screen.
        thumbnail.performClick();
        AppTestHelper.idleFor(100);
        assertNull(shadowOf(camera).getNextStartedActivity());

        touchRecordButton(MotionEvent.ACTION_DOWN, 10, 10);
        touchRecordButton(MotionEvent.ACTION_UP, 10, 10);
        // Once a photo exists, the thumbnail opens Gallery and the camera screen finishes.
        thumbnail.performClick();
        Intent next = AppTestHelper.nextScreen(camera, 1000);
        assertEquals(Gallery.class.getName(), next.getComponent().getClassName());
        assertTrue(camera.isFinishing());
    }

    @Test
    public void unplugWhileRecordingEndsTheRecording() {
        startCamera();
        switchToVideo();
        recordButton.performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(ReflectionHelpers.getField(camera, "vr"), "mMediaRecorder");
        UsbCamera.unplug(app, device);
        // Unplugging makes the camera start another screen; by then the recording has stopped and
        // the recorder is released.
        AppTestHelper.nextScreen(camera, 3000);
        assertFalse(CalneLix.startRecord);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }

    @Test
    public void backClosesAndUnplugOpensWaitingScreen() {
        startCamera();
        UsbCamera.unplug(app, device);
        // Unplugging opens WaitingForConnection, sets its started flag, finishes the camera and
        // clears connected.
        Intent next = AppTestHelper.nextScreen(camera, 3000);
        assertEquals(WaitingForConnection.class.getName(), next.getComponent().getClassName());
        assertTrue(WaitingForConnection.started);
        assertTrue(camera.isFinishing());
        assertFalse(CalneLix.connected);

        // The old activity is destroyed before startCamera replaces controller, since tearDown
        // sees only the newest one.
        device = UsbCamera.plugIn(app);
        controller.pause().stop().destroy();
        startCamera();
        // Without a recording in progress, back finishes the activity.
        camera.onBackPressed();
        assertTrue(camera.isFinishing());
    }
}
