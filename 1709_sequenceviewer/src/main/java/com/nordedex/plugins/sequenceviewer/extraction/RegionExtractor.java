/*
 * Runs one extraction-type action on the viewer's current selection and returns the resulting
 * documents. extract works in a fixed order. It restores preferences if a translated view has
 * unsaved changes and rejects non-extract types on protein data. It then computes selected regions
 * under a cancellable progress, drops zero-length annotations and builds the option data. Next it
 * shows the dialog (or applies the public static test settings under tests) and runs an
 * ExtractionTask. A null from region calculation or option building, or a cancelled dialog, yields
 * an empty list. For selections that include index -1 when no local documents are held, a progress
 * wrapper checks for cancellation before the task starts.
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
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionDialog;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.extractionoptiondata.ExtractionOptionData;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.options.OptionsDialog;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.RegionCalculator;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;
import com.nordedex.plugins.sequenceviewer.selection.SelectionModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class RegionExtractor {

    /**
     * Viewer and selection are fixed at construction; each extract call reads the current
     * selection range and wrappers from them.
     */
    private SequenceViewerManager viewer;
    private SelectionModel selection;

    public RegionExtractor(SequenceViewerManager viewer, SelectionModel selection) {
        this.viewer = viewer;
        this.selection = selection;
    }

    /**
     * Returns the extracted documents, or an empty list when the type is refused or the user
     * cancels at any prompt. The result of the final progress run is returned directly.
     */
    public List<AnnotatedPluginDocument> extract(ExtractType type) {
        // Clean up the viewer
        if(viewer.isTranslated() && viewer.hasUnsavedChanges()) {
            viewer.settings.getPreferences().restorePreferences();
        }

        if(type != ExtractType.extract && viewer.isProtein()) {
            Dialogs.showMessageDialog(type.getName() + " cannot be performed on a protein " + (viewer.isAlignment()
                    ? "alignment." : "sequence."), "Invalid Sequence", viewer.getParentWindow(),
                    Dialogs.DialogIcon.INFORMATION);
            return Collections.emptyList();
        }

        // Calculate selected regions in each document
        SelectedRegions regions = viewer.progressHandler.runWithProgress("Calculating regions...",
                true, new RunnableWithProgress<SelectedRegions>() {
                    @Override
                    public SelectedRegions run(ProgressListener progressListener) {
                        progressListener.setIndeterminateProgress();
                        return RegionCalculator.calculateRegions(selection.getSelectionRange(), viewer,
                                progressListener);
                    }
                });
        if(regions == null) {
            // User cancelled
            return Collections.emptyList();
        }

        // Remove empty annotations from the selection
        List<SequenceAnnotationWrapper> wrappers = removeEmptyAnnotations(selection);

        // Build Options
        ExtractionOptionData optionData = buildExtractionOptions(viewer, regions, wrappers, type);
        if(optionData == null) {
            // User cancelled
            return Collections.emptyList();
        }
        ExtractionDialog dialog =
                ExtractionDialog.create(optionData);
        if(!TestGeneious.isRunningTest()) {
            // Show dialog to get user parameters
            if(!dialog.showDialog()) {
                // User cancelled
                return Collections.emptyList();
            }
        } else {
            // Under tests no dialog is shown, and the public static fields supply the choices
            // instead. concatenationMethod is reset after use so it applies to one extraction
            // only. testBooleanOption and testDialogOption stay set until the caller clears them.
            if(testBooleanOption != null) {
                dialog.setBooleanOption(testBooleanOption);
            }
            if(concatenationMethod != null) {
                dialog.setConcatenationMethod(concatenationMethod);
                // The concatenate boxes are ticked only when the choice has an effect:
                // ConcatenateAll needs more than one span, and ConcatenateEach needs more than one
                // annotation.
                if(concatenationMethod == ExtractionOptions.ConcatenationMethod.ConcatenateAll && regions.getSpans().size() > 1) {
                    dialog.getConcatenateAllBox().setSelected(true);
                } else if(concatenationMethod == ExtractionOptions.ConcatenationMethod.ConcatenateEach && wrappers.size() > 1) {
                    dialog.getConcatenateEachBox().setSelected(true);
                }
                concatenationMethod = null;
            }
            // prepareOptions must run before setDialogOption; its checked exception is rethrown as
            // a RuntimeException.
            if(testDialogOption != null && dialog instanceof OptionsDialog) {
                OptionsDialog optionDialog = (OptionsDialog) dialog;
                try {
                    optionDialog.prepareOptions();
                } catch (DocumentOperationException e) {
                    throw new RuntimeException(e);
                }
                optionDialog.setDialogOption(testDialogOption);
            }
        }


        // Direct extraction ignores the computed selection: it recalculates every region of the
        // viewer and passes no annotation wrappers.
        SelectedRegions finalRegions = dialog.isDirectExtraction() ? RegionCalculator.calculateAllRegions(viewer) :
                regions;
        List<SequenceAnnotationWrapper> finalWrappers = dialog.isDirectExtraction() ? Collections.emptyList() : wrappers;
        ExtractionContext context = new ExtractionContext(viewer, dialog, type, finalRegions, finalWrappers);
        RunnableWithProgress<List<AnnotatedPluginDocument>> task = wrapForCancellation(
                new ExtractionTask(viewer.getSelectedDocuments(), context, optionData.getOptions()), finalRegions);

        // Runs the task under a cancellable progress labelled with the type's verb and returns its
        // list.
        return viewer.progressHandler.runWithProgress(type.getVerb() + "...", true, false, task);
    }

    /**
     * Public mutable settings that extract reads only when running under tests.
     */
    public static ExtractionOptions.ConcatenationMethod concatenationMethod = null;
    public static Boolean testDialogOption = null;
    public static Boolean testBooleanOption = null;

    /**
     * When the regions include index -1 and the viewer's settings hold no local documents, the
     * task runs behind settings.wrapProgress. In that case it returns an empty list if the wrapped
     * listener is already cancelled. Otherwise the task is returned unchanged.
     */
    private RunnableWithProgress<List<AnnotatedPluginDocument>> wrapForCancellation(final ExtractionTask task,
                                                                                    SelectedRegions finalRegions) {
        if(finalRegions.getSelectionIndices().contains(-1) && !viewer.settings.hasLocalDocuments()) {
            return new RunnableWithProgress<List<AnnotatedPluginDocument>>() {
                @Override
                public List<AnnotatedPluginDocument> run(ProgressListener progressListener) {
                    ProgressListener wrappedListener = viewer.settings.wrapProgress(progressListener);
                    // Check if we cancelled while getting remote sequence
                    if(wrappedListener.isCanceled()) {
                        return Collections.emptyList();
                    }
                    return task.execute(wrappedListener);
                }
            };
        }
        return task;
    }

    /**
     * Asks for the results destination first (null means cancelled), then builds the option data
     * under progress. The checked DocumentOperationException cannot leave
     * RunnableWithProgress.run, so it is wrapped in a RuntimeException. The outer catch unwraps
     * it, shows its message outside tests and returns null. Any other RuntimeException propagates.
     */
    private static ExtractionOptionData buildExtractionOptions(final SequenceViewerManager viewer,
                                                               final SelectedRegions regions,
                                                               final List<SequenceAnnotationWrapper> wrappers,
                                                               final ExtractType type) {
        try {
            final WritableDatabaseService destination = ServiceUtilities.getResultsDestination();
            if(destination == null) {
                // User cancelled.
                return null;
            }
            return viewer.progressHandler.runWithProgress("Constructing options...", false,
                    new RunnableWithProgress<ExtractionOptionData>() {
                @Override
                public ExtractionOptionData run(ProgressListener progressListener) {
                    try {
                        return ExtractionOptionData.create(viewer, regions, wrappers, type, destination);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (RuntimeException e) {
            if(e.getCause() instanceof DocumentOperationException){
                if(!TestGeneious.isRunningTest()) {
                    Dialogs.showMessageDialog(e.getCause().getMessage());
                }
                return null;
            } else {
                throw e;
            }
        }
    }

    /**
     * Removes wrappers whose annotation intervals have a total length of zero from the list
     * returned by selection.getWrappers, and returns that list. Iterating over a copy avoids
     * modifying the list while looping over it.
     */
    private static List<SequenceAnnotationWrapper> removeEmptyAnnotations(SelectionModel selection) {
        List<SequenceAnnotationWrapper> wrappers = selection.getWrappers();
        for (SequenceAnnotationWrapper wrapper : new ArrayList<>(wrappers)) {
            if(totalIntervalLength(wrapper.getSequenceAnnotation()) == 0) {
                wrappers.remove(wrapper);
            }
        }
        return wrappers;
    }

    /**
     * Sums the interval lengths; an annotation with no intervals counts as 0 and so is removed.
     */
    private static int totalIntervalLength(SequenceAnnotation annotation) {
        int count = 0;
        for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
            count += interval.getLength();
        }
        return count;
    }
}
