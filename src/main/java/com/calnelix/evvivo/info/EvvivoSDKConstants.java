/*
 * Holds the SDK key as a public compile-time string constant.
 */
package com.calnelix.evvivo.info;

public class EvvivoSDKConstants {

    public static final String EVVIVO_SDK_KEY = "YOUR_EVVIVO_SDK_KEY";

}
