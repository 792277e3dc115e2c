// Stand-in for the Vision barcode-reader sample's GraphicOverlay: a view drawing graphics over the camera preview, in preview pixels scaled to the view.
package barcodereader.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    private final List<T> graphics = new ArrayList<>();
    private int previewWidth;
    private int previewHeight;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        graphics.add(graphic);
        postInvalidate();
    }

    public void remove(T graphic) {
        graphics.remove(graphic);
        postInvalidate();
    }

    public void clear() {
        graphics.clear();
        postInvalidate();
    }

    /** Size of the camera frames the graphics' coordinates refer to. */
    public void setCameraInfo(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (T graphic : graphics) {
            graphic.draw(canvas);
        }
    }

    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /** A frame x coordinate in view pixels. */
        public float translateX(float x) {
            return overlay.previewWidth == 0 ? x : x * overlay.getWidth() / overlay.previewWidth;
        }

        /** A frame y coordinate in view pixels. */
        public float translateY(float y) {
            return overlay.previewHeight == 0 ? y : y * overlay.getHeight() / overlay.previewHeight;
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }
}
