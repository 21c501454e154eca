/*
 * Runs one extraction over the selected regions or annotations of a sequence view and collects the
 * documents it produces. extractWithFrames either makes one pass through performExtraction or,
 * when the frame option is FrameOptionValue.a, makes six passes (three frames, each forward and
 * reverse). Each pass rewrites the shared ExtractionOptions before it runs and appends its output
 * to the documents and secondaryDocuments lists. performExtraction also records the result type
 * and options that the later getters report. The options object is mutated, so passes must run one
 * after another and the getters are meaningful only after extraction.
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
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.pointligation.LigationStep;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.BaseExtraction;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.CalculationResults;
import com.nordedex.plugins.sequenceviewer.extraction.extractors.Extractor;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class ExtractionRun {

    /**
     * Accumulated across every pass by addResults; ExtractionTask reads both lists only after
     * extractWithFrames has finished.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    private final List<AnnotatedPluginDocument> secondaryDocuments = new ArrayList<AnnotatedPluginDocument>();

    private final SequenceViewerManager sequenceViewer;
    private final ExtractionOptions extractionOptions;
    private final ExtractType extractType;
    private final SelectedRegions selectedRegions;
    private final List<SequenceAnnotationWrapper> annotationWrappers;
    private final Extractor extractor;
    /**
     * Both stay null until a performExtraction call succeeds, and are overwritten by each later
     * pass, so after a six-pass run they hold the last pass's values.
     */
    private ExtractType resultType;
    private Options resultOptions;

    ExtractionRun(SequenceViewerManager sequenceViewer, ExtractionOptions extractionOptions, ExtractType extractType,
                  SelectedRegions selectedRegions, List<SequenceAnnotationWrapper> annotationWrappers) {
        this.sequenceViewer = sequenceViewer;
        this.extractionOptions = extractionOptions;
        this.extractType = extractType;
        this.selectedRegions = selectedRegions;
        this.annotationWrappers = annotationWrappers;
        // The extractor is built once from the options as they are now; later frame passes change
        // only the options object, not this extractor.
        extractor = Extractor.create(extractionOptions, extractType);
    }

    /**
     * Null until an extraction has completed; ExtractionTask then falls back to building
     * point-ligation options itself.
     */
    public Options getOptions() {
        return resultOptions;
    }

    /**
     * Perform the extraction defined by this object.  If all translation frames are chosen, then it will be performed
     * six times, once for each of the three frames, forward and in reverse.
     *
     * @param progress controls progress and cancelation
     * @return {@link LigationStep} of a single extraction, otherwise null
     */
    LigationStep extractWithFrames(ProgressListener progress) {
        // The six-pass branch always ends by returning null, so a LigationStep is returned only
        // from the single-pass branch below.
        if (extractionOptions.getFrameOption() == TranslationOptions.FrameOptionValue.a) {
            // Splits the caller's progress into six equal parts, one begun per pass, so progress
            // reaches its end after frame 3 reverse.
            CompositeProgressListener frameListener = new CompositeProgressListener(progress, 6);
            // One list per output document position: element 0 holds the document name from the
            // first pass, and any further elements hold its amino-acid sequence names in order.
            List<List<String>> originalHeaders = new ArrayList<List<String>>();
            for (int frame = 0; frame < 3; frame++) {
                for (final boolean reverse : new boolean[]{false, true}) {
                    final int finalFrame = frame;
                    // The frame and direction are written into the shared options before each
                    // pass, so the following performExtraction reads them; the frame value is the
                    // entry at index frame in the list returned by a(reverse).
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        @Override
                        public void run() {
                            extractionOptions.setFrameOption(TranslationOptions.FrameOptionValue.a(reverse).get(finalFrame));
                            extractionOptions.setReverse(reverse);
                        }
                    });

                    frameListener.beginSubtask();
                    CalculationResults results = performExtraction(frameListener);
                    // A failed or cancelled pass abandons the remaining frames, but documents
                    // added by earlier passes stay in the lists.
                    if (results == null) {
                        return null;
                    }
                    List<AnnotatedPluginDocument> newDocuments = results.getDocuments();
                    for (int i = 0; i < newDocuments.size(); i++) {
                        AnnotatedPluginDocument newDocument = newDocuments.get(i);

                        String originalHeader;
                        // Only the first pass (frame 0, forward) records base names; later passes
                        // look them up by position i, so every pass must return the same number of
                        // documents in the same order. For example, a first-pass document named
                        // "X" is renamed "X frame 1", and the same position in the frame-index-2
                        // reverse pass becomes "X frame 3 reverse".
                        if (frame == 0 && !reverse) {
                            originalHeader = newDocument.getName();
                            List<String> newList = new ArrayList<String>();
                            newList.add(originalHeader);
                            originalHeaders.add(newList);
                        } else {
                            originalHeader = originalHeaders.get(i).get(0);
                        }
                        String frameDescription = " frame " + (frame + 1) + (reverse ? " reverse" : "");
                        newDocument.setName(originalHeader + frameDescription);

                        // Only exact DefaultSequenceListDocument results have their amino-acid
                        // sequences renamed too, and a list that is a SequenceListOnDisk is left
                        // with its own names.
                        if (DefaultSequenceListDocument.class == newDocument.getDocumentClass()) {
                            List<SequenceDocument> proteinSequences = ((SequenceListDocument) newDocument.getDocumentOrCrash()).getAminoAcidSequences();
                            if (!(proteinSequences instanceof SequenceListOnDisk)) {
                                for (int j = 0; j < proteinSequences.size(); j++) {
                                    SequenceDocument proteinSequence = proteinSequences.get(j);
                                    List<String> originalHeaderAndUsedHeaders = originalHeaders.get(i);

                                    String originalHeaderOfCDS;
                                    if (frame == 0 && !reverse) {
                                        originalHeaderOfCDS = proteinSequence.getName();
                                        originalHeaderAndUsedHeaders.add(originalHeaderOfCDS);
                                    } else {
                                        // Headers list is [parent header, amino acid header 1, amino acid header 2, ...]
                                        originalHeaderOfCDS = originalHeaderAndUsedHeaders.get(j + 1);
                                    }
                                    ((DefaultSequenceDocument) proteinSequence).setName(originalHeaderOfCDS + frameDescription);
                                }
                            }
                        }
                    }
                    // Results from every pass go into the same lists, so six passes over one
                    // region give six documents.
                    addResults(newDocuments, results.getSecondaryDocuments());
                }
            }
        } else {
            CalculationResults results = performExtraction(progress);
            if (results != null) {
                addResults(results.getDocuments(), results.getSecondaryDocuments());
                return results.getLigationStep();
            } else {
                return null;
            }
        }
        return null;
    }

    protected void addResults(List<AnnotatedPluginDocument> newDocuments, List<AnnotatedPluginDocument> newSecondaryDocuments) {
        documents.addAll(newDocuments);
        secondaryDocuments.addAll(newSecondaryDocuments);
    }


    public CalculationResults performExtraction(ProgressListener progress) {
        try {

            // Weights the two steps 1% for calculating what to extract and 99% for building the
            // documents.
            CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 0.01, 0.99);

            compositeProgress.beginSubtask();
            CalculationResults results = BaseExtraction.calculate(sequenceViewer,
                    selectedRegions, annotationWrappers, extractionOptions,
                    extractType, extractor);

            // A null result means there was nothing to extract; no dialog is shown and the caller
            // treats it like a failure.
            if (results == null) {
                return null;
            }

            // The result may report a different type from the one requested; getExtractType
            // prefers this recorded type.
            resultType = results.getExtractType();

            compositeProgress.beginSubtask();
            results.perform(compositeProgress);
            resultOptions = results.getOptions();
            return results;
        } catch (CantLoadDocumentException e) {
            Dialogs.showMessageDialog("Unable to perform extraction.  Reason: " + (e.getMessage() != null ? e.getMessage() : "Can't load document"), "Extraction failed");
            return null;
        } catch (DocumentOperationException.Canceled e) {
            return null;  //user cancelled
        } catch (DocumentOperationException e) {
            Dialogs.showMessageDialog("Unable to perform extraction.  Reason: " + e.getMessage(), "Extraction failed");
            return null;
        }
    }

    List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    List<AnnotatedPluginDocument> getSecondaryDocuments() {
        return secondaryDocuments;
    }

    /**
     * Before any successful extraction this gives the type the run was created with.
     */
    public ExtractType getExtractType() {
        return resultType != null ? resultType : extractType;
    }

    public SelectedRegions getSelectedRegions() {
        return selectedRegions;
    }

    public List<SequenceAnnotationWrapper> getAnnotationWrappers() {
        return annotationWrappers;
    }

    public boolean isLinkingEnabled() {
        return extractionOptions.isLinkingEnabled();
    }

    public boolean isFrameLinkingEnabled() {
        return extractionOptions.isFrameLinkingEnabled();
    }
}
