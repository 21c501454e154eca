/*
 * Animates the viewer from its current zoom scale and centre to a target scale and, optionally, a
 * target visible range. The constructor picks a duration and precomputes the scale and centre
 * location to show for each millisecond left before the end time. step is then called repeatedly:
 * it predicts when its frame will appear and applies the precomputed values for that moment, until
 * isFinished returns true.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

public class ZoomAnimation {
    private final double targetScale;
    private final SequenceViewerManager viewer;
    private final SequenceViewerZoom.LocationPair targetZoom;

    /**
     * Clock time in milliseconds at which the animation should reach its target.
     */
    private long endTime;
    /** The scales indexed on how many millisecond's to the end */
    private double[] scales;
    /** The horizontal scrolls indexed on how many milliseconds to the end */
    private SequenceViewerZoom.LocationPair[] zooms;
    /**
     * Time of the previous step, 0 before the first one.
     */
    private long lastTime;
    private boolean finished;
    /**
     * When the scale changes, the first step also allows for the viewer's pending refresh time.
     */
    private final boolean scaleChanged;

    public ZoomAnimation(SequenceViewerManager viewer, double targetScale, SequenceViewerZoom.LocationPair targetZoom) {
        SequenceViewerLocations.Location location = viewer.getCentreLocation();
        this.viewer = viewer;
        double initialScale = viewer.zoom.scale;
        this.targetScale = targetScale;
        this.scaleChanged = initialScale != targetScale;
        boolean isAnchoredZoom = viewer.zoom.isAnchoredStart() && viewer.zoom.isAnchoredEnd();
        SequenceViewerZoom.LocationPair targetZoom1 = null;
        // With no target range given and the zoom anchored at both start and end, a range is
        // computed from the current centre. Otherwise, with no target, only the scale animates.
        if(isAnchoredZoom && targetZoom == null) {
            targetZoom1 = viewer.zoom.computeZoomTarget(targetScale > initialScale, viewer.zoom.isAnchoredStart(), viewer.zoom.isAnchoredEnd(), location);
        }else if(targetZoom != null) {
            targetZoom1 = targetZoom;
        }
        this.targetZoom = targetZoom1;


        // Calculate the duration of the animation

        double zoomRatio = targetScale/initialScale;
        // Zooming in or out by the same factor takes the same time; a factor of 4 or 1/4 gives 200
        // ms from scale alone.
        double zoomAmount = zoomRatio;
        if(zoomAmount < 1) {
            zoomAmount = 1.0/zoomAmount;
        }

        int timeBasedOnScale = (int)(50 * zoomAmount);
        int timeBasedOnDistanceFromZoom = 0;
        // Only a target passed by the caller adds a distance-based time. It takes the farther of
        // the target's ends from the current centre, in pixels, divides it by 10 and uses at least
        // 100 ms. The total is then capped by the user preference (default 200, at least 1 ms).
        if(targetZoom != null) {
            double maxBPDistance = Math.abs(targetZoom1.end.residueIndex - location.residueIndex);
            maxBPDistance = Math.max(maxBPDistance, Math.abs(targetZoom1.start.residueIndex - location.residueIndex));
            maxBPDistance *= viewer.metrics.pixelsPerResidue;
            timeBasedOnDistanceFromZoom = (int)(maxBPDistance)/10;
            if(timeBasedOnDistanceFromZoom < 100) {
                timeBasedOnDistanceFromZoom = 100;
            }
        }
        int duration = Math.max(timeBasedOnScale, timeBasedOnDistanceFromZoom);

        int maximumZoomAnimationDuration = Math.max(1, UserEditablePreferences.getIntSettingIfNotPresent("SequenceViewer.maximumZoomOrScrollAnimationDuration", 200));
        if(duration > maximumZoomAnimationDuration) {
            duration = maximumZoomAnimationDuration;
        }
        endTime = SystemUtilities.milliTime() + duration;

        // Calculate the scale for each millisecond remaining in the animation
        scales = new double[duration];
        for(int i=0; i<duration; i++) {
            // Geometric interpolation indexed by milliseconds remaining: index 0 gives the target
            // scale and higher indices approach the initial one. Going from scale 1 to 4 over 200
            // ms, scales[100] is 2.
            scales[i] = initialScale * Math.pow(zoomRatio, (double)(duration-i)/duration);
        }
        if(targetZoom1 != null) {
            zooms = new SequenceViewerZoom.LocationPair[duration];
            int initialCentreOffset = location.residueIndex;

            int centreOffset = (targetZoom1.start.residueIndex + targetZoom1.end.residueIndex)/2;
            int fullSequenceLength = viewer.isCircularView() ? viewer.circularLength : 0;
            // In a circular view the midpoint is wrapped once back into the sequence length.
            if(fullSequenceLength > 0 && centreOffset >= fullSequenceLength) {
                centreOffset -= fullSequenceLength;
            }
            int forcedSequenceIndex = (targetZoom1.start.sequenceIndex + targetZoom1.end.sequenceIndex) / 2;

            // The new location
            int diff = centreOffset - initialCentreOffset;
            // Takes the shorter way around a circular sequence; with length 1000, moving from 950
            // to 50 gives a diff of 100 rather than -900.
            if(fullSequenceLength > 0) {
                while(diff > fullSequenceLength/2) {
                    diff -= fullSequenceLength;
                }
                while(diff < -fullSequenceLength/2) {
                    diff += fullSequenceLength;
                }
            }
            // Because dir opposes diff, entry i lies i/duration of the way back from the target
            // centre toward the initial one. Index 0 is therefore the target, and the pan is
            // linear in residues.
            int dir = diff > 0 ? -1 : +1;
            double totalAmtOfAnimation = Math.abs(diff) * viewer.metrics.pixelsPerResidue;
            for(int i = 0; i < duration; i++) {
                double thisScale = scales[i];
                double pixelWidthAtThisTime = viewer.metrics.getBaseResidueWidth() * thisScale;
                double amtOfAnimationAtThisTime = totalAmtOfAnimation * ((double) i / duration);
                double modifiedCentreOffset = centreOffset + (dir * amtOfAnimationAtThisTime) / viewer.metrics.pixelsPerResidue;
                if (fullSequenceLength > 0) {
                    while (modifiedCentreOffset < 0) {
                        modifiedCentreOffset += fullSequenceLength;
                    }
                    while (modifiedCentreOffset >= fullSequenceLength) {
                        modifiedCentreOffset -= fullSequenceLength;
                    }
                }
                int primaryOffset = (int)Math.round(modifiedCentreOffset);
                // The fraction left after rounding becomes a pixel shift at that step's residue
                // width, which gives sub-residue movement.
                int secondaryOffset = (int)Math.round((modifiedCentreOffset-primaryOffset)*pixelWidthAtThisTime);

                SequenceViewerLocations.Location newCentreViewpoint = new SequenceViewerLocations.Location(forcedSequenceIndex, primaryOffset, null, -1, -1, -1, secondaryOffset, 0);
                zooms[i] = new SequenceViewerZoom.LocationPair(newCentreViewpoint, newCentreViewpoint);
            }
        }

        // Make sure the animation ends at exactly the right place.  We may not get a step for
        // the value of i = 0
        scales[0] = targetScale;
        if(zooms != null) {
            zooms[0] = targetZoom1;
        }
    }

    public void step() {
        // Step times are forced to increase by at least 1 ms from one call to the next.
        long startTime = lastTime;
        long thisTime = SystemUtilities.milliTime();
        if(thisTime <= lastTime) {
            thisTime = lastTime+1;
        }
        lastTime = thisTime;
        long timeBetweenSteps;
        if(startTime == 0) {
            // The first step should wait for any allocated time waiting for the first refresh to complete
            timeBetweenSteps = Math.max(0, viewer.repainter.getExpectedPaintTime()) + (scaleChanged ? Math.max(0, viewer.zoom.getPendingRefreshTime()) : 0);
        }else {
            timeBetweenSteps = thisTime - startTime;
        }

        if(timeBetweenSteps < 1) {
            timeBetweenSteps = 1;
        }

        // Predicted display time: now plus the previous step interval, or plus the expected paint
        // time on the first step. Example: with duration 200 and end T+200, a step at T+50 that
        // follows one at T+40 predicts T+60, so remaining is 140 and scales[140] is used.
        startTime = thisTime + timeBetweenSteps;

        // Go to the right scale depending on where we are in the animation
        long remaining = endTime - startTime;
        if(remaining <= 0) {
            // We've missed the end of this animation
            viewer.zoom.setZoom(targetScale, targetZoom);
            finished = true;
            return;
        }else if(remaining >= scales.length) {
            Logs.warning("Time went backwards! Skipping to zoom completion");
            finished = true;
            viewer.zoom.setZoom(targetScale, targetZoom);
            return;
        }
        int ti = (int) remaining;
        double newScale = scales[ti];
        SequenceViewerZoom.LocationPair zoom = zooms != null ? zooms[ti] : null;
        viewer.zoom.setZoom(newScale, zoom);
        // Finishes only when index 0, which holds the exact target, is shown.
        finished = ti == 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public double getTargetScale() {
        return targetScale;
    }

    public SequenceViewerZoom.LocationPair getTargetZoom() {
        return targetZoom;
    }
}
