/*
 * Carries an extraction from the viewer's current selection through to new documents. extract
 * refuses non-extract operations on proteins, computes the selected regions and the options in
 * progress tasks, and shows the extraction dialog. It then runs an ExtractionRunnable through the
 * viewer's progress runner, first saving unsaved edits when the regions require it. Every early
 * exit returns an empty list. Two public static fields let tests preset dialog choices, and they
 * are read only while TestGeneious reports a test run.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.plugins.sequenceviewer.SequenceViewer2;
import com.nordedex.plugins.sequenceviewer.selection.Selection;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationGroup;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionDialogSettings;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegionsFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.PointLigationOptionsDialog;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionOptions;

public class Extractor {

    private SequenceViewer2 viewer;
    private Selection selection;

    public Extractor(SequenceViewer2 viewer, Selection selection) {
        this.viewer = viewer;
        this.selection = selection;
    }

    public List<AnnotatedPluginDocument> extract(final ExtractType extractType) {
        if (viewer.isEditingEnabled() && viewer.hasUnappliedOptions()) {
            viewer.editor.getOptions().restorePreferences();
        }
        // Only plain extraction is allowed on protein data; reverse complement and translate are
        // refused with a message naming either an alignment or a sequence.
        if(extractType != ExtractType.extract && viewer.isProtein()) {
            Dialogs.showMessageDialog(extractType.getName() + " cannot be performed on a protein " + (viewer.isAlignment() ? "alignment." : "sequence."), "Invalid Sequence",
                    viewer.getComponent(), Dialogs.DialogIcon.INFORMATION);
            return Collections.emptyList();
        }
        SelectedRegions selectedRegions = viewer.progressRunner.runWithProgress("Calculating regions...", true, new RunnableWithProgress<SelectedRegions>() {
            public SelectedRegions calculateRegions(ProgressListener progressListener) {
                progressListener.setIndeterminateProgress();
                return SelectedRegionsFactory.create(selection.getSelectedRanges(), viewer, progressListener);
            }

            @Override
            public Object run(ProgressListener progressListener) {
                return calculateRegions(progressListener);
            }
        });
        // A null result from the region calculation ends the extraction quietly with an empty
        // list.
        if(selectedRegions == null) {
            return Collections.emptyList();
        }

        // Annotations whose intervals add up to zero length are dropped before the options are
        // built.
        List<AnnotationGroup> annotations = getNonEmptyAnnotations(selection);
        final ExtractionOptions options = createOptions(viewer, selectedRegions, annotations, extractType);
        // createOptions returns null when there is no results destination or when building the
        // options failed with a reported error.
        if(options == null) {
            return Collections.emptyList();
        }

        ExtractionDialog dialog = ExtractionDialog.create(options);

        // In tests, a preset concatenation method is applied once and then cleared. The matching
        // checkbox is ticked only when there is more than one region (for concatenate-all) or more
        // than one annotation (for concatenate-each). A preset answer is applied to a
        // point-ligation dialog only after prepareOptions has run.
        if(TestGeneious.isRunningTest()) {
            if(concatenationMethod != null) {
                dialog.setConcatenationMethod(concatenationMethod);
                if(concatenationMethod == ExtractionDialogSettings.ConcatenationMethod.ConcatenateAll && selectedRegions.getRegions().size() > 1) {
                    dialog.getConcatenateAllCheckBox().setSelected(true);
                }
                else if (concatenationMethod == ExtractionDialogSettings.ConcatenationMethod.ConcatenateEach && annotations.size() > 1) {
                    dialog.getConcatenateEachCheckBox().setSelected(true);
                }
                concatenationMethod = null;
            }
            if(overrideDialogAnswer != null && dialog instanceof PointLigationOptionsDialog) {
                PointLigationOptionsDialog pointLigationOptionsDialog = (PointLigationOptionsDialog) dialog;
                try {
                    pointLigationOptionsDialog.prepareOptions();
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
                pointLigationOptionsDialog.setAnswer(overrideDialogAnswer);
            }
        }

        // In tests the dialog is never shown; otherwise cancelling it returns an empty list.
        if (!TestGeneious.isRunningTest() && !dialog.showDialog()) {
            return Collections.emptyList();
        }

        // Choosing whole sequences replaces the selected regions with whole-sequence regions and
        // drops the annotations, so the extraction ignores the selection.
        SelectedRegions regionsForOutput = dialog.isExtractWholeSequences() ? SelectedRegionsFactory.createForWholeSequences(viewer) : selectedRegions;
        List<AnnotationGroup> annotationOutputs = dialog.isExtractWholeSequences() ? Collections.<AnnotationGroup>emptyList() : annotations;
        Extraction extraction = new Extraction(viewer, dialog, extractType, regionsForOutput, annotationOutputs);

        ExtractionRunnable extractRunnable = new ExtractionRunnable(
                viewer.getDocumentUrns(), extraction, options.getResultsDestination());

        RunnableWithProgress<List<AnnotatedPluginDocument>> runnable = wrapWithLinking(extractRunnable, regionsForOutput);
        // The runner's result is returned as is, including the null that ExtractionRunnable gives
        // when no documents were added.
        return viewer.progressRunner.runWithProgress(extractType.getVerb() + "...", true, false, runnable);
    }

    /**
     * These static fields are shared by every Extractor. concatenationMethod is cleared after each
     * use, but overrideDialogAnswer stays set until changed.
     */
    public static ExtractionDialogSettings.ConcatenationMethod concatenationMethod = null;
    public static Boolean overrideDialogAnswer = null;

    private RunnableWithProgress<List<AnnotatedPluginDocument>> wrapWithLinking(final ExtractionRunnable runnable, SelectedRegions selectedRegions) {
        if(selectedRegions.getSequenceIndices().contains(-1) && !viewer.editor.isSaved()) {
            // Unsaved edits are dealt with before extracting; a cancel there stops the extraction.
            return new RunnableWithProgress<List<AnnotatedPluginDocument>>() {
                public List<AnnotatedPluginDocument> runWithListener(ProgressListener progressListener) {
                    // The listener returned by saveChanges replaces the caller's, so the cancel
                    // check and the extraction's progress both go through it.
                    progressListener = viewer.editor.saveChanges(progressListener);
                    if(progressListener.isCanceled()) {
                        return Collections.emptyList();
                    }
                    return runnable.execute(progressListener);
                }

                @Override
                public Object run(ProgressListener progressListener) {
                    return runWithListener(progressListener);
                }
            };
        }
        else {
            return runnable;
        }
    }

    /**
     * Inside the task, a DocumentOperationException is wrapped in a RuntimeException so it can
     * leave run; it is unwrapped here and its message is shown, except in tests. Any other
     * RuntimeException is rethrown, and both the handled error and a missing results destination
     * end in null.
     */
    private static ExtractionOptions createOptions(final SequenceViewer2 viewer, final SelectedRegions regions, final List<AnnotationGroup> annotations, final ExtractType extractType) {
        try {
            return viewer.progressRunner.runWithProgress("Constructing options...", false, new RunnableWithProgress<ExtractionOptions>() {
                public ExtractionOptions buildOptions(ProgressListener progressListener) {
                    try {
                        final WritableDatabaseService resultsDestination = ServiceUtilities.getResultsDestination();
                        if(resultsDestination == null) {
                            return null;
                        }
                        return ExtractionOptions.create(viewer, regions, annotations, extractType, resultsDestination);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public Object run(ProgressListener progressListener) {
                    return buildOptions(progressListener);
                }
            });
        }
        catch (RuntimeException e) {
            if(e.getCause() instanceof DocumentOperationException) {
                if(!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(e.getCause().getMessage());
                }
            }
            else {
                throw e;
            }
        }
        return null;
    }

    /**
     * The loop iterates over a copy so that removing items from the returned list does not disturb
     * the iteration.
     */
    private static List<AnnotationGroup> getNonEmptyAnnotations(Selection selection) {
        List<AnnotationGroup> annotations = selection.getSelectedAnnotations();
        for (AnnotationGroup annotation : new ArrayList<AnnotationGroup>(annotations)) {
            if(totalLength(annotation.getAnnotation()) == 0) {
                annotations.remove(annotation);
            }
        }
        return annotations;
    }

    /**
     * Sums the lengths of the intervals. For example, intervals of length 5 and 0 total 5, so the
     * annotation is kept, while an annotation with no intervals totals 0 and is dropped.
     */
    private static int totalLength(SequenceAnnotation annotation) {
        int sumTotal = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            sumTotal += interval.getLength();
        }
        return sumTotal;
    }


}
