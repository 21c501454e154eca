/*
 * Decides which sequences in a batch of documents get codon-optimized, and turns optimized codon
 * text back into sequence documents. OptimizationTargets holds the documents, an optional
 * selection range and the alphabet. Its TargetIterator walks the sequences one document at a time
 * and pairs each with either its selected annotations (nucleotide input only) or its selected
 * residue intervals, looked up by a running sequence index. Each OptimizationTarget gives the text
 * of each interval to optimize, builds "Optimized Codon" annotations for the codons that changed,
 * and splices optimized text into an editable document. It drops annotations flagged for removal
 * on edit that overlap the changes and regenerates restriction sites. Protein targets are instead
 * expanded into a nucleotide sequence three times as long.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.SequenceTrack;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.cloning.GeneticCodeUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSiteFinder;
import com.nordedex.utilities.interval.IntervalUtilities;
import com.nordedex.utilities.AminoAcidDocumentUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.CodonState;
import jebl.evolution.sequences.Codons;
import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Represents a set of sequences that will be targets for optimization.
 * This class answers the question: which sequences will be optimized given a set of documents?
 */
class OptimizationTargets {

    /**
     * Null means nothing is selected, so whole sequences are targets. It is queried by the running
     * sequence index across all documents, not by the index within one document.
     */
    private final SequenceAnnotationGenerator.SelectionRange selectionRange;
    private final List<AnnotatedPluginDocument> documents;
    /**
     * Total number of sequences of the alphabet across all documents. TargetIterator.hasNext
     * compares the consumed count against it.
     */
    private final int sequenceCount;
    /**
     * Used to pull sequences out of each document, and to choose between annotation-based and
     * interval-based targets.
     */
    private final SequenceDocument.Alphabet alphabet;

    /**
     * @param documents to optimize
     * @param selectionRange selected range. May be null.
     */
    OptimizationTargets(AnnotatedPluginDocument[] documents, SequenceAnnotationGenerator.SelectionRange selectionRange, SequenceDocument.Alphabet alphabet) {
        this.documents = Arrays.asList(documents);
        this.selectionRange = selectionRange;
        this.alphabet = alphabet;
        long count = SequenceUtilities.getNumberOfSequences(this.documents, alphabet);
        // The library count is a long, and casting a larger value to int would wrap, so such
        // batches are rejected here.
        if(count > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Too many sequences");
        }
        // Safe narrowing because of the check above.
        this.sequenceCount = (int) count;
    }

    /**
     * Null is passed on to OptimizationTarget, where it means the whole sequence is one region.
     */
    private List<Interval> getSelectionIntervals(int sequenceIndex) {
        if (selectionRange == null) {
            return null;
        }
        return selectionRange.getResidueIntervals(sequenceIndex, true, null);
    }

    /**
     * With no selection at all this is false, so the iterator takes the interval path.
     */
    private boolean hasSelectedAnnotations(int sequenceIndex) {
        if (selectionRange == null) {
            return false;
        }
        return !getSelectedAnnotations(sequenceIndex).isEmpty();
    }

    private List<SequenceAnnotation> getSelectedAnnotations(int sequenceIndex) {
        // Protein input always yields an empty list, so hasSelectedAnnotations is false for
        // proteins and they are never handled by annotation.
        if (alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
            return Collections.emptyList();
        }
        return selectionRange.getSelectedAnnotations(sequenceIndex);
    }

    /**
     * Gets iterator over all the sequences in this set of targets
     * @return sequence iterator
     */
    TargetIterator iterator() {
        // Each call starts a fresh walk from the first document. Iterators share no position.
        return new TargetIterator();
    }

    /**
     * One sequence plus what part of it is optimized. This is either a list of annotations, whose
     * intervals are extracted and joined into one working document, or a list of plain intervals
     * on the sequence, or neither, which means the whole sequence.
     */
    static class OptimizationTarget {
        private final SequenceDocument sequence;
        /**
         * Concatenation of the annotation extractions in list order. It is null whenever
         * annotations is null.
         */
        private final SequenceDocument concatenated;
        /**
         * In annotation mode this holds one interval per annotation, in the coordinates of the
         * concatenated document. Otherwise it holds the selection intervals, or null for the whole
         * sequence.
         */
        private final List<Interval> intervals;
        private final List<SequenceAnnotation> annotations;
        private final AnnotatedPluginDocument document;
        private final SequenceDocument.Alphabet alphabet;

        OptimizationTarget(SequenceDocument sequence, List<SequenceAnnotation> annotations,
                           List<Interval> intervals, AnnotatedPluginDocument document,
                           SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
            this.sequence = sequence;
            this.annotations = annotations;
            if (annotations != null) {
                //concatenate annotations
                SequenceDocument[] sequences = extractAnnotationDocuments(annotations);
                // Annotation i becomes block i of the working document, which lets the intervals
                // built below index it.
                concatenated = SequenceConcatenationUtilities.a(sequences, false, -1, ProgressListener.EMPTY);
                //form intervals from separate interval sequences
                List<Interval> concatenatedIntervals = new ArrayList<Interval>(sequences.length);
                // Running offsets lay the extracted blocks end to end. For example, extractions of
                // 30 and 45 bases give [0,30) and [30,75).
                int start = 0;
                for (SequenceDocument extracted : sequences) {
                    int end = start + extracted.getSequenceLength();
                    concatenatedIntervals.add(new Interval(start, end));
                    start = end;
                }
                this.intervals = concatenatedIntervals;
            }
            else {//really just need the list of intervals
                // May be null. All accessors treat null as the single interval covering the whole
                // sequence.
                this.intervals = intervals;
                concatenated = null;
            }
            this.document = document;
            this.alphabet = alphabet;
        }

