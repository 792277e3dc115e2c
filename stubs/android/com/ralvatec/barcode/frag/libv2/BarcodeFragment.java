// Stand-in for the barcode fragment library's BarcodeFragment: a support Fragment that previews the camera and decodes its NV21 frames with zxing.
package com.ralvatec.barcode.frag.libv2;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;

public class BarcodeFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "BarcodeFragment";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable rearm = new Runnable() {
        @Override
        public void run() {
            scanning = true;
        }
    };
    private IScanResultHandler scanResultHandler;
    private SurfaceView surfaceView;
    private Camera camera;
    private SurfaceTexture offscreenTexture;
    private int previewWidth;
    private int previewHeight;
    private boolean scanning;

    public void setScanResultHandler(IScanResultHandler handler) {
        this.scanResultHandler = handler;
    }

    /** Scans again after the given delay; a result pauses scanning until this is called. */
    public void restartPreviewAfterDelay(long delayMs) {
        mainHandler.postDelayed(rearm, delayMs);
    }

    /** The open camera, or null while paused. */
    public Camera getCamera() {
        return camera;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surfaceView = new SurfaceView(getActivity());
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        openCamera(surfaceView.getHolder());
    }

    @Override
    public void onPause() {
        mainHandler.removeCallbacks(rearm);
        closeCamera();
        super.onPause();
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            if (camera == null) {
                return;
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.setPreviewCallbackWithBuffer(this);
            camera.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
            // Until the surface exists the preview runs off-screen, so frames are scanned at once.
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                camera.setPreviewDisplay(holder);
            } else {
                offscreenTexture = new SurfaceTexture(0);
                camera.setPreviewTexture(offscreenTexture);
            }
            camera.startPreview();
            scanning = true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Could not open the camera", e);
            closeCamera();
        }
    }

    private void closeCamera() {
        scanning = false;
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
        if (offscreenTexture != null) {
            offscreenTexture.release();
            offscreenTexture = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera frameCamera) {
        if (scanning && data.length >= previewWidth * previewHeight) {
            final Result result = decode(data, previewWidth, previewHeight);
            if (result != null) {
                scanning = false;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanResultHandler != null) {
                            scanResultHandler.scanResult(new ScanResult(result));
                        }
                    }
                });
            }
        }
        frameCamera.addCallbackBuffer(data);
    }

    private static Result decode(byte[] nv21, int width, int height) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        } catch (ReaderException e) {
            return null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Move a camera that started off-screen onto the surface.
        if (camera != null && isResumed()) {
            closeCamera();
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
