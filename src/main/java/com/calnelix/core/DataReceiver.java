package com.calnelix.core;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnelix.ghosthunters.CalneLix;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;

/************************************************
 * @brief    DataReceiver.java
 * @desp     Loop to read frames from the USB camera
 ***********************************************/
public class DataReceiver implements Runnable {
	private static final String TAG = "DataReceiver";

	/**
	 * Cleared by close(); the read loop checks it once per pass and leaves after the current read.
	 */
	public volatile boolean loop = true;
	private Context pContext;

	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;

	private final int testFrames = 60*24; //frames to check battery reading

	private Handler uiMsgHandler;
	private GrayScaleToBitmap g2c;

	private final int IR_ON = 0x04;
	private final int BATT_LEVEL = 0x05;

	/**
	 * Handshake object. close() waits on it until readLoopEnded is set, and GetMultipleFrames sets
	 * the flag and notifies it after its read loop ends.
	 */
	private Object token;
	private boolean readLoopEnded = false;

	/************************************************
	 * @brief    native library usb-jni
	 * @desp     USB communication functions
	 ***********************************************/
	static  {
		System.loadLibrary("usb-jni");
	}

	public native int initUsbDevice(int latencyTimer);
	private native void jniUsbClose();
	private native int readUsbDevice();
	private native void sendNewRequest();
	private native void setFrameBuffer(ByteBuffer buf);
	public native int getFrameHeight();
	public native int getFrameWidth();
	public native int getFrameSize();

	/************************************************
	 * @brief   DataReceiver.java
	 * @desp  Create a new thread for USB communication
	 ***********************************************/
	public DataReceiver(Context context, Handler msgHandler, GrayScaleToBitmap g2b) {
		pContext = context;
		uiMsgHandler = msgHandler;
		g2c = g2b;
		token = new Object();
	}

	/************************************************
	 * @brief   Open the USB device
	 * @desp
	 ***********************************************/
	public int openUSBDevice() {

		// Stays -1 below HONEYCOMB_MR1, where nothing is opened.
		int rc = -1;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
			//open the USB device
			UsbDeviceConnection conn = mUsbManager.openDevice(mUsbDevice);
			UsbInterface usbIf = mUsbDevice.getInterface(0);
			int ep_count = usbIf.getEndpointCount();
			//get endpoint and pipe
			for(int i = 0; i < ep_count; i++) {
				usbIf.getEndpoint(i);
			}
			//get the device handle in the kernel
			rc = conn.getFileDescriptor();
		}
		return rc;
	}

	/************************************************
	 * @brief   Close the USB device
	 * @desp
	 ***********************************************/
	public void close() {
		loop = false;
		if(CalneLix.connected) {
			//wait for the read loop to finish
			synchronized (token) {
				try {
					// Blocks until the read loop has exited, so jniUsbClose does not run during a
					// read. A loop that ended before this point has already set the flag.
					while(!readLoopEnded)
						token.wait();
				} catch(InterruptedException e) {}
			}
			// Looks the device up again, so the native close runs only while the camera is still
			// attached.
			if(getCalneLix(pContext) != null) {
				jniUsbClose();
			}
		}
	}

	public void GetMultipleFrames() {
		int initResult, rc = 2;
		// Any nonzero result counts as an init failure and sends USB_ERR instead of reading.
		initResult = initUsbDevice(0x2);
		Message msg;
		int count = 0;

		int camBuffNum = 0;

		if(initResult == 0) {
			//wait for some time
			try {
				Thread.sleep(200);
			} catch(Exception e) {}

			// Set only once init succeeded, so close() waits on the token only when a read loop is
			// running.
			CalneLix.connected = true;
			CalneLix.pauseLock = false;

			while(loop) {
				// While paused, this spins without reading.
				if(CalneLix.pauseLock)
					continue;
				// The native read fills one of four GUI buffers in turn.
				setFrameBuffer(CalneLix.guiBuffer[camBuffNum]);
				rc = readUsbDevice();
				if (rc == 0) {
					count++;
					//tell gray scale to color we have a new frame
					g2c.Gray2Color();

					if (uiMsgHandler != null) {
						msg = uiMsgHandler.obtainMessage(CalneLix.IR_STATE);
						// Low 4 bits of the byte at offset IR_ON in the new frame.
						msg.arg1 = CalneLix.guiBuffer[camBuffNum].get(IR_ON) & 0xf;
						uiMsgHandler.sendMessage(msg);
						//update battery level
						if(count%testFrames == 3) {
							msg = uiMsgHandler.obtainMessage(CalneLix.BATTERY_LEVEL);
							msg.arg1 = CalneLix.guiBuffer[camBuffNum].get(BATT_LEVEL) & 0xf;
							uiMsgHandler.sendMessage(msg);
							// Back to 3, so the next check comes testFrames frames later.
							count = 3;
						}
					}
					// Advances only after a successful read, so a failed read retries into the
					// same buffer.
					camBuffNum = (camBuffNum + 1) % CalneLix.numBuffers;
				}
			}
			synchronized (token) {
				readLoopEnded = true;
				token.notify();
			}

		} else {
			//init failed, notify the UI
			Log.i(TAG, "init usb failed2");
			if (uiMsgHandler != null)
				uiMsgHandler.sendEmptyMessage(CalneLix.USB_ERR);

		}
	}

	@Override
	public void run() {
		UsbDevice dev;
		// Below LOLLIPOP the thread returns without reading.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mUsbManager = (UsbManager) pContext.getSystemService(Context.USB_SERVICE);
			dev = getCalneLix(pContext);
			//wait until the permission is granted or the device is gone
			while(dev != null && !mUsbManager.hasPermission(dev)) {
				dev = getCalneLix(pContext);
				try {
					Thread.sleep(200);
				} catch (Exception e) {
				}
			}
			if(dev != null) {
				mUsbDevice = dev;
				GetMultipleFrames();
			}
		}
	}
	public static UsbDevice getCalneLix(Context ctx){
		/************************************************
		 * @brief    Find the camera USB device
		 * @desp
		 ***********************************************/
		UsbManager usbManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
		if(deviceList != null) {
			Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
			while(deviceIterator.hasNext()){
				UsbDevice device = deviceIterator.next();

				// The first device matching both IDs is returned.
				if(device.getVendorId() == 1027 && device.getProductId() == 24592){
					return device;
				}
			}
		}
		return null;
	}
}
