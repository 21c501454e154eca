/*
 * Runs one extraction request (manager, options, type, selected regions and annotations) through
 * ExtractionTask and collects the generated and auxiliary documents. The IntervalTransform plan is
 * built once, from the options as they stand at construction. extractAllFrames either runs a
 * single pass, or, for the frame option a, runs six passes (three frames on each strand). Before
 * each of those passes it changes the shared options object on the UI thread, and after the pass
 * it adds frame suffixes to the output names. Callers run extractAllFrames first and then read the
 * accumulated lists through getDocuments and getAuxiliaryDocuments.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.pointligation.PointLigationResult;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractionJob;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.ExtractionTask;
import com.nordedex.plugins.sequenceviewer.extraction.alignment.IntervalTransform;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Runs an extraction for a selection.
 * Generates the documents and collects them, together with any auxiliary documents.
 */
public class ExtractionRun {
    /**
     * This list and the auxiliary one only grow through addResults; nothing here clears them, so
     * documents from every successful pass accumulate.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private final List<AnnotatedPluginDocument> auxiliaryDocuments = new ArrayList<AnnotatedPluginDocument>();
    private final SequenceViewerManager manager;
    private final ExtractionOptions options;
    private final ExtractType type;
    private final SelectedRegions selection;
    private final List<SequenceAnnotationWrapper> annotations;

    /**
     * Derived from options and type in the constructor; later changes to options in all-frames
     * mode do not rebuild it.
     */
    private final IntervalTransform extractionPlan;

    ExtractionRun(SequenceViewerManager manager, ExtractionOptions options, ExtractType type, SelectedRegions selection, List<SequenceAnnotationWrapper> annotations) {
        this.manager = manager;
        this.options = options;
        this.type = type;
        this.selection = selection;
        this.annotations = annotations;
        extractionPlan = IntervalTransform.forType(options, type);
    }

    /**
     * Returns the ligation result only in single-pass mode; the all-frames branch always returns
     * null, even after six successful passes, and either branch returns null on failure or cancel.
     */
    PointLigationResult extractAllFrames(ProgressListener progress) {
        if (options.getFrameOption() == TranslationOptions.FrameOptionValue.a) {
            // Extract once per frame and strand, suffixing the original names with the frame
            CompositeProgressListener composite = new CompositeProgressListener(progress, 6);
            // Indexed by output document position j: element 0 holds the document's first-pass
            // name, and later elements hold its amino-acid sequence names. The list is filled
            // during frame 0 forward and read in the other five passes, so suffixes replace each
            // other instead of stacking. This relies on every pass producing the same documents
            // and sequences in the same order.
            List<List<String>> names = new ArrayList<List<String>>();
            for (int frame=0; frame<3; frame++) {
                for(final boolean complement : new boolean[] {false, true}) {
                    // Copies the loop counter into a final local so the anonymous Runnable can
                    // capture it.
                    final int i = frame;
                    // The options change runs on the UI thread and is waited for, so the extract
                    // call below already sees the new frame and strand.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            options.setFrameOption(TranslationOptions.FrameOptionValue.a(complement).get(i));
                            options.setReverseStrand(complement);
                        }
                    });
                    composite.beginSubtask();
                    ExtractionJob result = extract(composite);
                    // A failed or cancelled pass stops the loop, but documents from earlier passes
                    // stay in the lists.
                    if(result == null) {
                        return null;
                    }

                    List<AnnotatedPluginDocument> docs = result.getDocuments();
                    for(int j = 0; j < docs.size(); j++) {
                        AnnotatedPluginDocument document = docs.get(j);
                        String name;
                        if(frame == 0 && !complement) {
                            name = document.getName();
                            List<String> docNames = new ArrayList<String>();
                            docNames.add(name);
                            names.add(docNames);
                        }
                        else {
                            name = names.get(j).get(0);
                        }
                        // For example, frame index 1 with complement true gives " frame 2
                        // reverse", and frame index 0 forward gives " frame 1".
                        String suffix = " frame " + (frame+1) + (complement ? " reverse" : "");
                        document.setName(name + suffix);

                        // Only documents whose class is exactly DefaultSequenceListDocument have
                        // their inner sequences renamed.
                        if(DefaultSequenceListDocument.class == document.getDocumentClass()) {
                            SequenceListDocument seqList = (SequenceListDocument) document.getDocumentOrCrash();
                            List<? extends SequenceDocument> extractedSequences = seqList.getAminoAcidSequences();
                            // Sequence lists held on disk are skipped, so their sequences keep
                            // their names without a frame suffix.
                            if(!(extractedSequences instanceof SequenceListOnDisk)) {
                                for (int i1 = 0; i1 < extractedSequences.size(); i1++) {
                                    SequenceDocument sequence = extractedSequences.get(i1);
                                    List<String> docNames = names.get(j);
                                    if (frame == 0 && !complement) {
                                        name = sequence.getName();
                                        docNames.add(name);
                                    } else {
                                        // The offset of 1 skips element 0, which holds the
                                        // document name rather than a sequence name.
                                        name = docNames.get(i1 + 1);
                                    }

                                    ((DefaultSequenceDocument) sequence).setName(name + suffix);
                                }
                            }
                        }
                    }
                    addResults(docs, result.getAuxiliaryDocuments());
                }
            }
            return null;
        }
        else {
            // Single pass; the options are used exactly as the caller left them.
            ExtractionJob result = extract(progress);
            if(result != null) {
                addResults(result.getDocuments(), result.getAuxiliaryDocuments());
                return result.getLigationResult();
            }
            return null;
        }
    }

    protected void addResults(List<AnnotatedPluginDocument> list, List<AnnotatedPluginDocument> list1) {
        documents.addAll(list);
        auxiliaryDocuments.addAll(list1);
    }

    public ExtractionJob extract(ProgressListener progress) {
        try {
            // Weights the progress at 1% for building the task and 99% for running it.
            CompositeProgressListener composite = new CompositeProgressListener(progress, new double[]{0.01, 0.99});

            composite.beginSubtask();
            ExtractionJob task = ExtractionTask.createExtraction(manager, selection, annotations, options, type, extractionPlan);
            // A null task ends the run quietly with no dialog, the same result as a cancel.
            if(task == null) {
                return null;
            }

            composite.beginSubtask();
            task.execute(composite);
            return task;
        }
        catch (CantLoadDocumentException e) {
            Dialogs.showMessageDialog("Unable to perform extraction.  Reason: " + (e.getMessage() == null ? "Can't load document" : e.getMessage()), "Extraction failed");
            return null;
        }
        catch (DocumentOperationException.Canceled e) {
            return null;
        }
        catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Unable to perform extraction.  Reason: " + e.getMessage(), "Extraction failed");
            return null;
        }
    }

    /**
     * Returns the live list rather than a copy, so later passes or addResults calls show up in it.
     */
    List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    List<AnnotatedPluginDocument> getAuxiliaryDocuments() {
        return auxiliaryDocuments;
    }

    public ExtractType getType() {
        return type;
    }

    public SelectedRegions getSelection() {
        return selection;
    }

    public List<SequenceAnnotationWrapper> getAnnotations() {
        return annotations;
    }

    /**
     * Reports the selection-only setting of the options.
     */
    public boolean isOptionsFlagSet() {
        return options.isSelectionOnly();
    }
}