        /**
         * Based on the mismatches between the original interval sequence and the expected sequence, determine which codons are
         * different and annotate them. Effectively the diff.
         * @param expected Optimized sequence to compare with the original sequence of the interval
         * @param codonTable The codon table to use when annotating codons
         * @param index Interval index (e.g. for selections)
         * @param cutoff Values below this are shown in red
         * @param useRelativeAdaptiveness Whether to show relative adaptiveness (true) or fraction (false)
         * @return List of annotations, one for each codon that is different between the original sequence and {@code expected}
         */
        List<SequenceAnnotation> annotateCodons(CharSequence expected, CodonUsageTable codonTable, int index, double cutoff, boolean useRelativeAdaptiveness) {
            // Text of interval index, reverse-complemented for leftward intervals, so it reads in
            // coding direction and lines up with expected.
            CharSequence originalSequence = getIntervalSequence(index);
            // The RNA flag only changes how codon names are written in the synonymous codon list.
            boolean rna = CodonOptimizationSequenceAnnotationGenerator.isRna(originalSequence);//RNA: "U", DNA: "T"
            // Interval mode makes a single comparison over the coding part of the interval,
            // trimmed to whole codons.
            if(annotations == null) {
                //No annotations selected: annotate the coding part of the interval
                Interval interval = getCodingInterval(index);
                return findChangedCodons(originalSequence, expected, codonTable, interval, cutoff, useRelativeAdaptiveness, rna);
            }

            // In annotation mode, expected is one flat coding string for the whole annotation. The
            // loop walks the annotation's own segments in order and maps each stretch of expected
            // back to sequence coordinates. indexInExpected is the shared cursor into both
            // expected and the trimmed original.
            SequenceAnnotation toAnnotate = annotations.get(index);
            List<SequenceAnnotation> codons = new ArrayList<SequenceAnnotation>();
            int indexInExpected = 0;
            // At first, phase is the 0-based codon_start. After a codon is split over a boundary,
            // it becomes the number of bases of that codon already taken from the start of the
            // next segment.
            int phase = getCodonStart(toAnnotate);
            if(phase > 0) {
                // Drops the codon_start bases so that index 0 of both original and expected is the
                // first codon.
                originalSequence = originalSequence.subSequence(phase, originalSequence.length());
            }
            //Add codon annotations on each segment
            for (int i = 0; i < toAnnotate.getNumberOfIntervals(); i++) {
                SequenceAnnotationInterval annInterval = toAnnotate.getInterval(i);
                // A segment no longer than the pending phase holds no codon start. For example, a
                // 1-base segment with phase 2 is skipped and phase 1 carries on to the next
                // segment.
                if(phase >= annInterval.getLength()) {
                    phase = phase - annInterval.getLength();
                    continue;
                }
                // Number of bases left over at the segment's end after whole codons. For example,
                // length 20 with phase 1 gives 19 % 3 = 1, so one base of a codon spills into the
                // next segment.
                final int remainder = (annInterval.getLength() - phase) % 3;
                // A split codon is only handled while expected still covers this whole segment.
                // When a selection ends inside the segment, the else branch clips to expected
                // instead.
                if(remainder != 0 && indexInExpected + annInterval.getLength() <= expected.length()) {//If the interval ends in a partial codon,
                    //Need to avoid annotating codons that cross a boundary into another interval.
                    //If they actually changed, skip over the boundary and annotate the next segment.
                    //First annotate the whole codons of this interval
                    Interval asInterval = annInterval.asInterval();
                    int min = asInterval.getFrom();
                    int max = asInterval.getToExclusive();
                    // Trims the phase bases at the start and the remainder bases at the end, in
                    // the segment's own direction. For example, a rightward [100,120) with phase 1
                    // and remainder 1 becomes [101,119), which is 18 bases or 6 codons.
                    Interval frac = asInterval.isDirectedLeft() ? //account for codon start
                            new Interval(min - phase, max + remainder) :
                            new Interval(min + phase, max - remainder);
                    // frac's length is a multiple of 3, so the comparison below sees only whole
                    // codons.
                    int endOfInterval = indexInExpected + frac.getLength();
                    CharSequence originalFrac = originalSequence.subSequence(indexInExpected, endOfInterval);
                    CharSequence expectedFrac = expected.subSequence(indexInExpected, endOfInterval);

                    codons.addAll(findChangedCodons(originalFrac, expectedFrac, codonTable, frac, cutoff, useRelativeAdaptiveness, rna));
                    indexInExpected = endOfInterval;
                    // For remainder 1, two bases of the codon lie in the next segment (phase 2).
                    // For remainder 2, one base does (phase 1).
                    phase = (3 - remainder) % 3;//Number of bases of the split codon in the following interval

                    //Now annotate the codon that crosses the boundary
                    CharSequence originalRemainder = originalSequence.subSequence(indexInExpected, indexInExpected + 3);
                    CharSequence expectedRemainder = expected.subSequence(indexInExpected, indexInExpected + 3);

                    // Only a split codon that changed gets an annotation. An unchanged one just
                    // moves the cursor.
                    if (!originalRemainder.toString().equalsIgnoreCase(expectedRemainder.toString())) {
                        // A changed split codon in the last segment has nowhere to place its
                        // remaining bases.
                        if (i + 1 >= toAnnotate.getNumberOfIntervals()) {
                            throw new IllegalStateException("There should be no partial codons at the end of the final optimized annotation interval, something is wrong");
                        }
                        SequenceAnnotationInterval nextInterval = toAnnotate.getInterval(i + 1);
                        SequenceAnnotationInterval intervalAfterNext = null;
                        // This only happens with phase 2 and a next segment of one base. The codon
                        // then takes one base here, one in the next segment and one in the segment
                        // after.
                        if(phase > nextInterval.getLength()) {//Codon is split across three intervals
                            if (i + 2 >= toAnnotate.getNumberOfIntervals()) {
                                throw new IllegalStateException("Codon should be split across three CDS intervals, but the final interval appears to be missing");
                            }
                            intervalAfterNext = toAnnotate.getInterval(i + 2);
                        }
                        // Create the annotation
                        SequenceAnnotation altered = buildCodonAnnotation(codonTable,
                                originalRemainder.toString().toUpperCase(), expectedRemainder.toString().toUpperCase(),
                                cutoff, useRelativeAdaptiveness, rna);

                        // Set up the cross-boundary annotation interval(s)
                        if (annInterval.getDirection().isDirectedLeft()) {
                            // For a leftward segment, the spilled bases sit at the low end of the
                            // current segment. The rest of the codon sits at the high end of the
                            // next one. For example, remainder 1 at minimum 50 gives 50..50.
                            altered.addInterval(annInterval.getMinimumIndex(), annInterval.getMinimumIndex() + remainder - 1, SequenceAnnotationInterval.Direction.rightToLeft);
                            if(intervalAfterNext == null) {
                                altered.addInterval(nextInterval.getMaximumIndex() - phase + 1, nextInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                            else {
                                // In a three-way split, one base comes from each of the next two
                                // segments.
                                altered.addInterval(nextInterval.getMaximumIndex(), nextInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.rightToLeft);
                                altered.addInterval(intervalAfterNext.getMaximumIndex(), intervalAfterNext.getMaximumIndex(), SequenceAnnotationInterval.Direction.rightToLeft);
                            }
                        }
                        else {
                            // For a rightward segment, the last remainder bases come first. For
                            // example, maximum 120 with remainder 2 gives 119..120, followed by
                            // the first phase bases of the next segment.
                            altered.addInterval(annInterval.getMaximumIndex() - remainder + 1, annInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight);
                            if(intervalAfterNext == null) {
                                altered.addInterval(nextInterval.getMinimumIndex(), nextInterval.getMinimumIndex() + phase - 1, SequenceAnnotationInterval.Direction.leftToRight);
                            }
                            else {
                                altered.addInterval(nextInterval.getMinimumIndex(), nextInterval.getMinimumIndex(), SequenceAnnotationInterval.Direction.leftToRight);
                                altered.addInterval(intervalAfterNext.getMinimumIndex(), intervalAfterNext.getMinimumIndex(), SequenceAnnotationInterval.Direction.leftToRight);
                            }
                        }
                        codons.add(altered);
                    }
                    // Steps past the split codon in the flat strings. phase stays set, so the next
                    // segment starts after the bases this codon used.
                    indexInExpected += 3;
                }
                else {//If we are optimizing the whole interval
                    // Covers a segment whose length after phase is a whole number of codons, and
                    // also the segment where the selection ends early.
                    Interval asInterval = annInterval.asInterval();
                    //Have to clip to end in case selection is past where annotation ends.
                    if(phase != 0) {//Skip the bases taken by the codon start or a split codon
                        // Moves the start past the phase bases in the segment's direction. phase
                        // is then cleared because those bases are used up.
                        asInterval = new Interval(asInterval.getFrom() + (annInterval.getDirection().isDirectedLeft() ? -phase : phase), asInterval.getToExclusive());
                        phase = 0;
                    }
                    // Clipped to expected's length, so a selection that stops before the
                    // annotation ends compares only what was optimized.
                    int newEndOfInterval = Math.min(indexInExpected + asInterval.getLength(), expected.length());
                    codons.addAll(findChangedCodons(originalSequence.subSequence(indexInExpected, newEndOfInterval), expected.subSequence(indexInExpected, newEndOfInterval), codonTable, asInterval, cutoff, useRelativeAdaptiveness, rna));
                    indexInExpected = newEndOfInterval;
                }
            }
            return codons;
        }

        /**
         * Compares in steps of 3 over the optimized string's length. The length should be a
         * multiple of 3, and the original at least that long. Each changed codon gets a relative
         * 1-based interval j+1..j+3, which is mirrored within the interval's length when the
         * interval runs leftward (its text was reverse-complemented) and then offset by the
         * interval's minimum. For example, a change at j=3 in a rightward interval with minimum
         * 100 is placed at 4..6 offset by 100.
         */
        static List<SequenceAnnotation> findChangedCodons(CharSequence originalSequence, CharSequence optimizedSequence, CodonUsageTable codonTable, Interval interval, double cutoff, boolean useRelativeAdaptiveness, boolean rna) {
            int offset = interval.getMin();
            int length = optimizedSequence.length();
            List<SequenceAnnotation> codons = new ArrayList<SequenceAnnotation>();
            for (int j = 0; j < length; j += 3) {
                String nonOptimalCodon = originalSequence.subSequence(j, j + 3).toString();
                String optimalCodon = optimizedSequence.subSequence(j, j + 3).toString();
                assert optimalCodon.length() == 3;
                // Case is ignored, so a change of case alone is not reported as a new codon.
                if (!nonOptimalCodon.equalsIgnoreCase(optimalCodon)) {
                    SequenceAnnotation ann = buildCodonAnnotation(codonTable,
                            nonOptimalCodon, optimalCodon, cutoff, useRelativeAdaptiveness, rna);
                    ann.addInterval(new SequenceAnnotationInterval(j + 1, j + 3, SequenceAnnotationInterval.Direction.leftToRight));
                    if(interval.isDirectedLeft()) {//Map back onto the left to right coordinates of the interval
                        ann = ann.reverse(interval.getLength(), SequenceDocument.Alphabet.NUCLEOTIDE);
                    }
                    ann = new SequenceAnnotation(ann, offset);
                    codons.add(ann);
                }
            }
            return codons;
        }

        /**
         * Builds one annotation named after the new codon. Its qualifiers list the amino acid,
         * both codons with their values, an HTML "Codon Change" line and the synonymous codons.
         * The value shown is either relative adaptiveness (exp of the table's log value) or the
         * codon's fraction.
         */
        private static SequenceAnnotation buildCodonAnnotation(CodonUsageTable codonTable, String prevCodon, String newCodon, double cutoff, boolean useRelativeAdaptiveness, boolean rna) {
            Function<CodonState, String> getCodonValue = codon -> CodonOptimizationSequenceAnnotationGenerator.formatValue(useRelativeAdaptiveness ? Math.exp(codonTable.getLogRelativeAdaptiveness(codon)) : codonTable.getFraction(codon));
            Function<CodonState, String> getAnnotatedCodon = codon -> {
                // The cutoff is compared against the log relative adaptiveness (or the fraction),
                // while the text shows the value after exp. Values below the cutoff are coloured
                // red, all others green.
                double value = useRelativeAdaptiveness ? codonTable.getLogRelativeAdaptiveness(codon) : codonTable.getFraction(codon);
                String codonStart = "";
                if(value < cutoff) {
                    codonStart += "<span style=\"color:red\">";//Red
                }
                else {
                    codonStart += "<span style=\"color:rgb(34, 139, 34)\">";//Green
                }
                codonStart += "(";
                codonStart += getCodonValue.apply(codon);
                codonStart += ")";
                return codonStart + "</span>";
            };
            SequenceAnnotation ann = new SequenceAnnotation(newCodon, "Optimized Codon");
            String prevValueStr = getCodonValue.apply(Codons.getState(prevCodon));
            String newValueStr = getCodonValue.apply(Codons.getState(newCodon));
            // The amino acid is taken from the new codon. The synonymous list below is built from
            // it.
            AminoAcidState acid = codonTable.getGeneticCode().getTranslation(newCodon);
            ann.addQualifier("Amino Acid", acid.getCode() + " / " + acid.getFullName());
            String valueName = useRelativeAdaptiveness ? "Relative Adaptiveness" : "Fraction";
            String oldCodonLabel = "Original Codon " + valueName, newCodonLabel = "Optimized Codon " + valueName;
            ann.addQualifier("Optimized Codon", newCodon);
            ann.addQualifier(newCodonLabel, newValueStr);
            ann.addQualifier("Original Codon", prevCodon.toUpperCase());
            ann.addQualifier(oldCodonLabel, prevValueStr);

            //These all get added so they show up as column headers in the tool tip
            ann.addQualifier(".hidden_SequenceViewerToolTip", "Optimized Codon");
            ann.addQualifier(".hidden_SequenceViewerToolTip", newCodonLabel);
            ann.addQualifier(".hidden_SequenceViewerToolTip", "Original Codon");
            ann.addQualifier(".hidden_SequenceViewerToolTip", oldCodonLabel);
            

            // Underlines each base that differs in both codon strings, comparing character by
            // character. For example, ATA to ATC underlines only the third base in each.
            StringBuilder nonOptimalStr = new StringBuilder();
            StringBuilder optimalStr = new StringBuilder();
            StringBuilder[] sbs = {nonOptimalStr, optimalStr};
            // Assumes both codons have the same length, which is 3 here.
            for (int i = 0; i < prevCodon.length(); i++) {
                char prevChar = prevCodon.charAt(i);
                char curChar = newCodon.charAt(i);
                boolean differ = prevChar != curChar;
                if(differ) {
                    Arrays.stream(sbs).forEach(sb -> sb.append("<u>"));
                }
                nonOptimalStr.append(prevChar);
                optimalStr.append(curChar);
                if(differ) {
                    Arrays.stream(sbs).forEach(sb -> sb.append("</u>"));
                }
            }
            String nonOptimalTooltipValue = nonOptimalStr.toString().toUpperCase() + " " + getAnnotatedCodon.apply(Codons.getState(prevCodon));
            String optimalTooltipValue = optimalStr.toString() + " " + getAnnotatedCodon.apply(Codons.getState(newCodon));
            // The arrow is escaped as HTML because the qualifier is shown as markup.
            ann.addQualifier("Codon Change", nonOptimalTooltipValue + " -&gt; " + optimalTooltipValue);
            
            // Every codon the genetic code maps to this amino acid, including the new and original
            // codons.
            Set<CodonState> localCodons = codonTable.getGeneticCode().getCodonsForAminoAcid(acid);
            
            // Ordered by the formatted value text, largest first. The comparison is on the
            // strings, not the numbers. The LinkedHashSet keeps that order for joining.
            LinkedHashSet<CodonState> fractionSortedLocalCodons = localCodons.stream().sorted(Comparator.comparing(getCodonValue).reversed()).
                collect(Collectors.toCollection(LinkedHashSet::new));

            
            String annotatedStr = fractionSortedLocalCodons.size() > 0 ?
                    fractionSortedLocalCodons.stream().map(nextCodon -> {
                        // When the input was RNA, both sides are converted to RNA, so the new
                        // codon is still recognised in the list.
                        CharSequence fullName = rna ? SequenceUtilities.asRna(nextCodon.getFullName()) : nextCodon.getFullName();
                        CharSequence newCodonStr = rna ? SequenceUtilities.asRna(newCodon) : newCodon;
                        boolean isNewCodon = fullName.toString().equalsIgnoreCase(newCodonStr.toString());
                        String fullAnnotationStr = (rna ? SequenceUtilities.asRna(nextCodon.getFullName()) : nextCodon.getFullName()) + " " +
                                getAnnotatedCodon.apply(nextCodon);
                        // The chosen codon is underlined among its synonyms.
                        return isNewCodon ? "<u>" + fullAnnotationStr + "</u>" : fullAnnotationStr;
                    }).collect(Collectors.joining(", ")) : "";
            // The qualifier is added only when at least one synonymous codon exists. Otherwise the
            // joined text is empty.
            if(fractionSortedLocalCodons.size() > 0) {
                ann.addQualifier("Synonymous Codons", annotatedStr);
            }
            ann.addQualifier(".hidden_SequenceViewerToolTip", "Bases");
            ann.addQualifier(".hidden_SequenceViewerToolTip", "Length");
            return ann;
        }

        /**
         * One document per annotation, cut from the original sequence along all of that
         * annotation's intervals, without extraction annotations.
         */
        private SequenceDocument[] extractAnnotationDocuments(List<SequenceAnnotation> annotations) {
            SequenceDocument[] annotationDocuments = new SequenceDocument[annotations.size()];
            for (int i = 0; i < annotations.size(); i++) {
                SequenceAnnotation annotation = annotations.get(i);
                SequenceExtractionUtilities.ExtractionOptions options =
                        new SequenceExtractionUtilities.ExtractionOptions(annotation.getIntervals());
                options.setCreateExtractionAnnotations(false);
                annotationDocuments[i] = SequenceExtractionUtilities.extract(sequence, options);
            }
            return annotationDocuments;
        }

        /**
         * This is the document all interval indices refer to: the concatenation in annotation
         * mode, otherwise the original sequence.
         */
        SequenceDocument getWorkingDocument() {
            if(annotations != null) {
                return concatenated;
            }
            return sequence;
        }

        /**
         * Returns 0 in interval mode, because plain selections carry no codon_start.
         */
        int getCodonOffset(int index) {
            if(annotations == null) {
                return 0;
            }
            SequenceAnnotation annotation = annotations.get(index);
            return getCodonStart(annotation);
        }

        /**
         * Get the codon start of the given annotation, 0-based.
         * @param annotation selected
         * @return codon_start, or 0
         */
        static int getCodonStart(SequenceAnnotation annotation) {
            String qualifierValue = annotation.getQualifierValue("codon_start");
            if(!qualifierValue.isEmpty()) {
                int codonStart;
                try {
                    codonStart = Integer.parseInt(qualifierValue);
                    if(codonStart > 3 || codonStart < 1) {
                        throw new NumberFormatException("codon_start must be between 1 and 3");
                    }
                }
                catch(NumberFormatException e) {
                    String message = "Invalid codon_start: " + qualifierValue;
                    assert false : message;
                    Logs.info(message);
                    return 0;
                }
                return codonStart - 1;
            }
            return 0;
        }

        public List<SequenceAnnotation> getAnnotations() {
            return annotations;
        }

        /**
         * Read-only view. Null still means the whole sequence.
         */
        List<Interval> getIntervals() {
            if(intervals == null) {
                return null;
            }
            return Collections.unmodifiableList(intervals);
        }

        /**
         * The whole-sequence case counts as one interval, so callers can loop from 0 to this count
         * either way.
         */
        int getIntervalCount() {
            return intervals == null ? 1 : intervals.size();
        }

        /**
         * Keeps the start and cuts the end so that the length minus the codon offset is a multiple
         * of 3. For example, length 20 with offset 1 gives 19 % 3 = 1, so the length becomes 19. A
         * leftward interval extends downward from its start.
         */
        Interval getCodingInterval(int index) {
            int codonOffset = getCodonOffset(index);
            Interval interval = intervals == null ? new Interval(0, getSequenceLength()) : intervals.get(index);
            int length = interval.getLength();
            int min = interval.getFrom();
            if ((length - codonOffset) % 3 != 0) {
                length = length - ((length - codonOffset) % 3);
            }
            int max = interval.isDirectedLeft() ? min - length: min + length;
            return new Interval(min, max);
        }

        /**
         * Protein targets need no genetic code. The "bySequence" name is resolved to the code
         * stored with this target's document. Any other code is used as given.
         */
        public GeneticCode resolveGeneticCode(final GeneticCode geneticCode) throws DocumentOperationException {
            if(alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
                return null;
            }
            GeneticCode selectedGeneticCode = geneticCode;
            if(geneticCode.getName().equals("bySequence")) {
                selectedGeneticCode = GeneticCodeUtilities.getGeneticCode(document);
            }
            return selectedGeneticCode;
        }

        public AnnotatedPluginDocument getDocument() {
            return document;
        }

        public int getSequenceLength() {
            return getWorkingDocument().getSequenceLength();
        }

        public SequenceCharSequence getCharSequence() {
            return getWorkingDocument().getCharSequence();
        }

        /**
         * For a circular sequence, the text is repeated until the interval's end fits, so an
         * interval across the origin reads on. For example, length 100 and [90,110) read from a
         * 200-character string. Linear sequences are clipped to their length instead.
         */
        public CharSequence getIntervalSequence(int index) {
            Interval interval = intervals == null ? new Interval(0, getSequenceLength()) : intervals.get(index);
            CharSequence seq = getCharSequence();
            if(sequence.isCircular()) {
                while (seq.length() > 0 && interval.getMaxExclusive() > seq.length()) {
                    seq = seq.toString() + seq;
                }
            }
            else {
                interval = interval.clipToRange(0, getSequenceLength());
            }
            seq = seq.subSequence(interval.getMin(), interval.getMaxExclusive());
            if(interval.isDirectedLeft()) {
                return SequenceUtilities.reverseComplement(seq);
            }
            return seq;
        }

        /**
         * Create a new sequence document based on the existing one with optimized codons and the given interval sequences.
         * @param optimizedSequences Sequence strings which will be written into the result over the sequence ranges
         *                           of this target.
         * @param codonRangeTrack Track indicating where the codons were modified
         * @return the new document with the optimized codons and annotations
         * @throws DocumentOperationException
         */
        public DefaultSequenceDocument createOptimizedDocument(List<CharSequence> optimizedSequences, SequenceTrack codonRangeTrack) throws DocumentOperationException {
            // Sorted regions in sequence coordinates. It pairs index by index with
            // optimizedSequences in the splice loop.
            List<Interval> intervalList;
            // Protein targets go through toNucleotideSequence instead.
            if(!alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE)) {
                throw new UnsupportedOperationException("Can't replace intervals from an amino acid sequence with optimized nucleotide intervals");
            }
            // In annotation mode, each annotation's optimized string is cut up over that
            // annotation's segments and paired with the segment's position.
            if(annotations != null) {
                if(optimizedSequences.size() != annotations.size()) {
                    throw new IllegalArgumentException("Number of optimized sequence intervals must match number of annotations");
                }
                List<Pair<Interval, CharSequence>> intervalPairs = new ArrayList<Pair<Interval, CharSequence>>();
                ListIterator<CharSequence> sequenceIterator = optimizedSequences.listIterator();
                for (SequenceAnnotation annotation : annotations) {
                    int indexInOptimized = 0;
                    int codonStart = getCodonStart(annotation);
                    CharSequence optimizedSequence = sequenceIterator.next();
                    for (SequenceAnnotationInterval interval : annotation.getIntervals()) {
                        // Only the first segment of an annotation gives up its codon_start bases,
                        // on the side where coding begins. Coordinates here are 1-based inclusive.
                        if(indexInOptimized == 0 && codonStart != 0) {
                            if(interval.getDirection().isDirectedLeft()) {
                                interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex() - codonStart, interval.getDirection());
                            }
                            else {
                                interval = new SequenceAnnotationInterval(interval.getMinimumIndex() + codonStart, interval.getMaximumIndex(), interval.getDirection());
                            }
                        }
                        int intervalLength = interval.getLength();
                        int endOfInterval = indexInOptimized + intervalLength;
                        // When the optimized string runs out partway through, as with a selection
                        // ending inside the annotation, the segment is shortened at its coding end
                        // to match.
                        if(endOfInterval > optimizedSequence.length()) {
                            //Clip the interval to the end of the optimized sequence
                            int overhang = endOfInterval - optimizedSequence.length();
                            intervalLength -= overhang;
                            endOfInterval -= overhang;
                            if(interval.getDirection().isDirectedLeft()) {
                                interval = new SequenceAnnotationInterval(interval.getMinimumIndex() + overhang, interval.getMaximumIndex(), interval.getDirection());
                            }
                            else {
                                interval = new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex() - overhang, interval.getDirection());
                            }
                        }
                        intervalPairs.add(new Pair<Interval, CharSequence>(interval.asInterval(), optimizedSequence.subSequence(indexInOptimized, endOfInterval)));
                        indexInOptimized += intervalLength;
                    }
                    // Every optimized base must have been placed. Any leftover means the string
                    // and the annotation disagree in length.
                    if(indexInOptimized != optimizedSequence.length()) {
                        throw new IllegalArgumentException("Lengths of optimized sequences must match annotation lengths");
                    }
                }
                // Sorting the pairs by position keeps each region with its text while putting them
                // in the left-to-right order the splice loop needs.
                intervalPairs.sort(Comparator.comparingInt(pair -> pair.getItemA().getMin()));
                intervalList = intervalPairs.stream().map(Pair::getItemA).collect(Collectors.toList());
                optimizedSequences = intervalPairs.stream().map(Pair::getItemB).collect(Collectors.toList());
            }
            else {
                List<Interval> existingIntervals = getIntervals();
                // With no intervals, the whole sequence is the one optimized region.
                if (existingIntervals == null) {
                    intervalList = Collections.singletonList(new Interval(0, getSequenceLength()));
                } else {
                    intervalList = new ArrayList<Interval>(existingIntervals);
                    intervalList.sort(Comparator.comparingInt(Interval::getMin));
                }
            }
            // The result's text and annotations are replaced below by transferAnnotations.
            DefaultSequenceDocument result = SequenceUtilities.createSequenceCopyEditable(this.sequence);

