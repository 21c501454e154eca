/*
 * Runs one extraction request against the viewer's current selection, as a chain of steps that
 * each return an empty list when they yield null, so later steps only run with complete inputs.
 * Any type other than plain extract is refused on protein data. For the rest, the selected regions
 * are computed under progress and zero-length selected annotations are dropped. Option data is
 * then built for the results destination, and a dialog is shown, or preset from the static test
 * fields during tests. Finally an ExtractionJob and DocumentExtractor run under progress,
 * sometimes after a consensus calculation.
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
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translate.TranslationExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsBuilder;
import com.nordedex.plugins.sequenceviewer.selection.SelectionState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Controller that handles the extraction of data based on the selection on the sequence/alignment viewer.
 */
public class ExtractionController {

    /**
     * Supplies the documents, consensus state, protein and alignment flags, and the progress
     * runner used by each long-running step.
     */
    private SequenceViewerManager viewer;
    /**
     * Read afresh on every performExtraction call, so the ranges and annotations used are those
     * selected at call time.
     */
    private SelectionState selection;

    public ExtractionController(SequenceViewerManager viewer, SelectionState selection) {
        this.viewer = viewer;
        this.selection = selection;
    }

    /**
     * Returns the extractor's documents, or an empty list in several cases: the type is refused
     * for protein, region calculation returns null, no destination or options can be built, or the
     * dialog is declined.
     */
    public List<AnnotatedPluginDocument> performExtraction(final ExtractType type) {
        // Only done when a consensus exists and is shown, so the extraction sees its current
        // options.
        if (viewer.hasConsensus() && viewer.isConsensusShown()) {
            //force a reload of the preferences to make sure we are using the latest ones
            viewer.consensus.getOptions().restorePreferences();
        }

        // Only ExtractType.extract is allowed on protein data; the message names an alignment or a
        // sequence depending on the viewer.
        if (type != ExtractType.extract && viewer.isProtein()) {
            Dialogs.showMessageDialog(type.getName() + " cannot be performed on a protein " +
                    (viewer.isAlignment() ? "alignment." : "sequence."), "Invalid Sequence", viewer.getComponent(), Dialogs.DialogIcon.INFORMATION);
            return Collections.emptyList();
        }

        // A null result from this progress run is treated as an abort below.
        final SelectedRegions regions = viewer.progressRunner.runWithProgress("Calculating regions...",
                true, new RunnableWithProgress<SelectedRegions>() {
                    @Override
                    public SelectedRegions run(ProgressListener listener) {
                        listener.setIndeterminateProgress();
                        return SelectedRegionsBuilder.buildRegions(selection.getSelectedRanges(), viewer, listener);
                    }
                }
        );

        if (regions == null) {
            return Collections.emptyList();
        }

        // Annotations whose intervals total zero length never reach the option data, the dialog or
        // the job.
        List<SequenceAnnotationWrapper> wrappers = filterEmptyAnnotations(selection);

        final ExtractionOptionData data = buildExtractionOptions(viewer, regions, wrappers, type);

        if (data == null) {
            return Collections.emptyList();
        }

        final ExtractionDialog dialog = prepareDialog(viewer, regions, wrappers, data, type);

        if (dialog == null) {
            return Collections.emptyList();
        }

        // Choosing the whole sequence in the dialog replaces the selected regions and empties the
        // annotation list, so the job ignores the selection entirely.
        SelectedRegions newRegions = dialog.usesWholeSequence() ? SelectedRegionsBuilder.wholeSequenceRegions(viewer) : regions;
        List<SequenceAnnotationWrapper> newWrappers = dialog.usesWholeSequence() ? Collections.<SequenceAnnotationWrapper>emptyList() : wrappers;

        final ExtractionJob job = new ExtractionJob(viewer, dialog, type, newRegions, newWrappers);
        final DocumentExtractor extractor = new DocumentExtractor(viewer.getDocuments(), job, data.getResultService());
        RunnableWithProgress<List<AnnotatedPluginDocument>> progress = wrapWithCircularProgress(extractor, newRegions);
        return viewer.progressRunner.runWithProgress(type.getVerb() + "...", true, false, progress);
    }

    /**
     * Returns the extractor unchanged when no region position is -1 or the consensus is already
     * calculated. Otherwise it wraps the extractor so the consensus is calculated first and
     * extraction then runs on the listener that calculate returns.
     */
    private RunnableWithProgress<List<AnnotatedPluginDocument>> wrapWithCircularProgress(final DocumentExtractor extractor, SelectedRegions newRegions) {
        if (!newRegions.getPositions().contains(-1) || viewer.consensus.isCalculated()) {
            return extractor;
        }
        return new RunnableWithProgress<List<AnnotatedPluginDocument>>() {

            @Override
            public List<AnnotatedPluginDocument> run(ProgressListener listener) {
                ProgressListener origSubProgress = viewer.consensus.calculate(listener);
                // Cancelling during the consensus calculation ends the run with no documents
                // instead of extracting.
                if(origSubProgress.isCanceled()) {
                    return Collections.emptyList();
                }
                return extractor.run(origSubProgress);
            }
        };
    }

