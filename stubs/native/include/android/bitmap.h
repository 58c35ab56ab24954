/*
 * Stand-in: the part of the Android NDK's <android/bitmap.h> that usb-jni calls, for a build on
 * this JVM. stubs/native/jnigraphics.c implements it.
 */
#ifndef ANDROID_BITMAP_H
#define ANDROID_BITMAP_H

#include <jni.h>

#define ANDROID_BITMAP_RESULT_SUCCESS            0
#define ANDROID_BITMAP_RESULT_BAD_PARAMETER     -1
#define ANDROID_BITMAP_RESULT_JNI_EXCEPTION     -2
#define ANDROID_BITMAP_RESULT_ALLOCATION_FAILED -3

int AndroidBitmap_lockPixels(JNIEnv *env, jobject jbitmap, void **addrPtr);
int AndroidBitmap_unlockPixels(JNIEnv *env, jobject jbitmap);

#endif
