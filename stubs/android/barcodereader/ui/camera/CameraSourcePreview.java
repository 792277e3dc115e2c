// Stand-in for the Vision barcode-reader sample's CameraSourcePreview: a layout holding the SurfaceView that shows a CameraSource's preview.
package barcodereader.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class CameraSourcePreview extends ViewGroup implements SurfaceHolder.Callback {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, 0);
    }

    /**
     * Starts the camera at once, even before the surface exists, whereas the Vision sample waits
     * for the surface before starting.
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        cameraSource.start(surfaceView.getHolder());
        Size size = cameraSource.getPreviewSize();
        overlay.setCameraInfo(size.getWidth(), size.getHeight());
        overlay.clear();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A camera started before the surface existed previews off-screen: restart it on the surface.
        if (cameraSource != null && cameraSource.getCamera() != null) {
            cameraSource.stop();
            try {
                cameraSource.start(holder);
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    /**
     * This is empty here, whereas the sample marks the surface unavailable so that a later start
     * waits again.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The preview and any child from the layout (such as the GraphicOverlay) fill this view.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, right - left, bottom - top);
        }
    }
}