    /**
     * Test-only overrides, read by prepareDialog only while TestGeneious reports a running test;
     * testConcatenationMethod is cleared after one use, the other two persist until reassigned.
     */
    public static ExtractionOptions.ConcatenationMethod testConcatenationMethod = null;
    public static Boolean testTranslateFlag = null;
    public static Boolean testForceAnswer = null;

    /**
     * Outside tests this shows the dialog and returns null if the user does not confirm. In tests
     * no dialog is shown; any overrides are applied instead and the dialog is always returned.
     */
    private static ExtractionDialog prepareDialog(SequenceViewerManager viewer, SelectedRegions regions, List<SequenceAnnotationWrapper> wrappers, ExtractionOptionData data, ExtractType type) {
        ExtractionDialog dialog = ExtractionDialog.create(data);

        if(!TestGeneious.isRunningTest()) {
            if (!dialog.confirm()) {
                return null;
            }
        } else {
            if(testForceAnswer != null) {
                dialog.setAnswer(testForceAnswer);
            }
            if (testConcatenationMethod != null) {
                dialog.setConcatenationMethod(testConcatenationMethod);
                // The concatenate checkboxes are ticked only when there is something to
                // concatenate: more than one region for ConcatenateAll, more than one annotation
                // for ConcatenateEach.
                if(testConcatenationMethod == ExtractionOptions.ConcatenationMethod.ConcatenateAll && regions.getRegions().size() > 1) {
                    dialog.concatenateAll().setSelected(true);
                } else if(testConcatenationMethod == ExtractionOptions.ConcatenationMethod.ConcatenateEach && wrappers.size() > 1) {
                    dialog.concatenateEach().setSelected(true);
                }
                testConcatenationMethod = null; // only use it once
            }
            if (null != testTranslateFlag && dialog instanceof TranslationExtractionDialog) {
                TranslationExtractionDialog translationDialog = (TranslationExtractionDialog) dialog;
                // The translation dialog is prepared before its flag is set; the checked exception
                // is rethrown unchecked because this method declares none.
                try {
                    translationDialog.prepare();
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
                translationDialog.setTranslateFlag(testTranslateFlag);
            }
        }
        return dialog;
    }

    /**
     * Returns null when no results destination is available or when option creation throws
     * DocumentOperationException. In that case the message is shown outside tests, and any other
     * runtime exception propagates.
     */
    private static ExtractionOptionData buildExtractionOptions(final SequenceViewerManager viewer, final SelectedRegions regions, final List<SequenceAnnotationWrapper> wrappers,
                                                     final ExtractType type) {
        try {
            final WritableDatabaseService destination = ServiceUtilities.getResultsDestination();
            if(destination == null) {
                return null;
            }
            return viewer.progressRunner.runWithProgress("Constructing options...", false, new RunnableWithProgress<ExtractionOptionData>() {
                @Override
                public ExtractionOptionData run(ProgressListener listener) {
                    try {
                        return ExtractionOptionData.create(viewer, regions, wrappers, type, destination);
                    } catch (DocumentOperationException e) {
                        // The checked exception is tunnelled out of the RunnableWithProgress
                        // inside a RuntimeException, and the outer catch recognises it by its
                        // cause.
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (RuntimeException ex) {
            if(ex.getCause() instanceof DocumentOperationException) {
                if (!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(ex.getCause().getMessage());
                }
                return null;
            }
            throw ex;
        }
    }

    /**
     * @return The list of selected {@link com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper}s with any empty length annotations removed
     */
    private static List<SequenceAnnotationWrapper> filterEmptyAnnotations(SelectionState state) {
        // The list returned by getSelectedAnnotations is modified directly; iterating over a copy
        // lets entries be removed without a ConcurrentModificationException.
        List<SequenceAnnotationWrapper> wrappers = state.getSelectedAnnotations();
        for(SequenceAnnotationWrapper wrapper : new ArrayList<SequenceAnnotationWrapper>(wrappers)) {
            if(totalIntervalLength(wrapper.getSequenceAnnotation()) == 0) {
                wrappers.remove(wrapper);
            }
        }
        return wrappers;
    }

    /**
     * Intervals of lengths 3 and 0 total 3, so that annotation is kept; an annotation with no
     * intervals totals 0 and is filtered out.
     */
    private static int totalIntervalLength(SequenceAnnotation annotation) {
        int length = 0;
        for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
            length += interval.getLength();
        }
        return length;
    }

}
