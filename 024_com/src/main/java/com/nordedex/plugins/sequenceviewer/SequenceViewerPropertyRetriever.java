/*
 * Adapts a sequence viewer to the extension-facing property retriever and editor, with nearly
 * every method forwarding to one of the viewer's parts: sequence info, sequence data, annotation
 * manager, selection manager or editing controller. A selection state fixed at construction, when
 * not null, stands in for the viewer's live selection in getSelection and the statistics
 * selections. Callers of getVisibleAnnotations may register a callback in a shared set, and
 * notifyDiscardReferences later tells every registered callback to drop what it holds, optionally
 * refreshing annotations afterwards. Annotation reads and edits first check that they run on the
 * event dispatch thread.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ExtendedNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListSummary;
import com.nordedex.geneious.publicapi.implementations.EndGapsManager;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackId;
import com.nordedex.plugins.sequenceviewer.annotations.TrackedAnnotation;
import com.nordedex.plugins.sequenceviewer.editing.EditActions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.ThreadChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Exposes the properties of a sequence viewer to sequence viewer extensions and lets them edit its annotations and selection.
 *
 */
public class SequenceViewerPropertyRetriever extends SequenceViewerExtension.PropertyRetrieverAndEditor {

    private final SequenceViewer viewer;
    // Selection to use instead of the viewer's current selection; may be null.
    private final SequenceViewerSelectionState selectionState;

    /**
     * A LinkedHashSet notifies callbacks in registration order and stores a callback passed twice
     * only once; nothing in this class removes entries, so the set grows with each distinct
     * callback.
     */
    private Set<DiscardReferencesCallback> discardCallbacks = new LinkedHashSet<DiscardReferencesCallback>();

    public SequenceViewerPropertyRetriever(SequenceViewer viewer, SequenceViewerSelectionState selectionState) {
        this.viewer = viewer;
        this.selectionState = selectionState;
    }

    public AnnotatedPluginDocument getAnnotatedPluginDocument(int docIndex) {
        return viewer.getAnnotatedDocument(docIndex, false, false);
    }

    @Override
    public String getSequenceName(int docIndex) {
        return viewer.sequenceInfo.getSequenceName(docIndex);
    }

    @Override
    public boolean isReferenceSequnece(int docIndex) {
        return viewer.referenceSequence.isReference(docIndex);
    }

    @Override
    public int getReferenceSequenceIndex() {
        return viewer.referenceSequence.getIndex();
    }

    @Override
    public boolean isTrimmed(int docIndex, int ungappedIndex) {
        return viewer.annotationManager.isTrimmed(docIndex, ungappedIndex);
    }

    @Override
    public int getLeadingTrimLength(int docIndex) {
        // The annotation manager's leading trim length includes the leading end gaps, so
        // subtracting them leaves only trimmed residues, e.g. trim 10 with 4 leading gaps gives 6;
        // when the gaps exceed the trim, e.g. 3 minus 5 is -2, the result is clamped to 0.
        int leading = viewer.annotationManager.getLeadingTrimmedLength(docIndex)-viewer.sequenceData.getLeadingGapLength(docIndex);
        if(leading < 0) {
            return 0;
        }
        return leading;
    }

    @Override
    public int getTrailingTrimLength(int docIndex) {
        // Same rule as the leading side: trim 8 with 2 trailing gaps gives 6, and a negative
        // difference is returned as 0.
        int trailing = viewer.annotationManager.getTrailingTrimmedLength(docIndex)-viewer.sequenceData.getTrailingGapLength(docIndex);
        if(trailing < 0) {
            return 0;
        }
        return trailing;
    }

    @Override
    public ExtendedNucleotideGraph getNucleotideGraph(int docIndex) {
        return viewer.nucleotideGraphs.getGraph(docIndex);
    }

    @Override
    public boolean isReversedSequence(int index) {
        return viewer.sequenceInfo.isReversed(index);
    }

    @Override
    public EndGapsManager getEndGapsManager() {
        return viewer.sequenceData.endGapsManager;
    }

    @Override
    public SequenceCharSequence getSequenceCharSequence(int index) {
        // Index -1 requests the complete consensus sequence; the assertion fires only when
        // assertions are enabled, and otherwise the request still goes through on the event
        // dispatch thread.
        if(index == -1 && SwingUtilities.isEventDispatchThread()) {
            assert false : "Must not ask for complete consensus sequence in the swing thread. It can take a long time";
        }
        return viewer.sequenceData.getSequenceCharSequence(index);
    }

    @Override
    public int getNumberOfSequences() {
        return viewer.getNumberOfSequences();
    }

    @Override
    public SequenceListSummary getSequenceListSummary() {
        return viewer.getSequenceListSummary();
    }

    @Override
    public SequenceDocument.Alphabet getAlphabet() {
        return viewer.getAlphabet();
    }

    @Override
    public boolean isCircularSequence(int index) {
        return viewer.circularity.isCircular(index);
    }

    @Override
    public int getCircularAlignmentLength() {
        return viewer.getCircularAlignmentLength();
    }

    @Override
    public boolean isFreeEndGapAlignment() {
        return viewer.editingController.isFreeEndGapAlignment();
    }

