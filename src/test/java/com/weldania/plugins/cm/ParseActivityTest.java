/*
 * Feeds hand-made NV21 preview frames to ParseActivity's camera. It checks that a blank frame
 * leaves the activity running, while a frame with a QR code drawn into its luminance plane makes
 * the activity finish with RESULT_OK and the decoded text.
 */
package com.weldania.plugins.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** P2's scanner: the first QR code in a camera frame ends the activity with SCAN_RESULT. */
@RunWith(RobolectricTestRunner.class)
public class ParseActivityTest {

    @Test
    public void qrCodeInPreviewFrameFinishesWithScanResult() throws Exception {
        ParseActivity activity = Robolectric.buildActivity(ParseActivity.class).setup().get();
        // The activity's content view holds the preview surface as its first child.
        SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric never creates the surface itself; the test does what the system would.
        activity.surfaceCreated(preview.getHolder());
        Camera camera = activity.camera;
        Camera.Size size = camera.getParameters().getPreviewSize();

        // NV21: a white luminance plane, then the chroma plane.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // All 0xFF makes a uniformly white image with nothing to decode, so the activity must keep
        // running.
        Arrays.fill(frame, (byte) 0xFF);
        // A copy is handed over, so the drawing that follows goes into a buffer the camera has not
        // seen.
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertFalse(activity.isFinishing());

        // The 240x240 size includes the code's quiet margin.
        BitMatrix code = new QRCodeWriter().encode("WN-0042", BarcodeFormat.QR_CODE, 240, 240);
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    // Dark modules set luminance to 0 at an offset of 200 across and 100 down, so
                    // the preview must be at least 440 wide and 340 tall. The chroma bytes stay
                    // untouched.
                    frame[(y + 100) * size.width + x + 200] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(activity.isFinishing());
        // The decoded text comes back under the SCAN_RESULT extra.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("WN-0042", shadowOf(activity).getResultIntent().getStringExtra("SCAN_RESULT"));
    }
}
