package com.calnelix.stubs;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.calnelix.ghosthunters.CalneLix;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for plugging the night-vision camera into the phone: the UsbDevice as Android lists it
 * (vendor 1027, product 24592, one interface with a bulk IN endpoint), with the user's permission
 * granted. Its frames come from the native camera stand-in (stubs/native/camera.c).
 */
public class UsbCamera {
    public static UsbDevice plugIn(Context context) {
        UsbEndpoint bulkIn = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0xFF, 0xFF);
        usbInterface.setEndpoints(new Parcelable[] {bulkIn});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(new Parcelable[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1027, 24592, 0, 0, 0,
                "Calnelix", "Night vision camera", "1.0", new UsbConfiguration[] {configuration},
                "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });

        // A phone has DCIM (the app's OUTPUT_DIR names it); the app makes only its own folder under it.
        CalneLix.OUTPUT_DIR.getParentFile().mkdirs();

        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
        return device;
    }

    public static void unplug(Context context, UsbDevice device) {
        shadowOf(usbManager(context)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }
}
