/*
 * Collects each extracted region as a separate sequence and puts them all into one plain alignment
 * document. Mate pairs are not matched as reads arrive. They come from the resolver as one list
 * and are set on the document after it is built.
 */
package com.nordedex.plugins.sequenceviewer.extraction.method;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;
import com.nordedex.plugins.sequenceviewer.extraction.method.sequenceproperties.SequenceProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class UngroupedExtraction extends RegionExtraction {

    /**
     * Row order of the result follows the order of extractRegion calls.
     */
    List<SequenceDocument> documents = new ArrayList<SequenceDocument>();

    UngroupedExtraction(ExtractionOptions options, ExtractionStrategy strategy, MatePairResolver helper) {
        super(options, strategy, helper);
    }

    @Override
    public void extractRegion(Interval interval, SequenceDocument sequence, SequenceProperties properties, int index, ProgressListener progress) throws DocumentOperationException {
        SequenceAnnotationInterval sai = ExtractionUtils.toAnnotationInterval(interval, sequence.getSequenceLength(), sequence.isCircular());
        List<SequenceAnnotationInterval> intervals = strategy.normalizeCircular(Collections.singletonList(sai), sequence);
        documents.add(SequenceExtractor.extractSequence(sequence, options, null, intervals, false));
    }

    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener progress) throws DocumentOperationException {
        // The document name is the current time in milliseconds, as text.
        DefaultAlignmentDocument document = new DefaultAlignmentDocument(documents.toArray(new SequenceDocument[documents.size()]), System.currentTimeMillis() + "", null, null);
        List<int[]> matePairs = helper == null ? null : helper.getMatePairs();
        // A null resolver or a null list sets no mates; otherwise each triple is passed to
        // setMates unchanged.
        if (matePairs != null) {
            for (int[] matePair : matePairs) {
                document.setMates(matePair[0], matePair[1], matePair[2]);
            }
        }
        return document;
    }
}