    @Override
    public int getNumberOfMappedLocations(int index) {
        return viewer.mappedLocations.getCount(index);
    }


    // annotation track stuff

    public int getNumberOfTracks(int docIndex) {
        // Counts every track in the document's track set.
        return viewer.annotationManager.getTrackSet(docIndex).getTracks().size();
    }
    public String getTrackName(int docIndex, int trackIndex) {
        // A negative track index returns null without asking the annotation manager.
        if(trackIndex < 0) {
            return null;
        }

        return viewer.annotationManager.getTrack(new AnnotationTrackId(docIndex, trackIndex, -1)).getName();
    }

    public boolean isDedicatedExtensionViewer() {
        return viewer.extensionManager.getDedicatedExtensionFactory()!=null;
    }

    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getVisibleAnnotations(DiscardReferencesCallback callback) {
        ThreadChecker.assertEventDispatchThread();
        // A null callback is allowed and simply not registered; the returned wrappers are still
        // built.
        if(callback != null) {
            discardCallbacks.add(callback);
        }
        List<SequenceViewerExtension.SequenceAnnotationWrapper> annotations = new ArrayList<SequenceViewerExtension.SequenceAnnotationWrapper>();
        for(Integer doc : viewer.annotationManager.getAnnotatedDocumentIndices()) {
            // Annotations are gathered from documents at or after the first annotated sequence
            // index, or from every annotated document when the viewer shows all annotations.
            if(doc >= viewer.getFirstAnnotatedSequenceIndex() || viewer.isShowingAllAnnotations()) {
                for(TrackedAnnotation annotation : viewer.annotationManager.getAnnotations(doc)) {
                    // hidden annotations are skipped unless hidden annotations are being shown
                    if (!viewer.annotationManager.isShowingHiddenAnnotations() && annotation.isHidden()) {
                        continue;
                    }
                    annotations.add(annotation);
                }
            }
        }
        return annotations;
    }

    /**
     * Every registered callback receives the selectionChanged flag first; annotations are
     * refreshed only afterwards and only when annotationsChanged is true.
     */
    public void notifyDiscardReferences(boolean selectionChanged, boolean annotationsChanged) {
        for(DiscardReferencesCallback callback : discardCallbacks) {
            callback.discardReferences(selectionChanged);
        }
        if (annotationsChanged) {
            viewer.annotationManager.refreshAnnotations();
        }
    }

    /**
     * Gets the annotations that are currently selected.  At the moment this will only either be zero or one annotations.
     * If there are no annotations selected then this will return an empty list.
     *
     * @return The currently selected annotations.  If there are none then returns an empty list.
     */
    public List<SequenceViewerExtension.SequenceAnnotationWrapper> getSelectedAnnotations() {
        ThreadChecker.assertEventDispatchThread();
        // At most one annotation can be selected here, so the result has zero or one element; a
        // new list is built for the single-annotation case.
        TrackedAnnotation selected = viewer.selectionManager.getSelectedAnnotation();
        if(selected == null) {
            return Collections.emptyList();
        }
        List<SequenceViewerExtension.SequenceAnnotationWrapper> selectedList = new ArrayList<SequenceViewerExtension.SequenceAnnotationWrapper>();
        selectedList.add(selected);
        return selectedList;
    }

    public String getPreferencesSuffix() {
        return viewer.preferences.getSuffix();
    }

    /**
     * Sets the selection to be the list of annotations.  An empty list clears the selection.
     *
     * @param annotations The annotations to select.
     * @return always true.
     */
    public boolean setSelectedAnnotations(List<SequenceViewerExtension.SequenceAnnotationWrapper> annotations) {
        ThreadChecker.assertEventDispatchThread();
        // An empty list clears the selection by setting zero regions rather than building an
        // annotation selection.
        if(annotations.isEmpty()) {
            viewer.selectionManager.setSelectedRegions(new SelectedRegion[0]);
        } else {
            SequenceViewerSelectionState selection;
            if(annotations.size() == 1) {
                // The single wrapper is cast to TrackedAnnotation, so a list of one element of any
                // other wrapper type throws ClassCastException.
                selection = viewer.selectionManager.createAnnotationSelection((TrackedAnnotation)annotations.get(0));
            } else {
                selection = viewer.selectionManager.createMultipleAnnotationSelection(annotations);
            }
            viewer.selectionManager.setSelectionState(selection, true, false);
        }
        return true;
    }

    /**
     * Edits the selected annotations.
     *
     * @return false if no annotations are selected, otherwise the result of the edit.
     */
    public boolean editSelectedAnnotations() {
        ThreadChecker.assertEventDispatchThread();
        List annotations = viewer.selectionManager.getSelectedAnnotations();
        // With nothing selected the editor is not opened and false is returned.
        if(annotations.isEmpty()) {
            return false;
        }
        return viewer.annotationEditor.edit(annotations);
    }

