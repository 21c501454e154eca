/*
 * Builds and applies edits that copy annotations from one sequence in a sequence viewer onto other
 * sequences. createOperations wraps the viewer in one shared CopyContext and hands it to three
 * operations: copy the selected annotations, copy every annotation of the selected annotation's
 * type, and copy everything inside the selected region. Each operation's buildResult turns the
 * destination intervals into sequence indices and fills two maps, one from destination index to
 * plain annotations and one from destination index to annotation tracks, which become an
 * AnnotationCopyEdit. performCopy passes that edit back through the context to be applied. Copied
 * annotations and tracks are passed through the translation-stripping helpers first, which remove
 * qualifiers named translation.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationCopyEdit;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.SequenceAnnotationIntervalUtilities;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Base class to represent the different types of copy annotations operations.
 *
 */
public abstract class AnnotationCopyOperation {



    /**
     * Shared by every operation built in the same createOperations call; it is the operations'
     * only route to viewer data and to applying the edit.
     */
    protected final CopyContext context;

    AnnotationCopyOperation(CopyContext context) {
        this.context = context;
    }

    abstract String getLabel();

    abstract String getDescription();

    /**
     * CopyAllOfType reports false here when it has no selected annotation, and its buildResult
     * must not be called in that state.
     */
    abstract boolean isEnabled();

    abstract boolean isApplicable();

    /**
     * A null result means the operation was abandoned, as when CopyInSelectedRegion's warning
     * dialog is cancelled; then nothing is applied and the viewer is not refreshed.
     */
    protected void performCopy(List<Interval> destinationSequenceIds) {
        AnnotationCopyEdit result = buildResult(destinationSequenceIds);
        if(result != null) {
            context.applyResult(result);
        }
    }

    protected abstract AnnotationCopyEdit buildResult(List<Interval> destinationSequenceIds);


    /**
     * Returns the index of the single sequence this operation copies from,
     * -1 if there is no source annotation, or -2 if it isn't a single sequence.
     *
     * @return the above
     */
    abstract int getSingleSequenceIndex();

    /**
     * Everything the operations need from the viewer; sequence and track indices are viewer
     * positions, and CopySingleAnnotation treats a track index of -1 as an annotation that sits on
     * no track.
     */
    interface CopyContext {
        void applyResult(AnnotationCopyEdit result);
        List<SequenceTrack> getTracks(int sequenceIndex, boolean includeAnnotations);
        SequenceTrack getTrack(int sequenceIndex, int trackIndex);
        int getSequenceCount();
        SequenceDocument getDocument(Integer i);
        List<SequenceAnnotation> getAnnotationsOfType(int sequenceIndex, String type);
    }

    /**
     * Backs CopyContext with a live SequenceViewerManager.
     */
    private static class ViewerCopyContext implements CopyContext {
        private final SequenceViewerManager viewer;

        ViewerCopyContext(SequenceViewerManager viewer) {
            this.viewer = viewer;
        }

        @Override
        public void applyResult(AnnotationCopyEdit result) {
            viewer.editing.apply(result);
            viewer.actionsManager.refresh();
        }

        @Override
        public SequenceTrack getTrack(int sequenceIndex, int trackIndex) {
            // Returns the viewer's own sequence track, not a copy, so callers that change it copy
            // it first, as CopySingleAnnotation does with createCopyWithoutAnnotations.
            return viewer.annotationsManager.getAnnotationTrack(new AnnotationPosition(sequenceIndex, trackIndex, -1)).getSequenceTrack();
        }

