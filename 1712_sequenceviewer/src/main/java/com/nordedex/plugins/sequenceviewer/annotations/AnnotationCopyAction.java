/*
 * Builds the three ways a sequence viewer can copy annotations from one sequence to others: the
 * annotations under the cursor, every annotation of one type, or everything inside the selected
 * regions. Each action turns the chosen destination sequence indexes into an AnnotationCopyEdit.
 * The edit holds, per destination index, a list of plain annotations and a list of tracks, and is
 * handed to a CopyTarget, which for a viewer applies it and refreshes the viewer's actions. Before
 * annotations or tracks go into an edit, the shared strip helpers remove any "translation"
 * qualifier. The same-type action's buildEdit reads its selected annotation without a null check,
 * so it relies on isApplicable being true.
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
 * Defines an action for copying annotations to other sequences.
 *
 */
public abstract class AnnotationCopyAction {
    /**
     * Shared by every subclass: supplies the tracks, documents and annotations that edits are
     * built from, and receives the finished edit.
     */
    protected final CopyTarget target;

    /**
     * Constructs a new action.
     *
     * @param target  target for the copy
     */
    AnnotationCopyAction(CopyTarget target) {
        this.target = target;
    }

    /**
     * @return a short name/description for the action, such as "Copy all in selected region to"
     */
    abstract String getLabel();

    /**
     * @return a longer description of the action
     */
    abstract String getDescription();

    /**
     * @return whether the action is applicable to the current selection.
     */
    abstract boolean isApplicable();

    /**
     * @return whether the action is available.
     */
    abstract boolean isAvailable();

    /**
     * Applies the action to the appropriate sequences.
     *
     */
    protected void applyTo(List<Interval> selectedIntervals) {
        // buildEdit returns null when the user cancels, as the selected-region action does from
        // its warning dialog; in that case nothing is applied.
        AnnotationCopyEdit edit = buildEdit(selectedIntervals);
        if (edit != null) {
            target.apply(edit);
        }
    }

    /**
     * @return the edit that this action will perform
     */
    protected abstract AnnotationCopyEdit buildEdit(List<Interval> selectedSequences);

    /**
     * @return the index of the sequence to which this action applies, or -2 if the action isn't restricted to a
     * single sequence.
     */
    abstract int getSequenceIndex();

    /**
     * CopyTarget backed by a live viewer: reads sequences, tracks and annotations through the
     * viewer's annotation model and applies edits through its editing support.
     */
    private static class ViewerCopyTarget implements CopyTarget {
        private final SequenceViewerManager viewer;

        /**
         * Creates a new target referring to the given viewer.
         *
         * @param viewer  the viewer to which to refer
         */
        ViewerCopyTarget(SequenceViewerManager viewer) {
            this.viewer = viewer;
        }

        /**
         * Applies the edit, then refreshes the viewer's actions so their enabled state follows the
         * changed annotations.
         */
        @Override
        public void apply(AnnotationCopyEdit edit) {
            viewer.editing.applyEdit(edit);
            viewer.actions.refresh();
        }

        @Override
        public SequenceTrack getTrack(int sequenceIndex, int trackIndex) {
            // Looks up the track by sequence and track index through an AnnotationPosition,
            // passing -1 as its third argument.
            return viewer.annotations.getTrack(new AnnotationPosition(sequenceIndex, trackIndex, -1)).getSequenceTrack();
        }

        /**
         * Drops tracks that are not visible, then returns a view whose size follows the filtered
         * list. Each get calls createCopy or createCopyWithoutAnnotations on the underlying track
         * again, as includeAnnotations requests.
         */
        @Override
        public List<SequenceTrack> getTracks(int sequenceIndex, boolean includeAnnotations) {
            AnnotationTrackList tracks = viewer.annotations.getTrackList(sequenceIndex);
            List<SequenceViewerAnnotationTrack> list = tracks == null ? Collections.<SequenceViewerAnnotationTrack>emptyList() : tracks.getTracks();
            // Iterates over a snapshot so that removing hidden tracks from list does not disturb
            // the loop.
            for(SequenceViewerAnnotationTrack track : new ArrayList<SequenceViewerAnnotationTrack>(list)) {
                if(!track.isVisible()) {
                    list.remove(track);
                }
            }
            // AbstractList only needs get and size here; mutating operations such as add or set
            // throw UnsupportedOperationException.
            return new AbstractList<SequenceTrack>() {
                public SequenceTrack trackAt(int i) {
                    SequenceTrack track = list.get(i).getSequenceTrack();
                    return includeAnnotations ? track.createCopy() : track.createCopyWithoutAnnotations();
                }
                @Override
                public int size() {
                    return list.size();
                }

                @Override
                public SequenceTrack get(int i) {
                    return trackAt(i);
                }
            };
        }

