/*
 * Checks that WaitingForConnection moves on to CalneLix when the camera is attached, whether the
 * attach broadcast arrives while the screen is showing or the device is already listed when the
 * screen resumes. It also checks that the screen sends the user to SplashScreen when the static
 * started flag is unset. The first two tests set that flag before building the screen so that it
 * stays.
 */
package com.calnelix.ghosthunters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.calnelix.stubs.UsbCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WaitingForConnectionTest {
    private Application app;

    @Before
    public void setUp() {
        AppTestHelper.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void attachingCameraOpensCameraScreen() {
        WaitingForConnection.started = true;
        WaitingForConnection waiting = Robolectric.buildActivity(WaitingForConnection.class).setup().get();
        TextView text = waiting.findViewById(R.id.waitingForConnectionTextView);
        assertEquals(app.getString(R.string.waiting_for_connection), text.getText().toString());
        // The only check on the font is that some typeface is set.
        assertTrue("the bebas font", text.getTypeface() != null);
        // With no camera attached, 300 ms must pass without any screen being started.
        AppTestHelper.idleFor(300);
        assertNull(shadowOf(waiting).getNextStartedActivity());

        // plugIn both lists the device and sends ACTION_USB_DEVICE_ATTACHED, and the screen has
        // 2000 ms to react.
        UsbCamera.plugIn(app);
        Intent next = AppTestHelper.nextScreen(waiting, 2000);
        assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("started", false));
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void cameraAlreadyAttachedOnResumeOpensCameraScreen() {
        WaitingForConnection.started = true;
        // The device is plugged in before the screen exists, so the broadcast is missed, and only
        // the device listing seen on resume can lead on.
        UsbCamera.plugIn(app);
        WaitingForConnection waiting = Robolectric.buildActivity(WaitingForConnection.class).setup().get();
        Intent next = AppTestHelper.nextScreen(waiting, 2000);
        assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void openedWithoutSplashGoesToSplash() {
        // Only create() runs, so the redirect to the splash must be started without the screen
        // ever resuming.
        WaitingForConnection waiting = Robolectric.buildActivity(WaitingForConnection.class).create().get();
        Intent next = AppTestHelper.nextScreen(waiting, 2000);
        assertEquals(SplashScreen.class.getName(), next.getComponent().getClassName());
    }
}