        @Override
        public List<SequenceTrack> getTracks(int sequenceIndex, final boolean includeAnnotations) {
            AnnotationTrackSet trackSet = viewer.annotationsManager.getTrackSet(sequenceIndex);
            // A sequence with no track set yields an empty list.
            final List<SequenceViewerAnnotationTrack> tracks = trackSet == null ? Collections.<SequenceViewerAnnotationTrack>emptyList() : trackSet.getTracks();
            // Iterating over a copy lets invisible tracks be removed from tracks without a
            // ConcurrentModificationException; only visible tracks are offered for copying.
            for (SequenceViewerAnnotationTrack track : new ArrayList<SequenceViewerAnnotationTrack>(tracks)) {
                if(!track.isVisible()) {
                    tracks.remove(track);
                }
            }
            // The returned list is a read-only view: each get makes a new copy through createCopy
            // or createCopyWithoutAnnotations, so two calls with the same index return different
            // objects, and size counts visible tracks only.
            return new AbstractList<SequenceTrack>(){
                @Override
                public SequenceTrack get(int index) {
                    SequenceTrack sequenceTrack = tracks.get(index).getSequenceTrack();
                    return includeAnnotations ? sequenceTrack.createCopy() : sequenceTrack.createCopyWithoutAnnotations();
                }

                @Override
                public int size() {
                    return tracks.size();
                }
            };
        }

        @Override
        public int getSequenceCount() {
            return viewer.getSequenceCount();
        }

        @Override
        public SequenceDocument getDocument(Integer i) {
            return viewer.getSequence(i);
        }

        @Override
        public List<SequenceAnnotation> getAnnotationsOfType(int sequenceIndex, String type) {
            List<SequenceAnnotation> toReturn = new ArrayList<SequenceAnnotation>();
            for (SequenceAnnotationWrapper annotation : viewer.annotationsManager.getAnnotations(sequenceIndex, true)) {
                // Types match case-insensitively, so a request for "CDS" also collects annotations
                // typed "cds".
                if(!type.equalsIgnoreCase(annotation.getType())) {
                    continue;
                }
                toReturn.add(annotation.getAnnotation(true));
            }
            return toReturn;
        }

    }

    /**
     * Flattens destination intervals into sequence indices; the LinkedHashSet keeps an index
     * covered by two intervals only once, in the order it first appears, so each destination gets
     * one entry in the result maps.
     */
    private static Set<Integer> collectPositions(List<Interval> destinationSequenceIds) {
        Set<Integer> sequenceIdsCollector = new LinkedHashSet<Integer>();
        for (Interval destinationSequenceInterval : destinationSequenceIds) {
            for (Integer integer : destinationSequenceInterval) {
                sequenceIdsCollector.add(integer);
            }
        }
        return sequenceIdsCollector;
    }

    /**
     * Pairs an annotation-free track copy with the annotations gathered for it; buildTrack sets
     * the collected list on the wrapped track and returns that same track, so it is called once
     * per builder after gathering ends.
     */
    protected static class AnnotatedTrackBuilder {
        private SequenceTrack track;
        private List<SequenceAnnotation> annotations;

        public AnnotatedTrackBuilder(SequenceTrack track) {
            this.track = track;
            this.annotations = new ArrayList<SequenceAnnotation>();
        }

        SequenceTrack buildTrack() {
            track.setAnnotations(annotations);
            return track;
        }
    }

    /**
     * Copies exactly the annotations in selectedAnnotations, which may come from several sequences
     * and several tracks.
     */
    static class CopySingleAnnotation extends AnnotationCopyOperation {
        private final List<SequenceAnnotationWrapper> selectedAnnotations;

        protected CopySingleAnnotation(CopyContext context, List<SequenceAnnotationWrapper> selectedAnnotations) {
            super(context);
            this.selectedAnnotations = selectedAnnotations;

        }

        @Override
        String getLabel() {
            return "Copy to";
        }

        @Override
        String getDescription() {
            return "Copies only the single selected annotation";
        }

        @Override
        boolean isEnabled() {
            return !selectedAnnotations.isEmpty();
        }

        @Override
        boolean isApplicable() {
            return true;
        }