        @Override
        public int getSequenceCount() {
            return viewer.getSequenceCount();
        }

        @Override
        public SequenceDocument getDocument(Integer sequenceIndex) {
            return viewer.getSequenceDocument(sequenceIndex);
        }

        /**
         * Collects annotations of the given type across the sequence's wrappers; type matching
         * ignores case, so "CDS" and "cds" both match.
         */
        @Override
        public List<SequenceAnnotation> getAnnotations(int sequenceIndex, String type) {
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            for(SequenceAnnotationWrapper wrapper : viewer.annotations.getAnnotationWrappers(sequenceIndex, true)) {
                if(type.equalsIgnoreCase(wrapper.getType())) {
                    annotations.add(wrapper.getAnnotation(true));
                }
            }
            return annotations;
        }
    }

    /**
     * Builds a {@link SequenceTrack} from a template track and a list of annotations.
     */
    protected static class TrackBuilder {
        /**
         * Template track; toTrack puts the collected annotations on this same object and returns
         * it, so callers pass a track created without annotations and call toTrack once per
         * builder.
         */
        private SequenceTrack track;
        /**
         * Filled directly by the enclosing actions, in the order the annotations are met.
         */
        private List<SequenceAnnotation> annotations;

        /**
         * Creates a new builder.
         *
         * @param track  template for track properties
         */
        public TrackBuilder(SequenceTrack track) {
            this.track = track;
            this.annotations = new ArrayList<SequenceAnnotation>();
        }

        /**
         * @return the sequence track that we have built
         */
        SequenceTrack toTrack() {
            track.setAnnotations(annotations);
            return track;
        }
    }

    /**
     * Target for annotation copy operations.
     *
     */
    interface CopyTarget {
        /**
         * @param edit  the edit to apply
         */
        void apply(AnnotationCopyEdit edit);

        /**
         * @return the visible tracks in the specified sequence, copied with or without their annotations
         */
        List<SequenceTrack> getTracks(int sequenceIndex, boolean includeAnnotations);

        /**
         * @return the track corresponding to the given annotation position
         */
        SequenceTrack getTrack(int sequenceIndex, int trackIndex);

        /**
         * @return the number of sequences
         */
        int getSequenceCount();

        /**
         * @return the sequence document at the given index
         */
        SequenceDocument getDocument(Integer sequenceIndex);

        /**
         * @return all existing annotations of the given type in the given sequence
         */
        List<SequenceAnnotation> getAnnotations(int sequenceIndex, String type);
    }

    /**
     * Action to copy the selected annotations to the corresponding tracks of other sequences.
     */
    static class SingleAnnotationCopy extends AnnotationCopyAction {
        /**
         * Annotations under the cursor; each carries its source sequence and track index, and
         * those with track index -1 go into the destination's plain annotation list rather than a
         * track.
         */
        private final List<SequenceAnnotationWrapper> wrappers;

