/*
 * Builds a summary of a list of nucleotide or amino-acid sequences: character, annotation, trim,
 * circular and reversed counts, distributions of lengths and qualities, and, for gapped summaries,
 * alignment statistics. Each addSequence or addWeightedSequence call checks the sequence's
 * annotations and trims, then passes it to accumulateSequenceStatistics and, for gapped summaries,
 * to an alignment statistics builder. finishedAddingSequences closes the distributions and freezes
 * the object. The finished flag separates writing from reading: adding after it, or reading
 * distributions or XML before it, throws. Merging two summaries or rebuilding one from toXML
 * output yields an already finished instance.
 */
package com.nordedex.geneious.publicapi.documents.sequence;

import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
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
 * A summary of the characteristics of a list of sequences.
 * This class is read-write during construction, but immutable afterwards
 */
public final class SequenceListSummary implements XMLSerializable {

    /**
     * Chooses between the nucleotide and amino-acid character tables and decides which document
     * type addWeightedSequence accepts.
     */
    private boolean nucleotide;
    /**
     * True only for summaries built with a non-negative alignment length; it permits '-'
     * characters and switches on the alignment statistics path.
     */
    private boolean allowGaps;

    /**
     * Gap-free length of each accumulated sequence, recorded with its weight; getNumberOfSequences
     * counts what this distribution holds.
     */
    private ValueAndFrequencyDistribution sequenceLengthsExcludingGaps;
    /**
     * Gap-free length left after removing leading, trailing and internal trimmed regions.
     */
    private ValueAndFrequencyDistribution sequenceLengthsExcludingGapsTrimmed;
    /**
     * Quality values of every non-gap position of sequences that carry qualities.
     */
    private ValueAndFrequencyDistribution qualitiesExcludingGaps;
    /**
     * Same as qualitiesExcludingGaps, restricted to positions outside all trimmed regions.
     */
    private ValueAndFrequencyDistribution qualitiesExcludingGapsTrimmed;

    /**
     * Set by finishedAddingSequences or by the merging and XML constructors; once true, no more
     * sequences may be added.
     */
    private boolean finished = false;

    private long numberOfAnnotations = 0;
    /**
     * Counts trimmed ends of ImmutableSequence documents, one weight per trimmed end, so one
     * sequence can add twice its weight.
     */
    private long numberOfImmutableSequenceTrimmedRegions = 0;
    private long numberOfTrimmedSequences = 0;
    private long numberOfSequencesWithQuality = 0;
    private long numberOfCharactersIncludingInternalGaps = 0;
    private long numberOfCharactersExcludingGaps = 0;
    private long numberOfReversedSequences = 0;
    private long numberOfNucleotideGraphs = 0;
    private long numberOfCircularSequences = 0;

    /**
     * Keyed by annotation type. Insertion order survives here, but the merging constructor
     * replaces it with a HashMap, so merged summaries list types in no fixed order.
     */
    private Map<String, AnnotationFrequency> annotationFrequencies = new LinkedHashMap<String, AnnotationFrequency>();

    /**
     * Indexed by character code 0 to 127; countCharacters increments the slot of each character
     * read, including '-'.
     */
    private long[] characterFrequencies = new long[128];

    /**
     * Points at one of the shared static tables picked by selectCharacterTable and is never
     * written through this field.
     */
    private final boolean[] validCharacters;

    /**
     * Filled only when finishedAddingSequences runs on a gapped summary, or from XML; null
     * otherwise, which makes getAlignmentStatistics throw.
     */
    private SequenceListSummaryAlignmentStatistics alignmentStatistics;
    /**
     * Exists only between construction of a gapped summary and finishedAddingSequences, which sets
     * it to null afterwards.
     */
    private SequenceListSummaryAlignmentStatisticsBuilder alignmentStatisticsBuilder;

    /**
     * annotationCount adds the weight for every annotation of a type; sequenceCount adds the
     * weight once per sequence that has at least one annotation of that type.
     */
    private static class AnnotationFrequency {
        long annotationCount;
        long sequenceCount;

        private AnnotationFrequency(long annotationCount, long sequenceCount) {
            this.annotationCount = annotationCount;
            this.sequenceCount = sequenceCount;
        }

        /**
         * Adds the other counts into this instance in place, so the receiver is changed, not a new
         * object.
         */
        private void add(AnnotationFrequency other) {
            this.annotationCount += other.annotationCount;
            this.sequenceCount += other.sequenceCount;
        }
    }

    /**
     * Make a new sequence list summary
     * @param sequenceType type of the sequence
     * @param alignmentLength the length of the aligned sequence or -1 if it is not an alignment
     */
    public SequenceListSummary(SequenceDocument.Alphabet sequenceType, int alignmentLength) throws IOException {
        // Checked first so that no field is set on a null alphabet.
        if(sequenceType == null) {
            throw new NullPointerException("alphabet can't be null");
        }
        // Any alphabet other than NUCLEOTIDE, including PROTEIN, takes the amino-acid path.
        nucleotide = sequenceType == SequenceDocument.Alphabet.NUCLEOTIDE;
        // Any alignment length of zero or more counts as an alignment; -1 marks a plain sequence
        // list.
        allowGaps = alignmentLength >= 0;
        sequenceLengthsExcludingGaps  = new ValueAndFrequencyDistribution();
        sequenceLengthsExcludingGapsTrimmed  = new ValueAndFrequencyDistribution();
        qualitiesExcludingGaps = new ValueAndFrequencyDistribution();
        qualitiesExcludingGapsTrimmed = new ValueAndFrequencyDistribution();
        // Must follow the two flags above, because the table depends on both.
        validCharacters = selectCharacterTable(nucleotide, allowGaps);

        // Plain lists get no builder; addWeightedSequence only uses it when allowGaps is true, so
        // the null is never dereferenced there.
        alignmentStatisticsBuilder = allowGaps ? new SequenceListSummaryAlignmentStatisticsBuilder(nucleotide, alignmentLength) : null;
    }

