package com.calnelix.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.calnelix.ghosthunters.CalneLix;

import java.nio.ByteBuffer;
import java.util.Timer;

/************************************************
 * @brief    GrayScaleToBitmap.java
 * @desp     Convert the input gray scale to bitmap picture
 ***********************************************/
public class GrayScaleToBitmap implements Runnable
{
	private final String TAG = "GrayScaleToBitmap";

	public volatile boolean loop;
	public boolean startRecord;

	private int xOffset;
	private int yOffset;
	private int inputWidth;
	private int inputHeight;
	private long previewBitmapPixels;
	private long recordBitmapPixels;
	private int width;
	private int height;
	private int recordWidth;
	private int recordHeight;
	/**
	 * Index of the preview or record bitmap slot written next, 0 to 3.
	 */
	private int g2cBuffNum = 0;
	/**
	 * Index of the GUI buffer converted next, 0 to 3.
	 */
	private int currBuffNum = 0;
	/**
	 * Frames read but not yet converted, from 0 to 4.
	 */
	private int currBuffLength = 0;
	private int lastBuffer = 0;
	private Object token;
	private ConvertColor previewThread;
	private ConvertColor recordThread;
	private Timer fixFrameTimer;

	private CalneLix parent;
	private Handler uiMsg;

	/************************************************
	 * @brief    native library usb-jni
	 * @desp
	 ***********************************************/
	static  {
		System.loadLibrary("usb-jni");
	}

	/************************************************
	 * @brief    native library usb-jni
	 * @desp     native function
	 ***********************************************/
	public native void convert(long addr, ByteBuffer buff, int xOffset, int yOffset, int w, int h, int dstW, int dstH, int mode);
	public native void initBitmap(long m, int s);
	public native long lockBitmap(Bitmap bitmap);
	public native void unlockBitmap(Bitmap bitmap);

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp     Create the converter
	 ***********************************************/
	public GrayScaleToBitmap(CalneLix context, Handler msgHandler) {
		parent = context;
		uiMsg = msgHandler;
		token = new Object();
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp     Initialize the convert loop
	 ***********************************************/
	public void init() {
		xOffset = CalneLix.xOffset;
		yOffset = CalneLix.yOffset;
		inputWidth = CalneLix.screenWidth;
		inputHeight= CalneLix.screenHeight;

		//set the preview window
		width = CalneLix.showPreview[0].getWidth();
		height = CalneLix.showPreview[0].getHeight();

		//initialize the preview bitmaps
		for (int i=0; i<CalneLix.numBuffers; i++) {
			previewBitmapPixels = lockBitmap(CalneLix.showPreview[i]);
			// Each of the four preview slots is locked only while it is initialised.
			initBitmap(previewBitmapPixels, width*height);
			unlockBitmap(CalneLix.showPreview[i]);
		}
		lastBuffer = 3;
		loop = true;
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp     Initialize the record bitmaps
	 ***********************************************/
	public void initRecord() {
		recordWidth = CalneLix.recordImage[0].getWidth();
		recordHeight = CalneLix.recordImage[0].getHeight();
		for (int i=0; i<CalneLix.numBuffers; i++) {
			recordBitmapPixels = lockBitmap(CalneLix.recordImage[i]);
			initBitmap(recordBitmapPixels, recordWidth*recordHeight);
			unlockBitmap(CalneLix.recordImage[i]);
		}
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp     call the native gray scale to color convertion function
	 ***********************************************/
	private void Convert() {
		// Reset every frame, so unlockRecord runs only when a record bitmap was locked in this
		// pass.
		startRecord = false;
		//Lock right bitmap and send the color scale picture
		ConvertPreview();
		//record image
		if(CalneLix.startRecord) {
			startRecord = true;
			ConvertRecord();
		}
		// The preview bitmap stays locked until its convert thread has joined. This covers the
		// native write and any record conversion running alongside.
		unlockPreview();

		if(startRecord)
			unlockRecord();
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp
	 ***********************************************/
	private void ConvertPreview() {
		// The lock is released in unlockPreview, not here.
		previewBitmapPixels = lockBitmap(CalneLix.showPreview[g2cBuffNum]);
		//assign converison to a thread
		previewThread = new ConvertColor(previewBitmapPixels, width, height, CalneLix.orientation);
		previewThread.setPriority(Thread.MAX_PRIORITY-1);
		previewThread.start();
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp
	 ***********************************************/
	private void ConvertRecord() {
		recordBitmapPixels = lockBitmap(CalneLix.recordImage[g2cBuffNum]);
		recordThread = new ConvertColor(recordBitmapPixels, recordWidth, recordHeight, CalneLix.recordOrientation);
		recordThread.setPriority(Thread.MAX_PRIORITY-1);
		recordThread.start();
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp
	 ***********************************************/
	private void unlockPreview() {
		try {
			previewThread.join();
		} catch(InterruptedException e) {}
		unlockBitmap(CalneLix.showPreview[g2cBuffNum]);

	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp
	 ***********************************************/
	private void unlockRecord() {
		try {
			recordThread.join();
		} catch(InterruptedException e) {}
		unlockBitmap(CalneLix.recordImage[g2cBuffNum]);
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp
	 ***********************************************/
	public void Gray2Color() {
		// With all four buffers pending, the read index moves on. This drops the oldest frame, and
		// the count stays at 4. The counters change only while token is held, here and in run().
		synchronized (token) {
			if(currBuffLength >= CalneLix.numBuffers) {
				currBuffNum = (currBuffNum + 1) % CalneLix.numBuffers;
			}
			else {
				currBuffLength++;
				// Notifies only on the 0 to 1 change, because the converter waits only when the
				// count is 0.
				if (currBuffLength == 1) {
					//inform convert color we have 1 buffer ready
					token.notify();
				}
			}
		}
	}

	/************************************************
	 * @brief    GrayScaleToBitmap.java
	 * @desp     Thread converting the gray scale picture to Bitmap
	 ***********************************************/
	private class ConvertColor extends Thread {
		private int width, height;
		private int orientation;
		private long pointer;

		public ConvertColor(long m, int w, int h, int o) {
			pointer = m;
			width = w;
			height = h;
			orientation = o;
		}

		@Override
		public void run() {
			//Start convertion
			convert(pointer, CalneLix.guiBuffer[currBuffNum], xOffset, yOffset, inputWidth, inputHeight, width, height, orientation);
		}
	}

	@Override
	public void run() {

		while(loop) {
			//if nothing to do, wait; the count is checked under token, so a frame added meanwhile
			//is not missed
			synchronized (token) {
				if(currBuffLength == 0) {
					try {
						token.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			// Checked after waking, so stop() ends the loop without converting.
			if(!loop)
				break;
			// While paused, this spins without converting or touching the counters.
			if(CalneLix.pauseLock)
				continue;
			Convert();
			if(!CalneLix.pauseLock && parent.pr != null) {
				parent.pr.render(currBuffNum);
			}
			// UPDATE_IMAGE carries the bitmap slot just filled.
			Message msg = uiMsg.obtainMessage(CalneLix.UPDATE_IMAGE);
			msg.arg1 = g2cBuffNum;
			uiMsg.sendMessage(msg);
			synchronized (token) {
				currBuffNum ++;
				currBuffNum %= CalneLix.numBuffers;
				g2cBuffNum = (g2cBuffNum + 1) % CalneLix.numBuffers;
				// Decremented only after the frame is converted and announced.
				currBuffLength--;
			}
		}
	}

	public void stop() {
		// Clearing this before notify makes the woken loop see it and exit.
		loop = false;
		//make us get out of wait()
		synchronized (token) {
			token.notify();
		}
	}
}
