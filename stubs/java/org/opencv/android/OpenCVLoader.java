package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, whose native libraries exist only for Android devices.
 * It loads the desktop native library that org.openpnp:opencv ships for this machine.
 */
public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
