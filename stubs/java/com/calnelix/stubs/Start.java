package com.calnelix.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.calnelix.ghosthunters.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part of starting the app, run by the README's start command: plugs in the stand-in
 * camera (playing the frames file that CALNELIX_FRAMES names), launches SplashScreen as the
 * launcher does, taps Allow on the permission dialog, then, as the activity manager does, opens
 * each screen that the app starts, printing its name (and the toasts it shows), and keeps the last
 * one running a while.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final long LAST_SCREEN_MS = 5000;

    @Test
    public void start() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        UsbCamera.plugIn(app);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashScreen.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(SplashScreen.class, launch).setup();
        System.out.println("Screen: " + screen.get().getClass().getSimpleName());
        PermissionDialog.answer(screen.get(), true);

        long lastChange = System.currentTimeMillis();
        int toastsShown = 0;
        while (System.currentTimeMillis() - lastChange < LAST_SCREEN_MS) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.shownToastCount() > toastsShown) {
                toastsShown = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
            Intent next = shadowOf(screen.get()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                screen = open(screen, next);
                lastChange = System.currentTimeMillis();
            }
        }
        screen.pause().stop().destroy();
    }

    private static ActivityController<? extends Activity> open(ActivityController<? extends Activity> current, Intent next) {
        Class<? extends Activity> screenClass;
        try {
            screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        current.pause();
        ActivityController<? extends Activity> opened = Robolectric.buildActivity(screenClass, next).setup();
        System.out.println("Screen: " + screenClass.getSimpleName());
        current.stop();
        if (current.get().isFinishing()) {
            current.destroy();
        }
        return opened;
    }
}