            //If the following is true, the following loop will cause complications as we try to insert one optimized
            //interval into a non-optimized one.
            if(optimizedSequences.size() != intervalList.size()) {
                throw new IllegalArgumentException("Number of new sequences doesn't match number of optimized regions");
            }

            CharSequence originalSequence = this.sequence.getCharSequence();        
            // Built left to right: unchanged original text up to each region, then that region's
            // optimized text.
            StringBuilder stringBuilder = new StringBuilder(result.getSequenceLength());
            int start = 0;
            //Iterate over the sorted intervals to insert all of the optimized intervals into the sequence.
            for (int i = 0; i < intervalList.size(); i++) {
                CharSequence optimizedSequence = optimizedSequences.get(i);
                Interval interval = intervalList.get(i);
                // Optimized text is in coding direction, so leftward regions are
                // reverse-complemented back to the forward strand before insertion.
                if(interval.isDirectedLeft()) {
                    optimizedSequence = SequenceUtilities.reverseComplement(optimizedSequence);
                }
                if(start < interval.getMin()) {
                    stringBuilder.append(originalSequence.subSequence(start, interval.getMin()));
                }
                stringBuilder.append(optimizedSequence);
                start = interval.getMin() + optimizedSequence.length();
            }
            // Copies the unchanged tail after the last region.
            if(start < originalSequence.length()) {
                stringBuilder.append(originalSequence.subSequence(start, originalSequence.length()));
            }
            else if(start > originalSequence.length()) {//Overlaps start of circular document
                while(start > originalSequence.length()) {
                    start--;
                    stringBuilder.setCharAt(start % originalSequence.length(), stringBuilder.charAt(start));
                }
                //Remove overhang
                stringBuilder.delete(originalSequence.length(), stringBuilder.length());
            }

