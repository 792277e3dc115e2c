// Stand-in for Google Play services Vision's BarcodeDetector: decodes the grey plane of each frame with zxing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarcodeDetector extends Detector<Barcode> {

    private static final int[] FORMATS = {Barcode.CODE_128, Barcode.CODE_93, Barcode.CODABAR, Barcode.EAN_13, Barcode.EAN_8, Barcode.QR_CODE};
    private static final BarcodeFormat[] ZXING_FORMATS = {BarcodeFormat.CODE_128, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.QR_CODE};

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    // A code keeps its tracking id while it is seen again with the same value.
    private final Map<String, Integer> ids = new HashMap<>();

    private BarcodeDetector(int formats) {
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        if (formats != Barcode.ALL_FORMATS) {
            // A requested bit outside FORMATS is dropped, so that format is never found here,
            // though the Vision detector would read it.
            List<BarcodeFormat> possible = new ArrayList<>();
            for (int i = 0; i < FORMATS.length; i++) {
                if ((formats & FORMATS[i]) != 0) {
                    possible.add(ZXING_FORMATS[i]);
                }
            }
            hints.put(DecodeHintType.POSSIBLE_FORMATS, possible);
        }
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> found = new SparseArray<>();
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        if (buffer == null || buffer.remaining() < width * height) {
            return found;
        }
        byte[] grey = new byte[width * height];
        buffer.duplicate().get(grey);

        // At most one code is returned per frame, whereas the Vision detector reports every code
        // it finds in the frame.
        Barcode barcode = decode(grey, width, height, false);
        if (barcode == null) {
            // A code held across a portrait screen lies on its side in the (landscape) sensor image.
            barcode = decode(rotate(grey, width, height), height, width, true);
        }
        if (barcode != null) {
            Integer id = ids.get(barcode.rawValue);
            if (id == null) {
                id = ids.size() + 1;
                ids.put(barcode.rawValue, id);
            }
            found.put(id, barcode);
        }
        return found;
    }

    private Barcode decode(byte[] grey, int width, int height, boolean rotated) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(grey, width, height, 0, 0, width, height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (ReaderException e) {
            return null;
        }
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == result.getBarcodeFormat()) {
                barcode.format = FORMATS[i];
            }
        }
        ResultPoint[] points = result.getResultPoints() == null ? new ResultPoint[0] : result.getResultPoints();
        barcode.cornerPoints = new Point[points.length];
        for (int i = 0; i < points.length; i++) {
            int x = (int) points[i].getX();
            int y = (int) points[i].getY();
            // Back from the rotated image (width = sensor height) to sensor coordinates.
            barcode.cornerPoints[i] = rotated ? new Point(y, width - 1 - x) : new Point(x, y);
        }
        return barcode;
    }

    /** The grey image turned a quarter clockwise. */
    private static byte[] rotate(byte[] grey, int width, int height) {
        byte[] out = new byte[grey.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[x * height + (height - 1 - y)] = grey[y * width + x];
            }
        }
        return out;
    }

    public static class Builder {
        private int formats = Barcode.ALL_FORMATS;

        /**
         * The Context is ignored here, whereas the Vision builder uses it to reach the Play
         * services detector.
         */
        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
