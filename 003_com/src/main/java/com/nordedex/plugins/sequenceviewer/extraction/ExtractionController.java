/*
 * Turns the current selection into new documents. extract runs on the event dispatch thread,
 * rejects protein data for non-extract types, checks memory, and opens the extraction dialog for
 * the chosen type; it then schedules addExtractedDocuments to run later inside a progress dialog.
 * addExtractedDocuments builds one AbstractExtractAction, or six when every translation frame is
 * requested, collects their documents and problems, and hands them to DocumentUtilities in one
 * call.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import unnamed.AbstractExtractAction;
import unnamed.SequenceRegion;
import unnamed.SequenceSelection2;
import unnamed.ExtractionStrategy;

/**
 * A controller for handling the extraction of sequences via extraction dialog.
 *
 */
public class ExtractionController {
    private SequenceViewer2 viewer;
    private SequenceSelection2 selection;

    public ExtractionController(SequenceViewer2 viewer, SequenceSelection2 selection) {
        this.viewer = viewer;
        this.selection = selection;
    }

    /**
     * Shows a dialog and creates a document when it closes
     * which extracts the selected region(s).
     */
    public void extract(final ExtractType type) {
        Utils.assertIsDispatchThread();

        // Only plain extraction is allowed on protein data; translate and reverse complement show
        // a message naming the type and whether it is an alignment, then stop.
        if (type != ExtractType.extract && viewer.isProtein()) {
            Dialogs.showMessageDialog(type.getName() + " cannot be performed on a protein " + (viewer.isAlignment() ? "alignment." : "sequence."), "Invalid Sequence",
                viewer.parentComponent, Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // Held in a final local so the deferred task below can use it.
        final List<SequenceRegion> selectionList = selection.getSelectionBlocks();


        // The memory prompt is skipped for exempt viewers; when confirmMemoryUsage returns true
        // nothing is extracted.
        if (!viewer.isMemoryCheckExempt() && confirmMemoryUsage(type, selectionList)) return;

        final SequenceAnnotation annotation = annotationAt(viewer, selection);
        final BaseExtractionDialog dialog = BaseExtractionDialog.create(viewer, selectionList, annotation, type);
        // When the dialog reports isMultiRegion as false, extraction stops here without creating
        // documents.
        if(!dialog.isMultiRegion()) {
            return;
        }
        // The work is queued on the event thread after this method returns and then run through
        // DelayDialog.executeTask with a "Creating document..." message.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                DelayDialog.executeTask("Creating document...", new Runnable() {
                    public void run() {
                        addExtractedDocuments(type, selectionList, annotation, dialog);
                    }
                });
            }
        });
    }
    
    final void addExtractedDocuments(ExtractType type, List<SequenceRegion> regionList, SequenceAnnotation annotation, BaseExtractionDialog dialog) {
        List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        List problems = new ArrayList();

        // With isInPlace2 set, the selection is replaced by one region covering columns 0 to the
        // document count and rows 0 to the sequence length.
        if (dialog.isInPlace2()) {
            regionList = Collections.singletonList(new SequenceRegion(new Interval(0, viewer.getDocumentCount()), new Interval(0, viewer.getSequenceLength())));
        }
        
        // The frame value 2147483646 switches to building an extraction for each of frames 0, 1
        // and 2 with both boolean flags, six in all, reusing the same dialog object.
        boolean allTranslations = dialog.getTranslationFrame() == 2147483646;
        final ExtractionStrategy strategy = ExtractionStrategy.forDialog(dialog, type, viewer.parentComponent, annotation != null);
        if(allTranslations) {
            for(int frame=0; frame<3; frame++) {
                dialog.setTranslationFrame(frame);
                for(boolean reverse : new boolean[]{true, false}) {
                    dialog.setConcatenated(reverse);
                    AbstractExtractAction action = buildExtraction(type, regionList, annotation, dialog, strategy);
                    if (action == null) {
                        continue;
                    }
                    List<AnnotatedPluginDocument> actionDocuments = action.getDocuments();
                    for(AnnotatedPluginDocument document : actionDocuments) {
                        // Each result name is tagged with its one-based frame, e.g. frame 0 with
                        // the true flag gets " Frame 1 reverse".
                        document.setName(document.getName() + " Frame " + (frame+1) + (reverse ? " reverse" : ""));
                    }
                    documents.addAll(actionDocuments);
                    problems.addAll(action.getProblems());
                }
            }
        }
        else {
            AbstractExtractAction action = buildExtraction(type, regionList, annotation, dialog, strategy);
            if (action != null) {
                documents.addAll(action.getDocuments());
                problems.addAll(action.getProblems());
            }
        }
        // Called even when every build failed and both lists are empty.
        DocumentUtilities.addGeneratedDocuments(documents, true, problems);
    }

    /**
     * Returns null when the action's documents cannot be loaded, so callers skip that combination
     * rather than failing the whole extraction.
     */
    private AbstractExtractAction buildExtraction(ExtractType type, List<SequenceRegion> regionList, SequenceAnnotation annotation, BaseExtractionDialog dialog, ExtractionStrategy strategy) {
        AbstractExtractAction action;
        try {
            action = AbstractExtractAction.create(viewer, regionList, annotation, dialog, type, strategy);
            action.load();
        } catch (CantLoadDocumentException e) {
            return null;
        }
        return action;
    }

    private static boolean confirmMemoryUsage(ExtractType type, List<SequenceRegion> blockList) {
        long area = ExtractionUtils.totalArea(blockList);
        // For translate the area is divided by 3, three bases per codon; e.g. an area of 3,000,000
        // becomes 1,000,000 and the estimate 2 × 1,000,000 + 1,000,000 = 3,000,000.
        if (type == ExtractType.translate) area /= 3;
        long estimate = area * 2 + 1000000;
        List<RegionGroup> rgBlocks = RegionGroup.groupSegments(blockList);
        // Counts distinct columns across the blocks, which picks the singular or plural wording of
        // the prompt.
        int positions = ExtractionUtils.countPositions(rgBlocks);
        return Utils.promptAboutInsufficientMemory(estimate, type.getName() + " from " + (positions > 1 ? "these sequences" : "this sequence"));
    }

    /**
     * Gets the sequence annotation which the current selection falls within.
     *
     * @param viewer the selected viewer
     * @param selection a SequenceSelection2
     * @return the sequence annotation at the current selection, or null if this does not exist
     */
    private static SequenceAnnotation annotationAt(SequenceViewer2 viewer, SequenceSelection2 selection) {

        int row = selection.getRow();
        int column = selection.getColumn();
        // With a negative row or column no lookup is made and null is returned.
        if (row >= 0 && column >= 0) {
            return viewer.annotationIndex.getGroupAt(row, column).getAnnotation();
        }
        return null;
    }
}