        @Override
        public AnnotationCopyEdit buildResult(List<Interval> destinationSequenceIdIntervals) {
            Map<Integer, List<SequenceAnnotation>> annotations = new LinkedHashMap<Integer, List<SequenceAnnotation>>();
            Map<Integer, List<SequenceTrack>> tracks = new LinkedHashMap<Integer, List<SequenceTrack>>();
            // Builders and track copies are rebuilt for each destination index, so no
            // SequenceTrack instance is shared between destinations; every index gets an entry
            // even when both of its lists end up empty.
            for (int i : collectPositions(destinationSequenceIdIntervals)) {

                Map<String, AnnotatedTrackBuilder> trackNameToTrack = new LinkedHashMap<String, AnnotatedTrackBuilder>();
                List<SequenceAnnotation> plainAnnotations = new ArrayList<SequenceAnnotation>();
                for(SequenceAnnotationWrapper w : selectedAnnotations) {
                    // An annotation is never copied onto its own sequence: with selections on
                    // sequences 0 and 2 and destinations 0 to 2, sequence 0 receives only sequence
                    // 2's annotations, sequence 1 receives both, and sequence 2 only sequence 0's.
                    if(w.getSequenceIndex() == i) {
                        continue;
                    }
                    SequenceAnnotation annotation = stripTranslation(w.getAnnotation(true));
                    final int trackIndex = w.getTrackIndex();
                    // Annotations on no track go straight onto the sequence; the rest are
                    // regrouped under a copy of the track they came from.
                    if(trackIndex == -1) {
                        plainAnnotations.add(annotation);
                    } else {
                        SequenceTrack sequenceTrack = context.getTrack(w.getSequenceIndex(), trackIndex).createCopyWithoutAnnotations();
                        sequenceTrack = stripTrackTranslations(sequenceTrack);
                        // Grouping by track name merges annotations from same-named tracks of
                        // different source sequences into one destination track, whose settings
                        // come from the first such track met.
                        AnnotatedTrackBuilder builder = trackNameToTrack.get(sequenceTrack.getName());
                        if(builder == null) {
                            builder = new AnnotatedTrackBuilder(sequenceTrack);
                            trackNameToTrack.put(sequenceTrack.getName(), builder);
                        }
                        builder.annotations.add(annotation);
                    }
                }
                annotations.put(i, plainAnnotations);
                List<SequenceTrack> tracksForIndex = new ArrayList<SequenceTrack>();
                for (AnnotatedTrackBuilder annotatedTrackBuilder : trackNameToTrack.values()) {
                    tracksForIndex.add(annotatedTrackBuilder.buildTrack());
                }
                tracks.put(i, tracksForIndex);
            }
            return new AnnotationCopyEdit(annotations, tracks);
        }

        @Override
        int getSingleSequenceIndex() {
            // An empty selection returns -2, the same as a selection spread over several
            // sequences; this method never returns -1.
            if(selectedAnnotations.isEmpty()) {
                return -2;
            }
            int firstSequenceId = selectedAnnotations.get(0).getSequenceIndex();
            for (int i = 1; i < selectedAnnotations.size() ; i++) {
                if(selectedAnnotations.get(i).getSequenceIndex() != firstSequenceId) {
                    return -2;
                }
            }
            return firstSequenceId;
        }

    }

    /**
     * Copies every annotation of the selected annotation's type from its sequence, both those
     * directly on the sequence and those on its visible tracks.
     */
    protected static class CopyAllOfType extends AnnotationCopyOperation {
        private final SequenceAnnotation annotation;
        private final int sequenceIndex;

        /**
         * With no selected annotation the operation keeps a null annotation and sequence index -1,
         * and isEnabled reports false.
         */
        protected CopyAllOfType(CopyContext context, SequenceAnnotationWrapper selectedAnnotation) {
            super(context);
            if(selectedAnnotation == null) {
                this.annotation = null;
                this.sequenceIndex = -1;
            } else {
                this.annotation = selectedAnnotation.getAnnotation(true);
                this.sequenceIndex = selectedAnnotation.getSequenceIndex();
            }
        }

        @Override
        String getLabel() {
            return annotation == null ? "Copy all of same type to" : "Copy all " + annotation.getType() + " to";
        }

        @Override
        String getDescription() {
            return annotation == null ? "Copies all annotations of the selected type" : "Copies all annotations of type " + annotation.getType();
        }

        @Override
        boolean isEnabled() {
            return annotation != null;
        }

        @Override
        boolean isApplicable() {
            return true;
        }

