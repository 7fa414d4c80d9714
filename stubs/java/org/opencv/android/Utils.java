package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Stand-in for OpenCV's Android bitmap helpers: copies a Bitmap's pixels into a CV_8UC4 RGBA Mat
 * and an RGBA, RGB or grey Mat back into a Bitmap of the same size.
 */
public class Utils {
    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgba = new byte[pixels.length * 4];
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            rgba[i * 4] = (byte) (p >> 16);
            rgba[i * 4 + 1] = (byte) (p >> 8);
            rgba[i * 4 + 2] = (byte) p;
            rgba[i * 4 + 3] = (byte) (p >>> 24);
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, rgba);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        // Size mismatch throws IllegalArgumentException in this stub, whereas OpenCV's Android
        // Utils fails a native assertion reported as CvException; this stub also skips OpenCV's
        // check that the Mat is CV_8UC1, CV_8UC3 or CV_8UC4.
        if (mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        Mat rgbaMat = new Mat();
        if (mat.channels() == 1) {
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.channels() == 3) {
            Imgproc.cvtColor(mat, rgbaMat, Imgproc.COLOR_RGB2RGBA);
        } else {
            mat.copyTo(rgbaMat);
        }
        byte[] rgba = new byte[(int) rgbaMat.total() * 4];
        rgbaMat.get(0, 0, rgba);
        rgbaMat.release();
        int[] pixels = new int[rgba.length / 4];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (rgba[i * 4 + 3] & 0xff) << 24 | (rgba[i * 4] & 0xff) << 16
                    | (rgba[i * 4 + 1] & 0xff) << 8 | (rgba[i * 4 + 2] & 0xff);
        }
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }
}
