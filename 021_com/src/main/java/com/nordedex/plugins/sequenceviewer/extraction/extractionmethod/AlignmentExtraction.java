/*
 * Accumulates extracted rows for a new alignment document. Each addInterval call extracts one
 * interval from one sequence twice: once with gaps removed and a generated name, giving the row's
 * document, and once with gaps kept, giving the aligned characters. It then appends both, plus an
 * optional referenced-sequence entry, so the three lists stay index-aligned. buildAlignment turns
 * the lists into a DefaultAlignmentDocument and restores mate pairings from the aligned rows, so
 * every addInterval call has to come before it.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractionmethod;

import com.nordedex.geneious.plugins.alignment.AlignmentBuilder;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.IntervalUtils;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import unnamed.AlignedSequenceRow;

class AlignmentExtraction extends ExtractionTask {

    /**
     * These three lists are parallel: entry i of each describes the same extracted row. They must
     * therefore always be appended together and never reordered separately.
     */
    final List<CharSequence> sequences;
    final List<SequenceDocument> documents;
    final List<SequenceAlignmentDocument.ReferencedSequence> referenceSequences;
    private final ExtractType extractType;
    private final ExtractionNamer nameGenerator;

    AlignmentExtraction(ExtractionOptions options, ExtractType extractType, IntervalArranger intervalArranger, GapTracker gapTracker, ExtractionNamer nameGenerator) {
        super(options, intervalArranger, gapTracker);
        sequences = new ArrayList<CharSequence>();
        documents = new ArrayList<SequenceDocument>();
        referenceSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
        this.extractType = extractType;
        this.nameGenerator = nameGenerator;
    }

    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener progressListener) throws DocumentOperationException {
        CharSequence[] s = sequences.toArray(new CharSequence[sequences.size()]);
        SequenceDocument[] d = documents.toArray(new SequenceDocument[documents.size()]);
        AlignmentBuilder.build(referenceSequences, d);

        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(d, referenceSequences, s, "", null, "" + System.currentTimeMillis(), progressListener);

        // alignedRows comes from ExtractionTask and may be null, in which case no mates are set.
        // Each mate entry holds two row indices and, in its third slot, the mate index handed to
        // setMates.
        List<int[]> mates = alignedRows == null ? null : alignedRows.getMates();
        if (mates != null) {
            for (int[] mate : mates) {
                alignment.setMates(mate[0], mate[1], mate[2 /* mate index */]);
            }
        }
        return alignment;
    }

    private String nameFor(boolean isAllGaps, SequenceDocument document) throws DocumentOperationException {
        return nameGenerator.generateName(isAllGaps, document.getName(), extractType, options.isAppendSelected(), null);
    }

    @Override
    public void addInterval(Interval interval, SequenceDocument document, AlignedSequenceRow row, int rowIndex, ProgressListener progressListener) throws DocumentOperationException {
        // All-gap detection runs on the source's gapped characters, before anything is extracted.
        boolean isAllGaps = IntervalUtils.isAllGaps(interval, document.getCharSequence());

        SequenceAnnotationInterval annotationInterval = IntervalUtils.toAnnotationInterval(interval, document.getSequenceLength(), document.isCircular());
        List<SequenceAnnotationInterval> annotationIntervals = arranger.arrangeIntervals(Collections.singletonList(annotationInterval));

        String name = nameFor(isAllGaps, document);
        // The document copy drops gaps and carries the generated name. The second copy keeps gaps
        // so its characters line up with the other rows; only its character sequence is stored, so
        // its placeholder name goes nowhere.
        SequenceDocument referenceSequence = SequenceExtraction.extractSequence(document, options, name, annotationIntervals, true);
        SequenceDocument sequence = SequenceExtraction.extractSequence(document, options, "xxx", annotationIntervals, false);
        sequences.add(sequence.getCharSequence());
        documents.add(referenceSequence);
        // For an all-gap interval the entry is taken from the row's mate info at this row index;
        // any other row gets null, which still keeps this list the same length as the other two.
        referenceSequences.add(isAllGaps ? row.getMateInfo(rowIndex) : null);
    }
}
