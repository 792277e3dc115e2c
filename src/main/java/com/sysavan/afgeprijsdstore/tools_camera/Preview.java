/*
 * Shows the live camera preview on a SurfaceView and cuts square snapshots out of the most recent
 * preview frame. The surface callbacks run the camera lifecycle. surfaceCreated opens the camera,
 * attaches the display and registers a reusable frame buffer. surfaceChanged picks a preview size
 * that matches the screen's aspect ratio and starts the preview. surfaceDestroyed stops and
 * releases the camera. getPic and setFlash use mParameters, which only surfaceChanged fills in, so
 * neither can be called before that.
 */
package com.sysavan.afgeprijsdstore.tools_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.sysavan.afgeprijsdstore.activities.CameraPreviewActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class Preview extends SurfaceView implements  SurfaceHolder.Callback {

    private static final String TAG = "Preview";
    /**
     * Set true only after surfaceCreated has finished setting up the camera, and cleared in
     * surfaceDestroyed. setCameraFocus does nothing while it is false.
     */
    boolean canFocus = false;
    /**
     * Sized by updateBufferSize to hold exactly one preview frame. The camera writes each frame
     * into this array, so getPic always reads the latest frame that was delivered.
     */
    private byte[] mBuffer; // TODO: Does this need to be static?
    private Camera mCamera;
    private SurfaceHolder mHolder;
    /**
     * Captured in surfaceChanged. getPic reads the preview size from it, and setFlash changes it
     * and reapplies it to the camera.
     */
    private Camera.Parameters mParameters;

    public Preview(Context context) {
        super(context);
        init();
    }

    public Preview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void init() {
        this.mHolder = getHolder();
        this.mHolder.addCallback(this);
        this.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * x is the fraction of the preview width at which the crop starts. The crop is a square whose
     * side is the preview height. For a 640x480 preview and x=0.25, cropPosX is 160 and the crop
     * covers columns 160 to 640 and rows 0 to 480, giving a 480x480 square.
     */
    public Bitmap getPic(float x) {
        Camera.Size previewSize;
        System.gc();

        previewSize = this.mParameters.getPreviewSize();
        final YuvImage image = new YuvImage(this.mBuffer, ImageFormat.NV21, previewSize.width, previewSize.height, null);
        Log.i(TAG, "YuvImage dim - W: " + String.valueOf(previewSize.width) + " H: " + String.valueOf(previewSize.height));

        int cropPosX = (int) (previewSize.width * x);
        Log.i(TAG, " x= " + cropPosX);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Compressing the crop to JPEG at quality 85 and decoding it again is how the raw YUV
        // frame becomes a Bitmap.
        image.compressToJpeg(new Rect(cropPosX, 0, cropPosX + previewSize.height, previewSize.height), 85, stream);
        Log.i(TAG, "New craeted image dim - W: " + String.valueOf(cropPosX + previewSize.height) + " H: " + previewSize.height);

        final byte[] imageBytes = stream.toByteArray();
        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, stream.size());

        /* Scale the square crop to 256x256. */
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, 256, 256, true);

        if (bitmap != null) {
            Log.i(TAG, "getPic() WxH:" + bitmap.getWidth() + "x" + bitmap.getHeight());
        } else {
            Log.i(TAG, "getPic(): Bitmap is null..");
        }

        // Only the 256x256 copy is returned, so the full-size intermediate crop is freed here.
        bitmap.recycle();

        System.gc();
        return resized;
    }

    /**
     * Applies the best-matching preview size and allocates a buffer of width*height*bitsPerPixel/8
     * bytes. For 640x480 in NV21 (12 bits per pixel), that is 307200*12/8 = 460800 bytes.
     */
    private void updateBufferSize() {
        //********************* buffer creation ****************************************
        mBuffer = null;
        System.gc();
        // prepare a new buffer for the preview callback
        if (mCamera == null) {  // TODO: how could camera be null?
            mCamera = Camera.open();
        }
        Camera.Parameters parameters = mCamera.getParameters();

        Camera.Size previewSize = getOptimalPreviewSize(parameters.getSupportedPreviewSizes(), CameraPreviewActivity.mScreenWidth, CameraPreviewActivity.mScreenHeight);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        mCamera.setParameters(parameters);


        // The size is read back from the camera so the buffer matches the parameters that were
        // actually applied.
        int pixelCount = mCamera.getParameters().getPreviewSize().height * mCamera.getParameters().getPreviewSize().width;

        int bufferSize = pixelCount * ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8;

        mBuffer = new byte[bufferSize];

        Log.i("surfaceCreated", "buffer length is " + this.mBuffer.length + " bytes");

        //***************************** end of buffer creation**************************************
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // If opening fails, a toast is shown and mCamera stays null, so the next block throws
            // and ends up in its catch.
            mCamera = Camera.open();
        } catch (RuntimeException e) {
            Toast.makeText(getContext(), "Camera broken, quitting :(", Toast.LENGTH_LONG).show(); // FIXME: Do something decent instead.
        }

        try {
            mCamera.setPreviewDisplay(holder);
            mCamera.setDisplayOrientation(90);

            updateBufferSize();

            mCamera.addCallbackBuffer(mBuffer);

            // Each frame hands mBuffer back to the camera. Without this, the buffer queue runs dry
            // and the camera stops delivering frames after the first one.
            mCamera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                public synchronized void onPreviewFrame(byte[] data, Camera camera) {
                    if (mCamera != null) {
                        mCamera.addCallbackBuffer(mBuffer);
                    }
                }
            });

            canFocus = true;
        } catch (Exception e) {
            // Releasing the camera on any setup failure lets a later Camera.open succeed. canFocus
            // stays false.
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        canFocus = false;
    }

    /**
     * Any exception here is swallowed, so a failure simply leaves the preview unstarted.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        try {
            mParameters = mCamera.getParameters();

            //Change the size of the preview
            List<Camera.Size> sizes = this.mParameters.getSupportedPreviewSizes();
            for (Camera.Size s : sizes) {
                Log.i(TAG, "supported preview size: " + s.width + "x" + s.height);
            }

            Camera.Size optimalPreviewSize = getOptimalPreviewSize(mParameters.getSupportedPreviewSizes(), CameraPreviewActivity.mScreenWidth, CameraPreviewActivity.mScreenHeight);
            Log.i(TAG, "SCREEN SIZE: " + String.valueOf(CameraPreviewActivity.mScreenWidth) + " / " + String.valueOf(CameraPreviewActivity.mScreenHeight));
            Log.i(TAG, "OPTIMAL PREVIEW: " + String.valueOf(optimalPreviewSize.width) + " / " + String.valueOf(optimalPreviewSize.height));
            mParameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);


            mCamera.setParameters(mParameters);

            updateBufferSize();

            Camera.Size size = mCamera.getParameters().getPreviewSize();
            Log.i(TAG, "Preview: checking it was set: " + size.width + "x" + size.height);
            this.mCamera.startPreview();
        } catch (Exception e) {

        }
    }

    /**
     * Returns a fresh copy from the camera, separate from the cached mParameters.
     */
    public Camera.Parameters getCameraParameters() {
        return this.mCamera.getParameters();
    }

    public void setCameraFocus(Camera.AutoFocusCallback autoFocusCallback) {
        if (this.mCamera == null) {
            this.mCamera = Camera.open();
        }
        if (canFocus) {
            if (this.mCamera.getParameters() != null) {
                // Autofocus is only triggered in auto or macro focus mode; every other focus mode
                // is skipped.
                if (this.mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) || this.mCamera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
                    this.mCamera.autoFocus(autoFocusCallback);
                }
            }
        }
    }

    public void setFlash(boolean onOff) {
        if (onOff == true) {
            // Torch mode keeps the flash lit continuously instead of firing it once.
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mParameters);

        } else {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(mParameters);
        }
    }

    /*
     * Lets say we have a mobile screen with 1:2 ratio.
     * We want to pick the size that is most optimal for drawing.
     *
     */
    // TODO: Check orientations.
    private Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        /* Initial best ratio, far away from any real target ratio. */
        final double TARGET_RATIO_MAX_VALUE = 100.0;

        /* Target ratio is height divided by width. */
        final double TARGET_RATIO = ((double) h) / ((double) w);
        // The target is the screen's height/width, but each candidate is measured as width/height.
        // A portrait 1080x1920 screen (1.78) therefore matches a 1920x1080 camera size (1.78).
        Log.i(TAG, "getOptimalPreview(). Target ratio is: " + TARGET_RATIO);

        double bestRatio = TARGET_RATIO_MAX_VALUE;

        Camera.Size optimalSize = null;

        for (Camera.Size size : sizes) {

            // Integer division drops sizes that are ten or more times smaller than the screen.
            // With w=1080, a width of 100 gives 10 and is skipped, while a width of 120 gives 9
            // and is kept.
            if ((w / size.width < 10) && (h / size.height < 10)) {

                double currentRatio = ((double) size.width) / ((double) size.height);

                if (this.isBetterRatio(TARGET_RATIO, currentRatio, bestRatio)) {
                    // Starting at 100 makes the first qualifying size win.
                    bestRatio = currentRatio;
                    optimalSize = size;
                    Log.i(TAG, "getOptimalPreview(). New best ratio is: " + currentRatio);
                }
            } else {
                Log.d(TAG, "getOptimalPreviewSize: Size was too small to check");
            }
        }
        // Null when sizes is empty or every size was filtered out.
        return optimalSize;
    }

    /* Is currentRatio closer to target ration than best ratio.*/
    private boolean isBetterRatio(double targetRatio, double currentRatio, double bestRatio) {
        Log.i(TAG, "getOptimalPreview()." + Math.abs(currentRatio - targetRatio) + " vs " + Math.abs(bestRatio - targetRatio));
        // Using <= means that, on a tie, the later size in the list replaces the earlier one.
        return (Math.abs(currentRatio - targetRatio) <= Math.abs(bestRatio - targetRatio));
    }

}
