/*
 * Turns a sequence viewer's selection into new documents. Each extraction run creates an
 * AbstractExtractionBuilder and builds it, then appends the builder's results and skipped
 * documents to two lists that the caller reads after generateFrames. The IntervalTransform is
 * computed once in the constructor, and every run reuses it. When the frame option is ALL_SIX, the
 * shared ExtractionOptions is mutated before each of six runs. Each run's results are renamed with
 * a frame suffix, based on the names recorded during the first run.
 */
package com.nordedex.plugins.sequenceviewer.extraction;

import com.nordedex.geneious.common.TranslationOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.selectedregions.SelectedRegions;

import java.util.ArrayList;
import java.util.List;

import unnamed.AbstractExtractionBuilder;
import unnamed.IntervalTransform;

public class DocumentGenerator {
    /**
     * Accumulates across every run of generateFrames; these are the documents handed back as the
     * generated output.
     */
    private final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
    /**
     * Skipped documents reported by each builder, kept apart so the caller can pass them on
     * separately.
     */
    private final List<AnnotatedPluginDocument> extraDocuments = new ArrayList<AnnotatedPluginDocument>();
    private final SequenceViewerController sequenceViewer;
    private final ExtractionOptions options;
    private final ExtractType extractType;
    private final SelectedRegions selectedRegions;
    private final SequenceAnnotation annotation;
    private final IntervalTransform extractionParameters;

    DocumentGenerator(
            SequenceViewerController sequenceViewer,
            ExtractionOptions options,
            ExtractType extractType,
            SelectedRegions selectedRegions,
            SequenceAnnotation annotation)
    {
        this.sequenceViewer = sequenceViewer;
        this.options = options;
        this.extractType = extractType;
        this.selectedRegions = selectedRegions;
        this.annotation = annotation;
        // Computed before generateFrames mutates the options, so it reflects the frame settings
        // the dialog started with.
        this.extractionParameters = IntervalTransform.create(options, extractType, findSingleSequenceIndex());
    }

    /**
     * Returns the viewer's gap offset only when exactly one sequence is shown and sequence 0 wraps
     * around; otherwise -1.
     */
    private int findSingleSequenceIndex() {
        if(sequenceViewer.getSequenceCount() == 1 && sequenceViewer.hasWrapAround(0)) {
            return sequenceViewer.getGapOffset();
        }
        return -1;
    }

    void generateFrames() {
        // ALL_SIX is read once here because the loop below overwrites the frame option on the same
        // options object.
        boolean doAllSix = options.getFrameOption() == TranslationOptions.FrameOptionValue.ALL_SIX;
        if(doAllSix) {
            List<List<String>> frameNames = new ArrayList<List<String>>();
            for(int i = 0; i < 3; i++) {
                // Forward runs before reverse for each frame, so the very first run (frame 1,
                // forward) records the base names that all later runs reuse.
                for(boolean translateRC : new boolean[]{false, true}) {
                    // After the loops finish, the options are left at frame 3 reverse, the last
                    // combination run.
                    options.setFrameOption(TranslationOptions.FrameOptionValue.getFramesInDirection(translateRC).get(i));
                    options.setTranslating(translateRC);
                    AbstractExtractionBuilder builder = runExtraction();
                    List<AnnotatedPluginDocument> results = builder.getResults();
                    // Relies on every run returning its documents in the same count and order as
                    // the first, because names are looked up by docIndex in frameNames.
                    for(int docIndex=0; docIndex<results.size(); docIndex++) {
                        AnnotatedPluginDocument sequence = results.get(docIndex);
                        String nucleotideName;
                        // The first run's names are taken before renaming, so later runs get the
                        // plain name rather than an already suffixed one.
                        if(i == 0 && !translateRC) {
                            nucleotideName = sequence.getName();
                            List<String> docNames = new ArrayList<String>();
                            docNames.add(nucleotideName);
                            frameNames.add(docNames);
                        }
                        else {
                            nucleotideName = frameNames.get(docIndex).get(0);
                        }

                        // For example, i = 2 with translateRC true turns "Seq1" into "Seq1 frame 3
                        // reverse".
                        String frameSuffix = " frame " + (i + 1) + (translateRC ? " reverse" : "");
                        sequence.setName(nucleotideName + frameSuffix);
                        // For a sequence list, each amino acid member is renamed the same way; its
                        // original names are stored after the list name in the same frameNames
                        // entry, hence aaIndex + 1.
                        if(DefaultSequenceListDocument.class == sequence.getDocumentClass()) {
                            SequenceListDocument sequenceList = (SequenceListDocument)sequence.getDocumentOrCrash();
                            for(int aaIndex = 0; aaIndex < sequenceList.getAminoAcidSequences().size(); aaIndex++) {
                                SequenceDocument aminoAcid = (SequenceDocument)sequenceList.getAminoAcidSequences().get(aaIndex);
                                String aaName;
                                if(i == 0 && !translateRC) {
                                    aaName = aminoAcid.getName();
                                    frameNames.get(docIndex).add(aaName);
                                }
                                else {
                                    aaName = frameNames.get(docIndex).get(aaIndex + 1);
                                }
                                ((DefaultSequenceDocument)aminoAcid).setName(aaName + frameSuffix);
                            }
                        }
                    }
                    addResults(results, builder.getSkippedDocuments());
                }
            }
        }
        else {
            AbstractExtractionBuilder builder = runExtraction();
            if(builder != null) {
                addResults(builder.getResults(), builder.getSkippedDocuments());
            }
        }
    }

    /**
     * Adds to the running lists rather than replacing them, so results from all six frame runs end
     * up together.
     */
    protected void addResults(List<AnnotatedPluginDocument> results, List<AnnotatedPluginDocument> skippedDocuments) {
        documents.addAll(results);
        extraDocuments.addAll(skippedDocuments);
    }

    /**
     * A CantLoadDocumentException yields null instead of a builder; the single-run branch skips
     * adding results in that case.
     */
    private AbstractExtractionBuilder runExtraction() {
        try {
            AbstractExtractionBuilder builder = AbstractExtractionBuilder.create(
                    sequenceViewer,
                    selectedRegions,
                    annotation,
                    options,
                    extractType,
                    extractionParameters);
            builder.build();
            return builder;
        } catch (CantLoadDocumentException ignored) {
        }
        return null;
    }

    List<AnnotatedPluginDocument> getDocuments() {
        return documents;
    }

    List<AnnotatedPluginDocument> getExtraDocuments() {
        return extraDocuments;
    }
}
