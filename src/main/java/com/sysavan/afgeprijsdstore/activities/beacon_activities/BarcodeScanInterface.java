package com.sysavan.afgeprijsdstore.activities.beacon_activities;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Receives the barcodes the camera scanner detects, on the main thread.
 */
public interface BarcodeScanInterface {
    void handleScan(Barcode barcode);
}