        @Override
        public AnnotationCopyEdit buildResult(List<Interval> destinationSequenceIdIntervals) {
            // Requires isEnabled to be true, since annotation is dereferenced without a null
            // check.
            String type = annotation.getType();
            List<SequenceAnnotation> annotations = context.getAnnotationsOfType(sequenceIndex, type);
            annotations = stripTranslations(annotations);
            Map<String, AnnotatedTrackBuilder> sequenceIdToTracks = new LinkedHashMap<String, AnnotatedTrackBuilder>();

            // Each track here is a fresh copy from the context; the builder takes a further copy
            // without annotations and refills it with only the annotations of the matching type.
            for(SequenceTrack track : context.getTracks(sequenceIndex, true)) {
                List<SequenceAnnotation> trackAnnotations = SequenceUtilities.getAnnotationsOfType(track.getSequenceAnnotations(ProgressListener.EMPTY), type);
                // Tracks holding no annotation of this type are left out of the edit entirely.
                if(trackAnnotations.isEmpty()) {
                    continue;
                }
                // Same-named tracks share one builder, their matching annotations appended in
                // track order.
                AnnotatedTrackBuilder existing = sequenceIdToTracks.get(track.getName());
                if(existing == null) {
                    existing = new AnnotatedTrackBuilder(track.createCopyWithoutAnnotations());
                    sequenceIdToTracks.put(track.getName(), existing);
                }
                existing.annotations.addAll(stripTranslations(trackAnnotations));
            }

            List<SequenceTrack> tracks = new ArrayList<SequenceTrack>();
            for (AnnotatedTrackBuilder annotatedTrackBuilder : sequenceIdToTracks.values()) {
                tracks.add(annotatedTrackBuilder.buildTrack());
            }

            return createResult(destinationSequenceIdIntervals, annotations, tracks);
        }

        /**
         * Every destination gets the same annotations and the same track objects; since
         * buildResult already stripped translations, stripTranslations returns its argument
         * unchanged and all destinations share one annotation list instance.
         */
        private AnnotationCopyEdit createResult(List<Interval> destinationSequenceIdIntervals, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks) {
            Map<Integer, List<SequenceAnnotation>> annotationsToPlace = new LinkedHashMap<Integer, List<SequenceAnnotation>>();
            Map<Integer, List<SequenceTrack>> tracksToPlace = new LinkedHashMap<Integer, List<SequenceTrack>>();

            for (int refownerIDISH : collectPositions(destinationSequenceIdIntervals)) {
                annotationsToPlace.put(refownerIDISH, stripTranslations(annotations));
                tracksToPlace.put(refownerIDISH, tracks);
            }
            return new AnnotationCopyEdit(annotationsToPlace, tracksToPlace);

        }


        @Override
        int getSingleSequenceIndex() {
            // -1 when the operation was built without a selected annotation.
            return sequenceIndex;
        }

    }

    /**
     * Copies all copyable annotations, and tracks whose names match the source's visible tracks,
     * lying inside the selected intervals of each selected sequence, truncating annotations at
     * interval edges.
     */
    protected static class CopyInSelectedRegion extends AnnotationCopyOperation {
        private final SequenceViewerSelectionState selection;

        protected CopyInSelectedRegion(CopyContext context, SequenceViewerSelectionState selection) {
            super(context);
            this.selection = selection;

        }

        @Override
        String getLabel() {
            return "Copy all in selected region to";
        }

        @Override
        String getDescription() {
            return "Copies all visible annotations (truncating them if necessary) in the selected region";
        }

        @Override
        boolean isEnabled() {
            return true;
        }

        @Override
        boolean isApplicable() {
            // Offered only when the selection covers exactly one sequence, because
            // getSingleSequenceIndex returns -2 otherwise.
            return getSingleSequenceIndex() != -2;
        }

        @Override
        int getSingleSequenceIndex() {
            Interval selectedSequenceRegion = selection.getSelectedSequenceRange();
            // A range of length 1 names one sequence, its minimum: a range over sequence 3 alone
            // gives 3, a range over sequences 3 and 4 gives -2.
            return selectedSequenceRegion.getLength() == 1 ? selectedSequenceRegion.getMin() : -2;
        }

