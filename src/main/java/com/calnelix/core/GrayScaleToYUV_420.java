package com.calnelix.core;

import java.nio.ByteBuffer;

/**
 * Consumer side of the ring. currBuffLength counts filled slots waiting to be converted, and
 * currBuffNum is the slot converted next.
 */
public class GrayScaleToYUV_420 implements Runnable {
	private static final String TAG = "GrayScaleToYUV_420";

	private ByteBuffer[] guiBuffer;
	private ByteBuffer[] yuv420Buffer;

	private int numBuffers;
	private int currBuffNum = 0;
	private int currBuffLength = 0;

	private OnImageAvailableListener listener;

	private int xOffset;
	private int yOffset;
	private int inputWidth;
	private int inputHeight;
	public boolean loop;

	private boolean pauseLock = true;
	private Object token = new Object();

	static {
		// Provides the native convert and fill methods. It is loaded once, when the class
		// initialises.
		System.loadLibrary("usb-jni");
	}

	public static class OnImageAvailableListener {
		public void onImageAvailable(byte[] data) {
		}
	}

	public void init(int xOffset_, int yOffset_, int frameWidth,
			int frameHeight, ByteBuffer[] yuvBuffers) {
		xOffset = xOffset_;
		yOffset = yOffset_;
		inputWidth = frameWidth;
		inputHeight = frameHeight;
		yuv420Buffer = yuvBuffers;
		// initialization of all the YUV420 buffers
		for (int x = 0; x < numBuffers; x++) {
			// Writes -128 into the first frameWidth * frameHeight bytes of every slot. Each slot
			// must already be allocated with at least that capacity.
			fill(yuvBuffers[x], frameWidth * frameHeight, (byte) -128);
		}
		loop = true;
	}

	public native void convert(ByteBuffer inBuf, ByteBuffer outBuf, int offset,
			int xOffset, int yOffset, int width, int height, int dstWidth,
			int dstHeight, int mode);

	public native void fill(ByteBuffer outBuf, int length, byte value);

	public GrayScaleToYUV_420(final ByteBuffer arrBuffer[], final int total) {
		guiBuffer = arrBuffer;
		numBuffers = total;
	}

	public void setImageAvailableListener(final OnImageAvailableListener img) {
		listener = img;
	}

	public void setPauseLock(boolean pauseLock) {
		this.pauseLock = pauseLock;
	}

	private void Convert() {
		ConvertPreview();
	}
	
	private void ConvertPreview() {
		
		//scale to 960x540 frame
		int destScaleWidth = 960;
		int destScaleHeight = 540;
		
		// Output is always scaled to 960x540, whatever the input size.
		convert(guiBuffer[currBuffNum], yuv420Buffer[currBuffNum],
				yuv420Buffer[currBuffNum].arrayOffset(), xOffset, yOffset,
				inputWidth, inputHeight, destScaleWidth, destScaleHeight, 1);
	}

	// when a buffer is filled with grayscale data and has to be converted to
	// color
	public void Gray2Color() {
		// When the ring is full, the count stays put and the index advances, so the oldest pending
		// frame is skipped. With 6 slots and currBuffNum 5, the index wraps to 0. The counters
		// change only while token is held, here and in run().
		synchronized (token) {
			if (currBuffLength >= numBuffers) {
				currBuffNum++;
				currBuffNum = currBuffNum % numBuffers;
			} else {
				currBuffLength++;
				// Only the step from 0 to 1 needs a wake-up, because run() waits only when the
				// count is 0.
				if (currBuffLength == 1) {
					token.notify();
				}
			}
		}
	}

	@Override
	public void run() {
		pauseLock = false;
		Thread notifyImageAvailable;
		while (loop) {
			// The count is checked under token, so a buffer added meanwhile is not missed.
			synchronized (token) {
				if (currBuffLength == 0) {
					try {
						token.wait(); // waiting for grayscale buffers to be
										// available
					} catch (InterruptedException e) {
					}
				}
			}
			// stop() notifies to break the wait, and this check keeps that wake-up from converting
			// a frame.
			if (loop == false) {
				break;
			}
			if (!pauseLock) {
				Convert();
				// Each frame's listener call runs on its own thread, so a slow listener does not
				// stall conversion.
				notifyImageAvailable = new NotifyImageAvailable(
						yuv420Buffer[currBuffNum].array());
				notifyImageAvailable.setPriority(Thread.MAX_PRIORITY - 1);
				notifyImageAvailable.start();
				synchronized (token) {
					currBuffNum++;
					currBuffNum = currBuffNum % numBuffers;
					currBuffLength--;
				}
			}
		}
	}

	public void stop() {
		pauseLock = true;
		// loop is cleared before the notify, so the woken thread sees it and exits.
		loop = false;
		synchronized (token) {
			token.notify();
		}
	}

	private class NotifyImageAvailable extends Thread {
		private byte[] data;

		public NotifyImageAvailable(byte[] data_) {
			data = data_;
		}

		@Override
		public void run() {
			listener.onImageAvailable(data);
		}
	}
}