            assert stringBuilder.length() == originalSequence.length();
            // Annotations are handled after the text is final, because restriction sites are
            // searched on the new sequence.
            transferAnnotations(intervalList, result, stringBuilder);
            // The optional track is added with a name made unique among the result's tracks.
            if(codonRangeTrack != null) {
                SequenceTrack.Manager trackManager = result.getTrackManager(false);
                codonRangeTrack.setName(trackManager.getUniqueTrackName(codonRangeTrack.getName()));
                trackManager.addTrack(codonRangeTrack);
            }
            return result;
        }

        /**
         * Replaces the result's text and annotations. Annotations that must be removed when edited
         * and that overlap an optimized region are dropped from the document and from every track.
         * Restriction sites are re-found on the new text, and the user is told about any other
         * visible annotation that was lost.
         */
        void transferAnnotations(List<Interval> optimizedIntervals, DefaultSequenceDocument result, StringBuilder newSequence)
                throws DocumentOperationException {
            //Deal with annotations on the result
            List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(result.getSequenceAnnotations());
            List<SequenceAnnotation> toKeep = removeEditedAnnotations(annotations, optimizedIntervals);
            List<SequenceAnnotation> removed = annotations.stream().filter(ann -> !toKeep.contains(ann)).collect(Collectors.toList());
            //Generate restriction sites
            EnzymeSet enzymeSet = collectEnzymes(annotations);
            annotations = findRestrictionSites(toKeep, newSequence, enzymeSet);
            result.setSequenceAndAnnotations(newSequence.toString(), annotations);
            //Deal with annotations in tracks on the result, and delete the edited ones
            SequenceTrack.Manager trackManager = result.getTrackManager(false);
            // Each track keeps only its surviving annotations. A track left with none is removed.
            for (SequenceTrack track : trackManager.getTracks()) {
                List<SequenceAnnotation> trackAnnotations = track.getSequenceAnnotations(ProgressListener.EMPTY);
                List<SequenceAnnotation> edited = removeEditedAnnotations(trackAnnotations, optimizedIntervals);
                removed.addAll(trackAnnotations.stream().filter(ann -> !edited.contains(ann)).collect(Collectors.toList()));
                if (edited.isEmpty()) {
                    trackManager.removeTrack(track);
                } else {
                    track.setAnnotations(edited);
                }
            }

            // Restriction sites are regenerated and invisible annotations are never shown, so only
            // the rest are reported to the user.
            List<SequenceAnnotation> unshownRemoved = removed.stream()
                    .filter(sa -> !sa.getType().equals("restriction site")).filter(sa -> !sa.isInvisible()).collect(Collectors.toList());
            if(!unshownRemoved.isEmpty()) {
                showUntransferredDialog(unshownRemoved);
            }
        }

