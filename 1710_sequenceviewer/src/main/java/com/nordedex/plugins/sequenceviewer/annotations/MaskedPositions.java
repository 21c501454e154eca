/*
 * Keeps a bit set of alignment positions covered by "Masked" annotations on the configured mask
 * track, and answers whether positions, tracks and annotations should be drawn as masked. A
 * visible-annotations change calls markDirty(), which flags the mask and schedules recomputeMask()
 * on the viewer's task runner; updateIfDirty() does the same work at once. Queries read the last
 * computed bit set and also require the masking option to be enabled.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;

import java.util.BitSet;
import java.util.List;

public class MaskedPositions {

    private final SequenceViewerContext viewer;
    private BitSet maskedPositions = null;

    public MaskedPositions(SequenceViewerContext viewer) {
        this.viewer = viewer;
        viewer.annotationDocument.addVisibleAnnotationsChangedListener(this::markDirty);
    }

    private void recomputeMask() {
        if(!viewer.isAlignment() || viewer.isDisposed()) {
            return;
        }
        // The dirty flag is only cleared after the alignment and disposal check, so a call that
        // returns early here leaves it set for a later attempt.
        if(!dirty) {
            return;
        }
        // Cleared before computing, so a markDirty() that arrives during this pass schedules
        // another one.
        dirty = false;
        this.maskedPositions = null;
        List<SequenceAnnotationWrapper> annotations = viewer.annotationModel.getAnnotations("Masked", -1, viewer.options.maskingOptions.getMaskTrackName(), false);
        // With no mask annotations the bit set stays null, so isMasked() returns false for every
        // position.
        if(annotations.isEmpty()) {
            return;
        }
        int count = viewer.getSequenceLength();
        this.maskedPositions = new BitSet(count);
        for(SequenceAnnotationWrapper sequenceAnnotationWrapper : annotations) {
            for(SequenceAnnotationInterval interval : sequenceAnnotationWrapper.getIntervals()) {
                for(int i = interval.getMinimumIndex(); i <= interval.getMaximumIndex(); i++) {
                    // Intervals are 1-based and the bit set is 0-based: interval 1..3 sets bits 0,
                    // 1 and 2.
                    int index = i - 1;
                    if(index < 0) {
                        continue;
                    }
                    // With wrapping, positions fold onto one wrap: wrap length 10 maps position 12
                    // to index 11 % 10 = 1. Without wrapping, indices past the sequence length are
                    // dropped.
                    if(viewer.getWrapLength() > 0) {
                        index = index % viewer.getWrapLength();
                    } else {
                        if(index >= count){
                            continue;
                        }
                    }
                    this.maskedPositions.set(index, true);
                }
            }
        }
        // Masking the sequence needs the sequence panel refreshed; otherwise only the annotations
        // are repainted.
        if(viewer.options.maskingOptions.isMaskingSequence()) {
            viewer.sequencePanel.refresh();
        } else {
            viewer.repaintAnnotations();
        }
    }

    /**
     * @return whether the caller should draw the position as masked.
     *
     * Note this considers the masking enabled status.
     */
    public boolean isMasked(int i) {
        if(maskedPositions == null) {
            return  false;
        }
        // BitSet.get returns false past the highest set bit, so out-of-range positions read as
        // unmasked.
        if(!maskedPositions.get(i)){
            return false;
        }
        return isMaskingEnabled();
    }

    private Boolean isMaskingEnabled() {
        // Missing masking options, or a missing enabled option, count as disabled.
        return viewer.options.maskingOptions ==null || viewer.options.maskingOptions.enabledOption == null ? false : (Boolean) viewer.options.maskingOptions.enabledOption.getValue();
    }

    /**
     * @param start - inclusive
     * @param end - inclusive
     * @return whether all positions from start to end (inclusive) are masked, where all are masked means all would be considered masked by {@link #isMasked(int)}.
     */
    public boolean isRangeMasked(int start, int end) {
        if(maskedPositions == null) {
            return false;
        }
        // An empty range (start > end) returns true once a mask exists; any position that fails
        // isMasked() returns false, and this covers every position when masking is disabled.
        for(int i = start; i <= end; i++) {
            if(!isMasked(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the masked positions, or null if masking is disabled or not applied to the sequence.
     */
    public BitSet getMaskedPositions() {
        return isMaskingEnabled() && viewer.options.maskingOptions.isMaskingSequence() ?  maskedPositions : null;
    }

    private Runnable updateTask = this::recomputeMask;

    private boolean dirty = false;
    public void markDirty() {
        dirty = true;
        viewer.taskRunner.schedule(updateTask);
    }

    public void updateIfDirty() {
        if(dirty) {
            recomputeMask();
        }
    }

    private boolean isMaskTrack(String trackName) {
        return isMaskingEnabled() && viewer.options.maskingOptions.getMaskTrackName().equals(trackName);
    }

    private boolean isAnnotationOnMaskTrack(SequenceAnnotationWrapper sequenceAnnotationWrapper) {
        // Only annotations with sequence index -1 can be on the mask track; an annotation with a
        // negative track index is looked up under the name "No Track".
        if(sequenceAnnotationWrapper.getSequenceIndex() != -1) {
            return false;
        }
        if(!sequenceAnnotationWrapper.isMaskAnnotation()) {
            return false;
        }
        if(!isMaskingEnabled()) {
            return false;
        }
        String trackName = sequenceAnnotationWrapper.getTrackIndex() >= 0 ? viewer.annotationDocument.getTrackName(sequenceAnnotationWrapper.getSequenceIndex(), sequenceAnnotationWrapper.getTrackIndex()) : "No Track";
        return isMaskTrack(trackName);
    }

    public boolean isTrackMasked(SequenceViewerAnnotationTrack track) {
        if(!isMaskingEnabled()) {
            return false;
        }
        if(track.getSequenceIndex() != -1) {
            return false;
        }
        if (track.getTypeInfo("Masked", SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).count == 0) {
            return false;
        }
        return isMaskTrack(track.getTrackName());
    }

    /**
     * @return whether the annotation is masked.
     */
    public boolean isAnnotationMasked(SequenceAnnotationWrapper sequenceAnnotationWrapper) {
        if(isMaskingEnabled() && sequenceAnnotationWrapper.isMaskAnnotation()) {
            // A mask annotation counts as masked unless it sits on the configured mask track
            // itself.
            return !isAnnotationOnMaskTrack(sequenceAnnotationWrapper);
        }
        return false;
    }
}
