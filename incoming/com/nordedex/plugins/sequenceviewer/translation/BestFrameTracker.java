package com.nordedex.plugins.sequenceviewer.translation;

/**
 * Keeps the reading frame best suited to translation and tells a listener when it changes.
 */
public class BestFrameTracker {
    private final FrameListener listener;
    private int bestFrame = 0;

    /**
     * Told about changes of the best frame.
     */
    public interface FrameListener {
        void onBestFrameChanged(int bestFrame);
    }

    public BestFrameTracker(FrameListener listener) {
        this.listener = listener;
    }

    public int getBestFrame() {
        return bestFrame;
    }

    /** Sets the best frame, telling the listener if it changed. */
    public void setBestFrame(int frame) {
        if (frame != bestFrame) {
            bestFrame = frame;
            listener.onBestFrameChanged(frame);
        }
    }
}
