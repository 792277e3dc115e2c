// Stand-in for the Vision barcode-reader sample's CameraSource: runs an android.hardware.Camera preview and feeds its NV21 frames to a Detector.
package barcodereader.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private Context context;
    private Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    private Camera camera;
    private SurfaceTexture offscreenTexture;
    private Size previewSize;

    public interface AutoFocusCallback {
        void onAutoFocus(boolean success);
    }

    private CameraSource() {
    }

    /**
     * Opens the camera and starts its preview on the holder's surface, or, while that surface
     * does not exist yet, on an off-screen texture (frames reach the detector either way).
     * Does nothing when already started.
     */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && id < 0; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
            }
        }
        try {
            // Camera.open() is the first back-facing camera (or null when there is none).
            camera = id >= 0 ? Camera.open(id) : (facing == CAMERA_FACING_BACK ? Camera.open() : null);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera", e);
        }
        if (camera == null) {
            throw new IOException("Could not find requested camera.");
        }

        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        parameters.setPreviewSize(size.width, size.height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        camera.setParameters(parameters);
        previewSize = new Size(size.width, size.height);
        if (focusMode != null) {
            setFocusMode(focusMode);
        }
        if (flashMode != null) {
            setFlashMode(flashMode);
        }
        if (id >= 0) {
            int degrees = 90 * ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            camera.setDisplayOrientation(facing == CAMERA_FACING_BACK
                    ? (info.orientation - degrees + 360) % 360
                    : (360 - (info.orientation + degrees) % 360) % 360);
        }

        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                // Frames go to the detector synchronously inside the preview callback, with no
                // rotation set. The sample's CameraSource hands them to its own processing thread,
                // which keeps only the latest frame and tags each frame with the display rotation.
                Frame frame = new Frame.Builder()
                        .setImageData(ByteBuffer.wrap(data), previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                        .build();
                // The detector reads the frame before this returns, so the buffer can go back.
                detector.receiveFrame(frame);
                frameCamera.addCallbackBuffer(data);
            }
        });
        camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);
        camera.addCallbackBuffer(new byte[size.width * size.height * 3 / 2]);

        // With no valid surface this stub previews off-screen instead; the sample's
        // start(SurfaceHolder) always sets the holder as the preview display.
        if (holder != null && holder.getSurface() != null && holder.getSurface().isValid()) {
            camera.setPreviewDisplay(holder);
        } else {
            offscreenTexture = new SurfaceTexture(0);
            camera.setPreviewTexture(offscreenTexture);
        }
        camera.startPreview();
        return this;
    }

    /** Stops the preview and closes the camera; start can open it again. */
    public void stop() {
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

    /** Stops the camera and releases the detector. */
    public void release() {
        stop();
        detector.release();
    }

    /** The open camera, or null while stopped. */
    public Camera getCamera() {
        return camera;
    }

    /** Size of the NV21 preview frames (width x height, 1.5 bytes a pixel), or null before the first start. */
    public Size getPreviewSize() {
        return previewSize;
    }

    public String getFlashMode() {
        return camera != null ? camera.getParameters().getFlashMode() : flashMode;
    }

    /** Sets the flash mode if the camera supports it; kept for the next start. */
    public boolean setFlashMode(String mode) {
        // While the camera is closed this stores the mode and returns true; the sample's
        // CameraSource returns false and stores nothing then.
        if (camera == null) {
            flashMode = mode;
            return true;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFlashModes();
        if (mode == null || supported == null || !supported.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        flashMode = mode;
        return true;
    }

    public String getFocusMode() {
        return camera != null ? camera.getParameters().getFocusMode() : focusMode;
    }

    /** Sets the focus mode if the camera supports it; kept for the next start. */
    public boolean setFocusMode(String mode) {
        // Focus works the same way: with no camera the mode is kept and true is returned, where
        // the sample returns false.
        if (camera == null) {
            focusMode = mode;
            return true;
        }
        Camera.Parameters parameters = camera.getParameters();
        List<String> supported = parameters.getSupportedFocusModes();
        if (mode == null || supported == null || !supported.contains(mode)) {
            return false;
        }
        parameters.setFocusMode(mode);
        camera.setParameters(parameters);
        focusMode = mode;
        return true;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight)
                    < Math.abs(best.width - requestedWidth) + Math.abs(best.height - requestedHeight)) {
                best = size;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        int fps = (int) (requestedFps * 1000.0f);
        int[] best = null;
        for (int[] range : ranges) {
            int diff = Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (best == null || diff < Math.abs(fps - best[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(fps - best[Camera.Parameters.PREVIEW_FPS_MAX_INDEX])) {
                best = range;
            }
        }
        return best;
    }

    public static class Builder {
        private final CameraSource source = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            source.context = context;
            source.detector = detector;
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }
}
