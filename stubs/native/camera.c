/*
 * Stand-in for the camera: the libusb calls that usb-jni makes, answered by a device that plays
 * raw 1280x720 8-bit frames from the file that the environment variable CALNELIX_FRAMES names,
 * one after another and in a loop, at about 25 frames a second. Without that file, opening fails.
 */
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <libusb.h>

#define FRAME_SIZE (1280 * 720)
#define FRAME_NS   40000000L /* 25 frames a second */

struct libusb_context {
	int unused;
};

struct libusb_device_handle {
	FILE *frames;
	long framesInFile;
	long positionInFrame;
	int claimed;
	struct timespec nextFrame;
};

int LIBUSB_CALL libusb_set_option(libusb_context *ctx, enum libusb_option option, ...)
{
	return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_init(libusb_context **ctx)
{
	*ctx = calloc(1, sizeof(libusb_context));
	return *ctx != NULL ? LIBUSB_SUCCESS : LIBUSB_ERROR_NO_MEM;
}

void LIBUSB_CALL libusb_exit(libusb_context *ctx)
{
	free(ctx);
}

int LIBUSB_CALL libusb_wrap_sys_device(libusb_context *ctx, intptr_t sys_dev, libusb_device_handle **dev_handle)
{
	const char *path = getenv("CALNELIX_FRAMES");
	FILE *frames = path != NULL ? fopen(path, "rb") : NULL;
	long size;

	if (frames == NULL)
		return LIBUSB_ERROR_NO_DEVICE;
	fseek(frames, 0, SEEK_END);
	size = ftell(frames);
	rewind(frames);
	if (size < FRAME_SIZE || (*dev_handle = calloc(1, sizeof(libusb_device_handle))) == NULL) {
		fclose(frames);
		return LIBUSB_ERROR_NO_DEVICE;
	}
	(*dev_handle)->frames = frames;
	(*dev_handle)->framesInFile = size / FRAME_SIZE;
	clock_gettime(CLOCK_MONOTONIC, &(*dev_handle)->nextFrame);
	return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_claim_interface(libusb_device_handle *dev_handle, int interface_number)
{
	if (interface_number != 0)
		return LIBUSB_ERROR_NOT_FOUND;
	dev_handle->claimed = 1;
	return LIBUSB_SUCCESS;
}

int LIBUSB_CALL libusb_release_interface(libusb_device_handle *dev_handle, int interface_number)
{
	dev_handle->claimed = 0;
	return LIBUSB_SUCCESS;
}

/* Vendor requests (such as the latency timer) are taken; the camera has no other control. */
int LIBUSB_CALL libusb_control_transfer(libusb_device_handle *dev_handle, uint8_t request_type,
		uint8_t bRequest, uint16_t wValue, uint16_t wIndex, unsigned char *data, uint16_t wLength,
		unsigned int timeout)
{
	if ((request_type & LIBUSB_REQUEST_TYPE_VENDOR) != LIBUSB_REQUEST_TYPE_VENDOR)
		return LIBUSB_ERROR_PIPE;
	return wLength;
}

/* Hands out the current frame's bytes; a new frame starts only when its time has come. */
int LIBUSB_CALL libusb_bulk_transfer(libusb_device_handle *dev_handle, unsigned char endpoint,
		unsigned char *data, int length, int *actual_length, unsigned int timeout)
{
	long left = FRAME_SIZE - dev_handle->positionInFrame;
	size_t got;

	*actual_length = 0;
	if (!dev_handle->claimed || (endpoint & LIBUSB_ENDPOINT_IN) == 0)
		return LIBUSB_ERROR_IO;
	if (dev_handle->positionInFrame == 0) {
		while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &dev_handle->nextFrame, NULL) == EINTR)
			;
		dev_handle->nextFrame.tv_nsec += FRAME_NS;
		if (dev_handle->nextFrame.tv_nsec >= 1000000000L) {
			dev_handle->nextFrame.tv_nsec -= 1000000000L;
			dev_handle->nextFrame.tv_sec++;
		}
		if (ftell(dev_handle->frames) >= dev_handle->framesInFile * FRAME_SIZE)
			rewind(dev_handle->frames);
	}
	got = fread(data, 1, length < left ? (size_t) length : (size_t) left, dev_handle->frames);
	if (got == 0)
		return LIBUSB_ERROR_IO;
	dev_handle->positionInFrame = (dev_handle->positionInFrame + (long) got) % FRAME_SIZE;
	*actual_length = (int) got;
	return LIBUSB_SUCCESS;
}

void LIBUSB_CALL libusb_close(libusb_device_handle *dev_handle)
{
	fclose(dev_handle->frames);
	free(dev_handle);
}
