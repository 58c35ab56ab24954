/*
 * Launches SplashScreen and checks where it leads: to WaitingForConnection after a timer when no
 * camera is attached, to CalneLix when one is, and to a repeated permission request while
 * permission is denied. launchAndAllow replays the permission flow in order: the request, the
 * pause behind the dialog, the Allow answer and the resume. Each test then reads the next started
 * activity.
 */
package com.calnelix.ghosthunters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.calnelix.stubs.PermissionDialog;
import com.calnelix.stubs.UsbCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * assertArrayEquals compares in order, so the splash must request these two permissions in
     * exactly this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    private Application app;

    @Before
    public void setUp() {
        AppTestHelper.resetApp();
        app = RuntimeEnvironment.getApplication();
    }

    private SplashScreen launchAndAllow() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertNotNull("the splash asks for its permissions", request);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        // The dialog pauses the splash, which waits behind it and resumes after the answer.
        controller.pause();
        assertFalse(splash.isFinishing());
        PermissionDialog.answer(splash, true);
        controller.resume();
        return splash;
    }

    @Test
    public void launchShowsSplashAndOpensWaitingScreenAfterTimerWithoutCamera() {
        SplashScreen splash = launchAndAllow();
        assertNotNull(splash.findViewById(R.id.splashScreenBackground));
        long start = System.currentTimeMillis();
        Intent next = AppTestHelper.nextScreen(splash, 5000);
        // The 1400 ms lower bound leaves 100 ms of margin under the 1.5 s the splash is meant to
        // stay.
        assertTrue("the splash stays 1.5 s", System.currentTimeMillis() - start >= 1400);
        assertEquals(WaitingForConnection.class.getName(), next.getComponent().getClassName());
        // The splash sets this static flag; WaitingForConnection sends the user back to the splash
        // when it is unset.
        assertTrue(WaitingForConnection.started);
        assertTrue(splash.isFinishing());
        // After another 200 ms nothing else may have started, so the timer opens the next screen
        // only once.
        AppTestHelper.idleFor(200);
        assertNull("one next screen", shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void launchOpensCameraScreenWhenCameraIsAttached() {
        UsbCamera.plugIn(app);
        SplashScreen splash = launchAndAllow();
        Intent next = AppTestHelper.nextScreen(splash, 5000);
        assertEquals(CalneLix.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("started", false));
    }

    @Test
    public void launchWaitsWhilePermissionIsDenied() {
        // Denies without the pause and resume of launchAndAllow; after 2000 ms the splash must
        // have started exactly one new permission request.
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        PermissionDialog.answer(splash, false);
        AppTestHelper.idleFor(2000);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("the splash asks again", PackageManager.ACTION_REQUEST_PERMISSIONS, next.getAction());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
