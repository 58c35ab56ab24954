/*
 * Stand-in for Android's jnigraphics library, which the JVM lacks. Locking a Bitmap copies its
 * pixels out with Bitmap.getPixels into native memory, in Android's byte order (R, G, B, A);
 * unlocking copies them back with Bitmap.setPixels and frees the memory.
 */
#include <stdint.h>
#include <stdlib.h>
#include <pthread.h>
#include <android/bitmap.h>

#define MAX_LOCKED 16

struct locked_bitmap {
	jobject bitmap; /* global reference, NULL when the slot is free */
	uint32_t *pixels;
	jint width, height;
};

static struct locked_bitmap locked[MAX_LOCKED];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jint callInt(JNIEnv *env, jobject bitmap, const char *name)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	return (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, name, "()I"));
}

/* getPixels or setPixels over the whole bitmap. */
static void copyPixels(JNIEnv *env, jobject bitmap, const char *name, jintArray argb, jint w, jint h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	jmethodID method = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
	(*env)->CallVoidMethod(env, bitmap, method, argb, 0, w, 0, 0, w, h);
}

int AndroidBitmap_lockPixels(JNIEnv *env, jobject jbitmap, void **addrPtr)
{
	jint w, h, i, n;
	jintArray argb;
	jint *colors;
	uint32_t *pixels;
	int slot;

	if (jbitmap == NULL)
		return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
	w = callInt(env, jbitmap, "getWidth");
	h = callInt(env, jbitmap, "getHeight");
	n = w * h;
	argb = (*env)->NewIntArray(env, n);
	pixels = malloc((size_t) n * 4);
	if (argb == NULL || pixels == NULL) {
		free(pixels);
		return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
	}
	copyPixels(env, jbitmap, "getPixels", argb, w, h);
	if ((*env)->ExceptionCheck(env)) {
		free(pixels);
		return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
	}
	colors = (*env)->GetIntArrayElements(env, argb, NULL);
	for (i = 0; i < n; i++) {
		uint32_t c = (uint32_t) colors[i];
		pixels[i] = (c & 0xFF00FF00u) | ((c >> 16) & 0xFFu) | ((c & 0xFFu) << 16);
	}
	(*env)->ReleaseIntArrayElements(env, argb, colors, JNI_ABORT);
	(*env)->DeleteLocalRef(env, argb);

	pthread_mutex_lock(&lock);
	for (slot = 0; slot < MAX_LOCKED && locked[slot].bitmap != NULL; slot++)
		;
	if (slot < MAX_LOCKED) {
		locked[slot].bitmap = (*env)->NewGlobalRef(env, jbitmap);
		locked[slot].pixels = pixels;
		locked[slot].width = w;
		locked[slot].height = h;
	}
	pthread_mutex_unlock(&lock);
	if (slot == MAX_LOCKED) {
		free(pixels);
		return ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
	}
	*addrPtr = pixels;
	return ANDROID_BITMAP_RESULT_SUCCESS;
}

int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap)
{
	struct locked_bitmap entry = { NULL, NULL, 0, 0 };
	jintArray argb;
	jint *colors;
	jint i, n;
	int slot;

	pthread_mutex_lock(&lock);
	for (slot = 0; slot < MAX_LOCKED; slot++) {
		if (locked[slot].bitmap != NULL && (*env)->IsSameObject(env, locked[slot].bitmap, jbitmap)) {
			entry = locked[slot];
			locked[slot].bitmap = NULL;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	if (entry.bitmap == NULL)
		return ANDROID_BITMAP_RESULT_BAD_PARAMETER;

	n = entry.width * entry.height;
	argb = (*env)->NewIntArray(env, n);
	if (argb != NULL) {
		colors = (*env)->GetIntArrayElements(env, argb, NULL);
		for (i = 0; i < n; i++) {
			uint32_t p = entry.pixels[i];
			colors[i] = (jint) ((p & 0xFF00FF00u) | ((p >> 16) & 0xFFu) | ((p & 0xFFu) << 16));
		}
		(*env)->ReleaseIntArrayElements(env, argb, colors, 0);
		copyPixels(env, jbitmap, "setPixels", argb, entry.width, entry.height);
		(*env)->DeleteLocalRef(env, argb);
	}
	free(entry.pixels);
	(*env)->DeleteGlobalRef(env, entry.bitmap);
	return argb != NULL ? ANDROID_BITMAP_RESULT_SUCCESS : ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
}
