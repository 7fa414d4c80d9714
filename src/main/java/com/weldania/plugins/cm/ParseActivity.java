package com.weldania.plugins.cm;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.weldania.plugins.cm.colormetercapacitorplugin.R;

import java.io.IOException;

/**
 * QR scanner: shows the camera preview and finishes with RESULT_OK and the extra "SCAN_RESULT"
 * on the first QR code read from a preview frame. Back leaves it with RESULT_CANCELED.
 */
public class ParseActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    // Open while the preview surface exists.
    Camera camera;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView surfaceView = (SurfaceView) getLayoutInflater().inflate(R.layout.activity_parse, null);
        setContentView(surfaceView);
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        // The back camera is mounted landscape; this turns the preview upright in portrait.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    // Frames come as NV21: the luminance plane is the first width*height bytes.
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Log.d("deep", "onPreviewFrame: " + result.getText());
            camera.setPreviewCallback(null);
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", result.getText()));
            finish();
        } catch (ReaderException e) {
            // No QR code in this frame; wait for the next one.
        } finally {
            reader.reset();
        }
    }
}
