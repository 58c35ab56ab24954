/*
 * Immutable startup settings for the SDK: license key, camera position, focus mode and texture id,
 * plus a mutable origin tag. The shorter constructors chain into the full one, filling in
 * CameraPosition.DEFAULT, CameraFocusMode.CONTINUOUS and texture id 0 for the values they omit.
 * The origin starts as null and is only checked when it is read, so getOrigin always returns one
 * of the two known constants.
 */
package com.evvivo;

import com.evvivo.common.camera.CameraSettings;

import java.util.ArrayList;
import java.util.List;

public class EvvivoSDKStartupConfiguration {
    private final CameraSettings.CameraFocusMode _cameraFocusMode;
    private final CameraSettings.CameraPosition _cameraPosition;
    private final String _licenseKey;
    private final int _textureId_;
    private String _origin;

    public EvvivoSDKStartupConfiguration(String licenseKey_) {
        this(licenseKey_, CameraSettings.CameraPosition.DEFAULT);
    }

    public EvvivoSDKStartupConfiguration(String licenseKey_, CameraSettings.CameraPosition cameraPosition_) {
        this(licenseKey_, cameraPosition_, CameraSettings.CameraFocusMode.CONTINUOUS);
    }

    public EvvivoSDKStartupConfiguration(String licenseKey_, CameraSettings.CameraPosition cameraPosition_, CameraSettings.CameraFocusMode cameraFocusMode_) {
        this(licenseKey_, cameraPosition_, cameraFocusMode_, 0);
    }

    /**
     * Every other constructor ends here, and the origin is left null until setOrigin is called.
     */
    public EvvivoSDKStartupConfiguration(String licenseKey_, CameraSettings.CameraPosition cameraPosition_, CameraSettings.CameraFocusMode cameraFocusMode_, int textureId_) {
        this._licenseKey = licenseKey_;
        this._cameraPosition = cameraPosition_;
        this._cameraFocusMode = cameraFocusMode_;
        this._textureId_ = textureId_;
        this._origin = null;
    }

    /**
     * Matching uses String.equals, so it is exact and case-sensitive, and null is rejected before
     * the lookup.
     */
    private boolean isValidOrigin() {
        List<String> list = new ArrayList<>();
        list.add(ORIGIN_UNITY);
        list.add(ORIGIN_DEFAULT);
        if (this._origin != null && list.contains(this._origin)) {
            return true;
        }
        return false;
    }

    public CameraSettings.CameraFocusMode getCameraFocusMode() {
        return this._cameraFocusMode;
    }

    public CameraSettings.CameraPosition getCameraPosition() {
        return this._cameraPosition;
    }

    public String getLicenseKey() {
        return this._licenseKey;
    }

    /**
     * Falls back for null or unknown values; for example setOrigin("unity") fails the exact match
     * against "UNITY", so this returns "NATIVE_API".
     */
    public String getOrigin() {
        return isValidOrigin() ? this._origin : ORIGIN_DEFAULT;
    }

    public int getTextureId_() {
        return this._textureId_;
    }

    /**
     * Stores the value unchecked; validation happens only in getOrigin.
     */
    public void setOrigin(String origin_) {
        this._origin = origin_;
    }

    public static final String ORIGIN_DEFAULT = "NATIVE_API";
    public static final String ORIGIN_UNITY = "UNITY";
}
