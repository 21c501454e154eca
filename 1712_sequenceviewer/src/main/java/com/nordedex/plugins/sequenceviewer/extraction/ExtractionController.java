/*
 * Runs one extraction from the viewer from start to finish. It rejects types other than plain
 * extraction on protein data, then works out the selected regions under a progress dialog and
 * drops selected annotations of zero length. It then builds the option data and shows the dialog,
 * or applies the static test overrides instead, and runs an ExtractionTask under progress. The run
 * ends with an empty list when region calculation returns null, when option building returns null,
 * or when the user declines the dialog. The two static fields are shared state read only under
 * tests, and only forcedConcatenation is reset after use.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.BaseExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation.TranslationPanel;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class ExtractionController {

    private SequenceViewerManager viewer;
    private SequenceViewerSelectionController selection;

    public ExtractionController(SequenceViewerManager sequenceViewer, SequenceViewerSelectionController selection) {
        this.viewer = sequenceViewer;
        this.selection = selection;
    }

    /**
     * Returns the documents produced by the extraction task, or an empty list when any early check
     * stops the run.
     */
    public List<AnnotatedPluginDocument> extract(final ExtractType type) {
        // This runs before the regions are calculated, so the consensus preferences are restored
        // before anything reads the selection.
        if(viewer.isDedicatedAnnotationsViewer() && viewer.isAlignment()) {
            viewer.consensus.getPreferences().restorePreferences();
        }
        // Only ExtractType.extract may run when nucleotides are off. The message says "alignment."
        // or "sequence." according to the current view.
        if (type != ExtractType.extract && viewer.isNucleotideOff()) {
            com.nordedex.geneious.publicapi.components.Dialogs.showMessageDialog(
                    type.getName() + " cannot be performed on a protein " + (viewer.isAlignmentView() ? "alignment." : "sequence."),
                    "Invalid Sequence", viewer.getViewComponent(),
                    com.nordedex.geneious.publicapi.components.Dialogs.DialogIcon.INFORMATION
            );
            return Collections.emptyList();
        }
        // Regions are calculated under a cancellable, indeterminate progress dialog. A null result
        // is handled below as a reason to stop.
        SelectedRegions selectedRegions =
                viewer.sequenceLoader.runWithProgress("Calculating regions...", true, new RunnableWithProgress<SelectedRegions>() {
            public SelectedRegions execute(ProgressListener progressListener) {
                progressListener.setIndeterminateProgress();
                return SelectedRegionsFactory.fromRegionsWithSequence(selection.getSelectedRegions(), viewer, progressListener);
            }

            @Override
            public SelectedRegions run(ProgressListener progressListener) {
                return execute(progressListener);
            }
        }
        );
        if (selectedRegions == null) {
            return Collections.emptyList();
        }
        // Annotations whose intervals add up to a length of zero are dropped here, before the
        // option data is built from them.
        final List<SequenceAnnotationWrapper> selectedAnnotations = removeEmptyAnnotations(selection);


        final ExtractionOptionData extractionOptions = buildExtractionOptions(viewer, selectedRegions, selectedAnnotations, type);
        if (extractionOptions == null) {
            return Collections.emptyList();
        }

        BaseExtractionDialog newDialog = BaseExtractionDialog.create(extractionOptions);
        SelectedRegions regionsToUse = selectedRegions;
        List<SequenceAnnotationWrapper> annotationsToUse = selectedAnnotations;

        // Outside tests the user must confirm the dialog. In tests the dialog is never shown, and
        // the static overrides drive it instead.
        if(!TestGeneious.isRunningTest()) {
            if (!newDialog.confirmExtraction()) {
                return Collections.emptyList();
            }
        }
        else { // For unit tests
            // ConcatenateAll ticks the alternate box only when there is more than one region.
            // ConcatenateEach ticks the concatenate box only when more than one annotation is
            // selected. The override is cleared so it affects a single call.
            if(forcedConcatenation != null) {
                newDialog.setConcatenationMethod(forcedConcatenation);
                if(forcedConcatenation == ExtractionOptions.ConcatenationMethod.ConcatenateAll) {
                    if(selectedRegions.getRegions().size() > 1) {
                        newDialog.getAltConcatenateBox().setSelected(true);
                    }
                } else if(forcedConcatenation == ExtractionOptions.ConcatenationMethod.ConcatenateEach) {
                    if(selectedAnnotations.size() > 1) {
                        newDialog.getConcatenateBox().setSelected(true);
                    }
                }
                forcedConcatenation = null;
            }

            // The flag applies only when the dialog is a TranslationPanel. The frame offset is
            // applied before the entire-sequence flag is set, and a DocumentOperationException
            // becomes unchecked here. Unlike forcedConcatenation, this flag is not cleared.
            if(forcedIncludeFlag != null && newDialog instanceof TranslationPanel) {
                TranslationPanel panel = (TranslationPanel)newDialog;
                try {
                    panel.applyFrameOffset();
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
                panel.setEntireSequence(forcedIncludeFlag);
            }
        }

        // When the dialog reports partial, the regions are replaced by the whole sequence and the
        // annotation list is emptied, so the run uses neither the selection nor the annotations.
        if (newDialog.isPartial()) {
            regionsToUse = SelectedRegionsFactory.wholeSequence(viewer);

            annotationsToUse = Collections.emptyList();
        }

        // The run receives the regions and annotations as finally chosen. The task also receives
        // the results service that was picked while the option data was built.
        final ExtractionRun extractionRun = new ExtractionRun(viewer, newDialog, type, regionsToUse, annotationsToUse);
        List<AnnotatedPluginDocument> run = viewer.sequenceLoader.runWithProgress(
                type.getVerb() + "...", true, false, wrapTask(new ExtractionTask(viewer.getDocumentUrns(), extractionRun, extractionOptions.getResultService()), regionsToUse));
        return run;
    }

    /**
     * Static overrides read by extract only when TestGeneious reports a test run.
     */
    public static ExtractionOptions.ConcatenationMethod forcedConcatenation = null;
    public static Boolean forcedIncludeFlag = null;

    /**
     * Returns the task unchanged unless the positions contain -1 and consensus is disabled. In
     * that case the listener is wrapped by the consensus, and an already-cancelled wrapped
     * listener gives an empty list without extracting.
     */
    private RunnableWithProgress<List<AnnotatedPluginDocument>> wrapTask(final ExtractionTask task, SelectedRegions selectedRegions) {
        if (!(selectedRegions.getPositions().contains(-1) && !viewer.consensus.isEnabled())) {
            return task;
        }
        return new RunnableWithProgress<List<AnnotatedPluginDocument>>() {
            public List<AnnotatedPluginDocument> execute(ProgressListener progressListener) {
                ProgressListener wrapped = viewer.consensus.wrapListener(progressListener);
                if (wrapped.isCanceled()) {
                    return Collections.emptyList();
                }
                return task.extractAndAddDocuments(wrapped);

            }

            @Override
            public List<AnnotatedPluginDocument> run(ProgressListener progressListener) {
                return execute(progressListener);
            }
        };
    }

    /**
     * Returns null when there is no results destination, or when building the data throws
     * DocumentOperationException. That checked exception is carried out of the runnable inside a
     * RuntimeException and unwrapped below. Outside tests its message is shown in a dialog.
     */
    private static ExtractionOptionData buildExtractionOptions(
            final SequenceViewerManager sequenceViewer,
            final SelectedRegions selectedRegions,
            final List<SequenceAnnotationWrapper> selectedAnnotations,
            final ExtractType type) {
        try {
            final WritableDatabaseService resultsDestination = ServiceUtilities.getResultsDestination();
            if (resultsDestination == null) {
                return null;
            }

            return sequenceViewer.sequenceLoader.runWithProgress("Constructing options...", false,
                    new RunnableWithProgress<ExtractionOptionData>() {
                public ExtractionOptionData execute(ProgressListener progressListener) {
                    try {
                        return ExtractionOptionData.create(sequenceViewer, selectedRegions, selectedAnnotations, type, resultsDestination);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public ExtractionOptionData run(ProgressListener progressListener) {
                    return execute(progressListener);
                }
            }
            );
        } catch (RuntimeException e) {
            if (e.getCause() instanceof DocumentOperationException) {
                if(!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(e.getCause().getMessage());
                }
                return null;
            }
            // Any runtime exception whose cause is not a DocumentOperationException is passed on
            // to the caller.
            throw e;
        }
    }

    /**
     * Removes entries from the list returned by the selection controller. The loop walks a copy,
     * so removing entries during iteration does not break it.
     */
    private static List<SequenceAnnotationWrapper> removeEmptyAnnotations(SequenceViewerSelectionController selectionController) {
        List<SequenceAnnotationWrapper> result = selectionController.getSelectedAnnotationWrappers();
        List<SequenceAnnotationWrapper> annotationsCopy = new ArrayList<>(result);
        for (SequenceAnnotationWrapper wrapper : annotationsCopy) {
            if (getTotalLength(wrapper.getSequenceAnnotation()) == 0) {
                result.remove(wrapper);
            }
        }
        return result;
    }

    /**
     * Adds up the interval lengths. For example, intervals of length 3 and 0 give 3, and an
     * annotation with no intervals gives 0.
     */
    private static int getTotalLength(SequenceAnnotation annotation) {
        int result = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            result += interval.getLength();
        }
        return result;
    }
}
