/*
 * Builds Swing submenus that copy annotations from one sequence in the viewer to one or all of the
 * others, and performs the copy when an item is chosen. createCopyMenu sets the label, tooltip and
 * enabled state from the copy kind and the current selection. It then adds one item per target
 * sequence, and each item's action calls copyAnnotations with a target range and an index to skip.
 * copyAnnotations shows an optional tip dialog and checks that the editor allows editing the
 * range. It then gathers annotations and matching tracks from the source and applies them through
 * the viewer's editor as one edit, while a single annotation goes through the editor's
 * addAnnotation instead.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationEdit;
import com.nordedex.plugins.sequenceviewer.editing.EditingUtilities;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import jebl.util.ProgressListener;

public class AnnotationCopyMenus {

    /**
     * Chooses which annotations a copy takes: the one selected, every annotation on the source
     * sequence sharing its type, or every visible annotation inside the selected region.
     */
    public enum CopyAnnotations {
        SingleAnnotation,
        AllAnnotationsOfSameType,
        AllAnnotations
    }


    /**
     * Returns a menu whose items each copy to one target. selectedAnnotation may be null, which
     * disables the single and same-type kinds. selectedSequenceIndex is the source sequence, which
     * is skipped or disabled as a target except for the region copy.
     */
    public static JMenu createCopyMenu(final SequenceViewer viewer, final CopyAnnotations type,
                                       final ViewerAnnotation selectedAnnotation, final int selectedSequenceIndex) {
        String menuText;
        boolean enabled;
        String tooltip;
        if (type == CopyAnnotations.SingleAnnotation) {
            menuText = "Copy to";
            enabled = selectedAnnotation != null;
            tooltip = "Copies only the single selected annotation";
        } else if (type == CopyAnnotations.AllAnnotationsOfSameType) {
            enabled = selectedAnnotation != null;
            if (selectedAnnotation == null) {
                menuText = "Copy all of same type to";
                tooltip = "Copies all annotations of the selected type";
            } else {
                menuText = "Copy all " + selectedAnnotation.getType() + " to";
                tooltip = "Copies all annotations of type " + selectedAnnotation.getType();
            }
        } else if (type == CopyAnnotations.AllAnnotations) {
            // enabled only if some selected sequence has a visible annotation
            enabled = false;
            java.util.List<Integer> selectedIndices = viewer.selectionHandler.getSelectionState().getSelectedSequenceIndices();

            for (Integer selectedIndex : selectedIndices) {
                // The true flag is passed through unchanged to the visible-annotation count; a
                // single selected sequence with a count above zero is enough to enable the menu.
                int annotationCount = viewer.annotations.countVisibleAnnotations(selectedIndex, true);
                if (annotationCount > 0) {
                    enabled = true;
                    break;
                }
            }
            menuText = "Copy all selected to";
            tooltip = "Copies all visible annotations (truncating them if necessary) in the selected region";
        } else {
            throw new IllegalStateException("Unknown type " + type);
        }

        final JMenu menu = new ProOnlyComponents.Menu(menuText);
        menu.setToolTipText(tooltip);

        // The bulk item only appears with more than two sequences. It targets indices 0 to count
        // minus one and skips the source, e.g. with five sequences and source 2 it copies to 0, 1,
        // 3 and 4.
        if (viewer.getNumberOfSequences() > 2) {
            JMenuItem menuItem = new ProOnlyComponents.MenuItem(new GeneiousAction("All other sequences") {
                @Override
                public void actionPerformed(ActionEvent event) {
                    copyAnnotations(viewer, type, selectedSequenceIndex, selectedAnnotation, 0, viewer.getNumberOfSequences() - 1, selectedSequenceIndex);
                }
            });

            // Bulk copy also requires exactly one selected region.
            menuItem.setEnabled(enabled && viewer.selectionHandler.getSelectionState().getRegionCount() == 1);
            menuItem.setToolTipText(tooltip + " to all other sequences");
            menu.add(menuItem);
            menu.addSeparator();
        }

        // One item per sequence, from the viewer's first sequence index onward.
        for (int sequenceIndex = viewer.getFirstSequenceIndex(); sequenceIndex < viewer.getNumberOfSequences(); sequenceIndex++) {
            String sequenceName = viewer.labels.getLabel(sequenceIndex);
            // Stops once the index passes 100, so only indices up to 100 get items; the label is
            // fetched before this check.
            if (sequenceIndex > 100) {
                break;
            }
            final int targetSequenceIndex = sequenceIndex;

            JMenuItem menuItem = new ProOnlyComponents.MenuItem(new GeneiousAction(sequenceName) {
                @Override
                public void actionPerformed(ActionEvent event) {
                    // Integer.MIN_VALUE as the skip index never equals a real sequence index, so
                    // the single target is never skipped.
                    copyAnnotations(viewer, type, selectedSequenceIndex, selectedAnnotation, targetSequenceIndex, targetSequenceIndex, Integer.MIN_VALUE);
                }
            });

            // The source sequence is disabled as its own target except for the region copy, which
            // stays enabled for it.
            menuItem.setEnabled(enabled && (selectedSequenceIndex != sequenceIndex || type == CopyAnnotations.AllAnnotations));
            menuItem.setToolTipText(tooltip + " to this sequence");
            menu.add(menuItem);
        }

        // The whole submenu follows the same enabled flag, so a disabled kind disables every
        // target at once.
        menu.setEnabled(enabled);

        return menu;
    }

    /**
     * Copies to every index from firstTargetIndex to endTargetIndex inclusive except
     * seqIndexToSkip. viewIndex is the source sequence, and annotation is read only by the
     * same-type and single kinds.
     */
    private static void copyAnnotations(SequenceViewer manager, CopyAnnotations type, int viewIndex, ViewerAnnotation annotation, int firstTargetIndex, final int endTargetIndex, int seqIndexToSkip) {
        String message = "Tip: You can also automatically transfer annotations covering similar regions in an alignment using the 'Transfer Annotations' feature available " +
                "from 'Live Annotate & Predict' section in the controls on the right.";
        final Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copying Annotations", manager.owner, Dialogs.DialogIcon.INFORMATION);
        // Cancelling the tip dialog aborts the copy before anything is changed.
        if (Dialogs.CANCEL == Dialogs.showDialogWithDontShowAgain(options, message, "SequenceViewerAnnotationActions.transferAnnotations", "Don't show again")) {
            return;
        }
        // The end is passed plus one, as an exclusive bound; if the editor refuses the range,
        // nothing is copied.
        if (!manager.editor.canEdit(firstTargetIndex, endTargetIndex + 1)) {
            return;
        }

        if (type == CopyAnnotations.AllAnnotationsOfSameType || type == CopyAnnotations.AllAnnotations) {
            java.util.List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
            java.util.List<SequenceTrack> sourceTracks = new ArrayList<SequenceTrack>();

            if (type == CopyAnnotations.AllAnnotations) {
                // LinkedHashSet to prevent duplicates but retain ordering
                LinkedHashSet<SequenceAnnotation> uniqueAnnotations = new LinkedHashSet<SequenceAnnotation>();

                SequenceViewerSelectionState state = manager.selectionHandler.getSelectionState();
                for (Integer selectedIndex : state.getSelectedSequenceIndices()) {
                    for (Interval selectedInterval : state.getIntervals(selectedIndex)) {

                        // Left-directed intervals are reversed so extraction always gets a forward
                        // interval and getMin gives the region start.
                        if (selectedInterval.isDirectedLeft()) {
                            selectedInterval = selectedInterval.reverse();
                        }

                        // Extraction keeps gaps so positions stay in view coordinates, and
                        // truncates annotations that cross the region edges.
                        SequenceExtractionUtilities.ExtractionOptions extractionOptions =
                                new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{selectedInterval}).setTruncateAnnotationsIfNecessary(true).setRemoveGaps(false);
                        DefaultSequenceDocument extractedDocument = SequenceExtractionUtilities.extractIntervals(manager.getSequence(selectedIndex), extractionOptions);

                        for (SequenceAnnotation currentAnnotation : extractedDocument.getSequenceAnnotations()) {
                            if (manager.annotations.accepts(currentAnnotation.getType(), null)) {
                                // Each accepted annotation is rebuilt with the region's minimum as
                                // its offset, because the extracted document's annotations are
                                // placed within the extracted region. Only types the annotation
                                // filter accepts are kept, and the set drops repeats found across
                                // overlapping regions.
                                uniqueAnnotations.add(new SequenceAnnotation(currentAnnotation, selectedInterval.getMin()));
                            }
                        }

                        // Tracks of the extracted document whose names match the viewer are
                        // shifted by the same offset and queued for copying.
                        SequenceTrack.Manager sourceTrackManager = extractedDocument.getTrackManager(true);

                        if (sourceTrackManager != null) {
                            for (SequenceTrack track : sourceTrackManager.getTracks()) {
                                if (EditingUtilities.matchesTrack(track.getName(), manager)) {
                                    shiftTrackAnnotations(track, selectedInterval.getMin());
                                    sourceTracks.add(track);
                                }
                            }
                        }

                    }
                }

                annotations.addAll(uniqueAnnotations);
            } else {
                // Same-type copy takes matching annotations from the source sequence, comparing
                // types without case, plus the track of every selected item in its track group.
                for (ViewerAnnotation annotation2 : manager.annotations.getAnnotations(viewIndex, true)) {
                    if (annotation.getType().equalsIgnoreCase(annotation2.getType())) {
                        annotations.add(annotation2.getSequenceAnnotation());
                    }
                }
                TrackGroup group = manager.annotations.getTrackGroup(viewIndex);
                if (group != null) {
                    for (TrackItem item : group.getItems()) {
                        if (item.isSelected()) {
                            sourceTracks.add(item.getTrack());
                        }
                    }
                }
            }


            // now we've got a list of annotations - add as necessary
            List<java.util.List<SequenceAnnotation>> annotationsToAdd = new ArrayList<java.util.List<SequenceAnnotation>>();
            List<java.util.List<SequenceTrack>> tracksToAdd = new ArrayList<java.util.List<SequenceTrack>>();
            // Builds one entry per index from -1 to the last sequence, so each list has one more
            // entry than there are sequences. Targets share the same annotation and track lists,
            // and all other entries get empty lists.
            for (int sequenceIndex = -1; sequenceIndex < manager.getNumberOfSequences(); sequenceIndex++) {
                if (sequenceIndex >= firstTargetIndex && sequenceIndex <= endTargetIndex && sequenceIndex != seqIndexToSkip) {
                    annotationsToAdd.add(annotations);
                    tracksToAdd.add(sourceTracks);
                } else {
                    annotationsToAdd.add(Collections.<SequenceAnnotation>emptyList());
                    tracksToAdd.add(Collections.<SequenceTrack>emptyList());
                }
            }

            // All targets change in one AnnotationEdit, and then the painter redraws.
            manager.editor.apply(new AnnotationEdit(annotationsToAdd, tracksToAdd));
            manager.painter.refresh();

        } else if (type == CopyAnnotations.SingleAnnotation) {
            // The selected annotation is copied before being handed to the editor together with
            // the target range and skip index.
            SequenceAnnotation annotationToAdd = new SequenceAnnotation(annotation.getSequenceAnnotation());
            manager.editor.addAnnotation(annotationToAdd, firstTargetIndex, endTargetIndex, seqIndexToSkip);
        } else {
            throw new IllegalStateException("Unknown type " + type);
        }
    }

    /**
     * Replaces the track's annotations with copies built using base as the offset, matching the
     * shift applied to the plain annotations.
     */
    private static void shiftTrackAnnotations(SequenceTrack track, int base) {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation sourceAnnotation : track.getSequenceAnnotations(ProgressListener.EMPTY)) {
            annotations.add(new SequenceAnnotation(sourceAnnotation, base));
        }
        track.setAnnotations(annotations);
    }
}
