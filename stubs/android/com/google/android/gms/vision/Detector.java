// Stand-in for Google Play services Vision's Detector: detects items in a Frame and hands them to its Processor on the main thread.
package com.google.android.gms.vision;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

public abstract class Detector<T> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Processor<T> processor;

    /** Finds the items in one frame, keyed by a tracking id. Runs on the caller's thread. */
    public abstract SparseArray<T> detect(Frame frame);

    /** Detects the items in the frame and delivers them to the processor on the main thread. */
    public void receiveFrame(Frame frame) {
        final Detections<T> detections = new Detections<>(detect(frame));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (processor != null) {
                    processor.receiveDetections(detections);
                }
            }
        });
    }

    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        this.processor = processor;
    }

    public void release() {
        if (processor != null) {
            processor.release();
            processor = null;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    public static class Detections<T> {
        private final SparseArray<T> items;

        public Detections(SparseArray<T> items) {
            this.items = items;
        }

        public SparseArray<T> getDetectedItems() {
            return items;
        }
    }
}
