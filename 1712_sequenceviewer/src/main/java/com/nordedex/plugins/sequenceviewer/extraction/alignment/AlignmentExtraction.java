/*
 * Collects one alignment row per extracted interval, then turns the collected rows into an
 * alignment document. Each addInterval call appends to three parallel lists in step: the gapped
 * characters, the named sequence document, and either a referenced sequence or null. It also
 * records the revision of any referenced source document. buildAlignment converts the lists to
 * arrays, prepares the referenced sequences against those revisions, creates the alignment and
 * applies mate ranges when a mate source is present. Every row must therefore be added before
 * buildAlignment is called.
 */
package com.nordedex.plugins.sequenceviewer.extraction.alignment;

import com.nordedex.geneious.plugins.alignment.AlignmentUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractType;
import com.nordedex.plugins.sequenceviewer.extraction.ExtractionUtils;
import com.nordedex.plugins.sequenceviewer.extraction.callback.SequenceSourceBase;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * An extractor builder that builds an alignment from extracted regions in the original document
 */
class AlignmentExtraction extends ExtractionBuilderBase {
    /**
     * Gapped characters of each row; entry i here matches entry i in sequences and
     * referencedSequences, so all three lists must grow together.
     */
    final List<CharSequence> sequenceChars = new ArrayList<CharSequence>();

    final List<SequenceDocument> sequences = new ArrayList<SequenceDocument>();

    /**
     * Holds the source's referenced sequence only for rows whose interval has gaps outside it;
     * every other row holds null.
     */
    final List<SequenceAlignmentDocument.ReferencedSequence> referencedSequences = new ArrayList<SequenceAlignmentDocument.ReferencedSequence>();
    /**
     * Revision of each referenced source document. Insertion order is kept, and a document seen
     * again just overwrites its entry.
     */
    private final Map<AnnotatedPluginDocument, Integer> documentRevisions = new LinkedHashMap<AnnotatedPluginDocument, Integer>();
    private final ExtractType extractType;

    private final ExtractedNameGenerator nameGenerator;

    /**
     * Constructor
     *
     * @param options      the options
     * @param extractType  the type of extract
     * @param intervalGathererTransform a transform to be applied to sequence intervals before extraction
     * @param mateRangeCalculator       calculates mate ranges for extraction positions
     * @param nameGenerator             a generator for extracted names
     */
    AlignmentExtraction(ExtractionOptions options, ExtractType extractType, IntervalTransform intervalGathererTransform, MateRangeCalculator mateRangeCalculator, ExtractedNameGenerator nameGenerator) {
        super(options, intervalGathererTransform, mateRangeCalculator);
        this.extractType = extractType;
        this.nameGenerator = nameGenerator;
    }

    /**
     * Builds the alignment
     * @param listener listens for progress
     * @return the extracted alignment
     * @throws DocumentOperationException if the extraction fails
     */
    @Override
    public DefaultAlignmentDocument buildAlignment(ProgressListener listener) throws DocumentOperationException {
        CharSequence[] alignedSequenceChars = sequenceChars.toArray(new CharSequence[sequenceChars.size()]);
        SequenceDocument[] alignedSequences = sequences.toArray(new SequenceDocument[sequences.size()]);
        // The revisions gathered by addInterval are handed over together with the referenced
        // sequences and row documents.
        AlignmentUtilities.prepareReferencedSequences(referencedSequences, alignedSequences, documentRevisions);
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(alignedSequences,
                referencedSequences, alignedSequenceChars, "", null, System.currentTimeMillis()+"", listener);
        // With no mate source no mates are set; each mate array supplies exactly three ints,
        // passed to setMates in order.
        List<int []> mates = mateSource == null ? null : mateSource.collectMateRanges();
        if(mates != null) {
            for(int[] mate : mates) {
                alignment.setMates(mate[0], mate[1], mate[2]);
            }
        }
        return alignment;

    }

    private String generateName(boolean isCollapsed, SequenceDocument sequence) throws DocumentOperationException {
        return nameGenerator.createExtractedName(isCollapsed, sequence.getName(), extractType, options.isCircular(), null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addInterval(Interval interval, SequenceDocument sequence, SequenceSourceBase referencedSequenceSource, int indexInReferencedAlignment, ProgressListener progress) throws DocumentOperationException {
        // Decides both the generated name and whether this row keeps its referenced sequence.
        boolean isCollapsed = ExtractionUtils.hasGapsOutside(interval, sequence.getCharSequence());
        SequenceAnnotationInterval sequenceInterval = ExtractionUtils.toAnnotationInterval(interval, sequence.getSequenceLength(), sequence.isCircular());
        // The strategy may reshape the single interval for this document before anything is
        // extracted.
        List<SequenceAnnotationInterval> transformedIntervals = strategy.transformForDocument(Collections.singletonList(sequenceInterval), sequence);
        String name = generateName(isCollapsed, sequence);

        // The two extractions differ only in name and the final flag; doc becomes the row's
        // sequence, while the "xxx" result supplies only the row's characters.
        SequenceDocument doc = IntervalExtractor.extractWith(
                sequence, options, name, transformedIntervals, true

        );
        SequenceDocument xxxDoc = IntervalExtractor.extractWith(sequence, options, "xxx",
                transformedIntervals, false
        );

        sequenceChars.add(xxxDoc.getCharSequence());
        sequences.add(doc);
        // Looked up by the row's position in the referenced alignment, not by the new row count.
        SequenceAlignmentDocument.ReferencedSequence referencedSequence = referencedSequenceSource.getReferencedSequence(indexInReferencedAlignment);
        referencedSequences.add(isCollapsed ? referencedSequence : null);
        // The revision is recorded whenever a referenced sequence exists, even when the row stored
        // null for it.
        if(referencedSequence != null) {
            AnnotatedPluginDocument referencedDocument = referencedSequence.getReferencedDocument();
            documentRevisions.put(referencedDocument, referencedDocument.getRevisionNumber());
            }
    }
}
