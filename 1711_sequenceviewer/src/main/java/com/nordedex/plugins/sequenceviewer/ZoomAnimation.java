/*
 * Precomputes a short zoom animation from the viewer's current factor to a target factor,
 * optionally panning toward a target range, and plays it through step. The constructor sizes the
 * animation in steps that double as milliseconds. It fills a table of intermediate scales, plus
 * view ranges when a range is known, and records an end time. Each step measures elapsed time,
 * looks up the table entry for the milliseconds remaining and applies it to the viewer's zoom.
 * When time runs out it applies the exact target and marks the animation finished.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

/**
 * Manages state for an in-progress zoom animation.
 */
public class ZoomAnimation {

    private final SequenceViewerContext viewer;
    private final SequenceViewerZoom.Range targetZoom;
    private double targetFactor;
    private long endTime;
    /**
     * Indexed by milliseconds remaining. Index 0 is the target factor, and higher indexes approach
     * the initial factor geometrically.
     */
    private double[] scales;
    private SequenceViewerZoom.Range[] zooms;
    /**
     * Zero until the first step, which is how step recognises its first call.
     */
    private long lastTime;
    private boolean finished;
    private final boolean changed;

    public ZoomAnimation(
            SequenceViewerContext viewer,
            double targetFactor,
            SequenceViewerZoom.Range preset)
    {
        SequenceViewerLocations.Location location = viewer.getCurrentLocation();

        this.viewer = viewer;
        double initialFactor = viewer.zoom.factor;
        this.targetFactor = targetFactor;
        this.changed = initialFactor != targetFactor;

        // The target range is computed when both zoom directions are allowed and no preset is
        // given. A preset is used whenever one is given. Otherwise the range is null and only the
        // factor animates.
        boolean handled = viewer.zoom.canZoomHorizontally() && viewer.zoom.canZoomVertically();
        SequenceViewerZoom.Range range;
        if (handled && preset == null) {
            range = viewer.zoom.computeRange(
                    targetFactor > initialFactor,
                    viewer.zoom.canZoomHorizontally(),
                    viewer.zoom.canZoomVertically(),
                    location
            );
        } else if (preset != null) {
            range = preset;
        } else {
            range = null;
        }
        this.targetZoom = range;

        double ratio = targetFactor / initialFactor;

        // now work out how many steps to do.
        // take a look at the magnitude of the zoom,
        // then at how long the zoom range is. Do whichever is longer.
        double magnitude = ratio;
        // Zooming in or out by the same ratio takes the same number of steps. For example, a
        // factor of 2 or 0.5 gives 100 steps, and 4x gives 200.
        if (magnitude < 1.0)
            magnitude = 1.0 / magnitude;
        int steps = (int) (50 * magnitude);
        int panWay = 0;
        if (preset != null) {
            // With a preset, the pan distance in pixels divided by 10 is used, with at least 100
            // steps.
            panWay = (int) (Math.max(
                    Math.abs(range.end.residue - location.residue),
                    Math.abs(range.start.residue - location.residue)
            ) * viewer.metrics.baseWidth) / 10;
            if (panWay < 100)
                panWay = 100;
        }
        steps = Math.max(steps, panWay);

        // The step count is capped by the user preference, which defaults to 200 and is never
        // below 1. For example, 10x gives 500 steps, which is capped to 200.
        int ms = Math.max(1, UserEditablePreferences.getIntSettingIfNotPresent(
                "SequenceViewer.maximumZoomOrScrollAnimationDuration",
                200
        ));
        if (steps > ms)
            steps = ms;
        endTime = SystemUtilities.milliTime() + steps;
        scales = new double[steps];
        for (int i=0; i<steps; i++) {
            scales[i] = initialFactor * Math.pow(
                ratio,
                (double) (steps - i) / steps
            );
        }
        if (range != null) {
            zooms = new SequenceViewerZoom.Range[steps];
            int initialBasePosition = location.residue;
            // Target centre residue, folded into the wrap length when the view is wrapped.
            int position = (targetZoom.start.residue + targetZoom.end.residue) / 2;
            int truncation = viewer.isWrapped() ? viewer.wrapLength : 0;
            if (truncation > 0 && position >= truncation) {
                position -= truncation;
            }
            int initialTopMost = (this.targetZoom.start.row + this.targetZoom.end.row) / 2;
            int delta = position - initialBasePosition;
            // For example, with a wrap length of 100, a delta of 70 becomes -30.
            if (truncation > 0) {
                // Take the shorter way around the wrapped sequence
                while (delta > truncation/2)
                    delta -= truncation;
                while (delta < -truncation/2)
                    delta += truncation;
            }
            // Entries run from the target centre at index 0 back toward the initial residue at
            // index steps, matching the remaining-time order of scales.
            int direction = delta > 0 ? -1 : 1;

            double dx = Math.abs(delta) * viewer.metrics.baseWidth;

            for (int i = 0; i < steps; i++) {
                double scale = scales[i];
                double pixelWidth = viewer.metrics.getUnzoomedBaseWidth() * scale;
                double current = position + direction * (dx * ((double) i / steps)) / viewer.metrics.baseWidth;
                if (truncation > 0) {
                    while (current < 0) {
                        current += truncation;
                    }
                    while (current >= truncation) {
                        current -= truncation;
                    }
                }
                // Each entry splits the fractional residue into a base index and a pixel offset
                // within that base at the entry's scale.
                int baseAtLeft = (int) Math.round(current);
                int minPixelAlongThisBase = (int) Math.round((current - baseAtLeft) * pixelWidth);
                SequenceViewerLocations.Location temp = new SequenceViewerLocations.Location(
                        initialTopMost, baseAtLeft, null, -1, -1, -1, minPixelAlongThisBase, 0);
                zooms[i] = new SequenceViewerZoom.Range(temp, temp);
            }
        }
        // Forces the final entry to be exactly the target, without rounding from the
        // interpolation.
        scales[0] = targetFactor;
        if (zooms != null)
            zooms[0] = targetZoom;
    }

