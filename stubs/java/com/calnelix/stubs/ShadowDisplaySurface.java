package com.calnelix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in for the phone's display surface (registered in robolectric.properties): Robolectric's
 * SurfaceView holder hands out no canvas. This one hands out a canvas on a bitmap of the view's
 * size, one caller at a time as a real surface does, and keeps what was posted.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private final DisplayHolder holder = new DisplayHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** A real surface gives no canvas before it is created or while it is recreated. */
    public void setSurfaceReady(boolean ready) {
        holder.ready = ready;
    }

    /** The bitmap of the last canvas posted, or null. */
    public Bitmap getPostedBitmap() {
        return holder.postedBitmap;
    }

    private class DisplayHolder extends FakeSurfaceHolder {
        private final ReentrantLock surfaceLock = new ReentrantLock();
        private Bitmap lockedBitmap;
        private volatile Bitmap postedBitmap;
        private volatile boolean ready = true;

        @Override
        public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (!ready) {
                return null;
            }
            surfaceLock.lock();
            lockedBitmap = Bitmap.createBitmap(Math.max(1, realView.getWidth()),
                    Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
            return new Canvas(lockedBitmap);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            postedBitmap = lockedBitmap;
            surfaceLock.unlock();
        }
    }
}
