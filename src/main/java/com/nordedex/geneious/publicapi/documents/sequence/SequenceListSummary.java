/*
 * Accumulates statistics over a set of nucleotide or amino acid sequences. These cover character,
 * annotation, trimmed, circular and reversed counts, distributions of lengths and qualities, and
 * alignment statistics for gapped summaries. Sequences queued by addSequence go to a
 * ProcessingSystem that runs summarizeElement, either on this instance or on short-lived batch
 * summaries that addSummary merges back. For gapped summaries, elements handed to
 * finishedProcessing go on to a second ProcessingSystem that feeds the alignment statistics
 * builder. finishedAddingSequences must be called once, after which the distributions are
 * finalized and toXML and the distribution getters work. Summaries can also be rebuilt from XML or
 * combined from two finished ungapped summaries.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * SequenceListSummary generates a summary of a list of sequences. You can add arbitrary sequences to the
 * summary and then generate statistics about the list. This includes the number of sequences, the
 * length of the sequences, the number of &quot;characters&quot; in the sequences, the number of
 * characters in the alignment etc.
 *
 */
public final class SequenceListSummary implements XMLSerializable {


    /**
     * True when the summary holds NucleotideSequenceDocuments and false for amino acid sequences;
     * queueSequence rejects documents of the other kind.
     */
    private boolean nucleotide;
    /**
     * Whether '-' is an accepted character. It also picks the valid-character table and, for
     * non-batch summaries, decides whether alignment statistics are built and whether elements are
     * sent to alignmentProcessor.
     */
    private boolean allowGaps;


    //True  if this one has been constructed to do batch processing.

    private boolean isBatch;

    /**
     * Distribution of non-gap character counts, one value per recorded sequence; its number of
     * values is what getNumberOfSequences reports.
     */
    private ValueAndFrequencyDistribution sequenceLengths;
    /**
     * The same lengths after the trimmed regions worked out in recordSequence are removed.
     */
    private ValueAndFrequencyDistribution sequenceLengthsTrimmed;

    /**
     * Quality values at each non-gap position of sequences that carry qualities; qualitiesTrimmed
     * keeps only the positions outside trimmed regions.
     */
    private ValueAndFrequencyDistribution qualities;
    private ValueAndFrequencyDistribution qualitiesTrimmed;

    /**
     * Set by finishedAddingSequences and by the XML and combining constructors. Once true, no
     * further sequences or summaries may be added, and toXML and the distribution getters become
     * usable.
     */
    private boolean finished = false;

    /**
     * Most totals below grow by each sequence's multiplier. numberOfTrimmedSequences and
     * numberOfReversedSequences grow by one per element in summarizeElement.
     */
    private long numberOfAnnotations = 0;
    private long numberOfImmutableSequenceTrimmedRegions = 0;
    private long numberOfTrimmedSequences = 0;
    
    private long numberOfSequencesWithQuality = 0;
    private long numberOfCharactersIncludingInternalGaps = 0;
    private long numberOfCharactersExcludingGaps = 0;
    private long numberOfReversedSequences = 0;
    private long numberOfNucleotideGraphs = 0;
    private long numberOfCircularSequences = 0;
    /**
     * Keyed by annotation type. The LinkedHashMap makes toXML and getAnnotationTypes list types in
     * the order they were first seen.
     */
    private Map<String, AnnotationFrequency> annotationFrequencies = new LinkedHashMap<String, AnnotationFrequency>();

    /**
     * Per-type counts: every annotation of the type, and the number of sequences having at least
     * one such annotation, both weighted by multiplier.
     */
    private static class AnnotationFrequency {
        long numberOfAnnotations;
        long numberOfSequences;

        private AnnotationFrequency(long numberOfAnnotations, long numberOfSequences)
        {
            this.numberOfAnnotations = numberOfAnnotations;
            this.numberOfSequences = numberOfSequences;
        }

        /**
         * Used when merging summaries; it sums both counts and does not check the type key.
         */
        private void add(AnnotationFrequency other)
        {
            this.numberOfAnnotations+=other.numberOfAnnotations;
            this.numberOfSequences+=other.numberOfSequences;
        }
    }

    /**
     * Characters are tracked by their code from 0 to 127; countCharacters rejects anything outside
     * this range.
     */
    private static final int alphabetSize = 128;
    /**
     * Occurrences per character code, gaps included, because countCharacters tallies '-' as well.
     */
    private long[] characterFrequencies = new long[alphabetSize];

    /**
     * Shared static table from selectValidCharacters, indexed by character code and true where the
     * character is accepted.
     */
    private final boolean[] validCharacters;


    /**
     * Produced by finishedAddingSequences or read from XML. When it is null, the coverage and
     * similarity getters throw.
     */
    private SequenceListSummaryAlignmentStatistics alignmentStatistics;
    /**
     * Receives elements from alignmentProcessor. It exists only for gapped, non-batch summaries,
     * and finishedAddingSequences clears it.
     */
    private SequenceListSummaryAlignmentStatisticsBuilder alignmentStatisticsBuilder;

    /**
     * Creates an empty summary to which sequences can be added.
     * @param alphabet the alphabet of the sequences being summarized
     * @param expectedCount number of sequences that will be added, or -1 if not sure.
     * @throws IOException if there was an IO problem
     */
    public SequenceListSummary(SequenceDocument.Alphabet alphabet, int expectedCount) throws IOException{
        // A non-negative expected count is what turns gaps on. Passing -1 gives an ungapped
        // summary with no alignment statistics, while 0 or more gives a gapped one.
        this(alphabet, expectedCount, expectedCount >= 0, false);
    }


    /**
     * isBatch summaries are the temporary ones built by batchProcess. They never build alignment
     * statistics, because elements reach the owning summary's alignment queue directly.
     */
    private SequenceListSummary(SequenceDocument.Alphabet alphabet, int expectedCount, boolean allowGaps, boolean isBatch) throws IOException {
        this.isBatch = isBatch;
        if(alphabet == null) {
            throw new NullPointerException("alphabet can't be null");
        }
        this.nucleotide = alphabet == SequenceDocument.Alphabet.NUCLEOTIDE;
        this.allowGaps = allowGaps;
        sequenceLengths = new ValueAndFrequencyDistribution();
        sequenceLengthsTrimmed = new ValueAndFrequencyDistribution();
        qualities = new ValueAndFrequencyDistribution();
        qualitiesTrimmed = new ValueAndFrequencyDistribution();
        validCharacters = selectValidCharacters(nucleotide, allowGaps);
        // The builder only ever receives a non-negative expectedCount: the public constructor ties
        // allowGaps to expectedCount >= 0, and batch summaries get no builder.
        alignmentStatisticsBuilder = (allowGaps && !this.isBatch) ? new SequenceListSummaryAlignmentStatisticsBuilder(nucleotide, expectedCount) : null;        
    }

