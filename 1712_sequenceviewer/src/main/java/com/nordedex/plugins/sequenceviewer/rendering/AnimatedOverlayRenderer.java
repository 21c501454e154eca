/*
 * Keeps a list of animated markers pinned to canvas positions and draws them on each paint. Each
 * marker wraps a StipplePattern whose renderFrame draws one frame and returns the delay in
 * milliseconds to the next frame, and a return of 0 ends the marker. drawMarkers advances every
 * marker whose deadline has passed and drops the ended ones. It then schedules repaintTask for the
 * earliest remaining deadline, so the animation runs as a chain of repaints that stops once no
 * marker has a pending frame.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Not thread safe.
 */
public class AnimatedOverlayRenderer {
    private final SequenceViewerManager viewer;

    public AnimatedOverlayRenderer(SequenceViewerManager viewer) {
        this.viewer = viewer;
    }

    /**
     * Replaced with a new list, not edited in place, when drawMarkers drops ended markers, so it
     * cannot be final.
     */
    private List<MarkerEntry> markers = new ArrayList<MarkerEntry>();

    public void addMarker(int x, int y, boolean viewCoordinates, List<Color> colors) {
        // View coordinates pass through the viewer's graphicsTransformer first, so the stored
        // origin is in the same space drawMarkers paints in.
        if(viewCoordinates) {
            Point point = viewer.graphicsTransformer.transformPoint(new Point(x, y));
            x = point.x;
            y = point.y;
        }
        StipplePattern pattern = new StipplePattern.ColorCyclePattern(colors);
        addRenderable(pattern, x, y);
    }

    public void addYellowMarker(int x, int y, boolean viewCoordinates) {
        addMarker(x, y, viewCoordinates, Arrays.asList(Color.yellow));
    }

    public void addRenderable(StipplePattern renderable, int x, int y) {
        MarkerEntry entry = new MarkerEntry(renderable, x, y);
        markers.add(entry);
        // The repaint draws the new marker at once; its expiry is still 0 here, so its frame
        // counter is advanced on that first paint and its timing starts from there.
        viewer.repaintCanvasNoBuffer();
    }

    public void drawMarkers(Graphics2D g) {
        long currentTime = System.currentTimeMillis();
        long nextEventTime = Long.MAX_VALUE;
        boolean removeExpired = false;
        for (MarkerEntry marker : markers) {
            // A deadline of 0, as on a new marker, also counts as reached here.
            if(marker.expiryTime <= currentTime) {
                marker.frameCount++;
            }
            marker.draw(g);
            // draw has just refreshed expiryTime, so 0 here means renderFrame returned 0 and the
            // marker is finished.
            if(marker.expiryTime > 0) {
                nextEventTime = Math.min(nextEventTime, marker.expiryTime);
            }
            else {
                removeExpired = true;
            }
        }

        if(removeExpired) {
            List<MarkerEntry> toKeep = new ArrayList<MarkerEntry>();
            for (MarkerEntry marker : markers) {
                if(marker.expiryTime > 0) {
                    toKeep.add(marker);
                }
            }
            markers = toKeep;
        }
        if(nextEventTime != Long.MAX_VALUE) {
            // The delay is measured from the same currentTime the frames were judged against; a
            // deadline 40 ms ahead schedules a repaint in 40 ms.
            viewer.backgroundRunner.schedule(repaintTask, nextEventTime-currentTime, true);
        }
        else {
            // With no pending deadlines the chain of repaints stops here.
            viewer.backgroundRunner.cancel(repaintTask);
        }

    }

    private Runnable repaintTask = new Runnable() {
        @Override
        public void run() {
            viewer.repaintCanvasNoBuffer();
        }
    };

    private static class MarkerEntry {
        private final int originX;
        private final int originY;
        private StipplePattern renderable;
        private int frameCount;
        private int lastFrame = -1;
        private long expiryTime;

        public MarkerEntry(StipplePattern renderable, int x, int y) {
            originX = x;
            originY = y;
            this.renderable = renderable;
        }

        public void draw(Graphics2D g) {
            g.translate(originX, originY);
            int nextFrameTime = renderable.renderFrame(g, frameCount);
            g.translate(-originX, -originY);
            // The deadline is reset only when the frame changed since the previous draw, so
            // repaints triggered for other reasons do not keep pushing the next frame back.
            if(lastFrame != frameCount) {
                if(nextFrameTime == 0) {
                    expiryTime = 0;
                }
                else {
                    expiryTime = System.currentTimeMillis() + nextFrameTime;
                }
            }
            lastFrame = frameCount;
        }
    }
}
