/*
 * Keeps a bitset of masked alignment columns, built from "Masked" annotations on the configured
 * mask track, and answers per-column and per-range mask queries. Each change to the visible
 * annotations sets a dirty flag and queues a recompute on the viewer's backgroundRunner;
 * refreshIfDirty forces the rebuild on the caller's thread. Queries return false or null until a
 * bitset exists, and they also check the enable option on every call. The track helpers decide
 * which masked annotations stay visible.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;

import java.util.BitSet;
import java.util.List;

public class MaskedRegionTracker {
    private final SequenceViewerManager viewer;
    /**
     * Null when the viewer is not an alignment, has no mask annotations, or has not been
     * recomputed yet.
     */
    private BitSet maskedBits = null;

    public MaskedRegionTracker(SequenceViewerManager viewer) {
        this.viewer = viewer;
        viewer.propertyRetriever.addVisibleAnnotationsChangedListener(this::onAnnotationsChanged);
    }

    private void recompute() {
        // The check runs before dirty is cleared, so in sequence-list mode or on a non-alignment
        // the flag stays set.
        if(!viewer.isAlignment() || viewer.isSequenceListMode()) {
            return;
        }
        if(!dirty) {
            return;
        }
        dirty = false;
        // Cleared before the lookup, so when no mask annotations are found isMasked returns false.
        maskedBits = null;
        List<SequenceAnnotationWrapper> masks = viewer.annotations.getAnnotationsOfType("Masked", -1, viewer.controls.maskingControls.getMaskTrackName(), false);
        if(masks.isEmpty()) {
            return;
        }
        int cap = viewer.getMaxLength();
        maskedBits = new BitSet(cap);
        for(SequenceAnnotationWrapper mask : masks) {
            for(SequenceAnnotationInterval interval : mask.getIntervals()) {
                for(int min = interval.getMinimumIndex(); min <= interval.getMaximumIndex(); ++min) {
                    // Interval positions start at 1 and bits start at 0: an interval 3..5 sets
                    // bits 2, 3 and 4.
                    int i = min - 1;
                    if(i < 0) {
                        continue;
                    }
                    // wrap positions onto the displayed length
                    if(viewer.getDisplayMaxLength() > 0) {
                        // For example, with a display length of 100, position 250 gives i = 249,
                        // and 249 % 100 sets bit 49.
                        i %= viewer.getDisplayMaxLength();
                    }
                    else {
                        // With no display length, positions past getMaxLength are skipped and not
                        // wrapped.
                        if(i >= cap) {
                            continue;
                        }
                    }
                    maskedBits.set(i, true);
                }
            }
        }
        // A rebuilt bitset is shown by refreshing the mask shading when shading is on, and by a
        // plain canvas repaint otherwise.
        if(viewer.controls.maskingControls.isMaskShadingEnabled() ) {
            viewer.maskShading.refresh();
        }
        else {
            viewer.repaintCanvas();
        }
    }

    /**
     * True only when the column's bit is set and the enable option is on.
     */
    public boolean isMasked(int index) {
        if(maskedBits == null) {
            return false;
        }
        if(maskedBits.get(index)) {
            return isMaskingEnabled();
        }
        return false;
    }

    private Boolean isMaskingEnabled() {
        if(viewer.controls.maskingControls == null || viewer.controls.maskingControls.enableOption == null) {
            return false;
        }
        return (Boolean) viewer.controls.maskingControls.enableOption.getValue();
    }

    /**
     * Both ends are inclusive, and every column must be masked; if the bitset exists and min >
     * max, the loop never runs and the result is true.
     */
    public boolean isRangeMasked(int min, int max) {
        if(maskedBits == null) {
            return false;
        }
        for(int p = min; p <= max; ++p) {
            if(!isMasked(p)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exposed only when both masking and mask shading are enabled.
     */
    public BitSet getMaskedBits() {
        return isMaskingEnabled() && viewer.controls.maskingControls.isMaskShadingEnabled() ? maskedBits : null;
    }

    private Runnable refreshTask = this::recompute;
    private boolean dirty = false;
    /**
     * Queued runs check dirty, so after several changes the first run rebuilds and later runs
     * return early.
     */
    public void onAnnotationsChanged() {
        dirty = true;
        viewer.backgroundRunner.queue(refreshTask);
    }

    public void refreshIfDirty() {
        if(dirty) {
            recompute();
        }
    }

    private boolean isNamedMaskTrack(String trackName) {
        return isMaskingEnabled() && viewer.controls.maskingControls.getMaskTrackName().equals(trackName);
    }

    /**
     * Only annotations with sequence index -1 that are masked can qualify; a negative track index
     * is looked up under the name "No Track".
     */
    private boolean isInMaskTrack(SequenceAnnotationWrapper annotation) {
        if(annotation.getSequenceIndex() != -1) {
            return false;
        }
        if(!annotation.isMasked()) {
            return false;
        }
        if(!isMaskingEnabled()) {
            return false;
        }
        int trackIndex = annotation.getTrackIndex();
        String trackName = trackIndex >= 0 ? viewer.propertyRetriever.getTrackName(annotation.getSequenceIndex(), trackIndex) : "No Track";
        return isNamedMaskTrack(trackName);
    }

    public boolean isMaskTrack(SequenceViewerAnnotationTrack track) {
        if(!isMaskingEnabled()) {
            return false;
        }
        if(track.getSequenceIndex() != -1) {
            return false;
        }
        // The track needs at least one "Masked" annotation, counted with no type visibility
        // applied.
        if(track.getAnnotationTypeInfo("Masked", SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).count == 0) {
            return false;
        }
        return isNamedMaskTrack(track.getTrackName());
    }

    /**
     * While masking is enabled, masked annotations are hidden everywhere except on the mask track
     * itself.
     */
    public boolean isHiddenByMask(SequenceAnnotationWrapper annotation) {
        if(isMaskingEnabled() && annotation.isMasked()) {
            return !isInMaskTrack(annotation);
        }
        return false;
    }

}