    /**
     * Merges two finished, ungapped summaries of the same alphabet into a new finished one. The
     * distribution getters called below throw if either input is unfinished, and the result
     * carries no alignment statistics.
     */
    public SequenceListSummary(SequenceListSummary a, SequenceListSummary b) throws IOException {
        if(a.isNucleotide() != b.isNucleotide())
            throw new IllegalArgumentException("Both summaries are not the same sequence type");
        
        // Because both inputs must be ungapped, the allowGaps value copied from a is always false.
        if(a.allowsGaps() || b.allowsGaps())
            throw new IllegalArgumentException("Can't combine summaries which allow gaps");

        this.nucleotide = a.isNucleotide();
        this.allowGaps = a.allowsGaps();
        this.sequenceLengths = new ValueAndFrequencyDistribution(a.getSequenceLengthsExcludingGaps(), b.getSequenceLengthsExcludingGaps());
        this.sequenceLengthsTrimmed = new ValueAndFrequencyDistribution(a.getSequenceLengthsExcludingGapsTrimmed(), b.getSequenceLengthsExcludingGapsTrimmed());
        this.qualities = new ValueAndFrequencyDistribution(a.getQualitiesExcludingGaps(), b.getQualitiesExcludingGaps());
        this.qualitiesTrimmed = new ValueAndFrequencyDistribution(a.getQualitiesExcludingGapsTrimmed(), b.getQualitiesExcludingGapsTrimmed());
        validCharacters = selectValidCharacters(this.isNucleotide(), this.allowsGaps());

        this.numberOfAnnotations = a.numberOfAnnotations + b.numberOfAnnotations;
        this.numberOfImmutableSequenceTrimmedRegions = a.numberOfImmutableSequenceTrimmedRegions + b.numberOfImmutableSequenceTrimmedRegions;
        this.numberOfTrimmedSequences = a.numberOfTrimmedSequences + b.numberOfTrimmedSequences;
        this.numberOfSequencesWithQuality = a.numberOfSequencesWithQuality + b.numberOfSequencesWithQuality;
        this.numberOfCharactersIncludingInternalGaps = a.numberOfCharactersIncludingInternalGaps + b.numberOfCharactersIncludingInternalGaps;
        this.numberOfCharactersExcludingGaps = a.numberOfCharactersExcludingGaps + b.numberOfCharactersExcludingGaps;
        this.numberOfReversedSequences = a.numberOfReversedSequences + b.numberOfReversedSequences;
        this.numberOfNucleotideGraphs = a.numberOfNucleotideGraphs + b.numberOfNucleotideGraphs;
        this.numberOfCircularSequences = a.numberOfCircularSequences + b.numberOfCircularSequences;
        // A HashMap copy of a's map, so first-seen type order is not kept. The AnnotationFrequency
        // objects themselves are shared with a, so the add below updates them in place.
        this.annotationFrequencies = new HashMap<String, AnnotationFrequency>(a.annotationFrequencies);
        for(Map.Entry<String, AnnotationFrequency> f : b.annotationFrequencies.entrySet()) {
            AnnotationFrequency annotationFrequency = annotationFrequencies.get(f.getKey());
            if(annotationFrequency == null) {
                annotationFrequency = new AnnotationFrequency(0,0);
                annotationFrequencies.put(f.getKey(), annotationFrequency);
            }
            annotationFrequency.add(f.getValue());
        }
        // Sums per character code across the full 128-entry range of both arrays.
        for(int i=0; i<alphabetSize; i++)
            characterFrequencies[i] = a.characterFrequencies[i] + b.characterFrequencies[i];
        // The merged summary is complete at once, so nothing can be added to it afterwards.
        this.finished = true;
    }

