/*
 * Scans the camera for a pairing QR code. The camera is opened in onResume and released in
 * onPause, and the preview starts once both a camera and a surface exist, whichever arrives
 * second. onPreviewFrame decodes each frame and, on a matching tag, returns the address through
 * setResult and finishes. mCamera and mHolder are the state that the lifecycle and surface
 * callbacks both check.
 */
package com.quarolio.device;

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
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Previews the camera into the screen and decodes each preview frame. A QR code "<tag>$@<address>"
 * with a device or friend tag finishes with RESULT_OK and the address under
 * Constants.KEY_QR_SCANED_ADDRESS; any other text keeps it scanning.
 */
public class QrCodeScanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "QrCodeScanner";

    /**
     * Non-null only between onResume and onPause.
     */
    private Camera mCamera;
    /**
     * Set only while the preview surface exists; null before surfaceCreated and after
     * surfaceDestroyed.
     */
    private SurfaceHolder mHolder;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCamera = Camera.open();
        mCamera.setPreviewCallback(this);
        // If the surface already exists, surfaceCreated won't come again, so the preview is
        // started here; otherwise surfaceCreated starts it.
        if (mHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            // The callback is cleared before release so that no frame is delivered for a camera
            // that is being released.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        if (mCamera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "preview failed", e);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the luminance plane is read, over the whole frame, with no crop and no mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        String text;
        try {
            text = mReader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return;
        }
        // Pattern.quote makes the splitter literal, since split takes a regex; text that holds the
        // splitter twice splits into three parts and keeps the scan going.
        String[] parts = text.split(Pattern.quote(Constants.QR_TAG_SPLITTER));
        if (parts.length == 2 && (parts[0].equals(Constants.QR_TAG_DEV) || parts[0].equals(Constants.QR_TAG_FRI))) {
            Intent result = new Intent();
            result.putExtra(Constants.KEY_QR_SCANED_ADDRESS, parts[1]);
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