        @Override
        public AnnotationCopyEdit buildResult(List<Interval> destinationSequenceIdIntervals) {

            // More than one selected annotation brings up a continue/cancel warning the user can
            // suppress with "Don't show again"; cancelling returns null so performCopy applies
            // nothing.
            if(selection.getSelectedAnnotations().size() > 1) {
                if(Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Multiple Annotations Selected"), "You have multiple annotations selected. Copying all annotations in each of the regions covered by these annotations could result in duplicate annotations being copied if any annotations intersect.\n\nDo you want to continue?", "copyAllInSelectedRegionForMultipleAnnotations", "Don't show again") == Dialogs.CANCEL) {
                    return null;
                }
            }

            Map<Integer, List<SequenceAnnotation>> annotationsToPlace = new LinkedHashMap<Integer, List<SequenceAnnotation>>();
            Map<Integer, List<SequenceTrack>> tracksToPlace = new LinkedHashMap<Integer, List<SequenceTrack>>();
            // Unlike getSingleSequenceIndex, this loops over every selected sequence, and
            // sequences with no selected interval are skipped.
            for (Integer sequenceId : selection.getSelectedSequenceIndices()) {
                List<Interval> indices = selection.getSelectedIntervals(sequenceId);
                if(indices.isEmpty()) {
                    continue;
                }
                SequenceDocument referenceSequence = context.getDocument(sequenceId);

                // Names of the source sequence's visible tracks; Lists.transform gives a lazy
                // view, so each contains call below runs the copying get of getTracks again for
                // every track.
                final List<String> trackNames = Lists.transform(context.getTracks(sequenceId, true), new Function<SequenceTrack, String>(){
                    @Override
                    public String apply(SequenceTrack input) {
                        return input.getName();
                    }
                });

                DefaultSequenceDocument intervalsOnly;
                // Annotations crossing an interval edge are truncated rather than dropped and gaps
                // are kept; the same options object is reused, with only its interval replaced on
                // each pass.
                SequenceExtractionUtilities.ExtractionOptions extractionOptions = new SequenceExtractionUtilities.ExtractionOptions(0, 0).setTruncateAnnotationsIfNecessary(true).setRemoveGaps(false);
                for (Interval indice : indices) {
                    // A left-directed interval is reversed to right-directed before extraction.
                    if(indice.isDirectedLeft()) {
                        indice = indice.reverse();
                    }
                    extractionOptions.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(indice)));
                    intervalsOnly = SequenceExtractionUtilities.extractIntervals(referenceSequence, extractionOptions);

                    for (SequenceAnnotation annotation : intervalsOnly.getSequenceAnnotations()) {
                        if(!isCopyableType(annotation.getType())) {
                            continue;
                        }
                        // Destination indices run from getMin up to getMaxExclusive, skipping the
                        // source sequence; plain annotations and track annotations below are both
                        // offset by indice.getMin(), keeping the two consistent.
                        for (Interval sequenceInterval : destinationSequenceIdIntervals) {
                            for (int i = sequenceInterval.getMin(); i < sequenceInterval.getMaxExclusive(); i++) {
                                if(i == sequenceId) {
                                    continue;
                                }
                                List<SequenceAnnotation> sequenceIdAnnotationsCollector = annotationsToPlace.get(i);
                                if(sequenceIdAnnotationsCollector == null) {
                                    sequenceIdAnnotationsCollector = new ArrayList<SequenceAnnotation>();
                                    annotationsToPlace.put(i, sequenceIdAnnotationsCollector);
                                }
                                sequenceIdAnnotationsCollector.add(stripTranslation(new SequenceAnnotation(annotation, indice.getMin())));
                            }
                        }
                    }

                    SequenceTrack.Manager manager = intervalsOnly.getTrackManager(true);
                    // A region without a track manager contributes plain annotations only.
                    if(manager == null) {
                        continue;
                    }
                    for (SequenceTrack track : manager.getTracks()) {
                        if(!trackNames.contains(track.getName())) {
                            continue;
                        }
                        // shiftAnnotations changes the extracted track in place once, before
                        // distribution; each destination then gets that same track object, or its
                        // own stripped copy when some annotation on it carries a translation.
                        SequenceAnnotationIntervalUtilities.shiftAnnotations(track, indice.getMin());
                        for (Interval sequenceInterval : destinationSequenceIdIntervals) {
                            for (int i = sequenceInterval.getMin(); i < sequenceInterval.getMaxExclusive(); i++) {
                                if(i == sequenceId) {
                                    continue;
                                }
                                List<SequenceTrack> sequenceIdTracksCollector = tracksToPlace.get(i);
                                if(sequenceIdTracksCollector == null) {
                                    sequenceIdTracksCollector = new ArrayList<SequenceTrack>();
                                    tracksToPlace.put(i, sequenceIdTracksCollector);
                                }
                                sequenceIdTracksCollector.add(stripTrackTranslations(track));
                            }
                        }
                    }
                }
            }
            return new AnnotationCopyEdit(annotationsToPlace, tracksToPlace);
        }

    }

    /**
     * The three operations come in a fixed order and share one CopyContext, and Arrays.asList
     * makes the list fixed in size; a null selectedAnnotation leaves CopyAllOfType disabled.
     */
    public static List<AnnotationCopyOperation> createOperations(SequenceViewerManager context, final SequenceAnnotationWrapper selectedAnnotation, List<SequenceAnnotationWrapper> selectedAnnotations) {
        final CopyContext copyContext = createContext(context);
        return Arrays.asList((AnnotationCopyOperation) new CopySingleAnnotation(copyContext, selectedAnnotations), new CopyAllOfType(copyContext, selectedAnnotation), new CopyInSelectedRegion(copyContext, context.selectionManager.getSelectionState()));
    }

    protected static CopyContext createContext(SequenceViewerManager context) {
        final CopyContext copyContext = new ViewerCopyContext(context);
        return copyContext;
    }

    /**
     * Returns the input track unchanged when none of its annotations has a translation; otherwise
     * returns an annotation-free copy holding stripped annotations, and the input track is not
     * given new annotations.
     */
    private static SequenceTrack stripTrackTranslations(SequenceTrack sequenceTrack) {
        List<SequenceAnnotation> annotations = sequenceTrack.getSequenceAnnotations(ProgressListener.EMPTY);
        if(anyHasTranslation(annotations)) {
            sequenceTrack = sequenceTrack.createCopyWithoutAnnotations();
            sequenceTrack.setAnnotations(stripTranslations(annotations));
        }
        return sequenceTrack;
    }

    /**
     * Returns the same list when nothing needs stripping, so callers cannot count on a fresh list;
     * otherwise builds a new list in the same order, copying only the annotations that had a
     * translation.
     */
    private static List<SequenceAnnotation> stripTranslations(List<SequenceAnnotation> annotations) {
        if(!anyHasTranslation(annotations)) {
            return annotations;
        }
        List<SequenceAnnotation> stripped = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation annotation : annotations) {
            stripped.add(stripTranslation(annotation));
        }
        return stripped;
    }

    /**
     * Only annotations with a translation are copied; removal happens on the copy and takes every
     * qualifier whose name is translation in any letter case.
     */
    private static SequenceAnnotation stripTranslation(SequenceAnnotation annotation) {
        if(hasTranslationQualifier(annotation)) {
            annotation = new SequenceAnnotation(annotation);
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if (qualifier.getName().equalsIgnoreCase("translation") ) {
                    annotation.removeQualifier(qualifier);
                }
            }
        }
        return annotation;
    }

    private static boolean anyHasTranslation(List<SequenceAnnotation> annotations) {
        for (SequenceAnnotation annotation : annotations) {
            if(hasTranslationQualifier(annotation)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasTranslationQualifier(SequenceAnnotation annotation) {
        // Looks up both the lowercase and the capitalized qualifier name; either one with a
        // non-empty value counts as a translation.
        return !annotation.getQualifierValue("translation").isEmpty() || !annotation.getQualifierValue(StringUtilities.capitalize("translation")).isEmpty();
    }

    public static boolean isCopyableType(String type) {
        // Rejects invisible and editing annotation types; CopyInSelectedRegion uses it to filter
        // extracted annotations.
        return !SequenceAnnotation.isInvisibleAnnotationType(type) && !SequenceAnnotation.isEditingAnnotationType(type);
    }
}