    /**
     * Creates a SequenceListSummary for the given list of sequences.
     * @param sequences The sequences to summarize
     * @param allowGaps Whether gaps are allowed or not
     * @param progressListener Used to report progress, and if cancelled, to stop the summarization from proceeding
     * @throws IOException if the summarization is cancelled or fails
     */
    public SequenceListSummary(List<SequenceDocument> sequences, boolean allowGaps, ProgressListener progressListener) throws IOException {
        // The alphabet comes from the first element only. An empty list gives a nucleotide
        // summary, and a non-nucleotide first document gives a protein one; later documents of the
        // other kind are rejected by queueSequence. allowGaps reaches the other constructor
        // through the expected count (the list size or -1).
        this(sequences.size()>0 && !(sequences.get(0) instanceof NucleotideSequenceDocument) ? SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE, allowGaps ? sequences.size() : -1);

        // Progress is split into two halves: queueing the sequences, then finishing the summary.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        for(int i=0; i<sequences.size(); i++) {
            addSequence(sequences.get(i));
            // A true result from setProgress means the user cancelled; the summary is left
            // unfinished.
            if(compositeProgressListener.setProgress(i, sequences.size()))
                throw new IOException("Cancelled");
        }
        compositeProgressListener.beginNextSubtask();
        // Waits for the queued work and finalizes, so the summary is complete when the constructor
        // returns.
        finishedAddingSequences(compositeProgressListener);
    }

    /** Creates a new SequenceListSummary and initializes it from the supplied XML.
     *
     * @param element An XML element which was previously generated by the {@link #toXML} method.
     * @throws XMLSerializationException if a required attribute is missing or invalid
     */
    public SequenceListSummary(Element element) throws XMLSerializationException {
        // Every count attribute is required; getLongAttribute throws XMLSerializationException
        // when one is missing or not a whole number.
        this.numberOfAnnotations = getLongAttribute(element, "numberOfAnnotations");
        this.numberOfSequencesWithQuality = getLongAttribute(element, "numberOfSequencesWithQuality");
        this.numberOfCharactersExcludingGaps = getLongAttribute(element, "numberOfCharactersExcludingGaps");
        this.numberOfCircularSequences = getLongAttribute(element, "numberOfCircularSequences");
        this.numberOfReversedSequences = getLongAttribute(element, "numberOfReversedSequences");
        this.numberOfCharactersIncludingInternalGaps = getLongAttribute(element, "numberOfCharactersIncludingInternalGaps");
        this.numberOfNucleotideGraphs = getLongAttribute(element, "numberOfNucleotideGraphs");
        this.numberOfImmutableSequenceTrimmedRegions = getLongAttribute(element, "numberOfImmutableSequenceTrimmedRegions");
        this.numberOfTrimmedSequences = getLongAttribute(element, "numberOfTrimmedSequences");
        // toXML writes these two attributes only when true, so a missing attribute reads as false.
        nucleotide = "true".equals(element.getAttributeValue("nucleotide"));
        allowGaps = "true".equals(element.getAttributeValue("allowGaps"));
        validCharacters = selectValidCharacters(nucleotide, allowGaps);

        sequenceLengths = new ValueAndFrequencyDistribution(element.getChild("sequenceLengthsExcludingGaps"));
        sequenceLengthsTrimmed = new ValueAndFrequencyDistribution(element.getChild("sequenceLengthsExcludingGapsTrimmed"));
        qualities = new ValueAndFrequencyDistribution(element.getChild("qualitiesExcludingGaps"));
        qualitiesTrimmed = new ValueAndFrequencyDistribution(element.getChild("qualitiesExcludingGapsTrimmed"));


        // Entries whose numberOfAnnotations is not positive are dropped. The asserts only take
        // effect when assertions are enabled.
        List<Element> annotationElements = (List<Element>)element.getChildren("annotation");
        for(Element elm : annotationElements) {
            String type = elm.getText();
            long nAnnotations = getLongAttribute(elm, "numberOfAnnotations");
            long nSequences = getLongAttribute(elm, "numberOfSequences");
            assert nAnnotations > 0;
            assert nSequences > 0;
            if(nAnnotations > 0)
                annotationFrequencies.put(type, new AnnotationFrequency(nAnnotations, nSequences));

        }

        List<Element> charFrequency = (List<Element>)element.getChildren("characterFrequency");
        for(Element elm : charFrequency) {
            // The character is stored as its numeric code, as toXML writes it, and the code is
            // used directly as an index into the 128-entry array.
            char c = (char)getLongAttribute(elm, "character");
            long frequency = getLongAttribute(elm, "frequency");
            characterFrequencies[c] = frequency;
        }

        // This child is present only if the saved summary had alignment statistics; otherwise the
        // coverage and similarity getters throw.
        Element alignmentElement = element.getChild("alignmentStatistics");
        if(alignmentElement != null)
            alignmentStatistics = new SequenceListSummaryAlignmentStatistics(alignmentElement);

        // The rebuilt summary has no alignment builder, and being finished it accepts no further
        // sequences.
        this.finished = true;
    }

    /**
     * Converts this object into a portable xml representation. The returned
     * xml can be transformed into another object using the constructor
     * {@link #SequenceListSummary(org.jdom.Element)}
     * @return xml representation of the data held in this object
     */
    @SuppressWarnings({"unchecked"})
    public Element toXML() {
        // Counters and distributions are only written once they are finalized.
        if(!finished)
            throw new IllegalStateException("Have not finished adding sequences");

        Element rootElement = new Element("XMLSerialisableRootElement");
        rootElement.setAttribute("numberOfAnnotations", ""+numberOfAnnotations);
        rootElement.setAttribute("numberOfSequencesWithQuality", ""+numberOfSequencesWithQuality);
        rootElement.setAttribute("numberOfCharactersExcludingGaps", ""+numberOfCharactersExcludingGaps);
        rootElement.setAttribute("numberOfCharactersIncludingInternalGaps", ""+numberOfCharactersIncludingInternalGaps);
        rootElement.setAttribute("numberOfCircularSequences", ""+numberOfCircularSequences);
        rootElement.setAttribute("numberOfReversedSequences", ""+numberOfReversedSequences);
        rootElement.setAttribute("numberOfNucleotideGraphs", ""+numberOfNucleotideGraphs);
        rootElement.setAttribute("numberOfImmutableSequenceTrimmedRegions", ""+numberOfImmutableSequenceTrimmedRegions);
        rootElement.setAttribute("numberOfTrimmedSequences", ""+numberOfTrimmedSequences);


        // nucleotide and allowGaps are left out when false; the XML constructor treats their
        // absence as false.
        if(nucleotide)
            rootElement.setAttribute("nucleotide", "true");
        
        if(allowGaps)
            rootElement.setAttribute("allowGaps", "true");

        rootElement.addContent(sequenceLengths.toXML().setName("sequenceLengthsExcludingGaps"));
        rootElement.addContent(sequenceLengthsTrimmed.toXML().setName("sequenceLengthsExcludingGapsTrimmed"));
        rootElement.addContent(qualities.toXML().setName("qualitiesExcludingGaps"));
        rootElement.addContent(qualitiesTrimmed.toXML().setName("qualitiesExcludingGapsTrimmed"));

        for(Map.Entry<String, AnnotationFrequency> e : annotationFrequencies.entrySet()) {
            Element annotationElement = new Element("annotation").setText(e.getKey());
            annotationElement.setAttribute("numberOfAnnotations", ""+e.getValue().numberOfAnnotations);
            annotationElement.setAttribute("numberOfSequences", ""+e.getValue().numberOfSequences);
            rootElement.addContent(annotationElement);
        }


        // Only non-zero character counts are written, one element per code with the code as a
        // decimal number; the constructor leaves all other codes at zero.
        for(int i=0; i<alphabetSize; i++) {
            long l = characterFrequencies[i];
            if(l > 0) {
                Element characterFrequencyElement = new Element("characterFrequency");
                characterFrequencyElement.setAttribute("character", ""+i);
                characterFrequencyElement.setAttribute("frequency", ""+l);
                rootElement.addContent(characterFrequencyElement);
            }
        }
        if(alignmentStatistics != null)
            rootElement.addContent(alignmentStatistics.toXML("alignmentStatistics"));

        return rootElement;
    }

    /**
     * Always throws; deserialization goes through the Element constructor, which also sets the
     * final validCharacters field.
     */
    public void fromXML(Element element) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    /**
     * Adds the given sequence to the summary.
     *
     * @param sequence the sequence to add
     *
     * @throws IOException if queueing the sequence for processing fails
     */
    public void addSequence(SequenceDocument sequence) throws IOException {
        // The same document serves as both the annotated sequence and the source of characters and
        // qualities, with weight 1 and statistics recorded.
        queueSequence(sequence, sequence, 1, false);
    }

    /**
     * One queued unit of work. summarizeElement fills in the trim fields, and alignmentProcessor
     * later reads them from the same object, so an element must not be reused for another
     * sequence.
     */
    private static class ProcessingElement {
        SequenceDocument sequence;
        SequenceDocument graphDocument;
        /**
         * Weight applied to most counters and distribution values for this document.
         */
        int multiplier;
        /**
         * When true, annotations and trimming are still counted, but lengths, characters and
         * qualities are not recorded.
         */
        boolean skipStatistics;
        int leadingTrimLength = 0;
        int trailingTrimLength = 0;
        /**
         * Trimmed regions that touch neither end of the sequence. Positions inside them are left
         * out of the trimmed length and the trimmed qualities.
         */
        List<SequenceAnnotationInterval> untrimmedIntervals = null;

        private ProcessingElement(SequenceDocument sequence, SequenceDocument graphDocument, int multiplier, boolean skipStatistics) {
            this.sequence = sequence;
            this.graphDocument = graphDocument;
            this.multiplier = multiplier;
            this.skipStatistics = skipStatistics;
        }
    }

    /**
     * Package-level entry point that lets callers pass a separate graph document and a multiplier.
     * The checks run in the caller's thread before the element is queued. A
     * DocumentOperationException from the queue is rethrown as an IOException that keeps the
     * original as its cause.
     */
    void queueSequence(SequenceDocument sequence, SequenceDocument graphDocument, int multiplier, boolean skipStatistics) throws IOException {
        if(finished)
            throw new IllegalStateException("Have already finished adding sequences");
        if(sequence == null)
            throw new NullPointerException();
        // Each summary accepts one alphabet. Between them, the two checks reject any document that
        // is neither kind, whichever alphabet the summary has.
        if(nucleotide && !(sequence instanceof NucleotideSequenceDocument))
            throw new IllegalArgumentException("Sequence is not a nucleotide sequence: "+sequence.getClass().getName());

        if(!nucleotide && !(sequence instanceof AminoAcidSequenceDocument))
            throw new IllegalArgumentException("Sequence is not an amino acid sequence: "+sequence.getClass().getName());

        try {
            sequenceProcessor.add(new ProcessingElement(sequence, graphDocument, multiplier, skipStatistics));
        } catch (DocumentOperationException e) {
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }
    }

    /**  Calculates the summary */
    private void summarizeElement(ProcessingElement element)throws DocumentOperationException {
        // Derives trimming and annotation counts for one element, then records lengths, characters
        // and qualities unless statistics are skipped. Reversal and characters come from the graph
        // document; annotations and ImmutableSequence trims come from the sequence. An IOException
        // is rethrown as DocumentOperationException for the processing system.
        try {
                  if (SequenceExtractionUtilities.isReversedSequence(element.graphDocument)) {
                      numberOfReversedSequences += 1;
                  }

                SequenceCharSequence seq = element.graphDocument.getCharSequence();
                Iterator<SequenceAnnotation> iterator = SequenceUtilities.getSequenceAndTrackAnnotations(element.sequence).iterator();

                boolean hasTrimming = false;

                // An ImmutableSequence can carry its own leading and trailing trims. Each non-zero
                // side counts as one trimmed region, weighted by multiplier.
                if(element.sequence instanceof ImmutableSequence) {
                    ImmutableSequence immutableSequence = (ImmutableSequence)element.sequence;
                    element.leadingTrimLength = immutableSequence.getLeadingTrimLength();
                    if(element.leadingTrimLength > 0) {
                        numberOfImmutableSequenceTrimmedRegions+= element.multiplier;
                        hasTrimming = true;
                    }
                    element.trailingTrimLength = immutableSequence.getTrailingTrimLength();
                    if(element.trailingTrimLength > 0){
                        numberOfImmutableSequenceTrimmedRegions+= element.multiplier;
                        hasTrimming = true;
                    }
                }
                if(iterator.hasNext()) {
                    // Types already seen on this sequence, so numberOfSequences grows once per
                    // type per sequence. Example: three annotations of one type add 3 to its
                    // annotation count but only 1 to its sequence count, each times the
                    // multiplier.
                    Set<String> keys = new HashSet<String>();
                    while(iterator.hasNext()) {
                        SequenceAnnotation annotation = iterator.next();
                        numberOfAnnotations+= element.multiplier;

                        String type = annotation.getType();
                        // Annotations without a type still count toward numberOfAnnotations but
                        // not toward any type.
                        if(type != null) {
                            AnnotationFrequency annotationFrequency = annotationFrequencies.get(type);
                            if(annotationFrequency == null) {
                                annotationFrequency = new AnnotationFrequency(0,0);
                                annotationFrequencies.put(type, annotationFrequency);
                            }
                            annotationFrequency.numberOfAnnotations+=element.multiplier;
                            if(keys.add(type))
                                annotationFrequency.numberOfSequences+=element.multiplier;
                            // Annotations of type "trimmed" supply extra trim regions. Their
                            // interval indices are compared as 1-based positions in the gapped
                            // sequence, measured past the leading gaps.
                            if(type.equals("trimmed")) {
                                hasTrimming = true;
                                List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                                int nIntervals = intervals.size();
                                for(int i=0; i<nIntervals; i++) {
                                    SequenceAnnotationInterval interval = intervals.get(i);
                                    boolean leadingGapTrimmed = false;
                                    // An interval that starts at or before the first residue trims
                                    // from the start. Example: with 3 leading gaps and an interval
                                    // 2..10, 2 <= 4, so the leading trim is 10-3 = 7. The larger
                                    // of this and any earlier trim is kept.
                                    if(interval.getMinimumIndex() <= seq.getLeadingGapsLength()+1) {
                                        element.leadingTrimLength = Math.max(element.leadingTrimLength, interval.getMaximumIndex()-seq.getLeadingGapsLength());
                                        leadingGapTrimmed = true;
                                    }

                                    int length = seq.length();
                                    // An interval that reaches the last residue trims from the
                                    // end. Example: with length 100 and 5 trailing gaps, the
                                    // maximum index must be at least 95. If trailing gaps start at
                                    // 95 and the interval starts at 90, the trailing trim is
                                    // 95-90+1 = 6.
                                    if(interval.getMaximumIndex() >= length-seq.getTrailingGapsLength()) {
                                        element.trailingTrimLength = Math.max(element.trailingTrimLength, seq.getTrailingGapsStartIndex()-interval.getMinimumIndex()+1);
                                    }
                                    else if(!leadingGapTrimmed) {
                                        // trimmed region in the middle of the sequence
                                        if(element.untrimmedIntervals == null)
                                            element.untrimmedIntervals = new ArrayList<SequenceAnnotationInterval>();
                                        // Intervals touching neither end are kept as interior
                                        // regions for recordSequence and the alignment builder. An
                                        // interval touching only the start is already covered by
                                        // the leading trim.
                                        element.untrimmedIntervals.add(interval);
                                    }
                                }
                            }
                        }
                    }
                }
                // If both trims together cover the whole internal span, everything counts as
                // trimmed from the start, so the later start and end indices cannot cross.
                // Example: internal length 50 with trims 30 and 25 becomes 50 and 0.
                if(element.leadingTrimLength+element.trailingTrimLength>=seq.getInternalSequenceLength()) {
                    element.leadingTrimLength = seq.getInternalSequenceLength();
                    element.trailingTrimLength = 0;
                    //trim all
                }
                // Counted once per element whatever the multiplier, and only when some trim was
                // found.
                if(hasTrimming)
                    numberOfTrimmedSequences+=1;

        // The trim fields are set even when statistics are skipped, because alignmentProcessor
        // still uses them.
        if(!element.skipStatistics)
            recordSequence(element.sequence, element.graphDocument, element.multiplier, seq, element.leadingTrimLength, element.trailingTrimLength, element.untrimmedIntervals);
        }
        catch (IOException e) {
            throw new DocumentOperationException(e);
        }
    }

    /**
     * Records the lengths, character counts and qualities of a sequence.
     *
     * @param element the characters of the sequence
     * @throws IOException if there was an IO problem
     */
    private void recordSequence(SequenceDocument sequence, SequenceDocument graphSequence, int multiplier, SequenceCharSequence element, int leadingTrimLength, int trailingTrimLength, List<SequenceAnnotationInterval> untrimmedIntervals) throws IOException {
        // Circularity is read from the annotated sequence, not from the graph document.
        if(sequence.isCircular())
            this.numberOfCircularSequences+= multiplier;

        // The internal span is added in full to the count that includes internal gaps;
        // countCharacters walks the same span.
        int length = element.getInternalSequenceLength();
        this.numberOfCharactersIncludingInternalGaps += length * multiplier;

        // countCharacters also updates characterFrequencies and throws on characters missing from
        // the valid table. The counters increased above stay increased when it throws.
        int nonGapChars = countCharacters(element);

        this.numberOfCharactersExcludingGaps += nonGapChars * multiplier;
        if(length > nonGapChars) {
            if(!allowGaps)
                throw new IllegalArgumentException("Sequence contains gaps when not allowed");
        }
        // The non-gap length goes into the distribution with the multiplier as its weight.
        this.sequenceLengths.addValue(nonGapChars, multiplier);

        NucleotideGraph nucleotideGraphSequence = null;
        // Only NucleotideGraph documents count as nucleotide graphs; those with qualities are also
        // counted as sequences with quality.
        if(graphSequence instanceof NucleotideGraph){
            nucleotideGraphSequence = (NucleotideGraph)sequence;
            this.numberOfNucleotideGraphs += multiplier;
            if(nucleotideGraphSequence.hasSequenceQualities())
                this.numberOfSequencesWithQuality +=multiplier;
        }


        // Without any trimming, the trimmed length equals the untrimmed one.
        int nonGapCharsTrimmed = nonGapChars;
        if(leadingTrimLength > 0 || trailingTrimLength > 0 || untrimmedIntervals != null) {
            // A combined trim longer than the internal span leaves a trimmed length of 0.
            if(leadingTrimLength+trailingTrimLength > element.getInternalSequenceLength())
                nonGapCharsTrimmed = 0;
            else {
                // The window kept after trimming runs from startIndex inclusive to endIndex
                // exclusive, in gapped coordinates. Example: 2 leading gaps, a leading trim of 5,
                // trailing gaps starting at 40 and a trailing trim of 3 give the window 7 up to
                // 37.
                int startIndex = element.getLeadingGapsLength()+leadingTrimLength;
                int endIndex = element.getTrailingGapsStartIndex()-trailingTrimLength;
                if(untrimmedIntervals == null) {
                    // Without interior regions, the gaps before startIndex and the gaps from
                    // endIndex on are subtracted from the full gapped length.
                    nonGapCharsTrimmed = element.length() - element.countGaps(0, startIndex) - element.countGaps((endIndex), element.length());
                }
                else {
                    // With interior regions, each position is tested on its own; containsPosition
                    // converts the 0-based index to a 1-based interval position.
                    nonGapCharsTrimmed = 0;
                    for(int i=startIndex; i<endIndex; i++) {
                        if(!element.isGap(i)) {
                            if(containsPosition(untrimmedIntervals, i)) {
                                continue;
                            }
                            nonGapCharsTrimmed++;
                        }
                    }
                }
            }
        }
        this.sequenceLengthsTrimmed.addValue(nonGapCharsTrimmed, multiplier);

        // Qualities are read by gapped position, skipping gaps. Every residue goes into qualities;
        // only those inside the trim window and outside interior regions also go into
        // qualitiesTrimmed.
        if(nucleotideGraphSequence != null && nucleotideGraphSequence.hasSequenceQualities()) {
            int internalStart = element.getLeadingGapsLength();
            int internalEnd = element.getTrailingGapsStartIndex();
            for(int i=internalStart; i<internalEnd; i++) {
                if(element.isGap(i))
                    continue;
                int quality = nucleotideGraphSequence.getSequenceQuality(i);

                qualities.addValue(quality, multiplier);
                if(i >= internalStart + leadingTrimLength && i < internalEnd - trailingTrimLength && (untrimmedIntervals == null || !containsPosition(untrimmedIntervals, i))) {
                    qualitiesTrimmed.addValue(quality, multiplier);
                }
            }
        }
    }

    /**
     * Returns the non-gap count over the internal span and adds every character there, gaps
     * included, to characterFrequencies.
     */
    private int countCharacters(SequenceCharSequence element)
    {
        int length = element.getInternalSequenceLength();
        int nonGapChars = 0;
        long[] characterFrequencies = this.characterFrequencies;
        boolean[] validCharacters = this.validCharacters;
        for(int i=0; i<length; i++) {
            char c = element.charAtIgnoringEndGaps(i);
            if(c != '-')
                nonGapChars++;
            // The range check must come before indexing the 128-entry arrays. The tally is
            // increased before the validity check, so a rejected character in range is still
            // counted.
            if(c < 0 || c >= alphabetSize)
                throw new IllegalArgumentException("Invalid character '"+c+"'");
            characterFrequencies[c]++;
            if(!validCharacters[c])
                throw new IllegalArgumentException("Invalid character '"+c+"'");
        }
        return nonGapChars;
    }

    /**
     * Takes a 0-based position and tests it as the 1-based position i+1 against every interval.
     * Returns true if any interval contains it and false for an empty list.
     */
    static boolean containsPosition(List<SequenceAnnotationInterval> intervals, int i) {
        boolean contains = false;
        for(SequenceAnnotationInterval interval : intervals) {
            if(interval.contains(i+1)) {
                contains = true;
            }
        }
        return contains;
    }
    /**
     * Queue that runs summarizeElement on added elements. processItem, batchProcess and finishItem
     * are not called from this class; ProcessingSystem invokes them.
     */
    private ProcessingSystem<ProcessingElement> sequenceProcessor = new ProcessingSystem<ProcessingElement>("SequenceListSummary.Builder", 8, 1000, 4) {

        // Serializes merges of batch summaries into this summary.
        private final Object lock = new Object();

        public void process(ProcessingElement element) throws DocumentOperationException {
            summarizeElement(element);
        }

        @Override
        protected void batchProcess(List<ProcessingElement> input) throws DocumentOperationException {
           try {
            // A fresh batch summary with the same alphabet and gap setting collects the whole
            // batch apart from this summary's counters, then is merged once under the lock. As a
            // batch summary it passes addSummary's gapped check and builds no alignment
            // statistics.
            SequenceListSummary batchSummary = new SequenceListSummary(nucleotide ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN, -1, allowGaps, true);

            for(Object o : input) {
                // summarizeElement writes trim data into the shared ProcessingElement, so
                // alignmentProcessor sees it even though the statistics went to the batch summary.
                batchSummary.summarizeElement((ProcessingElement)o);
            }
            synchronized(lock) {
                addSummary(batchSummary);
            }
           }
           catch (IOException e) {
               throw new DocumentOperationException(e);
           }
        }

        // Forwards processed elements to the alignment queue, only for gapped summaries.
        public void finishedProcessing(ProcessingElement element) throws DocumentOperationException {
            if(allowGaps) {
                alignmentProcessor.add(element);
            }
        }

        @Override
        public void finishItem(ProcessingElement o) throws DocumentOperationException {
            finishedProcessing(o);
        }

        @Override
        public void processItem(ProcessingElement o) throws DocumentOperationException {
            process(o);
        }
    };


    /**
     * Merges a batch summary into this one while sequences are still being added. A gapped summary
     * only accepts gapped batch summaries. Alignment statistics are not merged here, because they
     * arrive through the element queue.
     */
    private void addSummary(SequenceListSummary other) throws IOException {
        if(allowGaps && (!other.allowsGaps() || !other.isBatch))
            throw new IllegalStateException("Adding to gapped summaries not supported");

        if(other.isNucleotide() != this.isNucleotide())
            throw new IllegalArgumentException("Both summaries are not the same sequence type");

        if(other.allowsGaps() != this.allowsGaps())
            throw new IllegalArgumentException("Can't combine summaries which differently allow gaps");

        if(finished)
            throw new IllegalStateException("Have already finished adding sequences");


        // The distributions are combined before being finalized; finishedAddingSequences later
        // finalizes the merged values.
        this.sequenceLengths.addDistribution(other.sequenceLengths);
        this.sequenceLengthsTrimmed.addDistribution(other.sequenceLengthsTrimmed);
        this.qualities.addDistribution(other.qualities);
        this.qualitiesTrimmed.addDistribution(other.qualitiesTrimmed);

        this.numberOfAnnotations += other.numberOfAnnotations;
        this.numberOfImmutableSequenceTrimmedRegions+=other.numberOfImmutableSequenceTrimmedRegions;
        this.numberOfTrimmedSequences+=other.numberOfTrimmedSequences;
        this.numberOfSequencesWithQuality +=other.numberOfSequencesWithQuality;
        this.numberOfCharactersIncludingInternalGaps +=other.numberOfCharactersIncludingInternalGaps;
        this.numberOfCharactersExcludingGaps+=other.numberOfCharactersExcludingGaps;
        this.numberOfReversedSequences+=other.numberOfReversedSequences;
        this.numberOfNucleotideGraphs+=other.numberOfNucleotideGraphs;
        this.numberOfCircularSequences+=other.numberOfCircularSequences;

        for(Map.Entry<String, AnnotationFrequency> f : other.annotationFrequencies.entrySet()) {
            AnnotationFrequency annotationFrequency = annotationFrequencies.get(f.getKey());
            if(annotationFrequency == null) {
                annotationFrequency = new AnnotationFrequency(0,0);
                annotationFrequencies.put(f.getKey(), annotationFrequency);
            }
            annotationFrequency.add(f.getValue());
        }

        for(int i=0; i<alphabetSize; i++)
            characterFrequencies[i]+= other.characterFrequencies[i];
    }
    /**
     * Second queue, feeding the alignment statistics builder with elements that summarizeElement
     * has already filled in.
     */
    private ProcessingSystem<ProcessingElement> alignmentProcessor = new ProcessingSystem<ProcessingElement>("SequenceListSummary.AlignmentStatistics", 5, 1000, 1) {
        public void process(ProcessingElement element) throws DocumentOperationException {
            try {
                // The builder receives the graph document and the trims found by summarizeElement,
                // including interior regions.
                alignmentStatisticsBuilder.addSequence(element.graphDocument, element.leadingTrimLength, element.trailingTrimLength, element.untrimmedIntervals);
            } catch (IOException e) {
                throw new DocumentOperationException(e);
            }
        }

        @Override
        public void processItem(ProcessingElement o) throws DocumentOperationException {
            process(o);
        }
    };

    /**
     * Should be called once all sequences have been added
     *
     * @param progressListener used to report progress while the summary data is generated.
     * @throws IOException if processing the added sequences failed
     */
    public void finishedAddingSequences(ProgressListener progressListener) throws IOException {
        if(finished)
            throw new IllegalStateException("Have already finished adding sequences");

        try {
            // The summary queue is waited on first because it pushes processed elements into
            // alignmentProcessor, so the alignment queue is drained after it.
            sequenceProcessor.waitForCompletion();
            alignmentProcessor.waitForCompletion();
       } catch (DocumentOperationException e) {
            // A failure from either queue surfaces as an IOException with its cause kept, and
            // finished stays false.
            IOException ioException = new IOException(e.getMessage());
            ioException.initCause(e);
            throw ioException;
        }


        progressListener.setMessage("Generating summary data");
        // Five parts: the four distributions, then the alignment statistics when a builder exists.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 5);


        sequenceLengths.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        sequenceLengthsTrimmed.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        qualities.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        qualitiesTrimmed.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        progressListener.setMessage("");

        // Only gapped, non-batch summaries have a builder; all others finish with no alignment
        // statistics.
        if(alignmentStatisticsBuilder != null) {
            alignmentStatistics = alignmentStatisticsBuilder.finishedAddingSequences(compositeProgressListener);
        }

        // Clearing the builder means setReferenceSequence can only be used before this call.
        alignmentStatisticsBuilder = null;
        finished = true;
    }

    /**
     * @return the number of sequences added to the summary
     */
    public long getNumberOfSequences() {
        // Sequences queued with skipStatistics add no length value, so they are not counted here.
        return sequenceLengths.getNumberOfValues();
    }


    /**
     * @return the total number of characters including internal gaps in all sequences added so far.
     */
    public long getNumberOfCharactersIncludingInternalGaps() {
        return numberOfCharactersIncludingInternalGaps;
    }

    /**
     * @return the total number of non-gap characters in all sequences added so far.
     */
    public long getNumberOfCharactersExcludingGaps() {
        return numberOfCharactersExcludingGaps;
    }

    public long getNumberOfImmutableSequenceTrimmedRegions() {
        return numberOfImmutableSequenceTrimmedRegions;
    }

    /**
     * Returns the total number of times the given character
     * appears in the summary.
     * @param c the character
     * @return the number of times c appears in this summarys
     */
    public long getFrequency(char c) {
        // Codes outside 0 to 127 return 0 rather than throwing; '-' is counted too.
        if(c >= 0 && c < alphabetSize)
            return characterFrequencies[c];
        return 0;
    }

    public long getNumberOfSequencesWithQuality() {
        return numberOfSequencesWithQuality;
    }

    public long getNumberOfNucleotideGraphs() {
        return numberOfNucleotideGraphs;
    }

    /**
     * @return sum of annotations across all sequences
     */
    public long getNumberOfAnnotations() {
        return numberOfAnnotations;
    }
    public Set<String> getAnnotationTypes() {
        // A read-only view of the live key set, so types added later appear in it.
        return Collections.unmodifiableSet(annotationFrequencies.keySet());
    }
    /**
     * An unknown type gives 0; the next method does the same.
     */
    public long getNumberOfAnnotationsOfType(String type) {
        AnnotationFrequency frequency = annotationFrequencies.get(type);
        return frequency != null ? frequency.numberOfAnnotations : 0;
    }
    public long getNumberOfSequencesWithAnnotationsOfType(String type) {
        AnnotationFrequency frequency = annotationFrequencies.get(type);
        return frequency != null ? frequency.numberOfSequences : 0;
    }

    public long getNumberOfTrimmedSequences() {
        return numberOfTrimmedSequences;
    }

    /**
     * These four getters throw until the summary is finished, because the distributions are
     * finalized only then.
     */
    public ValueAndFrequencyDistribution getSequenceLengthsExcludingGaps() {
        if(!finished)
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        return sequenceLengths;
    }

    public ValueAndFrequencyDistribution getSequenceLengthsExcludingGapsTrimmed() {
        if(!finished)
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        return sequenceLengthsTrimmed;
    }

    public ValueAndFrequencyDistribution getQualitiesExcludingGaps() {
        if(!finished)
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        return qualities;
    }

    public ValueAndFrequencyDistribution getQualitiesExcludingGapsTrimmed() {
        if(!finished)
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        return qualitiesTrimmed;
    }

    public long getNumberOfCircularSequences() {
        return numberOfCircularSequences;
    }

    /**
     * Reads a required whole-number attribute. A missing or unparsable value becomes an
     * XMLSerializationException naming the attribute.
     */
    private static long getLongAttribute(Element elm, String attributeName) throws XMLSerializationException {
        String value = elm.getAttributeValue(attributeName);
        if(value == null)
            throw new XMLSerializationException("Invalid XML. No '"+attributeName+"' attribute found");
        else {
            try {
                return Long.parseLong(value);
            }
            catch (NumberFormatException ex) {
                throw new XMLSerializationException("Invalid XML. '"+attributeName+"' attribute ='"+value+"'");
            }
        }
    }

    /**
     * Per character code, whether the character is a valid state; each "WithGaps" table differs
     * from its plain twin only in accepting '-'.
     */
    private static boolean[] nucleotideStates = new boolean[128];
    private static boolean[] aminoAcidStates = new boolean[128];
    private static boolean[] nucleotideStatesWithGaps = new boolean[128];
    private static boolean[] aminoAcidStatesWithGaps = new boolean[128];
    static {
        // A code is valid when the jebl Nucleotides or AminoAcids lookup returns a state for it.
        for(char c=0; c<128; c++) {
            nucleotideStatesWithGaps[c] = Nucleotides.getState(c) != null;
            nucleotideStates[c] = Nucleotides.getState(c) != null;
        }

        for(char c=0; c<128; c++) {
            aminoAcidStatesWithGaps[c] = AminoAcids.getState(c) != null;
            aminoAcidStates[c] = AminoAcids.getState(c) != null;
        }


        // '-' is set explicitly after the lookups, so its acceptance depends only on allowGaps,
        // whatever the lookups returned for it.
        nucleotideStatesWithGaps['-'] = true;
        aminoAcidStatesWithGaps['-'] = true;
        nucleotideStates['-'] = false;
        aminoAcidStates['-'] = false;
    }

    /**
     * Returns one of the four shared static arrays, so callers must not modify the result.
     */
    private static boolean[] selectValidCharacters(boolean isNucleotide, boolean allowsGaps) {
        if(!isNucleotide) {
            return allowsGaps ? aminoAcidStatesWithGaps : aminoAcidStates;
        }
        else {
            return allowsGaps ? nucleotideStatesWithGaps : nucleotideStates;
        }
    }

    boolean isNucleotide() {
        return nucleotide;
    }

    boolean allowsGaps() {
        return allowGaps;
    }

    /**
     * Assigns the same map object rather than copying it, so later annotation updates through
     * either summary show in both. Only these three values are taken.
     */
    void copyCounts(SequenceListSummary summary) {
        this.annotationFrequencies = summary.annotationFrequencies;
        this.numberOfAnnotations = summary.numberOfAnnotations;
        this.numberOfImmutableSequenceTrimmedRegions = summary.numberOfImmutableSequenceTrimmedRegions;
    }

    /**
     * Plain value holder for the figures returned by getCoverage(start, length).
     */
    public static class Coverage {
        private double meanCoverage;
        private int minimumCoverage;
        private int maximumCoverage;
        private boolean bothStrandsCovered;

        public Coverage(double meanCoverage, int minimumCoverage, int maximumCoverage, boolean bothStrandsCovered) {
            this.meanCoverage = meanCoverage;
            this.minimumCoverage = minimumCoverage;
            this.maximumCoverage = maximumCoverage;
            this.bothStrandsCovered = bothStrandsCovered;
        }

        public double getMeanCoverage() {
            return meanCoverage;
        }

        public int getMinimumCoverage() {
            return minimumCoverage;
        }

        public int getMaximumCoverage() {
            return maximumCoverage;
        }

        public boolean isBothStrandsCovered() {
            return bothStrandsCovered;
        }
    }

    /**
     * The coverage getters delegate to the alignment statistics and throw IllegalStateException
     * for ungapped summaries or when none exist.
     */
    public int getCoverage(int position) {
        return getAlignmentStatistics().getCoverage(position);
    }

    public Coverage getCoverage(int start, int length) {
        return getAlignmentStatistics().getCoverage(start, length);
    }

    public int getCoverageMaximum() {
        return getAlignmentStatistics().getCoverageMaximum();
    }

    public double getCoverageMean() {
        return getAlignmentStatistics().getCoverageMean();    
    }

    public double getCoverageStandardDeviation() {
        return getAlignmentStatistics().getCoverageStandardDeviation();
    }
    
    public PairwiseSimilarity getAlignmentPairwiseSimilarity(boolean fullLength) {
        return getAlignmentStatistics().getAlignmentPairwiseSimilarity(fullLength);
    }


    /**
     * Fails in two cases: the summary is ungapped, or it has no statistics, such as before
     * finishing or when built by the combining constructor.
     */
    private SequenceListSummaryAlignmentStatistics getAlignmentStatistics() {
        if(!allowsGaps())
            throw new IllegalStateException("This summary is not for an alignment");
        if(alignmentStatistics == null)
            throw new IllegalStateException("There aren't any alignment statistics");
        return alignmentStatistics;
    }

    public int getAlignmentNumberOfColumns() {
        return getAlignmentStatistics().getNumberOfColumnsInAlignment();
    }

    public long getNumberOfReversedSequences() {
        return numberOfReversedSequences;
    }

    /**
     * Only valid on a gapped, non-batch summary before finishedAddingSequences; otherwise the
     * builder is null.
     */
    void setReferenceSequence(SequenceCharSequence reference) {
        alignmentStatisticsBuilder.setReferenceSequence(reference);
    }

    public int getReferenceSequenceBases() {
        return getAlignmentStatistics().getReferenceSequenceBases();
    }

    public int getReferenceSequenceBasesCovered() {
        return getAlignmentStatistics().getReferenceSequenceBasesCovered();
    }

    /**
     * Counts behind the similarity fractions. Identical pairs are held as a double and so may be
     * fractional, while the other counts are whole numbers.
     */
    public static class PairwiseSimilarity {
        private final double numberOfIdenticalPairs;
        private final long numberOfPairs;
        private final long numberOfIdenticalSites;
        private final long numberOfSites;

        /**
         * Sums each count, giving the combined figures of two parts.
         */
        public PairwiseSimilarity(PairwiseSimilarity a, PairwiseSimilarity b) {
            this.numberOfPairs = a.numberOfPairs + b.numberOfPairs;
            this.numberOfIdenticalPairs = a.numberOfIdenticalPairs + b.numberOfIdenticalPairs;
            this.numberOfIdenticalSites = a.numberOfIdenticalSites + b.numberOfIdenticalSites;
            this.numberOfSites =  a.numberOfSites + b.numberOfSites;
        }
        
        public PairwiseSimilarity(double numberOfIdenticalPairs, long numberOfPairs, long numberOfIdenticalSites, long numberOfSites) {
            this.numberOfIdenticalPairs = numberOfIdenticalPairs;
            this.numberOfPairs = numberOfPairs;
            this.numberOfIdenticalSites = numberOfIdenticalSites;
            this.numberOfSites = numberOfSites;
        }

        /**
         * Attribute names differ from field names: numberOfPairs is read from
         * numberOfPotentialPairs and numberOfSites from numberOfPotentialIdenticalSites. A missing
         * attribute makes the parse throw a runtime exception.
         */
        public PairwiseSimilarity(Element e) {
            numberOfIdenticalPairs = Double.parseDouble(e.getAttributeValue("numberOfIdenticalPairs"));
            numberOfIdenticalSites= Long.parseLong(e.getAttributeValue("numberOfIdenticalSites"));
            numberOfPairs = Long.parseLong(e.getAttributeValue("numberOfPotentialPairs"));
            numberOfSites = Long.parseLong(e.getAttributeValue("numberOfPotentialIdenticalSites"));        
        }

        public double getNumberOfIdenticalPairs() {
            return numberOfIdenticalPairs;
        }

        public long getNumberOfPairs() {
            return numberOfPairs;
        }

        public long getNumberOfSites() {
            return numberOfSites;
        }

        /**
         * Zero pairs give 0 rather than NaN. Example: 30 identical of 40 pairs gives 0.75.
         */
        public double getSimilarityFraction() {
            return numberOfPairs == 0 ? 0 : (numberOfIdenticalPairs/numberOfPairs);
        }

        /**
         * Zero sites give 0. The cast keeps the division in floating point, so 9 of 12 sites gives
         * 0.75.
         */
        public double getFractionIdenticalSites() {
            return numberOfSites == 0 ? 0 : numberOfIdenticalSites/(double)numberOfSites;
        }

        public long getNumberOfIdenticalSites() {
            return numberOfIdenticalSites;
        }

        /**
         * Writes the same attribute names that the Element constructor reads.
         */
        public Element toXML(String name) {
            Element elm = new Element(name);
            elm.setAttribute("numberOfIdenticalPairs", ""+numberOfIdenticalPairs);
            elm.setAttribute("numberOfIdenticalSites", ""+numberOfIdenticalSites);
            elm.setAttribute("numberOfPotentialPairs", ""+numberOfPairs);
            elm.setAttribute("numberOfPotentialIdenticalSites", ""+numberOfSites);
            return elm;
        }
    }

    /**
     * Implemented by objects that can supply a summary.
     */
    public interface Provider {
        SequenceListSummary getSummary();
    }

}
