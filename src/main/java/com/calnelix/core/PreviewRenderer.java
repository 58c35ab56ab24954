/*
 * Draws preview bitmaps onto a SurfaceHolder from its own thread. The thread waits on token,
 * render records which bitmap to show and wakes it, and each wake draws that bitmap scaled to the
 * display and then sends UPDATE_RENDER to the UI handler. One of the init methods must run before
 * the thread starts.
 */
package com.calnelix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.calnelix.ghosthunters.CalneLix;

public class PreviewRenderer implements Runnable {
	private static final String TAG = "Preview Renderer";
	
	/**
	 * Sent after each unpaused wake, even when no canvas could be locked.
	 */
	public static final int UPDATE_RENDER = 32000;
	private SurfaceHolder surfaceHolder;
	private Bitmap showPreview[];
	private Canvas vCanvas;
	private boolean loop = true;
	private int currBuffNum = 0;
	private boolean pauseLock = true;
	private Object token = new Object();
	private Rect beforeScale;
	private Rect afterScale;
	private Handler uiHandler;
	private CalneLix parent;

	public PreviewRenderer(CalneLix parent_) {
		parent = parent_;
	}

	/** Takes the activity's handler, preview bitmaps, display size and surface. */
	public void init() {
		Point dimensions = new Point();
		parent.getWindowManager().getDefaultDisplay().getSize(dimensions);
		init(parent.uiHandler, CalneLix.showPreview, dimensions, parent.surfaceHolder);
	}

	public void init(Handler handler_, Bitmap[] buffers, Point dimensions,
			SurfaceHolder surface) {
		uiHandler = handler_;
		showPreview = buffers;
		// Rect right and bottom edges are exclusive, so the whole bitmap is drawn over the whole
		// display. For a 960x540 bitmap, the source covers columns 0..959.
		beforeScale = new Rect(0, 0, buffers[0].getWidth(),
				buffers[0].getHeight());
		// Destination rectangle sized to the display, so the bitmap is stretched to fill it.
		afterScale = new Rect(0, 0, dimensions.x, dimensions.y);
		surfaceHolder = surface;
	}

	/**
	 * Only the latest index is kept, and it is read when the thread wakes.
	 */
	public void render(int buffIndex) {
		currBuffNum = buffIndex;
		synchronized (token) {
			token.notify();
		}
	}

	/**
	 * loop is cleared before the notify, so the woken thread exits instead of drawing.
	 */
	public void stop() {
		loop = false;
		pauseLock = true;
		synchronized (token) {
			token.notify();
		}
	}

	public void setPauseLock(boolean set) {
		pauseLock = set;
	}

	@Override
	public void run() {
		// The thread clears pauseLock on start, so it draws unless setPauseLock(true) is called
		// afterwards.
		pauseLock = false;
		while (loop) {
			synchronized (token) {
				try {
					token.wait();
				} catch (InterruptedException e) {
				}
			}
			if (loop == false) {
				break;
			}
			if (!pauseLock) {
				vCanvas = surfaceHolder.lockCanvas();
				// lockCanvas can return null when the surface is not available; the frame is then
				// skipped.
				if (vCanvas != null) {
					vCanvas.drawBitmap(showPreview[currBuffNum], beforeScale,
							afterScale, null);
					surfaceHolder.unlockCanvasAndPost(vCanvas);
				}
				uiHandler.sendEmptyMessage(UPDATE_RENDER);
			}
		}
	}
}
