// Stand-in for the Vision barcode-reader sample's BarcodeGraphic: draws a detected barcode's box and value on the GraphicOverlay.
package barcodereader;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import barcodereader.ui.camera.GraphicOverlay;

import com.google.android.gms.vision.barcode.Barcode;

public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint rectPaint = new Paint();
    private final Paint textPaint = new Paint();
    private volatile Barcode barcode;

    public BarcodeGraphic(GraphicOverlay overlay) {
        super(overlay);
        // Every graphic here is drawn in green; the sample's BarcodeGraphic gives each new graphic
        // the next of a few colours in turn.
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setStrokeWidth(4.0f);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(36.0f);
    }

    public void updateItem(Barcode barcode) {
        this.barcode = barcode;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Barcode barcode = this.barcode;
        if (barcode == null) {
            return;
        }
        Rect box = barcode.getBoundingBox();
        RectF rect = new RectF(translateX(box.left), translateY(box.top), translateX(box.right), translateY(box.bottom));
        canvas.drawRect(rect, rectPaint);
        canvas.drawText(barcode.displayValue, rect.left, rect.bottom + textPaint.getTextSize(), textPaint);
    }
}
