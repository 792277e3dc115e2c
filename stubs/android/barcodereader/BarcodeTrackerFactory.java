// Stand-in for the Vision barcode-reader sample's BarcodeTrackerFactory: a tracker per barcode that draws it and reports every sighting to the screen.
package barcodereader;

import barcodereader.ui.camera.GraphicOverlay;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;
import com.sysavan.afgeprijsdstore.activities.beacon_activities.BarcodeScanInterface;

public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode> {

    private final GraphicOverlay<BarcodeGraphic> overlay;
    private final BarcodeScanInterface scanInterface;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> overlay, BarcodeScanInterface scanInterface) {
        this.overlay = overlay;
        this.scanInterface = scanInterface;
    }

    @Override
    public Tracker<Barcode> create(Barcode barcode) {
        final BarcodeGraphic graphic = new BarcodeGraphic(overlay);
        // Trackers are called on the main thread (Detector delivers there).
        return new Tracker<Barcode>() {
            @Override
            public void onNewItem(int id, Barcode item) {
                // The graphic joins the overlay on the first sighting here; the sample's tracker
                // only records the id in onNewItem and adds the graphic in onUpdate.
                overlay.add(graphic);
                graphic.updateItem(item);
                scanInterface.handleScan(item);
            }

            @Override
            public void onUpdate(Detector.Detections<Barcode> detections, Barcode item) {
                graphic.updateItem(item);
                scanInterface.handleScan(item);
            }

            @Override
            public void onMissing(Detector.Detections<Barcode> detections) {
                overlay.remove(graphic);
            }

            @Override
            public void onDone() {
                overlay.remove(graphic);
            }
        };
    }
}