    /**
     * Deletes the selected annotations.  If the user has set preferences then they might not get asked for confirmation.
     * Otherwise they will have to confirm the annotations can be deleted.
     *
     * @return Whether the annotations were deleted.
     */
    public boolean deleteSelectedAnnotations() {
        ThreadChecker.assertEventDispatchThread();
        // AskUser is chosen when the preference requires confirmation, otherwise
        // DeleteAnnotationOnly deletes without asking.
        return viewer.editingController.deleteSelectedAnnotations(viewer.editingController.shouldAskBeforeDeletingAnnotations() ? EditActions.DeleteAnnotationAction.AskUser : EditActions.DeleteAnnotationAction.DeleteAnnotationOnly);
    }

    public int getUngappedIndexOfThisOrNextResidue(int docIndex, int naiveGappedIndex, boolean includeTrimmed, SimpleListener discardCachesCallback) {
        return viewer.sequenceData.getUngappedIndexOfThisOrNextResidue(docIndex, naiveGappedIndex, includeTrimmed, discardCachesCallback);
    }

    public int getUngappedIndexOfThisOrPreviousResidue(int docIndex, int naiveGappedIndex, boolean includeTrimmed, SimpleListener discardCachesCallback) {
        return viewer.sequenceData.getUngappedIndexOfThisOrPreviousResidue(docIndex, naiveGappedIndex, includeTrimmed, discardCachesCallback);
    }

    public int getGappedIndex(int docIndex, int ungappedIndex, boolean includeTrimmed, SimpleListener discardCachesCallback) {
        return viewer.sequenceData.getGappedIndex(docIndex, ungappedIndex, includeTrimmed, discardCachesCallback);
    }

    public boolean isAlignmentOrContig() {
        return viewer.isAlignmentOrContig();
    }

    public int getUngappedIndexFromExtractedRegion(int docIndex, int index, boolean naive, SimpleListener discardCachesCallback) {
        // The naive flag is forwarded as the includeTrimmed argument of the next-residue lookup.
        int ungappedNaive = getUngappedIndexOfThisOrNextResidue(docIndex, index, naive, discardCachesCallback);
        // Integer.MIN_VALUE from the lookup is passed back unchanged instead of being mapped
        // through the extracted region.
        if(ungappedNaive == Integer.MIN_VALUE) {
            return ungappedNaive;
        }
        return viewer.annotationManager.getUngappedIndexFromExtractedRegion(docIndex, index, ungappedNaive);
    }

    public SequenceSelection getSelection() {
        return getSelectionState().toSequenceSelection(viewer);
    }

    private SequenceViewerSelectionState getSelectionState() {
        // A selection fixed at construction takes precedence; without one the viewer's current
        // selection is read on each call.
        return selectionState != null ? selectionState : viewer.selectionManager.getSelectionState();
    }

    /**
     * Get the selection to be used in statistics calculation:
     * the whole sequence if nothing is selected, otherwise the current selection.
     *
     * @return The selection for the statistics.
     */
    @Override
    public SequenceSelection getSelectionForStatistics() {
        List<SelectedRegion> regions = getSelectionState().getRegions();
        // Only a single region is checked for the case where its sequence interval starts at -1
        // and ends at the sequence count.
        if(regions.size() == 1) {
            SelectedRegion selectedRegion = regions.get(0);
            if(selectedRegion.getSequenceInterval().getMin() == -1 && selectedRegion.getSequenceInterval().getMaxExclusive() == viewer.getNumberOfSequences()) {
                // The -1 start is replaced by 0, e.g. with 3 sequences a region covering sequences
                // -1 to 3 and residues 5 to 20 becomes residues 5 to 20 over sequences 0 to 3;
                // despite its name, this interval is the sequence range and is passed second.
                Interval selectedNucleotideInterval = new Interval(0, viewer.getNumberOfSequences());
                return new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                        new SequenceSelection.SelectionInterval(
                                selectedRegion.getResidueInterval(), selectedNucleotideInterval, viewer.getSelectionSource(), viewer.getSelectionGranularity())});
            }
        }
        // This check reads the viewer's live selection manager even when a fixed selection state
        // was supplied, while getSelection then uses the fixed state if present.
        if (viewer.selectionManager.hasSelection()) {
            return getSelection();
        }
        return getWholeSequenceSelection();
    }

    private SequenceSelection getWholeSequenceSelection() {
        // With nothing selected the whole alignment, 0 up to the alignment length, is taken across
        // every sequence, 0 up to the sequence count.
        Interval selectedNucleotideInterval = new Interval(0, viewer.getAlignmentLength());
        Interval selectedSequences = new Interval(0, viewer.getNumberOfSequences());
        return new SequenceSelection(new SequenceSelection.SelectionInterval[] {
                new SequenceSelection.SelectionInterval(selectedNucleotideInterval, selectedSequences,
                        viewer.getSelectionSource(), viewer.getSelectionGranularity())});
    }

    /**
     * Get the selection for use in alignment statistics.
     */
    public Map<Interval, List<Interval>> getSelectionForAlignmentStatistics() {
        // The fixed selection state is passed as it stands, so null is forwarded when the
        // retriever was built without one.
        return viewer.alignmentStatistics.getSelectionIntervals(selectionState);
    }

    @Override
    public int getMaximumSequenceLength() {
        return viewer.maximumSequenceLength;
    }
}