    /**
     * Take a step in the animation. Performs changes to the view.
     */
    public void step() {
        // Time is forced to increase strictly between steps.
        long now = SystemUtilities.milliTime();
        if (now <= lastTime)
            now = lastTime+1;

        long delta;
        // The first step counts the last paint time, plus any pending zoom delay when the factor
        // changes, as already elapsed.
        if (lastTime == 0) {
            // first step: account for time already spent before the animation began
            delta = Math.max(0, viewer.painter.getLastPaintTime()) +
                    (changed ? Math.max(0, viewer.zoom.getPendingDelay()) : 0);
        } else {
            delta = now - lastTime;
        }
        lastTime = now;
        if (delta < 1)
            delta = 1;

        // Looking ahead by one frame interval keeps the last shown frame close to the target.
        long count_down_from = (now+delta);
        long remaining = endTime - count_down_from;

        if (remaining <= 0) {
            viewer.zoom.applyZoom(targetFactor, targetZoom);
            finished = true;
            return;
        }

        // A remaining time that is not below the table length means the clock reads earlier than
        // the animation start, so the animation jumps to the end.
        if (remaining >= scales.length) {
            Logs.warning("Time went backwards! Skipping to zoom completion");
            finished = true;
            viewer.zoom.applyZoom(targetFactor, targetZoom);
            return;
        }

        // For example, with 200 steps and 50 ms remaining, scales[50] and zooms[50] are applied.
        int index = (int) remaining;

        final double scale = scales[index];
        SequenceViewerZoom.Range current = zooms != null ? zooms[index] : null;
        viewer.zoom.applyZoom(scale, current);

        finished = index == 0;
    }

    public boolean isFinished() {
        return finished;
    }

    public double getTargetFactor() {
        return targetFactor;
    }

    public SequenceViewerZoom.Range getTargetZoom() {
        return targetZoom;
    }
}
