/*
 * Builds an alignment in memory. Each addInterval call extracts one subsequence through the shared
 * strategy and appends it. buildAlignment then wraps the collected subsequences in a
 * DefaultAlignmentDocument and applies any mate pairings.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class AlignmentBuilder extends ExtractionBuilderBase {

    /**
     * Subsequences in the order addInterval was called, handed to the alignment in that order.
     */
    List<SequenceDocument> results = new ArrayList<>();

    AlignmentBuilder(ExtractionOptions options, IntervalTransform strategy, MateRangeCalculator mateSource) {
        super(options, strategy, mateSource);
    }

    @Override
    public void addInterval(
            Interval interval, SequenceDocument sequence, SequenceSourceBase sequenceSource,
            int index, ProgressListener progress) throws DocumentOperationException {
        // The zero-based interval becomes a one-based annotation interval, and the strategy then
        // adjusts it for this document before extraction.
        SequenceAnnotationInterval annotationInterval = ExtractionUtils.toAnnotationInterval(
                interval, sequence.getSequenceLength(), sequence.isCircular());
        List<SequenceAnnotationInterval> transformed = strategy.transformForDocument(
                Collections.singletonList(annotationInterval), sequence);
        SequenceDocument subsequence = AlignmentExtractionTask.extractDocument(
                sequence, this.options, null, transformed, false);
        results.add(subsequence);
    }

    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener progress) throws DocumentOperationException {
        // The document name is the current time in milliseconds, as a string.
        DefaultAlignmentDocument result = new DefaultAlignmentDocument(
                results.toArray(new SequenceDocument[results.size()]),
                "" + System.currentTimeMillis(), null, null);
        // Each mate range holds three values that are passed to setMates unchanged. With no
        // calculator, nothing is paired.
        List<int[]> mateRanges = mateSource == null ? null : mateSource.collectMateRanges();
        if(mateRanges != null) {
            for(int[] mates : mateRanges) {
                result.setMates(mates[0], mates[1], mates[2]);
            }
        }
        return result;
    }
}
