// Stand-in for the barcode fragment library's IScanResultHandler: receives BarcodeFragment's results on the main thread.
package com.ralvatec.barcode.frag.libv2;

public interface IScanResultHandler {
    void scanResult(ScanResult result);
}