        /**
         * Creates a new action.
         *
         * @param target  target for the copy
         * @param wrappers  the annotation wrappers to copy
         */
        protected SingleAnnotationCopy(CopyTarget target, List<SequenceAnnotationWrapper> wrappers) {
            super(target);
            this.wrappers = wrappers;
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
        boolean isApplicable() {
            return !wrappers.isEmpty();
        }

        @Override
        boolean isAvailable() {
            return true;
        }

        /**
         * For each destination sequence, every wrapper from another sequence is copied. Those with
         * track index -1 go into that destination's plain annotation list. The rest are grouped
         * into new tracks, rebuilt from their source track without its annotations and keyed by
         * track name. Example: two wrappers from tracks both named "Primers" in sequence 0, copied
         * to sequence 2, yield one "Primers" track holding both annotations. Every destination
         * index gets an entry in both maps, even when its lists are empty.
         */
        @Override
        public AnnotationCopyEdit buildEdit(List<Interval> sequences) {
            Map<Integer, List<SequenceAnnotation>> annotations = new LinkedHashMap<Integer, List<SequenceAnnotation>>();
            Map<Integer, List<SequenceTrack>> tracks = new LinkedHashMap<Integer, List<SequenceTrack>>();

            for(int sequenceIndex : getSelectedSequenceIndexes(sequences)) {
                Map<String, TrackBuilder> createdTracks = new LinkedHashMap<String, TrackBuilder>();
                List<SequenceAnnotation> anns = new ArrayList<SequenceAnnotation>();
                for(SequenceAnnotationWrapper wrapper : wrappers) {
                    // Skips wrappers from the destination itself, so an annotation is never copied
                    // onto the sequence it came from when that sequence is also selected as a
                    // destination.
                    if(wrapper.getSequenceIndex() == sequenceIndex) {
                        continue;
                    }
                    SequenceAnnotation annotation = stripTranslation(wrapper.getAnnotation(true));
                    int trackIndex = wrapper.getTrackIndex();
                    if(trackIndex == -1) {
                        anns.add(annotation);
                    }
                    else {
                        // Each destination builds its own TrackBuilder from a new
                        // createCopyWithoutAnnotations call on the source track.
                        SequenceTrack existing = stripTrackTranslations(target.getTrack(wrapper.getSequenceIndex(), trackIndex).createCopyWithoutAnnotations());
                        TrackBuilder created = createdTracks.get(existing.getName());
                        if(created == null) {
                            created = new TrackBuilder(existing);
                            createdTracks.put(existing.getName(), created);
                        }
                        created.annotations.add(annotation);
                    }
                }
                annotations.put(sequenceIndex, anns);

                List<SequenceTrack> trax = new ArrayList<SequenceTrack>();
                for (TrackBuilder track : createdTracks.values()) {
                    trax.add(track.toTrack());
                }
                tracks.put(sequenceIndex, trax);
            }
            return new AnnotationCopyEdit(annotations, tracks);
        }

        /**
         * Returns the one sequence all wrappers share, or -2 when there are none or they span
         * several. Example: wrappers from sequences 3 and 3 give 3; wrappers from 3 and 4 give -2.
         */
        @Override
        int getSequenceIndex() {
            if(wrappers.isEmpty()) {
                return -2;
            }
            int index = wrappers.get(0).getSequenceIndex();
            for(int i = 1; i < wrappers.size(); i++) {
                if(wrappers.get(i).getSequenceIndex() != index) {
                    return -2;
                }
            }
            return index;
        }
    }

    /**
     * Action that copies every annotation of the selected annotation's type from its sequence,
     * both those from the target's annotation list and those held in visible tracks.
     */
    protected static class SameTypeCopy extends AnnotationCopyAction {
        private final SequenceAnnotation annotation;
        private final int sequenceIndex;

