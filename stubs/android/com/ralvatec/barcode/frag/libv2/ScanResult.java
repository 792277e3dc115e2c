// Stand-in for the barcode fragment library's ScanResult: wraps the zxing Result of one scan.
package com.ralvatec.barcode.frag.libv2;

import com.google.zxing.Result;

public class ScanResult {

    private final Result rawResult;

    public ScanResult(Result rawResult) {
        this.rawResult = rawResult;
    }

    public Result getRawResult() {
        return rawResult;
    }
}
