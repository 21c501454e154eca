/*
 * Runs an extraction, translation or reverse complement requested from the sequence viewer. It
 * must be called on the Swing event thread. It rejects protein input for anything but plain
 * extraction and asks about memory for non-contig data. It then shows the options dialog. After
 * the dialog is confirmed, a DocumentGenerator runs in a delayed task, and its documents are added
 * as new generated documents.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.AbstractExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;
import com.nordedex.plugins.sequenceviewer.selection.SelectionController;
import com.nordedex.utilities.Utils;

import javax.swing.SwingUtilities;

public class ExtractionController {
    SequenceViewerController sequenceViewer;
    private SelectionController selection;

    public ExtractionController(SequenceViewerController sequenceViewer, SelectionController selection) {
        this.sequenceViewer = sequenceViewer;
        this.selection = selection;
    }

    public void performExtraction(final ExtractType extractType) {

        // Dialogs are shown directly from here, so this must run on the Swing event thread.
        Utils.assertIsDispatchThread();
        if (extractType != ExtractType.extract && sequenceViewer.isAminoAcid()) {
            Dialogs.showMessageDialog(extractType.getName() + " cannot be performed on a protein " + (sequenceViewer.isAlignmentMode() ? "alignment." : "sequence."), "Invalid Sequence",
                    sequenceViewer.canvas, Dialogs.DialogIcon.INFORMATION);
                return;
            }

        // Regions are taken from the current selection now; the dialog may still swap them for the
        // whole viewer later.
        final SelectedRegions selectedRegions = SelectedRegionsFactory.fromSelection(
                selection.getSelectedRegions(), sequenceViewer);

        if (!sequenceViewer.isContig()) {
            // A true result from the memory prompt ends the request before any dialog appears.
            if (confirmMemoryUsage(extractType, selectedRegions)) return;
        }

        final SequenceAnnotation annotation = getSelectedAnnotation(sequenceViewer, selection);

        final AbstractExtractionDialog dialog = AbstractExtractionDialog.create(
            sequenceViewer, selectedRegions, annotation, extractType);
        // A false result from showDialog means the user cancelled, so nothing is generated.
        if(!dialog.showDialog()) {
            return;
        }
        // Deferred to a later event so the dialog has closed before the progress dialog starts the
        // work.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DelayDialog.executeTask("Creating document...", new Runnable() {
                    public void run() {
                        SelectedRegions regionGroup = selectedRegions;
                        // When the dialog uses the default frame, the selection is ignored and
                        // every region in the viewer is extracted.
                        if(dialog.usesDefaultFrame()) {
                            regionGroup = SelectedRegionsFactory.fromAll(sequenceViewer);
                        }
                        DocumentGenerator generator = new DocumentGenerator(
                                sequenceViewer,
                                dialog,
                                extractType,
                                regionGroup,
                                annotation
                        );
                        generator.generateFrames();
                        DocumentUtilities.addGeneratedDocuments(generator.getDocuments(), true, generator.getExtraDocuments());
                    }
                });
            }
        });
    }

    /**
     * Estimates memory as 1,000,000 bytes plus 2 per output residue; translation yields a third as
     * many residues. For example, translating 30,000 bases gives 10,000 residues, so 1,020,000
     * bytes. Returns the prompt's result, and true stops the caller.
     */
    private static boolean confirmMemoryUsage(ExtractType extractType, SelectedRegions selectedRegions) {
        long residues = selectedRegions.getTotalLength();

        if (extractType == ExtractType.translate) {
            residues /= 3;
        }

        long estimatedBytes = 1000000 + residues * 2;

        int sequenceCount = selectedRegions.getSequenceCount();
        return Utils.promptAboutInsufficientMemory(estimatedBytes, extractType.getName() + " from " +
                (sequenceCount > 1 ? "these sequences" : "this sequence"));
    }

    private static SequenceAnnotation getSelectedAnnotation(SequenceViewerController manager, SelectionController selectionModel) {
        int sequence = selectionModel.getSelectedAnnotationSequence();
        int annotationNumber = selectionModel.getSelectedAnnotationNumber();
        SequenceAnnotation annotation = null;
        // An annotation is looked up only when the sequence index is at least -1 and an annotation
        // is selected. If its intervals total zero length, null is returned, as if none were
        // selected.
        if (sequence >= -1 && annotationNumber >= 0) {
            annotation = manager.annotationManager.getAnnotationAt(sequence, annotationNumber).getAnnotation();
            if (getTotalIntervalLength(annotation) == 0) {
                annotation = null;
            }
        }
        return annotation;
    }

    private static int getTotalIntervalLength(SequenceAnnotation annotation) {
        int totalIntervalLength = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            totalIntervalLength += interval.getLength();
        }
        return totalIntervalLength;
    }
}
