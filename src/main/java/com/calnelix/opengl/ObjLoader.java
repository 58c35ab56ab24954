/*
 * Static bridge to the obj-loader-lib native library, which is loaded when the class initializes.
 * setAssetManager hands the asset manager to native code, and loadObj fills a DrawObject and
 * returns the native result.
 */
package com.calnelix.opengl;

import android.content.res.AssetManager;

public class ObjLoader {
    static {
        System.loadLibrary("obj-loader-lib");
    }

    public static void setAssetManager(AssetManager mgr) {
        nativeSetAssetManager(mgr);
    }

    private static native void nativeSetAssetManager(AssetManager mgr);

    public static int loadObj(String filename, DrawObject obj) {
        return nativeLoadObj (filename, obj);
    }
    private static native int nativeLoadObj(String filename, DrawObject obj);
}
