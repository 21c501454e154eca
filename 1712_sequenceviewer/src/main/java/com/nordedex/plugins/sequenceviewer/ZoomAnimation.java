/*
 * Animates a zoom, and optionally a pan, by precomputing one zoom value and one view position per
 * millisecond. The constructor fills zoomSteps and rangeSteps so that index 0 holds the target and
 * higher indices lie nearer the starting view. step picks the entry whose index equals the
 * milliseconds left, so repeated calls walk toward index 0 until isFinished reports true.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class ZoomAnimation {
    private final SequenceViewerManager viewer;
    private final SequenceViewerZoom.ZoomLevel targetRange;
    private double targetZoom;
    /**
     * Clock time in milliseconds at which the animation is due to end; each array index is one
     * millisecond before it.
     */
    private long endTime;
    private double[] zoomSteps;
    private SequenceViewerZoom.ZoomLevel[] rangeSteps;
    /**
     * Time of the previous step call, 0 before the first.
     */
    private long lastTime;
    private boolean finished;
    /**
     * True when the zoom value changes; only then does the first step add the typical zoom time to
     * its elapsed-time estimate.
     */
    private final boolean zooming;

    public ZoomAnimation(SequenceViewerManager viewer, double targetZoom, SequenceViewerZoom.ZoomLevel targetRange) {
        SequenceViewerLocations.Location centerLocation = viewer.getCenterLocation();
        this.viewer = viewer;
        double currentZoom = viewer.zoom.currentZoom;
        this.targetZoom = targetZoom;
        zooming = currentZoom != targetZoom;

        // When both axes are bound and no range was passed, a range is computed around the current
        // center; a passed range is used as is.
        boolean constrainToBounds = viewer.zoom.isHorizontallyBound() && viewer.zoom.isVerticallyBound();
        SequenceViewerZoom.ZoomLevel zoomRange = null;
        if(constrainToBounds && targetRange == null) {
            zoomRange = viewer.zoom.computeRange(targetZoom > currentZoom, viewer.zoom.isHorizontallyBound(), viewer.zoom.isVerticallyBound(), centerLocation);
        } else if(targetRange != null) {
            zoomRange = targetRange;
        }
        this.targetRange = zoomRange;

        // Frame count scales with the zoom factor in either direction; zooming 2 to 8 or 8 to 2
        // gives ratio 4 and 200 frames before the other limits apply.
        double zoomRatio = targetZoom / currentZoom;
        double frameRatio = zoomRatio;
        if(frameRatio < 1) {
            frameRatio = 1.0 / frameRatio;
        }

        int frameCount = (int)(50 * frameRatio);

        int moveLength = 0;
        // Only a passed range adds pan frames, one per 10 pixels of distance and at least 100. The
        // larger count wins and is then capped by the preference, which defaults to 200.
        if(targetRange != null) {
            int centerN = centerLocation.residueNumber;
            double hDist = (Math.max(Math.abs(targetRange.end.residueNumber-centerN), Math.abs(targetRange.start.residueNumber-centerN)));
            double dist = hDist * viewer.layout.residueWidth;
            moveLength = (int)dist / 10;
            if(moveLength < 100) moveLength = 100;
        }
        frameCount = Math.max(frameCount, moveLength);
        int maxZoomFrames = UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maximumZoomOrScrollAnimationDuration", 200);
        if(frameCount > maxZoomFrames) {
            frameCount = maxZoomFrames;
        }
        endTime = SystemUtilities.milliTime() + frameCount;
        zoomSteps = new double[frameCount];
        for(int i=0; i<frameCount; i++) {
            // The exponent runs from 1 at i = 0 toward 0, so entries move geometrically from the
            // target back toward the current zoom.
            double n = (frameCount-i)/(double)frameCount;
            double thisZoom = currentZoom * Math.pow(zoomRatio, n);
            zoomSteps[i] = thisZoom;
        }
        if(zoomRange != null) {
            rangeSteps = new SequenceViewerZoom.ZoomLevel[frameCount];
            int startN = centerLocation.residueNumber;
            // endN is the target center residue. It wraps once past the length only in the
            // single-sequence view; otherwise sequenceLength is 0 and nothing wraps.
            int endN = (this.targetRange.start.residueNumber + this.targetRange.end.residueNumber)/2;

            int sequenceLength = viewer.isSingleSequenceView() ? viewer.maxSequenceLength : 0;
            if(sequenceLength > 0 && endN >= sequenceLength) {
                endN -= sequenceLength;
            }

            int centerSequence = (this.targetRange.start.sequenceNumber + this.targetRange.end.sequenceNumber) / 2;

            int diff = endN-startN;
            // Takes the shorter way around: with length 1000, start 950 and end 50, diff -900
            // becomes 100.
            if(sequenceLength > 0) {
                while(diff > sequenceLength/2) {
                    diff -= sequenceLength;
                }
                while(diff < -sequenceLength/2) {
                    diff += sequenceLength;
                }
            }
            // sign points from endN back toward startN, so as i grows y moves from the target
            // center toward the starting center.
            int sign = diff > 0 ? -1 : 1;
            double fullDist = Math.abs(diff) * viewer.layout.residueWidth;
            for(int i=0; i<frameCount; i++) {
                double step = zoomSteps[i];
                double ratio = i / (double)frameCount;
                double thisDist = fullDist*ratio;
                double y = endN + sign * (thisDist / viewer.layout.residueWidth);

                double spp = viewer.layout.getBaseResidueWidth() * step;

                if(sequenceLength > 0) {
                    while(y < 0) {
                        y += sequenceLength;
                    }
                    while(y >= sequenceLength) {
                        y -= sequenceLength;
                    }
                }
                int nextResidue = (int)Math.round(y);
                // Because nextResidue is y rounded, the remaining fraction is within half a
                // residue and becomes a pixel offset at this step's zoom.
                int roughPixelX = (int)Math.round((y-nextResidue)*spp);
                int canvasX = roughPixelX;

                SequenceViewerLocations.Location thisLocation = new SequenceViewerLocations.Location(centerSequence, nextResidue, null, -1, -1, -1, canvasX, 0);
                rangeSteps[i] = new SequenceViewerZoom.ZoomLevel(thisLocation, thisLocation);
            }
        }
        // Index 0 is overwritten with the exact target zoom and range, since the power computation
        // need not land exactly on them.
        zoomSteps[0] = targetZoom;
        if(rangeSteps != null) {
            rangeSteps[0] = this.targetRange;
        }
    }

    /**
     * On the first call, elapsed time is estimated from typical paint time, plus typical zoom time
     * when zooming; later calls use the real time since the previous call. The clock value is
     * forced to rise by at least 1 each call.
     */
    public void step() {
        long now = SystemUtilities.milliTime();
        if(now <= lastTime) now = lastTime + 1;
        long soFar;
        if(lastTime == 0) {
            long painterTime = Math.max(0L, viewer.painterState.getTypicalPaintTime());
            long zoomTime = 0;
            if(zooming) {
                zoomTime = Math.max(0L, viewer.zoom.getTypicalZoomTime());
            }
            long typicalPaintTime = painterTime + zoomTime;

            soFar = typicalPaintTime;
        } else {
            soFar = now - lastTime;
        }

        lastTime = now;
        if(soFar < 1) soFar = 1; // smallest possible time increment

        // Aims at the time this frame is expected to be shown. Example: endTime 1200, now 1010 and
        // 30 ms typical paint on the first call leave 160, so zoomSteps[160] is used.
        long timeLeftFromNow = endTime-(now+soFar);
        if(timeLeftFromNow <= 0) {
            viewer.zoom.setZoom(targetZoom, targetRange);
            finished = true;
            return;
        }

        // A time left at or beyond the array length would index past the end, so the target is
        // applied at once instead.
        if(timeLeftFromNow >= zoomSteps.length) {
            DebugLog.warn("Time went backwards! Skipping to zoom completion");
            finished = true;
            viewer.zoom.setZoom(targetZoom, targetRange);
            return;
        }


        int lastFrameIndex = (int)timeLeftFromNow;
        double nextZoom = zoomSteps[lastFrameIndex];
        SequenceViewerZoom.ZoomLevel zoomRange = null;
        if(rangeSteps != null) {
            zoomRange = rangeSteps[lastFrameIndex];
        }
        viewer.zoom.setZoom(nextZoom, zoomRange);
        finished = lastFrameIndex == 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public double getTargetZoom() {
        return targetZoom;
    }
}
