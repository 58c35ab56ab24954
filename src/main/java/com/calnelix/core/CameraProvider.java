/*
 * Runs the USB camera pipeline, built from a DataReceiver and a GrayScaleToYUV_420 converter, each
 * on its own thread. The two share the static guiBuffer slots, and the converter writes into
 * yuv420Buffer. A handler on the main looper receives codes from the receiver: 31100 unpauses both
 * stages, and 31101 tells the converter that one more grayscale slot is filled. A USB detach
 * broadcast stops both threads and sends DISCONNECTED to the parent handler. Call start after
 * construction, and call close to stop everything and unregister the receiver.
 */
package com.calnelix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.camera2.CameraManager;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.nio.ByteBuffer;

public class CameraProvider {
	private static final String TAG = "CameraProvider";	
	
	public static int screenHeight;
	public static int screenWidth;
	public static int screenSize;
	/**
	 * Number of ring slots in each buffer array, and the count passed to both the receiver and the
	 * converter.
	 */
	public static final int numBuffers = 6; 
	public static final ByteBuffer guiBuffer[] = new ByteBuffer[numBuffers];
	public static final ByteBuffer yuv420Buffer[] = new ByteBuffer[numBuffers];

	/**
	 * Codes sent to parentHandler: FRAME_SIZE_READY once the frame size is known, DISCONNECTED
	 * after a detach.
	 */
	public static final int FRAME_SIZE_READY = 31200;
	public static final int DISCONNECTED = 312001;
	
	private static final int FISHEYE_MODE_X_OFFSET = 0;
	private static final int FISHEYE_MODE_Y_OFFSET = 0;
	private static final int NORMAL_MODE_X_OFFSET = 128;
	private static final int NORMAL_MODE_Y_OFFSET = 72;
	
	/**
	 * The converter copies these in init during start, so a later change does not reach a running
	 * converter.
	 */
	public static int xOffset = FISHEYE_MODE_X_OFFSET;
	public static int yOffset = FISHEYE_MODE_Y_OFFSET;
	public static boolean pauseLock = true;
	public static boolean connected = false;

	private DataReceiver vp;
	private GrayScaleToYUV_420 g2YUV;

	private Thread thVP;
	private Thread thG2YUV;

	private Context _context;
	Handler parentHandler;
	Handler uiHandler;
	CameraManager _manager;
	private BroadcastReceiver mUsbReceiver;
	
	public static int orientation = 0;
	Display display;

	public CameraProvider(final Context context_, final Handler parentHandler) {
		this.parentHandler = parentHandler;
		// Because this handler runs on the main looper, Gray2Color and the pause-flag updates run
		// on the main thread.
		this.uiHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					Log.i(TAG, "unknown message");
					break;
				case 31100:// initialization of usb
							// connection successful
					connected = true;
					pauseLock = false;
					if (vp != null) {
						vp.setPauseLock(pauseLock);
					}
					if (g2YUV != null) {
						g2YUV.setPauseLock(pauseLock);
					}
					break;
				case 31107:// initialization of usb connection
							// fail
					Toast.makeText(context_, "USB init error!",
							Toast.LENGTH_LONG).show();
					break;
				case 31101:// notification for
							// converting a raw data
							// from camera
					if (g2YUV != null) {
						g2YUV.Gray2Color();
					}
					break;
				case 31105:
					break;
				case 31106:
					break;
				}
				super.handleMessage(msg);
			}
		};
		// Only device-detach broadcasts reach this receiver, because of the filter registered
		// below.
		mUsbReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
					synchronized (this) {
						connected = false;
						pauseLock = true;
						cleanUp();
						parentHandler.sendEmptyMessage(DISCONNECTED);
					}
				}
			}
		};
		context_.registerReceiver(mUsbReceiver, new IntentFilter(
				UsbManager.ACTION_USB_DEVICE_DETACHED));
		
		display = ((WindowManager) context_.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		_context = context_;
		_manager = (CameraManager) _context.getSystemService(Context.CAMERA_SERVICE);
	}

	public void start(GrayScaleToYUV_420.OnImageAvailableListener listener_) {
		// Objects are built only when none exist, so the buffers are allocated once for each
		// pipeline.
		if (vp == null && g2YUV == null) {
			g2YUV = new GrayScaleToYUV_420(guiBuffer, numBuffers);
			// The receiver and converter hold the same guiBuffer array, so slots allocated below
			// are visible to both.
			vp = new DataReceiver(_context, uiHandler, guiBuffer, numBuffers);

			screenWidth = vp.getFrameWidth(); 
			screenHeight = vp.getFrameHeight();
			parentHandler.sendEmptyMessage(CameraProvider.FRAME_SIZE_READY);
			
			// The YUV420 buffers hold a full luma plane plus half as much chroma: a 640x480 frame
			// gives 307200 grayscale bytes and 460800 YUV bytes.
			screenSize = screenHeight * screenWidth;
			for (int x = 0; x < numBuffers; x++) {
				guiBuffer[x] = ByteBuffer.allocateDirect(screenSize);
				if (guiBuffer[x] == null) {
					Log.i(TAG, "memory allocation failure");
				}
				// allocate memory for the yuv420 data to be filled
				yuv420Buffer[x] = ByteBuffer.allocateDirect(screenSize * 3 / 2);
				if (yuv420Buffer[x] == null) {
					Log.i(TAG, "memory allocation failure");
				}
			}
			Point sizeDisplay = new Point();
			display.getSize(sizeDisplay);

			g2YUV.init(xOffset, yOffset, screenWidth, screenHeight,
					yuv420Buffer);
		}

		// Both threads are started on every call, and the receiver gets the higher priority.
		thVP = new Thread(vp);
		thVP.setPriority(Thread.MAX_PRIORITY);
		thVP.start();

		thG2YUV = new Thread(g2YUV);
		thG2YUV.setPriority(Thread.MAX_PRIORITY - 1);
		thG2YUV.start();

		// The converter calls this listener only after a frame has been converted.
		g2YUV.setImageAvailableListener(listener_);
	}

	public void close() {
		cleanUp();
		_context.unregisterReceiver(mUsbReceiver);
	}

	/**
	 * Each stage is closed or stopped and then joined, so no thread is still using the buffers
	 * when the references are dropped.
	 */
	private void cleanUp() {
		pauseLock = true;
		if (vp != null) {
			Log.i(TAG, "Closing video provider");
			vp.close();
			if (thVP != null && thVP.isAlive()) {
				thVP.interrupt();
				try {
					thVP.join();
				} catch (InterruptedException e) {
				}
				thVP = null;
			}
			vp = null;
		}
		connected = false;
		if (g2YUV != null) {
			Log.i(TAG, "Closing grayscale to bitmap");
			// stop clears the loop flag and wakes the converter, so a waiting run() returns and
			// join can finish.
			g2YUV.stop();
			if (thG2YUV != null && thG2YUV.isAlive()) {
				thG2YUV.interrupt();
				try {
					thG2YUV.join();
				} catch (InterruptedException e) {
				}
				thG2YUV = null;
			}
			g2YUV = null;
		}

	}
	
	public int getFrameWidth() {
		return screenWidth;
	}

	public int getFrameHeight() {
		return screenHeight;
	}
}