    /**
     * Combines two sequence summaries.
     *
     * @param summary1 the first summary
     * @param summary2 the second summary
     */
    public SequenceListSummary(SequenceListSummary summary1, SequenceListSummary summary2) throws IOException {
        // Merging needs the same alphabet because the character frequency arrays and the chosen
        // character table must agree.
        if(summary1.isNucleotide() != summary2.isNucleotide()) {
            throw new IllegalArgumentException("Both summaries are not the same sequence type");
        }
        // Gapped summaries are refused because their alignment statistics can't be summed; this
        // also means allowGaps below is always false and alignmentStatistics stays null.
        if (summary1.isAllowGaps() || summary2.isAllowGaps()) {
            throw new IllegalArgumentException("Can't combine summaries which allow gaps");
        }
        
        nucleotide = summary1.isNucleotide();
        allowGaps = summary1.isAllowGaps();
        // The two-argument distribution constructor combines both inputs; the getters it calls
        // throw unless both summaries are finished.
        sequenceLengthsExcludingGaps  = new ValueAndFrequencyDistribution(summary1.getSequenceLengthsExcludingGaps(), summary2.getSequenceLengthsExcludingGaps());
        sequenceLengthsExcludingGapsTrimmed  = new ValueAndFrequencyDistribution(summary1.getSequenceLengthsExcludingGapsTrimmed(), summary2.getSequenceLengthsExcludingGapsTrimmed());
        qualitiesExcludingGaps = new ValueAndFrequencyDistribution(summary1.getQualitiesExcludingGaps(), summary2.getQualitiesExcludingGaps());
        qualitiesExcludingGapsTrimmed = new ValueAndFrequencyDistribution(summary1.getQualitiesExcludingGapsTrimmed(), summary2.getQualitiesExcludingGapsTrimmed());
        validCharacters = selectCharacterTable(isNucleotide(), isAllowGaps());


        // Plain counters add field by field; for example 12 annotations in one and 30 in the other
        // give 42.
        numberOfAnnotations = summary1.numberOfAnnotations + summary2.numberOfAnnotations;
        numberOfImmutableSequenceTrimmedRegions = summary1.numberOfImmutableSequenceTrimmedRegions + summary2.numberOfImmutableSequenceTrimmedRegions;
        numberOfTrimmedSequences = summary1.numberOfTrimmedSequences + summary2.numberOfTrimmedSequences;
        numberOfSequencesWithQuality = summary1.numberOfSequencesWithQuality + summary2.numberOfSequencesWithQuality;
        numberOfCharactersIncludingInternalGaps = summary1.numberOfCharactersIncludingInternalGaps + summary2.numberOfCharactersIncludingInternalGaps;
        numberOfCharactersExcludingGaps = summary1.numberOfCharactersExcludingGaps + summary2.numberOfCharactersExcludingGaps;
        numberOfReversedSequences = summary1.numberOfReversedSequences + summary2.numberOfReversedSequences;
        numberOfNucleotideGraphs = summary1.numberOfNucleotideGraphs + summary2.numberOfNucleotideGraphs;
        numberOfCircularSequences = summary1.numberOfCircularSequences + summary2.numberOfCircularSequences;


        // Starts from a copy of summary1's map; the copy holds the same AnnotationFrequency
        // objects, and the loop below adds summary2's counts into those objects through add.
        annotationFrequencies = new HashMap<String, AnnotationFrequency>(summary1.annotationFrequencies);
        for(Map.Entry<String, AnnotationFrequency> entry : summary2.annotationFrequencies.entrySet()) {
            AnnotationFrequency frequency = annotationFrequencies.get(entry.getKey());
            if(frequency == null) {
                // A type seen only in summary2 gets a zero entry first, so add yields exactly
                // summary2's counts.
                frequency = new AnnotationFrequency(0, 0);
                annotationFrequencies.put(entry.getKey(), frequency);
            }
            frequency.add(entry.getValue());
        }

        // Both arrays have 128 slots, so adding them index by index covers every character code.
        for(int i=0; i<characterFrequencies.length; i++) {
            characterFrequencies[i] = summary1.characterFrequencies[i] + summary2.characterFrequencies[i];
        }

        // The result comes out finished, so it can be serialised or read at once but not extended.
        finished = true;
    }

