/*
 * Reverse complements every sequence in the viewer, or only the selected ones, and then remaps
 * selections, annotations, tracks and mate distances. apply commits pending edits, then runs the
 * per-sequence work either directly or under a progress dialog. Each sequence goes through
 * reverseComplementSequence. For a whole alignment, a PublicAlignmentSequenceReverseComplementer
 * first analyses every sequence, and afterwards the index -1 annotations are mirrored across the
 * alignment length. A final refresh and, when edits are linked, a sync follow.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.PublicAlignmentSequenceReverseComplementer;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTransform;
import com.nordedex.plugins.sequenceviewer.annotations.OffsetAnnotationTransform;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

public class ReverseComplementAll extends EditOperation {
    /**
     * When true, only sequences whose selection check passes are reversed, and the index -1
     * annotations are left alone.
     */
    private final boolean selectedOnly;

    @Override
    public String toString() {
        return "ReverseComplementAll";
    }

    public ReverseComplementAll(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    @Override
    public EditOperation apply(final SequenceViewerManager viewer, boolean listEvent, final boolean syncEvent) {
        // The work runs inline only for a selection inside an alignment. Every other case goes
        // through the progress runner.
        final boolean synchronous = viewer.isAlignment() && selectedOnly;
        
        // Pending edits are committed first, so the sequences read below include them.
        viewer.sequences.commitEdits();

        RunnableWithProgress action = new RunnableWithProgress() {
            public Object run(ProgressListener progressListener) {
                PublicAlignmentSequenceReverseComplementer alignmentReverseComplementer = null;
                // The alignment complementer is built only for a whole-alignment run. It analyses
                // every sequence before any one is replaced, and it receives the reference
                // sequence when one is set.
                if(!selectedOnly && viewer.getAlignmentSize() > 0) {
                    try {
                        alignmentReverseComplementer = new PublicAlignmentSequenceReverseComplementer(viewer.getAlignmentSize(), viewer.referenceSequence.isSet() ? viewer.sequences.getSequence(viewer.referenceSequence.getIndex()) : null);
                        for (int i = 0; i < viewer.getSequenceCount(); i++) {
                            alignmentReverseComplementer.analyzeSourceSequence(viewer.sequences.getSequence(i));
                        }
                    }
                    catch (DocumentOperationException e) {
                        // If analysis fails, the message is shown and the work stops before any
                        // sequence is changed.
                        Dialogs.showMessageDialog(e.getMessage());
                        return null;
                    }
                }
                for (int i = 0; i < viewer.getSequenceCount(); i++){
                    // A true return from setProgress is treated as a cancel: editCancelled is sent
                    // and the loop stops.
                    if(progressListener.setProgress(i, viewer.getSequenceCount())) {
                        viewer.changeNotifier.editCancelled();
                        return null;
                    }
                    if(!selectedOnly || viewer.selection.isSequenceSelected(i)) {
                        // The gapped length is taken before the change, because
                        // LengthChangeHandler needs the old value.
                        int oldLength = viewer.sequences.getGappedLength(i);
                        // A false result means the sequence document was null, and the rest of the
                        // work stops there.
                        if(!reverseComplementSequence(i, viewer, false, alignmentReverseComplementer)) {
                            return null;
                        }
                        if(synchronous) {
                            viewer.annotationModel.remapSequence(i, i);
                            LengthChangeHandler.handle(i, oldLength, viewer);
                        }
                    }
                }


                List<SelectedRegion> oldRegions = viewer.selection.getSelectedRegions();
                List<SelectedRegion> newRegions = new ArrayList<SelectedRegion>();
                for (SelectedRegion oldRegion : oldRegions) {
                    Interval seqIntervals = oldRegion.getResidueInterval();
                    Interval colIntervals = oldRegion.getSequenceIndexes();
                    // A region covering the whole alignment, or any region inside an alignment, is
                    // mirrored once across alignmentLength. Other regions are split into one
                    // region per sequence and mirrored over that sequence's aligned length, with
                    // its circular flag.
                    if(seqIntervals.equals(new Interval(0, viewer.alignmentLength)) || viewer.isAlignment()) {
                        newRegions.add(new SelectedRegion(colIntervals, reverseComplementInterval(seqIntervals, viewer.alignmentLength, false)));
                    }
                    else {
                        for (Integer i : colIntervals) {
                            newRegions.add(new SelectedRegion(new Interval(i), reverseComplementInterval(seqIntervals, viewer.sequences.getAlignedLength(i), viewer.isCircular(i))));
                        }
                    }
                }
                if(viewer.getAlignmentSize() > 0) {
                    // When there is an alignment, the rebuilt regions are thrown away and the
                    // selection ends up empty.
                    newRegions.clear();
                }
                viewer.selection.setSelectedRegions(newRegions);
                return null;
            }
        };

        if(synchronous) {
            action.run(ProgressListener.EMPTY);
        }
        else {
            viewer.progressRunner.run("Reverse Complementing", viewer.changeNotifier.getParentComponent(), action);
        }

        // Alignment-level annotations at index -1 are mirrored only when every sequence was
        // reversed.
        if(!selectedOnly && viewer.isAlignment()) {
            reverseComplementAnnotations(viewer);
        }

        refreshAfterEdit(viewer);
        if(viewer.isLinkedEditing()) {
            viewer.syncLinkedEdits();
        }
            
        return null;
    }

    private void reverseComplementAnnotations(SequenceViewerManager viewer) {


        // A single transform across the full alignment length is used for both the index -1
        // annotations and the index -1 tracks.
        AnnotationTransform reverseComplementWrapperMapping = new OffsetAnnotationTransform(viewer.alignmentLength);

        List<SequenceAnnotationWrapper> oldWrappers = viewer.annotationModel.getAnnotationWrappers(-1, false);
        List<SequenceAnnotation> newAnnotations = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotationWrapper wrapper : oldWrappers) {
            SequenceAnnotation sequenceAnnotation = reverseComplementWrapperMapping.transform(wrapper).getSequenceAnnotation();
            newAnnotations.add(sequenceAnnotation);
        }

        // Mirrored annotations replace the old set completely, rather than being changed in place.
        viewer.annotationModel.clearAnnotations(-1);
        viewer.annotationModel.addAnnotations(-1, newAnnotations, false, false);

        AnnotationTrackGroup annotationTrackGroup = viewer.annotationModel.getTrackGroup(-1);

        if(annotationTrackGroup != null) {
            for(SequenceViewerAnnotationTrack track : annotationTrackGroup.getTracks()) {
                track.applyWrapperMapping(reverseComplementWrapperMapping);
            }
        }
        viewer.changeNotifier.annotationsChanged(-1);
    }

    private static void refreshAfterEdit(SequenceViewerManager viewer) {
        // Everything is marked as changed before the layout update, and annotation and options
        // listeners run last.
        viewer.changeNotifier.allChanged();
        viewer.updateLayout();
        viewer.annotationModel.fireChanged();
        viewer.optionsPanel.refresh();
    }

    public static boolean reverseComplementSequence(final int index, final SequenceViewerManager viewer, boolean refresh, PublicAlignmentSequenceReverseComplementer alignmentReverseComplementer) {
        // Returns false, without changing anything, when there is no document for this index.
        SequenceDocument s = viewer.getSequenceDocument(index, true);
        if(s == null) {
            return false;
        }
        // The leading gaps are read before the sequence is replaced, because the track offset
        // below needs the old value.
        int leadingGaps = viewer.sequences.getSequence(index).getLeadingGapsLength();
        // An immutable sequence reverses itself when there is no alignment complementer. In every
        // other case, the residues, annotations and any graph are copied from the reversed
        // document.
        if(alignmentReverseComplementer == null && s instanceof ImmutableSequence) {
            s = ((ImmutableSequence)s).reverseComplement();
            viewer.sequences.setSequence(index, (ImmutableSequence) s);
        }
        else {
            SequenceDocument reversed = alignmentReverseComplementer != null ? alignmentReverseComplementer.getNewSequence(s) : SequenceExtractionUtilities.reverseComplement(s);
            viewer.sequences.setCharSequence(index, reversed.getCharSequence());
            viewer.annotationModel.clearAnnotations(index);
            viewer.annotationModel.addAnnotations(index, reversed.getSequenceAnnotations(), false, false);

            if (reversed instanceof NucleotideGraphSequenceDocument) {
                viewer.graphs.setGraph(index, (NucleotideGraphSequenceDocument)reversed);
            }
        }
        // sequenceChanged is sent only when edits are not linked, but sequenceReplaced is always
        // sent.
        if(!viewer.isLinkedEditing()) {
            viewer.changeNotifier.sequenceChanged(index);
        }

        viewer.changeNotifier.sequenceReplaced(index);
        if(!(s instanceof ImmutableSequence)) {
            // clear underlying document edits
            viewer.documentEdits.clear(index);
        }


        AnnotationTrackGroup trackGroup = viewer.annotationModel.getTrackGroup(index);
        
        if(trackGroup != null) {
            // complement annotation tracks
            int offset = leadingGaps + viewer.sequences.getUngappedLength(index);
            AnnotationTransform reverseComplementWrapperMapping = new OffsetAnnotationTransform(offset);
            for(SequenceViewerAnnotationTrack track : trackGroup.getTracks()) {
                track.applyWrapperMapping(reverseComplementWrapperMapping);
            }
        }

        int expectedDistance = viewer.mates.getMateExpectedDistance(index);
        // A distance of 0 is skipped, and any other distance is negated, so 300 becomes -300.
        if(expectedDistance != 0) {
            viewer.mates = viewer.mates.setMates(index, viewer.mates.getMateIndex(index), -expectedDistance);
        }

        if(refresh) {
            refreshAfterEdit(viewer);
        }
        return true;
    }

    // Mirrors the interval within forceLength; circular intervals are wrapped, others clipped
    private static Interval reverseComplementInterval(Interval interval, int forceLength, boolean circular) {
        // Lengths below 1 are raised to 1.
        if(forceLength < 1) {
            forceLength = 1;
        }
        // Each end is mirrored as length minus 1 minus the end. For length 10, from 2 and
        // toExclusive 5 give 7 and 4.
        Interval reverseComplement = new Interval(forceLength - 1 - interval.getFrom(), forceLength - 1 - interval.getToExclusive());
        // Circular intervals are moved forward by whole lengths until their minimum is at least 0.
        // Other intervals are clipped to 0..forceLength.
        if(circular) {
            while (reverseComplement.getMin() < 0) {
                reverseComplement = reverseComplement.offsetBy(forceLength);
            }
        }
        else {
            reverseComplement = reverseComplement.clipToRange(0, forceLength);
        }
        return reverseComplement;
    }
}
