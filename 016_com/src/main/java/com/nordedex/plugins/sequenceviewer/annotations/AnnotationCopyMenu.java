/*
 * Builds the copy-to submenus for annotations in the sequence viewer and carries out the copy.
 * createCopyMenu sets the label, tooltip and enabled state from the CopyAnnotations kind and the
 * selected annotation record. It then adds an item for all other sequences and one item per
 * sequence, and each item calls performCopy with a row range and one row to skip. performCopy
 * shows a tip dialog, makes sure editing is on, and collects the annotations. It hands them to the
 * editing model either as per-row lists or as a single annotation copy.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class AnnotationCopyMenu {

    /**
     * What to copy: the one selected annotation, every annotation of its type on the source
     * sequence, or every visible annotation inside the selected residues.
     */
    public static enum CopyAnnotations {
        SingleAnnotation,
        AllAnnotationsOfSameType,
        AllAnnotations;
    } 
    
    /**
     * ar may be null when no annotation is selected, and the two record-based kinds are then
     * disabled. currentRecSeq is passed to performCopy as the source sequence and is excluded as a
     * target.
     */
    public static JMenu createCopyMenu(final SequenceViewerController sv, CopyAnnotations annotations, final AnnotationRecord2 ar, final int currentRecSeq) {
        final CopyAnnotations type = annotations;
        final String label;
        final String toolTip;
        boolean enabled;
        if(type == CopyAnnotations.SingleAnnotation) {
            label = "Copy to";
            enabled = ar != null;
            toolTip = "Copies only the single selected annotation";
        }
        else if (type == CopyAnnotations.AllAnnotationsOfSameType){
            label = ar == null ? "Copy all of same type to" : "Copy all " + ar.getType() + " to";
            enabled = ar != null;
            toolTip = ar == null ? "Copies all annotations of the selected type" : "Copies all annotations of type " + ar.getType();
        }
        else if(type == CopyAnnotations.AllAnnotations) {
            label = "Copy all selected to";
            enabled = false;
            // Copying the selection is enabled once any selected sequence has at least one
            // annotation counted by the annotation manager.
            for(int seq : sv.selectionModel.getSelectionState().getSelectedSequences()) {
                if(sv.annotationManager.getAnnotationCount(seq, true) > 0) {
                    enabled = true;
                    break;
                }
            }
            toolTip = "Copies all visible annotations (truncating them if necessary) in the selected region";
        }
        else {
            throw new IllegalStateException("Unknown type " + type);
        }


        JMenu transferMenu = new ProOnlyComponents.Menu(label);
        transferMenu.setToolTipText(toolTip);
        // The all-others item appears only when there are more than two sequences.
        if(sv.getSequenceCount() > 2) {
            JMenuItem transferAll = new ProOnlyComponents.MenuItem(new GeneiousAction("All other sequences") {
                public void actionPerformed(ActionEvent e) {
                    // Covers rows 0 to the last sequence and skips the source row through
                    // specialSequence.
                    performCopy(sv, type, currentRecSeq, ar, 0, sv.getSequenceCount() -1, currentRecSeq);
                }
            });
            // Enabled only when exactly one sequence is selected.
            transferAll.setEnabled(enabled && sv.selectionModel.getSelectionState().getSelectedSequenceCount() == 1);
            transferAll.setToolTipText(toolTip + " to all other sequences");
            transferMenu.add(transferAll);
            transferMenu.addSeparator();
        }
        // Per-sequence items start at the viewer's start offset. The loop stops once the index
        // passes 100, so no row beyond index 100 gets an item.
        for(int seq = sv.getStartOffset(); seq < sv.getSequenceCount(); seq++) {
            String name = sv.sequenceNames.getName(seq);
            if(seq > 100) {
                break;
            }
            final int transferTo = seq;
            JMenuItem transferThis = new ProOnlyComponents.MenuItem(new GeneiousAction(name) {
                public void actionPerformed(ActionEvent e) {
                    // Integer.MIN_VALUE matches no row, so nothing inside the one-row range is
                    // skipped.
                    performCopy(sv, type, currentRecSeq, ar, transferTo, transferTo, Integer.MIN_VALUE);
                }
            });
            // A record cannot be copied onto the sequence passed as its source, but a selection
            // copy may target any sequence.
            transferThis.setEnabled(enabled && (currentRecSeq != seq || type == CopyAnnotations.AllAnnotations));
            transferThis.setToolTipText(toolTip + " to this sequence");
            transferMenu.add(transferThis);
        }
        transferMenu.setEnabled(enabled);
        return transferMenu;
    }

    private static void performCopy(SequenceViewerController sv, CopyAnnotations type, int sourceSequence, AnnotationRecord2 ar, int firstSequence, int lastSequence, int specialSequence) {
        final String message = "Tip: You can also automatically transfer annotations covering similar regions in an alignment using the 'Transfer Annotations' feature available from 'Live Annotate & Predict' section in the controls on the right.";
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Copying Annotations", sv.canvas, Dialogs.DialogIcon.INFORMATION);
        // Choosing Cancel on the tip dialog aborts the copy.
        if(Dialogs.CANCEL == Dialogs.showDialogWithDontShowAgain(dialogOptions, message,
                "SequenceViewerAnnotationActions.transferAnnotations", "Don't show again")) {
            return;
        }

        // Stops if editing cannot be turned on.
        if(!sv.editingModel.ensureEditing()) {
            return;
        }
        if (type == CopyAnnotations.AllAnnotationsOfSameType || type == CopyAnnotations.AllAnnotations) {

            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();

            if(type == CopyAnnotations.AllAnnotations) {
                // The set drops repeats, as SequenceAnnotation equality defines them, that come
                // from overlapping selections, while keeping the order in which annotations were
                // first seen.
                LinkedHashSet<SequenceAnnotation> allAnnotations = new LinkedHashSet<SequenceAnnotation>();
                SequenceViewerSelectionState selection = sv.selectionModel.getSelectionState();
                for(int seq: selection.getSelectedSequences()) {
                    for(Interval selectedResidues : selection.getSelectedResiduesForSequence(seq)) {
                        // Intervals selected right to left are flipped so that extraction gets a
                        // forward interval.
                        if(selectedResidues.isDirectedLeft()) {
                            selectedResidues = selectedResidues.reverse();
                        }

                        // Annotations crossing the selection edges are truncated, and gaps are
                        // kept in the extract.
                        SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new Interval[]{selectedResidues})
                                .setTruncateAnnotationsIfNecessary(true).setRemoveGaps(false);
                        SequenceDocument sd = (SequenceDocument) SequenceExtractionUtilities.extractIntervals(sv.getSequence(seq), options);
                        for(SequenceAnnotation annotation : sd.getSequenceAnnotations()) {
                            if(sv.annotationManager.isVisibleForQualifier(annotation.getType(), null)) {
                                // The annotation is rebuilt with the selection's minimum passed as
                                // the offset, since the extracted sequence starts at that
                                // position.
                                SequenceAnnotation cleanANnotation = new SequenceAnnotation(annotation, selectedResidues.getMin());
                                allAnnotations.add(cleanANnotation);
                            }
                        }
                    }
                }
                annotations.addAll(allAnnotations);
            }
            else {
                for(AnnotationRecord2 record : sv.annotationManager.getAnnotations(sourceSequence, true)) {
                    // The type match ignores case.
                    if(ar.getType().equalsIgnoreCase(record.getType())) {
                        SequenceAnnotation annotation = record.getAnnotation();
                        annotations.add(annotation);
                    }
                }
            }

            // one entry per row, starting at -1
            List<List<SequenceAnnotation>> mainAnnotations = new ArrayList<List<SequenceAnnotation>>();
            // Rows run from -1, so list position i + 1 holds row i. Example: first 0, last 4 and
            // special 2 give empty lists to rows -1 and 2, while rows 0, 1, 3 and 4 all get the
            // same shared annotation list.
            for(int i = -1; i < sv.getSequenceCount(); i++) {
                if(i < firstSequence || i > lastSequence || i == specialSequence) {
                    mainAnnotations.add(Collections.<SequenceAnnotation>emptyList());
                }
                else {
                    mainAnnotations.add(annotations);
                }
            }
            sv.editingModel.addAnnotations(mainAnnotations);
        }
        else if (type == CopyAnnotations.SingleAnnotation) {
            // A copy of the record's annotation is passed, not the record's own instance.
            SequenceAnnotation annotation = new SequenceAnnotation(ar.getAnnotation());

            sv.editingModel.copyAnnotation(annotation, firstSequence, lastSequence, specialSequence);

        }
        else {
            throw new IllegalStateException("Unknown type " + type);
        }

    }
}