        /**
         * Creates a new action.
         *
         * @param target  target for the copy
         * @param wrapper  the wrapper describing the annotation to copy
         */
        protected SameTypeCopy(CopyTarget target, SequenceAnnotationWrapper wrapper) {
            super(target);
            // A null wrapper leaves annotation null and the index -1; isApplicable then reports
            // false, and buildEdit must not be called because it calls annotation.getType().
            if(wrapper == null) {
                this.annotation = null;
                this.sequenceIndex = -1;
            }
            else {
                this.annotation = wrapper.getAnnotation(true);
                this.sequenceIndex = wrapper.getSequenceIndex();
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
        boolean isApplicable() {
            return annotation != null;
        }

        @Override
        boolean isAvailable() {
            return true;
        }

        /**
         * Annotations of the type come from the target's getAnnotations; track annotations come
         * from each visible track, filtered by type, and tracks sharing a name are merged into one
         * new track holding only the matching annotations. The result is the same for every
         * destination, so it is built once before buildResult fans it out.
         */
        @Override
        public AnnotationCopyEdit buildEdit(List<Interval> selection) {
            String type = annotation.getType();
            List<SequenceAnnotation> annotations = stripAnnotationTranslations(target.getAnnotations(sequenceIndex, type));

            Map<String, TrackBuilder> createdTracks = new LinkedHashMap<String, TrackBuilder>();
            // getTracks leaves out invisible tracks, so annotations of this type in hidden tracks
            // are not copied.
            for(SequenceTrack track : target.getTracks(sequenceIndex, true)) {
                List<SequenceAnnotation> anns = SequenceUtilities.getAnnotationsOfType(track.getSequenceAnnotations(ProgressListener.EMPTY), type);
                if(!anns.isEmpty()) {
                    TrackBuilder created = createdTracks.get(track.getName());
                    if(created == null) {
                        created = new TrackBuilder(track.createCopyWithoutAnnotations());
                        createdTracks.put(track.getName(), created);
                    }
                    // Translation qualifiers are removed from the matched annotations before they
                    // join the builder.
                    created.annotations.addAll(stripAnnotationTranslations(anns));
                }
            }

            List<SequenceTrack> tracks = new ArrayList<SequenceTrack>();
            for (TrackBuilder track : createdTracks.values()) {
                tracks.add(track.toTrack());
            }
            return buildResult(selection, annotations, tracks);
        }

        /**
         * Maps every selected index to the same track list object and to a translation-free
         * annotation list; no index is skipped here, the source sequence included.
         */
        private AnnotationCopyEdit buildResult(List<Interval> sequences, List<SequenceAnnotation> annotations, List<SequenceTrack> tracks) {
            Map<Integer, List<SequenceAnnotation>> allA = new LinkedHashMap<Integer, List<SequenceAnnotation>>();
            Map<Integer, List<SequenceTrack>> allT = new LinkedHashMap<Integer, List<SequenceTrack>>();
            for(int sequenceIndex : getSelectedSequenceIndexes(sequences)) {
                allA.put(sequenceIndex, stripAnnotationTranslations(annotations));
                allT.put(sequenceIndex, tracks);
            }
            return new AnnotationCopyEdit(allA, allT);
        }

        @Override
        int getSequenceIndex() {
            return sequenceIndex;
        }
    }

    /**
     * Flattens the intervals into their indexes, keeping first-seen order and dropping repeats;
     * intervals yielding 0, 1 and then 1, 2 give 0, 1, 2.
     */
    private static Set<Integer> getSelectedSequenceIndexes(List<Interval> sequences) {
        Set<Integer> indexes = new LinkedHashSet<Integer>();
        for(Interval interval : sequences) {
            for(Integer index : interval) {
                indexes.add(index);
            }
        }
        return indexes;
    }

    /**
     * Action that copies every copyable annotation and matching track inside the selected regions
     * of each selected sequence, truncating those that cross a region's edge.
     */
    protected static class SelectedRegionCopy extends AnnotationCopyAction {
        private final SequenceViewerSelectionState selection;

        /**
         * Creates a new action.
         *
         * @param target  target for the copy
         * @param selection  selection state describing the regions to copy
         */
        protected SelectedRegionCopy(CopyTarget target, SequenceViewerSelectionState selection) {
            super(target);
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
        boolean isApplicable() {
            return true;
        }

        /**
         * Available only when the selected regions lie in a single sequence, as reported by
         * getSequenceIndex.
         */
        @Override
        boolean isAvailable() {
            return getSequenceIndex() != -2;
        }

        /**
         * The span's minimum is used as a sequence index; a span of length 1 means one sequence.
         * Example: a span with min 2 and length 1 gives 2, while length 2 gives -2.
         */
        @Override
        int getSequenceIndex() {
            Interval region = selection.getRegionSpan();
            return region.getLength() == 1 ? region.getMin() : -2;
        }

        /**
         * Builds the annotations and tracks in the selected regions to copy to the given sequences.
         *
         * @param sequences  the indexes of the sequences to which to copy the annotations
         * @return the edit to make, or null if the user cancelled
         */
        @Override
        public AnnotationCopyEdit buildEdit(List<Interval> sequences) {
            // With more than one annotation selected, the regions they cover may overlap and the
            // same annotation would be copied again, so the user is warned. Cancelling returns
            // null, which applyTo treats as nothing to do; the dialog can be suppressed under the
            // given preference key.
            if(selection.getAnnotations().size() > 1 && Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(Dialogs.CONTINUE_CANCEL, "Multiple Annotations Selected"), "You have multiple annotations selected. Copying all annotations in each of the regions covered by these annotations could result in duplicate annotations being copied if any annotations intersect.\n\nDo you want to continue?", "copyAllInSelectedRegionForMultipleAnnotations", "Don't show again") == Dialogs.CANCEL) {
                return null;
            }

            Map<Integer, List<SequenceAnnotation>> annotations = new LinkedHashMap<Integer, List<SequenceAnnotation>>();
            Map<Integer, List<SequenceTrack>> tracks = new LinkedHashMap<Integer, List<SequenceTrack>>();

            // Walks every selected sequence position; positions with no regions add nothing.
            for(int sequenceIndex : selection.iteratePositions()) {
                List<Interval> intervals = selection.getRegionsAt(sequenceIndex);
                if(intervals.isEmpty()) {
                    continue;
                }

                SequenceDocument sequence = target.getDocument(sequenceIndex);
                // Names of the source's visible tracks, used below to choose which extracted
                // tracks are copied. Lists.transform gives a lazy view, so each contains call goes
                // through getTracks' copying get again for every track.
                List<String> trackNames = Lists.transform(target.getTracks(sequenceIndex, true), new Function<SequenceTrack, String>() {
                    @Override
                    public String apply(SequenceTrack track) {
                        return track.getName();
                    }
                });

                // One options object is reused for all regions of this sequence, with only the
                // extraction interval changing per region; annotations crossing a region edge are
                // truncated rather than dropped, and gaps are kept.
                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(0, 0).setTruncateAnnotationsIfNecessary(true).setRemoveGaps(false);
                for(Interval interval : intervals) {
                    // Left-directed intervals are reversed before extraction, and the reversed
                    // interval is also the one whose minimum is used as the offset below.
                    if(interval.isDirectedLeft()) {
                        interval = interval.reverse();
                    }
                    options.setIntervals(Collections.singletonList(new SequenceAnnotationInterval(interval)));
                    // The extracted document holds only this region; its annotations and tracks
                    // are copied out with interval.getMin() as the offset.
                    DefaultSequenceDocument extracted = SequenceExtractionUtilities.extractIntervals(sequence, options);

                    for(SequenceAnnotation annotation : extracted.getSequenceAnnotations()) {
                        // Invisible and editing annotation types are left out.
                        if(!isCopyableType(annotation.getType())) {
                            continue;
                        }
                        // Ranges are half-open, so a range with min 1 and maxExclusive 4 sends the
                        // annotation to destinations 1, 2 and 3, skipping the source sequence.
                        for(Interval range : sequences) {
                            for(int i = range.getMin(); i < range.getMaxExclusive(); i++) {
                                if(i == sequenceIndex) {
                                    continue;
                                }
                                List<SequenceAnnotation> existing = annotations.get(i);
                                if(existing == null) {
                                    existing = new ArrayList<SequenceAnnotation>();
                                    annotations.put(i, existing);
                                }
                                // Each destination gets its own SequenceAnnotation built with the
                                // region's minimum as offset; when regions overlap, the same
                                // annotation can be added more than once, as the dialog above
                                // warns.
                                existing.add(stripTranslation(new SequenceAnnotation(annotation, interval.getMin())));
                            }
                        }
                    }

                    // Extracted tracks exist only when the document returns a track manager;
                    // without one, only plain annotations are copied for this region.
                    SequenceTrack.Manager manager = extracted.getTrackManager(true);
                    if(manager != null) {
                        for(SequenceTrack track : manager.getTracks()) {
                            // Only tracks whose name matches a visible source track are copied, so
                            // hidden tracks are skipped.
                            if(trackNames.contains(track.getName())) {
                                // Shifts the extracted track's annotations by the region start,
                                // the same offset used for the plain annotations above.
                                SequenceAnnotationIntervalUtilities.offsetAnnotations(track, interval.getMin());
                                for(Interval range : sequences) {
                                    for(int i = range.getMin(); i < range.getMaxExclusive(); i++) {
                                        if(i == sequenceIndex) {
                                            continue;
                                        }
                                        List<SequenceTrack> current = tracks.get(i);
                                        if(current == null) {
                                            current = new ArrayList<SequenceTrack>();
                                            tracks.put(i, current);
                                        }
                                        // The same offset track goes through
                                        // stripTrackTranslations for each destination, so
                                        // destinations share that track object unless stripping
                                        // makes a new one.
                                        current.add(stripTrackTranslations(track));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new AnnotationCopyEdit(annotations, tracks);
        }
    }

    /**
     * Creates the available annotation copy actions given the context.
     *
     * @param manager  the viewer
     * @param selected  the innermost wrapper at the cursor
     * @param all  all wrappers at the cursor
     */
    public static List<AnnotationCopyAction> createCopyActions(SequenceViewerManager manager, SequenceAnnotationWrapper selected, List<SequenceAnnotationWrapper> all) {
        // One target is shared by all three actions. The returned list is fixed-size and always
        // holds the single-annotation, same-type and selected-region actions in that order,
        // whether or not each is applicable.
        CopyTarget target = createTarget(manager);
        return Arrays.asList((AnnotationCopyAction)
                new SingleAnnotationCopy(target, all),
                new SameTypeCopy(target, selected),
                new SelectedRegionCopy(target, manager.selectionManager.getSelectionState()));
    }

    /**
     * Creates a copy target referring to the given viewer.
     *
     * @param manager  the viewer
     * @return the copy target
     */
    protected static CopyTarget createTarget(SequenceViewerManager manager) {
        // Actions only see the CopyTarget interface; this is where the viewer-backed
        // implementation is created.
        return new ViewerCopyTarget(manager);
    }

    /**
     * Returns the track unchanged when none of its annotations has a translation; otherwise
     * returns an annotation-less copy of the track carrying the stripped annotations.
     */
    private static SequenceTrack stripTrackTranslations(SequenceTrack track) {
        List<SequenceAnnotation> annotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
        if(anyHasTranslation(annotations)) {
            track = track.createCopyWithoutAnnotations();
            track.setAnnotations(stripAnnotationTranslations(annotations));
        }
        return track;
    }

    /**
     * Returns the given list itself when nothing needs stripping, so callers may get either the
     * original list or a new one.
     */
    private static List<SequenceAnnotation> stripAnnotationTranslations(List<SequenceAnnotation> annotations) {
        if(!anyHasTranslation(annotations)) {
            return annotations;
        }
        List<SequenceAnnotation> stripped = new ArrayList<SequenceAnnotation>();
        for(SequenceAnnotation annotation : annotations) {
            stripped.add(stripTranslation(annotation));
        }
        return stripped;
    }

    /**
     * Builds a new SequenceAnnotation from the original and removes from it every qualifier whose
     * name equals "translation" ignoring case; annotations without a translation are returned as
     * they are.
     */
    private static SequenceAnnotation stripTranslation(SequenceAnnotation annotation) {
        if(hasTranslation(annotation)) {
            annotation = new SequenceAnnotation(annotation);
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                if(qualifier.getName().equalsIgnoreCase("translation")) {
                    annotation.removeQualifier(qualifier);
                }
            }
        }
        return annotation;
    }

    /**
     * True as soon as one annotation has a translation; an empty list gives false.
     */
    private static boolean anyHasTranslation(List<SequenceAnnotation> annotations) {
        for(SequenceAnnotation annotation : annotations) {
            if(hasTranslation(annotation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the qualifier under both "translation" and its StringUtilities.capitalize form; a
     * non-empty value under either counts.
     */
    private static boolean hasTranslation(SequenceAnnotation annotation) {
        return !annotation.getQualifierValue("translation").isEmpty() || !annotation.getQualifierValue(StringUtilities.capitalize("translation")).isEmpty();
    }

    /**
     * @param type  the type of annotation
     * @return true iff annotations of that type may be copied
     */
    public static boolean isCopyableType(String type) {
        // A type is copyable unless SequenceAnnotation classes it as invisible or as an editing
        // type; the selected-region action uses this to filter extracted annotations.
        return !SequenceAnnotation.isInvisibleAnnotationType(type) && !SequenceAnnotation.isEditingAnnotationType(type);
    }
}