        /**
         * Get the annotations from the input that survive editing of the given interval list. Annotations that are removed when
         * edited and overlap an optimized interval are left out as a whole.
         *
         * @param annotations available
         * @param optimizedIntervals where codons were optimized.
         * @return a list of the annotations that should be kept
         */
        List<SequenceAnnotation> removeEditedAnnotations(List<SequenceAnnotation> annotations, List<Interval> optimizedIntervals) {
            List<SequenceAnnotation> result = new ArrayList<>();
            for (SequenceAnnotation annotation : annotations) {
                // An annotation is kept unless it is flagged for removal on edit and also touches
                // an optimized region.
                if(!annotation.removeAnnotationWhenEdited() || !overlapsIntervals(annotation, optimizedIntervals, this.sequence.getSequenceLength(), this.sequence.isCircular())) {//Don't delete the annotation
                    result.add(annotation);
                }
            }
            return result;
        }

        private void showUntransferredDialog(List<SequenceAnnotation> removedAnnotations) {
            // The first list gives the distinct annotation types. The second gives each name, or
            // the type plus a shortened interval list when the name is empty.
            String html1 = removedAnnotations.stream().map(SequenceAnnotation::getType).distinct().collect(Collectors.joining("</li><li>", "<ul><li>", "</li></ul>"));
            String html2 = removedAnnotations.stream().map(ann -> {
                String name = ann.getName();
                if(name.isEmpty()) {
                    name = ann.getType() + " " + StringUtilities.trimToLength(ann.getIntervals().toString(), 20, true);
                }
                return name;
            }).collect(Collectors.joining("</li><li>", "<ul><li>", "</li></ul>"));

            String message = "<html><strong>Optimize Codons optimized an area with read only annotations</strong><br><br>" +
                    removedAnnotations.size() + " annotations of the following annotation types have not been transferred to the optimized sequence:<br>" + html1;
            // The dialog is queued through invokeLater rather than shown inline, so this method
            // returns without waiting for it.
            ThreadUtilities.invokeLater(() -> {
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                        "Annotations Not Transferred", null, Dialogs.DialogIcon.INFORMATION);
                options.setMoreOptionsButtonText("Show Annotations Not Transferred", "Hide Annotations Not Transferred");
                Dialogs.showMoreOptionsDialog(options, message, html2);
            });
        }

        private boolean overlapsIntervals(SequenceAnnotation annotation, List<Interval> intervals, int sequenceLength, boolean isCircular) {
            List<SequenceAnnotationInterval> annotationIntervals = annotation.getIntervals();
            for (SequenceAnnotationInterval annotationInterval : annotationIntervals) {
                for (Interval interval : intervals) {
                    // Converts 1-based inclusive annotation coordinates to a 0-based half-open
                    // interval. For example, 10..12 becomes [9,12). Wrapping overlap counts when
                    // the sequence is circular.
                    if(IntervalUtilities.intervalsOverlap(new Interval(annotationInterval.getMinimumIndex() - 1, annotationInterval.getMaximumIndex()), interval, isCircular, sequenceLength)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Find restriction sites in the given sequence using the given enzyme set, replacing any existing restriction sites in the given annotation list.
         */
        private static List<SequenceAnnotation> findRestrictionSites(final List<SequenceAnnotation> annotations, final StringBuilder sequence, EnzymeSet enzymeSet) {
            DefaultNucleotideSequence generateOn = new DefaultNucleotideSequence("toGenerateOn", sequence.toString());
            List<SequenceAnnotation> toReturn = new ArrayList<SequenceAnnotation>(annotations);
            // Old site annotations are always removed. If the search fails, the list comes back
            // with no restriction sites at all.
            toReturn.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "restriction site"));

            List<SequenceAnnotation> restrictionSites;
            try {
                restrictionSites = RestrictionSiteFinder.findSites(generateOn, enzymeSet);
            }
            catch (DocumentOperationException e) {
                //Can't do much. Leave it out.
                return toReturn;
            }
            toReturn.addAll(restrictionSites);
            return toReturn;
        }

        /**
         * Re-create the set of restriction enzymes where one comes from each restriction site annotation.
         */
        private static EnzymeSet collectEnzymes(final List<SequenceAnnotation> annotations) throws DocumentOperationException {
            // One enzyme per restriction site annotation. Annotations without a recognition
            // pattern are resolved from their comma-space separated names.
            EnzymeSet enzymeSet = new EnzymeSet("enzymeSet");
            for (SequenceAnnotation annotation : SequenceUtilities.getAnnotationsOfType(annotations, "restriction site")) {
                String siteString = annotation.getQualifierValue("Recognition pattern");
                if(siteString.length() == 0) {//No pattern: look the enzymes up by name
                    Set<String> knownEnzymeNames = new HashSet<String>(Arrays.asList(annotation.getName().split(", ")));
                    for (RestrictionEnzyme fromAllEnzyme : new LinkedList<RestrictionEnzyme>(EnzymeSet.getAllEnzymes())) {
                        if(knownEnzymeNames.contains(fromAllEnzyme.f())) {
                            enzymeSet.add(fromAllEnzyme);
                        }
                    }
                    continue;
                }
                RestrictionEnzyme enzyme = RestrictionEnzyme.a(annotation.getName(), siteString);
                enzymeSet.add(enzyme);
            }
            return enzymeSet;
        }

        /**
         * For protein input, the result starts as N placeholders three times the residue count, so
         * that annotations and tracks scaled by 3 line up. With selection intervals, each residue
         * interval maps to bases times 3, for example residues [10,20) to bases [30,60). Those
         * regions are extracted, and the joined optimized text replaces their sequence.
         */
        public DefaultNucleotideSequence toNucleotideSequence(CharSequence optimizedCodonData) {
            if(!alphabet.equals(SequenceDocument.Alphabet.PROTEIN)) {
                throw new UnsupportedOperationException("Unsupported method for nucleotide input");
            }
            DefaultNucleotideSequence result = new DefaultNucleotideSequence(sequence.getName(),
                    Stream.generate(() -> "N").limit(sequence.getSequenceLength() * 3).collect(Collectors.joining()));
            //Copy all the other stuff like annotations etc.
            SequenceExtractionUtilities.copyDocumentFields(sequence, result, true);
            AminoAcidSequenceDocument aminoDoc = (AminoAcidSequenceDocument) (sequence);
            AminoAcidDocumentUtilities.scaleUpAnnotations(aminoDoc).forEach(result::addSequenceAnnotation);
            //Scale up the tracks
            List<SequenceTrack> scaledUpTracks = AminoAcidDocumentUtilities.scaleUpTracks(aminoDoc);
            if(scaledUpTracks != null && !scaledUpTracks.isEmpty()) {
                SequenceTrack.Manager trackManager = result.getTrackManager(false);
                for (SequenceTrack track : scaledUpTracks) {
                    track.setName(trackManager.getUniqueTrackName(track.getName()));
                    trackManager.addTrack(track);
                }
            }

            DefaultNucleotideSequence nucleotides;
            if (intervals != null) {
                List<Pair<Interval, CharSequence>> intervalAndSequences = new ArrayList<Pair<Interval, CharSequence>>(getIntervalCount());
                int startIndex = 0;
                for (int i = 0; i < getIntervalCount(); i++) {
                    Interval intervalWithoutBases = intervals.get(i);
                    Interval codedInterval = new Interval(intervalWithoutBases.getMin() * 3, intervalWithoutBases.getMaxExclusive() * 3);
                    int intervalLength = codedInterval.getLength();
                    // If the optimized text ends early, this region takes only what is left.
                    if(startIndex + codedInterval.getLength() > optimizedCodonData.length()) {
                        //Clip to the end of the optimized data
                        intervalLength = optimizedCodonData.length() - startIndex;
                    }
                    intervalAndSequences.add(new Pair<Interval, CharSequence>(codedInterval, optimizedCodonData.subSequence(startIndex, startIndex + intervalLength)));
                    // The cursor moves by the full region length even when clipped, keeping later
                    // regions in step with how the optimized text was laid out.
                    startIndex += codedInterval.getLength();
                }
                intervalAndSequences.sort(Comparator.comparingInt(pair -> pair.getItemA().getMin()));
                Interval[] toExtract = intervalAndSequences.stream().map(Pair::getItemA).toArray(Interval[]::new);
                // Text is joined in position order so it matches the order in which the sorted
                // regions are extracted.
                optimizedCodonData = intervalAndSequences.stream().map(Pair::getItemB).collect(Collectors.joining());
                SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(toExtract);
                options.setCreateExtractionAnnotations(false);
                options.setTruncateAnnotationsIfNecessary(true);
                options.setOverrideName(result.getName());
                nucleotides = (DefaultNucleotideSequence) SequenceExtractionUtilities.extract(result, options);
            }
            else {
                nucleotides = result;
            }
            assert nucleotides != null;
            // Only the text changes. Annotations carried over by the extraction are kept as they
            // are.
            nucleotides.setSequenceAndAnnotations(optimizedCodonData, nucleotides.getSequenceAnnotations());
            return nucleotides;
        }
    }

    /**
     * Raw Iterator. nextTarget is the typed form of next.
     */
    class TargetIterator implements Iterator {
        /**
         * -1 until the first document has been loaded.
         */
        private int documentIndex = -1;
        private List<? extends SequenceDocument> currentSequences = null;
        /**
         * Global sequence index across all documents. It is the key for selection lookups and the
         * counter behind hasNext.
         */
        private int consumedCount = 0;
        private int positionInDocument = -1;

        @Override
        public boolean hasNext() {
            return consumedCount < sequenceCount;
        }

        /**
         * Gets the next target.
         * @return {@link OptimizationTarget}
         */
        public OptimizationTarget nextTarget() {
            if(!hasNext()) {
                throw new NoSuchElementException();
            }

            // Loads the next document when none is loaded yet or the current one is used up.
            // Documents with no sequences of the alphabet are skipped. hasNext having passed means
            // a later document still has sequences.
            if(documentIndex == -1 || (currentSequences != null && positionInDocument == currentSequences.size())) {
                boolean gotValidSequences = false;
                while(!gotValidSequences) {
                    try {
                        // The pre-increment moves to the next document before it is read.
                        currentSequences = SequenceUtilities.getSequences(new AnnotatedPluginDocument[]{documents.get(++documentIndex)}, alphabet, ProgressListener.EMPTY);
                    } catch (DocumentOperationException e) {
                        throw new RuntimeDocumentOperationException(e);
                    }
                    if(currentSequences != null && !currentSequences.isEmpty()) {
                        gotValidSequences = true;
                        positionInDocument = 0;
                    }
                }
            }
            assert currentSequences != null;
            try {
                // Only nucleotide sequences with selected annotations take the annotation path.
                // Everything else uses selection intervals, or the whole sequence when there are
                // none.
                if(alphabet.equals(SequenceDocument.Alphabet.NUCLEOTIDE) &&
                        hasSelectedAnnotations(consumedCount)) {
                    // consumedCount is read for the lookup and then advanced, once per target,
                    // keeping it equal to the number of targets returned.
                    return new OptimizationTarget(currentSequences.get(positionInDocument++), getSelectedAnnotations(consumedCount++),
                            null, documents.get(documentIndex), alphabet);
                }

                return new OptimizationTarget(currentSequences.get(positionInDocument++), null,
                        getSelectionIntervals(consumedCount++), documents.get(documentIndex), alphabet);
            } catch (DocumentOperationException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Must be called after at least one nextTarget. Before that, no document has been loaded.
         */
        public boolean hasRemainingInDocument() {
            if(documentIndex == -1) {
                throw new IllegalStateException("Unable to determine whether there are more sequences in the current " +
                        "document, no sequences have been loaded from any documents.");
            }
            return positionInDocument < currentSequences.size();
        }

        /**
         * Same as {@link #nextTarget()}.
         * @return {@link OptimizationTarget}
         */
        @Override
        public Object next() {
            return nextTarget();
        }
    }
}
