/*
 * usb-jni: the USB camera's native side for DataReceiver (libusb) and GrayScaleToBitmap
 * (jnigraphics). The camera sends 1280x720 frames, one byte a pixel.
 */
#include <jni.h>
#include <stdint.h>
#include <libusb.h>
#include <android/bitmap.h>

#define FRAME_WIDTH  1280
#define FRAME_HEIGHT 720
#define FRAME_SIZE   (FRAME_WIDTH * FRAME_HEIGHT)

#define BULK_IN_ENDPOINT      0x81
#define VENDOR_OUT            0x40 /* vendor request, host to device */
#define SIO_SET_LATENCY_TIMER 0x09
#define INTERFACE_A           1
#define USB_TIMEOUT_MS        1000

static libusb_context *usbContext;
static libusb_device_handle *usbHandle;
static unsigned char *frameBuffer;

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameWidth(JNIEnv *env, jobject thiz)
{
	return FRAME_WIDTH;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameHeight(JNIEnv *env, jobject thiz)
{
	return FRAME_HEIGHT;
}

JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_getFrameSize(JNIEnv *env, jobject thiz)
{
	return FRAME_SIZE;
}

static void closeDevice(void)
{
	if (usbHandle != NULL) {
		libusb_close(usbHandle);
		usbHandle = NULL;
	}
	if (usbContext != NULL) {
		libusb_exit(usbContext);
		usbContext = NULL;
	}
}

/* Opens the camera through the file descriptor that DataReceiver.openUSBDevice() gets from
 * Android's UsbManager; 0 on success. */
JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_initUsbDevice(JNIEnv *env, jobject thiz, jint latencyTimer)
{
	jmethodID openUSBDevice = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "openUSBDevice", "()I");
	int fd = (*env)->CallIntMethod(env, thiz, openUSBDevice);

	if ((*env)->ExceptionCheck(env) || fd < 0)
		return -1;
	closeDevice();
	/* Android apps may not enumerate the bus: libusb only wraps the descriptor it is given. */
	libusb_set_option(NULL, LIBUSB_OPTION_NO_DEVICE_DISCOVERY);
	if (libusb_init(&usbContext) != 0)
		return -1;
	if (libusb_wrap_sys_device(usbContext, (intptr_t) fd, &usbHandle) != 0
			|| libusb_claim_interface(usbHandle, 0) != 0
			|| libusb_control_transfer(usbHandle, VENDOR_OUT, SIO_SET_LATENCY_TIMER, latencyTimer,
					INTERFACE_A, NULL, 0, USB_TIMEOUT_MS) < 0) {
		closeDevice();
		return -1;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_DataReceiver_setFrameBuffer(JNIEnv *env, jobject thiz, jobject buf)
{
	frameBuffer = (*env)->GetDirectBufferAddress(env, buf);
}

/* Reads one whole frame into the buffer set last; 0 once it is complete. */
JNIEXPORT jint JNICALL Java_com_calnelix_core_DataReceiver_readUsbDevice(JNIEnv *env, jobject thiz)
{
	int done = 0;

	if (usbHandle == NULL || frameBuffer == NULL)
		return -1;
	while (done < FRAME_SIZE) {
		int got = 0;
		int rc = libusb_bulk_transfer(usbHandle, BULK_IN_ENDPOINT, frameBuffer + done,
				FRAME_SIZE - done, &got, USB_TIMEOUT_MS);
		if (rc != 0)
			return rc;
		done += got;
	}
	return 0;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_DataReceiver_jniUsbClose(JNIEnv *env, jobject thiz)
{
	if (usbHandle != NULL)
		libusb_release_interface(usbHandle, 0);
	closeDevice();
}

JNIEXPORT jlong JNICALL Java_com_calnelix_core_GrayScaleToBitmap_lockBitmap(JNIEnv *env, jobject thiz, jobject bitmap)
{
	void *pixels = NULL;

	if (AndroidBitmap_lockPixels(env, bitmap, &pixels) != ANDROID_BITMAP_RESULT_SUCCESS)
		return 0;
	return (jlong) (intptr_t) pixels;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_unlockBitmap(JNIEnv *env, jobject thiz, jobject bitmap)
{
	AndroidBitmap_unlockPixels(env, bitmap);
}

/* ARGB_8888 pixels lie in memory as R, G, B, A. */
static inline uint32_t opaqueGray(uint8_t g)
{
	return 0xFF000000u | ((uint32_t) g << 16) | ((uint32_t) g << 8) | g;
}

JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_initBitmap(JNIEnv *env, jobject thiz, jlong addr, jint n)
{
	uint32_t *pixels = (uint32_t *) (intptr_t) addr;
	int i;

	for (i = 0; pixels != NULL && i < n; i++)
		pixels[i] = opaqueGray(0);
}

/*
 * Crops xOffset columns and yOffset rows off each edge of the w x h frame, turns it for the
 * display rotation (1: as it is, 3: 180 degrees, 0: 90 degrees clockwise, 2: 90 degrees
 * counter-clockwise) and scales it to dstW x dstH.
 */
JNIEXPORT void JNICALL Java_com_calnelix_core_GrayScaleToBitmap_convert(JNIEnv *env, jobject thiz, jlong addr,
		jobject buff, jint xOffset, jint yOffset, jint w, jint h, jint dstW, jint dstH, jint mode)
{
	uint32_t *dst = (uint32_t *) (intptr_t) addr;
	const uint8_t *src = (*env)->GetDirectBufferAddress(env, buff);
	int cropW = w - 2 * xOffset, cropH = h - 2 * yOffset;
	int turnedW = (mode % 2 == 0) ? cropH : cropW;
	int turnedH = (mode % 2 == 0) ? cropW : cropH;
	int x, y;

	if (dst == NULL || src == NULL || dstW <= 0 || dstH <= 0)
		return;
	for (y = 0; y < dstH; y++) {
		int ty = (int) ((int64_t) y * turnedH / dstH);
		for (x = 0; x < dstW; x++) {
			int tx = (int) ((int64_t) x * turnedW / dstW);
			int sx, sy;
			switch (mode) {
			case 0:  sx = ty;             sy = cropH - 1 - tx; break;
			case 2:  sx = cropW - 1 - ty; sy = tx;             break;
			case 3:  sx = cropW - 1 - tx; sy = cropH - 1 - ty; break;
			default: sx = tx;             sy = ty;             break;
			}
			dst[y * dstW + x] = opaqueGray(src[(sy + yOffset) * w + sx + xOffset]);
		}
	}
}