    public SequenceListSummary(List<SequenceDocument> sequences, boolean isAlignment, ProgressListener progressListener) throws IOException {
        // The alphabet comes from the first element only: an empty list or a first nucleotide
        // document gives NUCLEOTIDE, anything else PROTEIN. A non-negative second argument turns
        // on gap handling.
        this(sequences.size() > 0 && !(sequences.get(0) instanceof NucleotideSequenceDocument) ?
             SequenceDocument.Alphabet.PROTEIN : SequenceDocument.Alphabet.NUCLEOTIDE,
             isAlignment ? sequences.size() : -1);

        // Two subtasks share the progress bar: adding the sequences, then finishing the summary.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        for(int i=0; i < sequences.size(); i++) {
            addSequence(sequences.get(i));
            // setProgress returning true means the user cancelled, reported here as an
            // IOException.
            if(compositeProgress.setProgress(i, sequences.size())) {
                throw new IOException("Cancelled");
            }
        }
        compositeProgress.beginNextSubtask();
        // Called inside the constructor, so a list-built summary is always finished on return.
        finishedAddingSequences(compositeProgress);
    }

    /**
     * Rebuilds a finished summary from toXML output. Every counter attribute is mandatory, and
     * getLongAttribute throws XMLSerializationException if one is missing or not a whole number.
     */
    public SequenceListSummary(Element xml) throws XMLSerializationException {
        numberOfAnnotations = getLongAttribute(xml, "numberOfAnnotations");
        numberOfSequencesWithQuality = getLongAttribute(xml, "numberOfSequencesWithQuality");
        numberOfCharactersExcludingGaps = getLongAttribute(xml, "numberOfCharactersExcludingGaps");
        numberOfCircularSequences = getLongAttribute(xml, "numberOfCircularSequences");
        numberOfReversedSequences = getLongAttribute(xml, "numberOfReversedSequences");
        numberOfCharactersIncludingInternalGaps = getLongAttribute(xml, "numberOfCharactersIncludingInternalGaps");
        numberOfNucleotideGraphs = getLongAttribute(xml, "numberOfNucleotideGraphs");
        numberOfImmutableSequenceTrimmedRegions = getLongAttribute(xml, "numberOfImmutableSequenceTrimmedRegions");
        numberOfTrimmedSequences = getLongAttribute(xml, "numberOfTrimmedSequences");

        // toXML writes these flags only when they are true, so a missing attribute is read as
        // false.
        nucleotide = "true".equals(xml.getAttributeValue("nucleotide"));
        allowGaps = "true".equals(xml.getAttributeValue("allowGaps"));
        // Must come after both flags are read, because the table depends on them.
        validCharacters = selectCharacterTable(nucleotide, allowGaps);

        sequenceLengthsExcludingGaps = new ValueAndFrequencyDistribution(xml.getChild("sequenceLengthsExcludingGaps"));
        sequenceLengthsExcludingGapsTrimmed = new ValueAndFrequencyDistribution(xml.getChild("sequenceLengthsExcludingGapsTrimmed"));
        qualitiesExcludingGaps = new ValueAndFrequencyDistribution(xml.getChild("qualitiesExcludingGaps"));
        qualitiesExcludingGapsTrimmed = new ValueAndFrequencyDistribution(xml.getChild("qualitiesExcludingGapsTrimmed"));
        
        // Each annotation element carries the type as text and the two counts as attributes,
        // matching the loop in toXML.
        for(Element child : (List<Element>)xml.getChildren("annotation")) {
            String type = child.getText();
            long annotationCount = getLongAttribute(child, "numberOfAnnotations");
            long sequenceCount = getLongAttribute(child, "numberOfSequences");
            assert annotationCount > 0;
            assert sequenceCount > 0;

            // Entries with a zero or negative annotation count are dropped when assertions are off
            // instead of stored.
            if(annotationCount > 0) {
                annotationFrequencies.put(type, new AnnotationFrequency(annotationCount, sequenceCount));
            }
        }
        for(Element characterFrequencyElement : (List<Element>)xml.getChildren("characterFrequency")) {
            // The character is stored as its numeric code, as toXML writes it, and the cast gives
            // back the array index.
            char character = (char)getLongAttribute(characterFrequencyElement, "character");
            long frequency = getLongAttribute(characterFrequencyElement, "frequency");
            characterFrequencies[character] = frequency;
        }
        // Alignment statistics are optional; when absent the alignment getters throw.
        Element alignmentStatisticsXML = xml.getChild("alignmentStatistics");
        if(alignmentStatisticsXML != null) {
            alignmentStatistics = new SequenceListSummaryAlignmentStatistics(alignmentStatisticsXML);
        }
        finished = true;
    }

    /**
     * Refuses to serialise an unfinished summary because the distributions must be closed first.
     */
    public Element toXML() {
        if(!finished) {
            throw new IllegalStateException("Have not finished adding sequences");
        }
        Element xml = new Element("XMLSerialisableRootElement");
        xml.setAttribute("numberOfAnnotations", ""+numberOfAnnotations);
        xml.setAttribute("numberOfSequencesWithQuality", ""+numberOfSequencesWithQuality);
        xml.setAttribute("numberOfCharactersExcludingGaps", ""+numberOfCharactersExcludingGaps);
        xml.setAttribute("numberOfCharactersIncludingInternalGaps", ""+numberOfCharactersIncludingInternalGaps);

        xml.setAttribute("numberOfCircularSequences", ""+numberOfCircularSequences);
        xml.setAttribute("numberOfReversedSequences", ""+numberOfReversedSequences);
        xml.setAttribute("numberOfNucleotideGraphs", ""+numberOfNucleotideGraphs);
        xml.setAttribute("numberOfImmutableSequenceTrimmedRegions", ""+numberOfImmutableSequenceTrimmedRegions);
        xml.setAttribute("numberOfTrimmedSequences", ""+numberOfTrimmedSequences);
        // Booleans are written only when true; the XML constructor reads absence as false.
        if(nucleotide) {
            xml.setAttribute("nucleotide", "true");
        }
        if(allowGaps) {
            xml.setAttribute("allowGaps", "true");
        }

        xml.addContent(sequenceLengthsExcludingGaps.toXML().setName("sequenceLengthsExcludingGaps"));
        xml.addContent(sequenceLengthsExcludingGapsTrimmed.toXML().setName("sequenceLengthsExcludingGapsTrimmed"));
        xml.addContent(qualitiesExcludingGaps.toXML().setName("qualitiesExcludingGaps"));
        xml.addContent(qualitiesExcludingGapsTrimmed.toXML().setName("qualitiesExcludingGapsTrimmed"));
        
        for(Map.Entry<String, AnnotationFrequency> entry : annotationFrequencies.entrySet()) {
            Element annotationElement = new Element("annotation").setText(entry.getKey());
            annotationElement.setAttribute("numberOfAnnotations", ""+entry.getValue().annotationCount);
            annotationElement.setAttribute("numberOfSequences", ""+entry.getValue().sequenceCount);
            xml.addContent(annotationElement);
        }
        // Only non-zero slots are written, keeping the element small; unwritten slots stay zero
        // when read back.
        for(int i=0; i<characterFrequencies.length; i++) {
            long frequency = characterFrequencies[i];
            if(frequency > 0) {
                Element frequencyElement = new Element("characterFrequency");
                frequencyElement.setAttribute("character", ""+i);
                frequencyElement.setAttribute("frequency", ""+frequency);
                xml.addContent(frequencyElement);
            }
        }
        if(alignmentStatistics != null) {
            xml.addContent(alignmentStatistics.toXML("alignmentStatistics"));
        }
        return xml;
    }

    /**
     * The object is rebuilt only through the Element constructor, because validCharacters is final
     * and set there.
     */
    public void fromXML(Element xml) throws XMLSerializationException {
        throw new UnsupportedOperationException("Use the constructor instead");
    }

    public void addSequence(SequenceDocument sequence) throws IOException {
        // Passing the same document twice with weight 1 and finding false gives a normal,
        // unweighted, full update.
        addWeightedSequence(sequence, sequence, 1, false);
    }

    /**
     * @param weight a weighting factor. Used when calculating the summary of an alignment. When calculating the summary of a regular sequence list it will be 1 otherwise it will be equal to the number of times the sequence appears in the alignment
     * @param finding if true, only the annotation and trim counts are updated, not the per-sequence statistics
     * @throws java.io.IOException if there is a problem loading the documents
     */
    void addWeightedSequence(SequenceDocument sequence, SequenceDocument originalSequence, int weight, boolean finding) throws IOException {
        // Summaries are frozen after finishing, so adding must happen before
        // finishedAddingSequences.
        if(finished) {
            throw new IllegalStateException("Have already finished adding sequences");
        }
        if(sequence == null) {
            throw new NullPointerException();
        }
        // The type check is on sequence, not originalSequence, and must match the alphabet fixed
        // at construction.
        if(nucleotide && !(sequence instanceof NucleotideSequenceDocument)) {
                throw new IllegalArgumentException("Sequence is not a nucleotide sequence: "+sequence.getClass().getName());
        }
        else if(!nucleotide && !(sequence instanceof AminoAcidSequenceDocument)) {
                throw new IllegalArgumentException("Sequence is not an amino acid sequence: "+sequence.getClass().getName());
        }
        if(SequenceExtractionUtilities.isReversedSequence(originalSequence)) {
            // Counts one per call, regardless of weight.
            numberOfReversedSequences++;
        }

        // Characters, gaps and lengths come from originalSequence, so trim positions below are
        // measured against it.
        SequenceCharSequence sequenceData = originalSequence.getCharSequence();

        List<SequenceAnnotation> annotations = sequence.getSequenceAnnotations();

        int leadingTrimRegionLength = 0;
        int trailingTrimRegionLength = 0;
        boolean isTrimmed = false;

        // ImmutableSequence documents report trims directly; both ends are counted separately, so
        // a sequence trimmed at both ends with weight 2 adds 4.
        if(sequence instanceof ImmutableSequence) {
            ImmutableSequence immutableSequence = (ImmutableSequence)sequence;
            leadingTrimRegionLength = immutableSequence.getLeadingTrimLength();
            if(leadingTrimRegionLength > 0) {
                numberOfImmutableSequenceTrimmedRegions+=weight;
                isTrimmed = true;
            }
            trailingTrimRegionLength = immutableSequence.getTrailingTrimLength();
            if(trailingTrimRegionLength > 0) {
                numberOfImmutableSequenceTrimmedRegions+=weight;
                isTrimmed = true;
            }
        }
        List<SequenceAnnotationInterval> trimmedIntervals = null;
        if(!annotations.isEmpty()) {
            // Tracks types already seen in this sequence so that sequenceCount rises once per
            // sequence per type.
            Set<String> seenTypes = new HashSet<String>();
            for(int i=0; i<annotations.size(); i++) {
                SequenceAnnotation annotation = annotations.get(i);
                numberOfAnnotations+=weight;

                String type = annotation.getType();
                if(type != null) {
                    AnnotationFrequency frequency = annotationFrequencies.get(type);
                    if(frequency == null) {
                        frequency = new AnnotationFrequency(0, 0);
                        annotationFrequencies.put(type, frequency);
                    }
                    frequency.annotationCount+=weight;
                    // Example: a sequence with two annotations of one type, weight 3, adds 6 to
                    // annotationCount but only 3 to sequenceCount.
                    if(seenTypes.add(type)) {
                        frequency.sequenceCount+=weight;
                    }
                    // Annotations of type "trimmed" are turned into leading, trailing or internal
                    // trim regions.
                    if(type.equals("trimmed")) {
                        isTrimmed = true;

                        List<SequenceAnnotationInterval> intervals = annotation.getIntervals();
                        for(int j=0, size=intervals.size(); j<size; j++) {
                            SequenceAnnotationInterval interval = intervals.get(j);
                            boolean containsStart = false;
                            // An interval starting no later than the first position after the
                            // leading gaps touches the start. Example: with 3 leading gaps, an
                            // interval 2 to 10 qualifies and gives a leading trim of 10 minus 3,
                            // which is 7.
                            if(interval.getMinimumIndex() <= 1+sequenceData.getLeadingGapsLength()) {
                                leadingTrimRegionLength = Math.max(leadingTrimRegionLength, interval.getMaximumIndex() - sequenceData.getLeadingGapsLength());
                                containsStart = true;
                            }
                            int sequenceLength = sequenceData.length();
                            // An interval reaching the trailing gaps touches the end. Example:
                            // length 100 with 5 trailing gaps needs a maximum of at least 95; an
                            // interval from 90 with a trailing-gap start index of 95 gives 95
                            // minus 90 plus 1, which is 6.
                            if(interval.getMaximumIndex() >= sequenceLength - sequenceData.getTrailingGapsLength()) {
                                // Taking the maximum keeps the widest trim when several intervals
                                // touch the same end.
                                trailingTrimRegionLength = Math.max(trailingTrimRegionLength, sequenceData.getTrailingGapsStartIndex() - interval.getMinimumIndex() + 1);
                                containsStart = true;
                            }
                            // An interval touching neither end is an internal trim; those are kept
                            // as a list and tested position by position later.
                            if(!containsStart) {
                                if(trimmedIntervals == null) {
                                    trimmedIntervals = new ArrayList<SequenceAnnotationInterval>();
                                }
                                trimmedIntervals.add(interval);
                            }
                        }
                    }
                }
            }
        }

        // When the two end trims cover the whole internal length, the whole length becomes the
        // leading trim and the trailing trim becomes 0. Example: internal length 50, leading 30,
        // trailing 25 become leading 50 and trailing 0.
        if(leadingTrimRegionLength + trailingTrimRegionLength >= sequenceData.getInternalSequenceLength()) {
            //ensure leading and trailing trim can't exceed sequence length.  If they do we'll exclude it entirely.
            leadingTrimRegionLength = sequenceData.getInternalSequenceLength();
            trailingTrimRegionLength = 0;
        }

        if(isTrimmed) {
            // Adds one per call, regardless of weight, when either trim source applied.
            numberOfTrimmedSequences++;
        }
        // With finding true, only the counts above change; lengths, qualities, characters and
        // circularity stay untouched.
        if(!finding) {
            accumulateSequenceStatistics(sequence, originalSequence, weight, sequenceData, leadingTrimRegionLength, trailingTrimRegionLength, trimmedIntervals);
        }
        if(allowGaps) {
            // The builder gets the clamped trims and internal intervals even when finding is true.
            alignmentStatisticsBuilder.addSequence(originalSequence, leadingTrimRegionLength, trailingTrimRegionLength, trimmedIntervals);
        }
    }

    /**
     * Adds characters, lengths and qualities to the summary, each scaled by weight, using the trim
     * regions that addWeightedSequence worked out.
     */
    private void accumulateSequenceStatistics(SequenceDocument sequence, SequenceDocument originalSequence, int weight, SequenceCharSequence sequenceData, int leadingTrimRegionLength, int trailingTrimRegionLength, List<SequenceAnnotationInterval> trimmedIntervals) throws IOException {
        if(sequence.isCircular()) {
            numberOfCircularSequences+=weight;
        }
        int length = sequenceData.getInternalSequenceLength();
        // Counts the whole internal length, gaps included, times the weight.
        numberOfCharactersIncludingInternalGaps+=length * weight;

        // Also updates characterFrequencies and throws on any character outside the chosen table,
        // so no counts are recorded for an invalid sequence beyond this point.
        int charactersExcludingGaps = countCharacters(sequenceData);
        numberOfCharactersExcludingGaps+=charactersExcludingGaps * weight;

        // More internal positions than non-gap characters means the sequence has gaps, which only
        // gapped summaries accept.
        if(length > charactersExcludingGaps) {
            if(!allowGaps) {
                throw new IllegalArgumentException("Sequence contains gaps when not allowed");
            }
        }
        sequenceLengthsExcludingGaps.addValue(charactersExcludingGaps, weight);

        NucleotideGraph nucleotideGraph = null;
        // The type test is on originalSequence, but the cast and quality reads below use sequence.
        if(originalSequence instanceof NucleotideGraph) {
            nucleotideGraph = (NucleotideGraph)sequence;
            numberOfNucleotideGraphs+=weight;
            if(nucleotideGraph.hasSequenceQualities()) {
                numberOfSequencesWithQuality+=weight;
            }
        }

        int trimmedSequenceLength = charactersExcludingGaps;
        // Without any trim, the trimmed length equals the gap-free length computed above.
        if(leadingTrimRegionLength > 0 || trailingTrimRegionLength > 0 || trimmedIntervals != null) {
            if((leadingTrimRegionLength+trailingTrimRegionLength) > sequenceData.getInternalSequenceLength()) {
                trimmedSequenceLength = 0;
            }
            else {
                int trimStart = sequenceData.getLeadingGapsLength()+leadingTrimRegionLength;
                int trimEnd = sequenceData.getTrailingGapsStartIndex()-trailingTrimRegionLength;
                // Without internal intervals the length comes from gap counts outside the trim
                // window; with them, each position in the window is checked for gaps and interval
                // membership.
                if(trimmedIntervals == null) {
                    trimmedSequenceLength = sequenceData.length() - sequenceData.countGaps(0, trimStart) - sequenceData.countGaps(trimEnd, sequenceData.length());
                }
                else {
                    trimmedSequenceLength = 0;
                    for(int i=trimStart; i < trimEnd; i++) {
                        if(!sequenceData.isGap(i) && !intervalsContain(trimmedIntervals, i)) {
                            trimmedSequenceLength++;
                        }
                    }
                }
            }
        }
        sequenceLengthsExcludingGapsTrimmed.addValue(trimmedSequenceLength, weight);


        // Qualities are read only for non-gap positions between the leading and trailing gaps;
        // every such value goes into the untrimmed distribution.
        if(nucleotideGraph != null && nucleotideGraph.hasSequenceQualities()) {
            int leadingGapsLength = sequenceData.getLeadingGapsLength();
            int endIndex = sequenceData.getTrailingGapsStartIndex();
            for(int i=leadingGapsLength; i<endIndex; i++) {
                if(!sequenceData.isGap(i)) {
                    int quality = nucleotideGraph.getSequenceQuality(i);
                    qualitiesExcludingGaps.addValue(quality, weight);

                    // The trimmed distribution takes only positions inside the end-trim window and
                    // outside every internal trimmed interval.
                    if(i >= leadingGapsLength+leadingTrimRegionLength && i < endIndex-trailingTrimRegionLength) {
                        if(trimmedIntervals == null || !intervalsContain(trimmedIntervals, i)) {
                            qualitiesExcludingGapsTrimmed.addValue(quality, weight);
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts characters that are not '-' over the internal length and records each character's
     * frequency, gaps included.
     */
    private int countCharacters(SequenceCharSequence sequence) {
        int numberOfCharactersExcludingGaps = 0;
        int length = sequence.getInternalSequenceLength();
        long[] characterFrequencies = this.characterFrequencies;
        boolean[] validCharacters = this.validCharacters;
        for(int i=0; i<length; i++) {
            char c=sequence.charAtIgnoringEndGaps(i);
            if(c != '-') {
                numberOfCharactersExcludingGaps++;
            }
            // A char is never negative, so only codes of 128 or more fail this test; they would
            // overflow the 128-slot arrays.
            if(c < 0 || c >= 128) {
                throw new IllegalArgumentException("Invalid character '"+c+"'");
            }
            // The frequency is incremented before validation, so a rejected character still leaves
            // its count.
            characterFrequencies[c]++;
            if(!validCharacters[c]) {
                throw new IllegalArgumentException("Invalid character '"+c+"'");
            }
        }
        return numberOfCharactersExcludingGaps;
    }

    /**
     * Callers pass 0-based indexes, and the interval test receives index plus 1, matching the
     * 1-based interval positions used in addWeightedSequence.
     */
    static boolean intervalsContain(List<SequenceAnnotationInterval> intervals, int index) {
        boolean contained = false;
        // The loop does not stop at the first hit; the result is true if any interval contains the
        // position.
        for(SequenceAnnotationInterval interval : intervals) {
            if(interval.contains(index+1)) {
                contained = true;
            }
        }
        return contained;
    }

    /**
     * Closes all four distributions and builds the alignment statistics, then freezes the summary;
     * must be called exactly once, after the last addition.
     */
    public void finishedAddingSequences(ProgressListener progressListener) throws IOException {
        if(finished) {
            throw new IllegalStateException("Have already finished adding sequences");
        }
        progressListener.setMessage("Generating summary data");
        // Five subtasks: one per distribution, then the alignment statistics step.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 5);
        sequenceLengthsExcludingGaps.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        sequenceLengthsExcludingGapsTrimmed.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        qualitiesExcludingGaps.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        qualitiesExcludingGapsTrimmed.finishedAddingValues(compositeProgressListener);
        compositeProgressListener.beginNextSubtask();
        progressListener.setMessage("");
        if(alignmentStatisticsBuilder != null) {
            alignmentStatistics = alignmentStatisticsBuilder.finishedAddingSequences(compositeProgressListener);
        }
        // The builder is cleared even for plain lists, so setReferenceSequence can't be used after
        // finishing.
        alignmentStatisticsBuilder = null;
        finished = true;
    }

    public long getNumberOfSequences() {
        // Counts what the gap-free length distribution holds, so calls with finding true, which
        // skip that distribution, are not counted.
        return sequenceLengthsExcludingGaps.getNumberOfValues();
    }

    public long getNumberOfCharactersIncludingInternalGaps() {
        return numberOfCharactersIncludingInternalGaps;
    }

    public long getNumberOfCharactersExcludingGaps() {
        return numberOfCharactersExcludingGaps;
    }

    public long getNumberOfImmutableSequenceTrimmedRegions() {
        return numberOfImmutableSequenceTrimmedRegions;
    }

    public long getFrequency(char c) {
        // Out-of-range characters return 0 rather than throwing, unlike countCharacters.
        if(c < 0 || c >= 128) {
            return 0;
        }
        return characterFrequencies[c];
    }

    public long getNumberOfSequencesWithQuality() {
        return numberOfSequencesWithQuality;
    }

    public long getNumberOfNucleotideGraphs() {
        return numberOfNucleotideGraphs;
    }

    public long getNumberOfAnnotations() {
        return numberOfAnnotations;
    }

    public Set<String> getAnnotationTypes() {
        // Read-only view of the live key set; it reflects later map changes, including those made
        // through copyAnnotationsFrom.
        return Collections.unmodifiableSet(annotationFrequencies.keySet());
    }

    public long getNumberOfAnnotationsOfType(String annotationType) {
        AnnotationFrequency frequency = annotationFrequencies.get(annotationType);
        // Unknown types give 0 rather than null.
        return frequency != null ? frequency.annotationCount : 0;
    }

    public long getNumberOfSequencesWithAnnotationsOfType(String annotationType) {
        AnnotationFrequency frequency = annotationFrequencies.get(annotationType);
        return frequency != null ? frequency.sequenceCount : 0;
    }

    public long getNumberOfTrimmedSequences() {
        return numberOfTrimmedSequences;
    }

    public ValueAndFrequencyDistribution getSequenceLengthsExcludingGaps() {
        // The distributions are only complete after finishedAddingSequences, so reading them
        // earlier throws.
        if(!finished) {
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        }
        return sequenceLengthsExcludingGaps;
    }

    public ValueAndFrequencyDistribution getSequenceLengthsExcludingGapsTrimmed() {
        if(!finished) {
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        }
        return sequenceLengthsExcludingGapsTrimmed;
    }

    public ValueAndFrequencyDistribution getQualitiesExcludingGaps() {
        if(!finished) {
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        }
        return qualitiesExcludingGaps;
    }

    public ValueAndFrequencyDistribution getQualitiesExcludingGapsTrimmed() {
        if(!finished) {
            throw new IllegalStateException("FinishedAddingSequencs has not been called yet");
        }
        return qualitiesExcludingGapsTrimmed;
    }

    public long getNumberOfCircularSequences() {
        return numberOfCircularSequences;
    }

    /**
     * Turns both a missing attribute and a non-numeric value into XMLSerializationException,
     * naming the attribute.
     */
    private static long getLongAttribute(Element xml, String attributeName) throws XMLSerializationException {
        String attribute = xml.getAttributeValue(attributeName);
        if(attribute == null) {
            throw new XMLSerializationException("Invalid XML. No '"+attributeName+"' attribute found");
        }
        try {
            return Long.parseLong(attribute);
        } catch(NumberFormatException ex) {
            throw new XMLSerializationException("Invalid XML. '"+attributeName+"' attribute ='"+attribute+"'");
        }
    }

    /**
     * Shared 128-slot tables of accepted character codes. They are declared before the static
     * block, so they exist when it fills them.
     */
    private static boolean[] nucleotideCharacters = new boolean[128];
    private static boolean[] aminoAcidCharacters = new boolean[128];
    private static boolean[] nucleotideCharactersWithGaps = new boolean[128];
    private static boolean[] aminoAcidCharactersWithGaps = new boolean[128];


    static {
        // The gapped and plain tables start identical; only the '-' entries below differ.
        for(char c=0; c<128; c++) {
            nucleotideCharactersWithGaps[c] = Nucleotides.getState(c) != null;
            nucleotideCharacters[c] = Nucleotides.getState(c) != null;
        }
        for(char c=0; c<128; c++) {
            aminoAcidCharactersWithGaps[c] = AminoAcids.getState(c) != null;
            aminoAcidCharacters[c] = AminoAcids.getState(c) != null;
        }
        // The gapped tables must accept '-' and the plain ones must reject it, whatever getState
        // returns for it.
        nucleotideCharactersWithGaps['-'] = true;
        aminoAcidCharactersWithGaps['-'] = true;
        nucleotideCharacters['-'] = false;
        aminoAcidCharacters['-'] = false;
    }

    /**
     * sequenceType true means nucleotide, matching the nucleotide field passed by every
     * constructor.
     */
    private static boolean[] selectCharacterTable(boolean sequenceType, boolean allowGaps) {
        if(!sequenceType) {
            return allowGaps ? aminoAcidCharactersWithGaps : aminoAcidCharacters;
        }
        return allowGaps ? nucleotideCharactersWithGaps : nucleotideCharacters;
    }


    //package access methods
    boolean isNucleotide() {
        return nucleotide;
    }

    boolean isAllowGaps() {
        return allowGaps;
    }

    /**
     * Overwrites the annotation frequencies, the number of annotations and the number of immutable sequence trimmed regions so that they are equal to summary's values
     */
    void copyAnnotationsFrom(SequenceListSummary summary) {
        // Assigns the same map object rather than a copy, so later annotation changes through
        // either summary show up in both.
        annotationFrequencies = summary.annotationFrequencies;
        numberOfAnnotations = summary.numberOfAnnotations;
        numberOfImmutableSequenceTrimmedRegions = summary.numberOfImmutableSequenceTrimmedRegions;
    }

    /**
     * Immutable holder of coverage figures for a range, returned by getCoverage(start, end).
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
     * The number of sequences at the given position in the alignment
     *
     * @param position position in the alignment
     * @return the number of sequences covering the base
     */
    public int getCoverage(int position) {
        // Like every alignment getter here, this goes through getAlignmentStatistics and throws on
        // plain lists or when no statistics exist.
        return getAlignmentStatistics().getCoverage(position);
    }

    public Coverage getCoverage(int start, int end) {
        return getAlignmentStatistics().getCoverage(start, end);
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

    public PairwiseSimilarity getAlignmentPairwiseSimilarity(boolean ignorePairsWithEndGaps) {
        return getAlignmentStatistics().getAlignmentPairwiseSimilarity(ignorePairsWithEndGaps);
    }

    /**
     * Gives separate errors for a non-alignment summary and for an alignment whose statistics are
     * absent, such as one read from XML without them.
     */
    private SequenceListSummaryAlignmentStatistics getAlignmentStatistics() {
        if(!isAllowGaps()) {
            throw new IllegalStateException("This summary is not for an alignment");
        }
        if(alignmentStatistics == null) {
            throw new IllegalStateException("There aren't any alignment statistics");
        }
        return alignmentStatistics;
    }

    public int getAlignmentNumberOfColumns() {
        return getAlignmentStatistics().getNumberOfColumnsInAlignment();
    }

    public long getNumberOfReversedSequences() {
        return numberOfReversedSequences;
    }

    void setReferenceSequence(SequenceCharSequence sequence) {
        // Only valid on a gapped summary before finishedAddingSequences; otherwise the builder
        // field is null.
        alignmentStatisticsBuilder.setReferenceSequence(sequence);
    }

    public int getReferenceSequenceBases() {
        return getAlignmentStatistics().getReferenceSequenceBases();
    }

    public int getReferenceSequenceBasesCovered() {
        return getAlignmentStatistics().getReferenceSequenceBasesCovered();
    }

    /**
     * Pair and site counts behind two similarity fractions; numberOfIdenticalPairs is a double, so
     * it can hold non-whole totals.
     */
    public static class PairwiseSimilarity {
        private final double numberOfIdenticalPairs;
        private final long numberOfPairs;
        private final long numberOfIdenticalSites;
        private final long numberOfSites;

        /**
         * Merges by adding each of the four counts, so fractions of the result are weighted by
         * pair and site counts rather than averaged.
         */
        public PairwiseSimilarity(PairwiseSimilarity similarity1, PairwiseSimilarity similarity2) {
            this.numberOfPairs = similarity1.numberOfPairs + similarity2.numberOfPairs;
            this.numberOfIdenticalPairs = similarity1.numberOfIdenticalPairs + similarity2.numberOfIdenticalPairs;
            this.numberOfIdenticalSites = similarity1.numberOfIdenticalSites + similarity2.numberOfIdenticalSites;
            this.numberOfSites = similarity1.numberOfSites + similarity2.numberOfSites;
        }

        public PairwiseSimilarity(double numberOfIdenticalPairs, long numberOfPairs, long numberOfIdenticalSites, long numberOfSites) {
            this.numberOfIdenticalPairs = numberOfIdenticalPairs;
            this.numberOfPairs = numberOfPairs;
            this.numberOfIdenticalSites = numberOfIdenticalSites;
            this.numberOfSites = numberOfSites;
        }

        /**
         * Reads the attribute names written by toXML below, where pairs and sites carry the prefix
         * "numberOfPotential"; a missing attribute makes the parse calls throw.
         */
        public PairwiseSimilarity(Element e) {
            this.numberOfIdenticalPairs = Double.parseDouble(e.getAttributeValue("numberOfIdenticalPairs"));
            this.numberOfIdenticalSites = Long.parseLong(e.getAttributeValue("numberOfIdenticalSites"));
            this.numberOfPairs = Long.parseLong(e.getAttributeValue("numberOfPotentialPairs"));
            this.numberOfSites = Long.parseLong(e.getAttributeValue("numberOfPotentialIdenticalSites"));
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

        public double getSimilarityFraction() {
            // Returns 0 instead of dividing by zero when there are no pairs; for example 15
            // identical pairs of 20 give 0.75.
            return numberOfPairs == 0 ? 0 : ((double)numberOfIdenticalPairs)/(double)numberOfPairs;
        }

        public double getFractionIdenticalSites() {
            // Same guard for sites; 90 identical sites of 120 give 0.75.
            return numberOfSites == 0 ? 0 : (double)numberOfIdenticalSites / (double)numberOfSites;
        }

        public long getNumberOfIdenticalSites() {
            return numberOfIdenticalSites;
        }

        public Element toXML(String rootElementName) {
            Element element = new Element(rootElementName);
            element.setAttribute("numberOfIdenticalPairs", "" + numberOfIdenticalPairs);
            element.setAttribute("numberOfIdenticalSites", ""+numberOfIdenticalSites);
            element.setAttribute("numberOfPotentialPairs", "" + numberOfPairs);
            element.setAttribute("numberOfPotentialIdenticalSites", "" + numberOfSites);
            return element;
        }
    }

    /**
     * Lets an object expose a summary without the caller knowing its concrete type.
     */
    public interface Provider {
        SequenceListSummary getSummary();
    }
}
