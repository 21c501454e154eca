/*
 * Computes codon usage and amino acid composition for the sequences in a viewer context, and can
 * also keep the translated protein sequences. The constructor does all the work: it builds a table
 * of every codon under the active genetic code, indexes it by codon and by amino acid, then walks
 * annotations, selected annotations or translation frames and feeds each codon to countCodon.
 * countCodon raises the codon and amino acid counters and appends residues to a buffer that
 * flushTranslation turns into a translation document. Once counting ends, the counts are turned
 * into per-group and overall frequencies. The entry lists stay null after any early return, a
 * cancel, or a run in which no amino acid was counted.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationLocation;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.CodonTranslator;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Results are read through the getters after construction, and no later call recomputes them.
 */
public class AminoAcidStatistics {
    /**
     * Assigned exactly once on every constructor path. When true, countCodon appends each
     * translated residue to the current buffer so that translations fills up. When false, counting
     * still runs but translations stays empty.
     */
    private final boolean collectSequence;

    /**
     * Counter for one amino acid character: occurrences grows during counting, and frequency is
     * set once at the end as occurrences divided by the total.
     */
    public static class AminoAcidEntry{
        /** Any value other than 0, 'X', or '?'  represents a standard amino acid.  Use this as the key. */
        char aminoAcid;
        int occurrences;
        double frequency;

        public AminoAcidEntry(char aminoAcid) {
            this.aminoAcid = aminoAcid;
        }

        public char getAminoAcid() {
            return aminoAcid;
        }

        public int getOccurrences() {
            return occurrences;
        }

        public double getFrequency() {
            return frequency;
        }

        /**
         * Used only as the sort key in the constructor. 'X' and '?' map to a character above every
         * ASCII letter, so they sort last. '*' maps to 'd', which sorts after the uppercase
         * letters but before the unknowns.
         */
        private char getDisplayAminoAcid() {
            if(aminoAcid == 'X' || aminoAcid == '?') {
                return 'È'; // We use this character so it's the last item when sorted alphabetically.
            } else if(aminoAcid == '*') {
                return 'd'; // When sorted alphabetically, the stop codon should be there rather than at the top or bottom
            }
            return aminoAcid;
        }

        /**
         * Compares all three fields, so two entries for the same amino acid with different counts
         * are not equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AminoAcidEntry that = (AminoAcidEntry)o;

            if (aminoAcid != that.aminoAcid) return false;
            if (Double.compare(that.frequency, frequency) != 0) return false;
            //noinspection RedundantIfStatement
            if (occurrences != that.occurrences) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = (int)aminoAcid;
            result = 31 * result + occurrences;
            // Because == treats -0.0 and +0.0 as equal, both zeros hash to 0L here.
            temp = frequency != +0.0d ? Double.doubleToLongBits(frequency) : 0L;
            result = 31 * result + (int)(temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "AminoAcidEntry{" +
                    "aminoAcid=" + aminoAcid +
                    ", occurrences=" + occurrences +
                    ", frequency=" + frequency +
                    '}';
        }
    }

    /**
     * One row of the codon usage table. isAlternative marks an extra row for a codon that
     * translates differently when read as a start codon. The ambiguous-codon row built by the
     * constructor has a null codon and amino acid 0.
     */
    public static class CodonEntry {
        String codon;
        char aminoAcid;
        int count;
        double frequencyInGroup;
        double totalFrequency;
        boolean isAlternative;

        private CodonEntry(String codon, char aminoAcid, boolean isAlternative) {
            this.codon = codon;
            this.aminoAcid = aminoAcid;
            this.isAlternative = isAlternative;
        }

        public String getCodon() {
            return codon;
        }

        public char getAminoAcid() {
            return aminoAcid;
        }

        /**
         * Sorts first by amino acid and then by codon, so 'K' with "AAA" gives "KAAA". A 0 amino
         * acid gives 'È' plus an empty codon and sorts last, and '*' with "TAA" becomes "dTAA".
         */
        private String sortKey() {
            char sortChar = aminoAcid == 0 ? 'È' : aminoAcid;
            if(sortChar == '*') {
                sortChar = 'd'; // When sorted alphabetically, the stop codon should be there rather than at the top or bottom
            }
            return sortChar + (codon != null ? codon : "");
        }

        public int getCount() {
            return count;
        }

        public double getFrequencyInGroup() {
            return frequencyInGroup;
        }

        public double getTotalFrequency() {
            return totalFrequency;
        }
    }

    /**
     * Both lists stay null unless the constructor runs to the end and at least one standard amino
     * acid was counted.
     */
    private List<CodonEntry> codonEntries = null;
    private List<AminoAcidEntry> aminoAcidEntries = null;
    /**
     * Gets one document per non-empty flushed buffer, numbered "translation 1", "translation 2"
     * and so on in flush order.
     */
    private List<AminoAcidSequenceDocument> translations = new ArrayList<AminoAcidSequenceDocument>();

    /**
     * @return CodonEntries collected from these statistics, or null if none were collected.
     */
    public List<CodonEntry> getCodonEntries() {
        return codonEntries;
    }

    public List<AminoAcidEntry> getAminoAcidEntries() {
        return aminoAcidEntries;
    }

    public List<AminoAcidSequenceDocument> getTranslations() {
        return translations;
    }

    /**
     * Enumerates all 4*4*4 = 64 unambiguous codons. Each gets a standard row, plus an alternative
     * row when its start-codon translation differs. For example, a codon that reads as L normally
     * and M as a start yields one row for L and one for M.
     */
    private List<CodonEntry> buildCodonEntries(GeneticCode code) {
        List<CodonEntry> entryList = new ArrayList<CodonEntry>();
        char[] base = new char[] {'A', 'C', 'G', 'T'};
        for(char c1 : base) {
            for(char c2 : base) {
                for(char c3 : base) {
                    String codon = "" + c1 + c2 + c3;
                    char onlyAminoAcid = code.getTranslation(codon, false).getCode().charAt(0);
                    entryList.add(new CodonEntry(codon, onlyAminoAcid, false)); // Standard
                    char alternativeAminoAcid = code.getTranslation(codon, true).getCode().charAt(0);
                    if (alternativeAminoAcid != onlyAminoAcid) {
                        entryList.add(new CodonEntry(codon, alternativeAminoAcid, true));  // Alternative start
                    }
                }
            }
        }
        // Sorting by sortKey puts all codons of one amino acid next to each other for display.
        entryList.sort(Comparator.comparing(CodonEntry::sortKey));
        return entryList;
    }

    public static boolean isTranslatable(SequenceViewerContext context) {
        if(!context.hasSequence()) {
            return false;
        }
        // Checked before any counting, because the constructor would otherwise try to read the
        // sequences.
        if(context.isLocked()) {   // We can't get hold of the sequence once it's been locked.
            return false;
        }
        return true;
    }

    /**
     * Every early return below leaves codonEntries and aminoAcidEntries null and collectSequence
     * false.
     */
    public AminoAcidStatistics(SequenceViewerContext context, SequenceViewerSelectionState selState, boolean collectAllSequenceData, ProgressListener progress) {
        if(!isTranslatable(context)) {
            collectSequence = false;
            return;
        }
        // The long cast keeps the product from overflowing int. For example, 3 sequences of 40,000
        // residues give 120,000, which exceeds 100,000, so nothing is computed. A single long
        // sequence never hits this limit.
        if(collectAllSequenceData && context.getSourceDocument() != null) {
            // Don't collect the sequence data of multiple sequences totalling over 100kbp.
            if(context.getSequenceCount() > 1 && (long)context.getSequenceCount() * context.getMaxSequenceLength() > 100000L) {
                collectSequence = false;
                return;
            }
        }

        if (!context.options.isEnabled()) {
            collectSequence = false;
            return;
        }

        // This is used to look up the codon to put into the codonFreqList in one operation.
        Map<String, CodonEntry> codonFrequencyMap = new HashMap<String, CodonEntry>();
        GeneticCode code = context.translation.settings.getGeneticCode();
        // Keys in codonFrequencyMap are the codon plus its amino acid, for example "ATG" plus 'M'
        // becomes "ATGM". This keeps a codon's standard and alternative rows apart, and countCodon
        // builds its lookup key the same way.
        List<CodonEntry> codonFreqList = buildCodonEntries(code);
        // This is used to ensure that all amino acid levels add to one.
        Map<Character, List<CodonEntry>> codonGroupFreqMap = new HashMap<Character, List<CodonEntry>>();
        // This is used to add a codon result to the appropriate aminoAcidFreq entry in one operation.
        Map<Character, AminoAcidEntry> aminoAcidFreqMap = new HashMap<Character, AminoAcidEntry>();
        for (CodonEntry entry : codonFreqList) {
            // Re-putting a key only swaps one empty entry for another, so the map ends with one
            // AminoAcidEntry per distinct amino acid in the codon table.
            aminoAcidFreqMap.put(entry.getAminoAcid(), new AminoAcidEntry(entry.getAminoAcid()));
            codonFrequencyMap.put(entry.codon + entry.aminoAcid, entry);
            if (!codonGroupFreqMap.containsKey(entry.aminoAcid)) {
                codonGroupFreqMap.put(entry.aminoAcid, new ArrayList<CodonEntry>(Arrays.asList((entry))));
            } else {
                codonGroupFreqMap.get(entry.aminoAcid).add(entry);
            }
        }

        List<AminoAcidEntry> entryList = new ArrayList<AminoAcidEntry>(aminoAcidFreqMap.values());
        // Orders by the display character, so the stop codon and unknowns land where
        // getDisplayAminoAcid places them.
        entryList.sort(Comparator.comparingInt(AminoAcidEntry::getDisplayAminoAcid));

        // These three counters sit outside the maps and are appended to the results only when they
        // are non-zero.
        final CodonEntry ambiguouosCodonFreq = new CodonEntry(null, (char)0, false);
        final AminoAcidEntry unknown = new AminoAcidEntry('X');
        final AminoAcidEntry noCodon = new AminoAcidEntry('?');

        //collect data from every sequence
        boolean useSelection = !collectAllSequenceData && selState.isSelectionActive();
        SequenceViewerTranslationFrameOption frameOption = context.translation.settings.getFrameOption();

        // Before doing the translation, check the size of what we're about to translate.
        int lengthOfSequenceToBeTranslated = 0;
        // Estimates the work: the summed lengths of the selected regions, or the longest sequence
        // when no selection is used.
        if(useSelection) {
            for(SelectedRegion selectedRegion : selState.getSelectedRegions()) {
                lengthOfSequenceToBeTranslated += selectedRegion.getResidueInterval().getLength();
            }
        } else {
            lengthOfSequenceToBeTranslated = context.getMaxSequenceLength();
        }
        // With 40,000 residues and 3 frames the product is 120,000, which is not below 100,000.
        // Counting then proceeds, but no translations are kept.
        collectSequence = lengthOfSequenceToBeTranslated * frameOption.getFrames().length < 100000;

        List<AnnotationLocation> selectedAnnotations = selState.getSelectedAnnotations();
        // Because && binds tighter than ||, this branch runs for ALL_ANNOTATIONS, or for
        // ANNOTATION when no selection is used. The loop index is passed as the sequence index to
        // countAnnotation, so the annotated interval spans sequence rows.
        if (frameOption.equals(SequenceViewerTranslationFrameOption.ALL_ANNOTATIONS) || frameOption.equals(SequenceViewerTranslationFrameOption.ANNOTATION) && !useSelection) {
            if (context.annotationManager.hasAnnotations()) {
                Interval annotatedInterval = context.annotationManager.getAnnotatedInterval();
                for (int i = annotatedInterval.getMin(); i < annotatedInterval.getMaxExclusive(); i++) {
                    List<SequenceAnnotationWrapper> at = context.annotationManager.getAnnotationsAt(i);
                    if (at != null) {
                        for (SequenceAnnotationWrapper wrapper : at) {
                            if (progress.isCanceled()) {
                                return;
                            }
                            countAnnotation(context, codonFrequencyMap, code, aminoAcidFreqMap, ambiguouosCodonFreq, noCodon, unknown, i, wrapper);
                        }
                    }
                }
            }
        } else if (frameOption.equals(SequenceViewerTranslationFrameOption.ANNOTATION) && !selectedAnnotations.isEmpty()) {
            // Reached with ANNOTATION frames while a selection is in use. Only the selected
            // annotations are counted, each against its own sequence index.
            for (AnnotationLocation selectedAnnotation : selectedAnnotations) {
                if (progress.isCanceled()) {
                    return;
                }
                SequenceAnnotationWrapper wrapper = context.annotationManager.getWrapper(selectedAnnotation);
                countAnnotation(context, codonFrequencyMap, code, aminoAcidFreqMap, ambiguouosCodonFreq, noCodon, unknown, wrapper.getSequenceIndex(), wrapper);
            }
        } else {
            // Every other option translates each of its frames over either the selection or every
            // whole sequence.
            for (SequenceViewerTranslationFrame frame : frameOption.getFrames()) {
                boolean resetAcrossSequenceBoundaries;
                // Only the annotation-driven frames may carry one buffer across region boundaries.
                if(!(frame == SequenceViewerTranslationFrame.Annotation || frame == SequenceViewerTranslationFrame.SelectionOrAnnotation)) {
                    // Avoid translation across sequence boundaries
                    resetAcrossSequenceBoundaries = true;
                } else {
                    // Allow translation across sequence boundaries
                    resetAcrossSequenceBoundaries = false;
                }
                if(useSelection) {
                    List<SelectedRegion> selectedRegions = selState.getSelectedRegions();
                    StringBuilder codingSequence = new StringBuilder();
                    // The -2 sentinel matches no sequence index, so the first position always
                    // takes the flush branch. That flush does nothing because the buffer is empty.
                    int previousSeq = -2;
                    for (SelectedRegion region : selectedRegions) {
                        for (int relativeSeqPosition : region.getSequenceInterval()) {
                            // A change of row always starts a new translation. With reset true,
                            // every region and row pair also gets its own translation. With reset
                            // false, a row that comes up again at the start of the next region
                            // keeps appending to the same buffer.
                            if (relativeSeqPosition != previousSeq || resetAcrossSequenceBoundaries) {
                                flushTranslation(codingSequence);
                                previousSeq = relativeSeqPosition;
                            }
                            boolean stop = countInterval(context,selState, progress, codonFrequencyMap, code, aminoAcidFreqMap, ambiguouosCodonFreq, noCodon, unknown, frame, relativeSeqPosition, region.getResidueInterval(), codingSequence);
                            if(stop) {
                                return;
                            }
                        }
                    }
                    // Flushes whatever the last region left in the buffer.
                    flushTranslation(codingSequence);
                }else {// Translating all of the alignment
                    // Each row is translated over its full length, giving one translation per row
                    // per frame.
                    for (int relativeSeqPosition = 0; relativeSeqPosition < context.getSequenceCount(); relativeSeqPosition++) {
                        SequenceCharSequence sequence = context.sequenceSource.getSequence(relativeSeqPosition);
                        Interval residueInterval = new Interval(0, sequence.length());
                        StringBuilder codingSequence = new StringBuilder();
                        boolean stop = countInterval(context, selState, progress, codonFrequencyMap, code, aminoAcidFreqMap, ambiguouosCodonFreq, noCodon, unknown, frame, relativeSeqPosition, residueInterval, codingSequence);
                        if (stop) {
                            return;
                        }
                        flushTranslation(codingSequence);
                        if (progress.isCanceled()) {
                            return;
                        }
                    }
                }
            }
        }
        // The ambiguous-codon row is not in codonFreqList, so ambiguous codons are left out of
        // totalCodons and keep zero frequencies.
        int totalCodons = 0;
        for (CodonEntry entry : codonFreqList) {  // find codon sum.
            totalCodons += entry.count;
        }
        if (totalCodons == 0) {
            totalCodons = 1;  // Avoid dividing by zero when no codons were counted.
        }

        // Collect codon group frequency and total frequencies
        for (List<CodonEntry> groupedCodons : codonGroupFreqMap.values()) {
            int codonCount = 0;
            for (CodonEntry entry : groupedCodons) {  // find codon group sum.
                codonCount += entry.count;
            }
            if (codonCount == 0) {
                codonCount = 1;  // Avoid dividing by zero when no codons of this group were counted.
            }
            for (CodonEntry entry : groupedCodons) {
                entry.frequencyInGroup = entry.count / (double) codonCount;
                entry.totalFrequency = entry.count / (double) totalCodons;
            }
        }


        // Collect amino acid frequencies
        int protLen = 0; // total number of amino acids found
        // The unknown and noCodon counters are not in entryList, so they do not add to protLen and
        // their frequency stays 0.
        for (AminoAcidEntry entry : entryList) {
            protLen += entry.occurrences;
        }
        if (protLen == 0) {
            // Nothing was counted, so both entry lists are left null.
            return;
        }

        codonEntries = new ArrayList<>();
        for (CodonEntry entry : codonFreqList) {
            // Standard rows are kept even at zero, so the table always shows every codon.
            // Alternative-start rows are kept only when they were used.
            if (entry.getCount() > 0 || !entry.isAlternative) {
                codonEntries.add(entry);
            }
        }
        if (ambiguouosCodonFreq.count > 0) {
            codonEntries.add(ambiguouosCodonFreq);
        }

        for (AminoAcidEntry ele : entryList) {
            // For example, 50 leucines out of a protLen of 400 gives 0.125.
            ele.frequency = (double) ele.occurrences / protLen;
        }
        aminoAcidEntries = new ArrayList<>(entryList);
        if (unknown.occurrences > 0) {
            aminoAcidEntries.add(unknown);
        }

        if (noCodon.occurrences > 0) {
            aminoAcidEntries.add(noCodon);
        }
    }

    /**
     * Translates one annotation as a single coding sequence and yields one translation for it.
     * Only the first codon may use the start-codon translation, and only when the annotation's
     * start is complete.
     */
    private void countAnnotation(SequenceViewerContext context, Map<String, CodonEntry> codonFrequencyMap, GeneticCode code, Map<Character, AminoAcidEntry> aminoAcidFreqMap, CodonEntry ambiguouosCodonFreq, AminoAcidEntry noCodon, AminoAcidEntry unknown, int relativeSeqPosition, SequenceAnnotationWrapper wrapper) {
        SequenceCharSequence wholeSequence = context.sequenceSource.getSequence(relativeSeqPosition);
        int frameOffset = context.frameOffsets.getFrameOffset(relativeSeqPosition);
        AnnotationTooltips.TranslationResult translationResult = AnnotationTooltips.extractCodingSequence(wholeSequence, frameOffset, false, wrapper);
        String sequence = translationResult.getSequence();
        StringBuilder codingSequence = new StringBuilder();
        // The bound length - 2 drops a trailing partial codon. A length of 10 visits i = 0, 3 and
        // 6 and ignores the last base.
        for (int i = 0; i < sequence.length() - 2; i += 3) {
            countCodon(context, codonFrequencyMap, code, aminoAcidFreqMap, ambiguouosCodonFreq, noCodon, unknown, sequence.substring(i, i + 3), i == 0 && translationResult.isStartComplete(), codingSequence);
        }
        flushTranslation(codingSequence);
    }

    /**
     * Clears the buffer after saving it so the caller can keep reusing the same StringBuilder. An
     * empty buffer adds nothing, which keeps the numbering free of gaps.
     */
    private void flushTranslation(StringBuilder codingSequence) {
        if(codingSequence.length() > 0) {
            String name = "translation " + (translations.size() + 1);
            translations.add(new DefaultAminoAcidSequence(name, codingSequence.toString()));
            codingSequence.setLength(0); // This will reset codingSequence.
        }
    }

    /**
     * This method carries out the actual statistical collecting on a per sequence segment basis.
     *
     * @param codonFrequencyMap starts with all the relevant codons given
     * @return true if calling method should terminate immediately.
     */
    private boolean countInterval(SequenceViewerContext scvp, SequenceViewerSelectionState selState, ProgressListener progress, Map<String, CodonEntry> codonFrequencyMap, GeneticCode code, Map<Character, AminoAcidEntry> aminoAcidFreqMap, CodonEntry ambiguouosCodonFreq, AminoAcidEntry noCodon, AminoAcidEntry unknown, SequenceViewerTranslationFrame frame, int relativeSeqPosition, Interval residueInterval, StringBuilder collectedAALevels) {
        // Checks for cancellation before any work, then again at every position that is a multiple
        // of 100, to keep polling cheap. Returning true makes the constructor return with its
        // results still null.
        if(progress.isCanceled()) {
            return true;
        }
        for (int bi : residueInterval) {
            if (bi % 100 == 0) {
                if (progress.isCanceled()) {
                    return true;
                }
            }
            // On circular sequences, positions past the end wrap around: with length 500, position
            // 520 becomes 20. The length > 0 test avoids a modulo by zero.
            int residuePosition = scvp.isCircular(relativeSeqPosition) && scvp.sequenceSource.getLength(relativeSeqPosition) > 0 ? bi % scvp.sequenceSource.getLength(relativeSeqPosition) : bi;

            SequenceViewerBaseTranslation.TranslationResult translatedCodon = scvp.translationCache.getTranslation(selState, relativeSeqPosition, residuePosition, frame, null, true);

            String currentTranslatedCodon;
            // Positions for which the cache returns no codon are skipped without counting.
            if(translatedCodon == null) {
                continue;
            }
            currentTranslatedCodon = translatedCodon.sequence;

            boolean startComplete = translatedCodon.startComplete;
            countCodon(scvp, codonFrequencyMap, code, aminoAcidFreqMap, ambiguouosCodonFreq, noCodon, unknown, currentTranslatedCodon, startComplete, collectedAALevels);
        }
        return false;
    }

    private void countCodon(SequenceViewerContext context, Map<String, CodonEntry> codonFrequencyMap, GeneticCode code, Map<Character, AminoAcidEntry> aminoAcidFreqMap, CodonEntry ambiguouosCodonFreq, AminoAcidEntry noCodon, AminoAcidEntry unknown, String sequence, boolean startComplete, StringBuilder codingSequence) {
        // Normalizes the codon to uppercase DNA, so "aug" becomes "ATG" before both translation
        // and lookup.
        String currentCodon = sequence.toUpperCase().replace('U', 'T');
        char currentTranslatedAA = CodonTranslator.translate(code, currentCodon, startComplete).getCode().charAt(0);
        // A 0 result adds no amino acid and no residue to the buffer, but the codon is still
        // tallied below.
        if(currentTranslatedAA != 0) {
            if(collectSequence) {
                codingSequence.append(currentTranslatedAA);
            }
            if(currentTranslatedAA == 'X') { //unknown
                unknown.occurrences++;
            } else if(currentTranslatedAA == '?') { //noCodon
                noCodon.occurrences++;
            } else {
                AminoAcidEntry aminoAcidEntry = aminoAcidFreqMap.get(currentTranslatedAA);
                if(aminoAcidEntry == null) {
                    // Any residue besides X or ? must come from the codon table. Anything else
                    // fails loudly with the codon, genetic code and context details.
                    throw new IllegalStateException("No entry for '" + currentTranslatedAA + "' codon=" + currentCodon + " geneticCode=" + code.getName() + " first=" + startComplete + context.getDebugDetails());
                }
                aminoAcidEntry.occurrences++;
            }
        }

        // Reads exactly the first three characters. Any base outside A, C, G and T, as in "ANG",
        // goes to the single ambiguous counter. Unambiguous codons use the codon plus amino acid
        // key, which picks the alternative row when the start translation changed the result.
        if (isUnambiguousBase(currentCodon.charAt(0)) && isUnambiguousBase(currentCodon.charAt(1)) && isUnambiguousBase(currentCodon.charAt(2))) {
            codonFrequencyMap.get(currentCodon + currentTranslatedAA).count++;
        } else {
            ambiguouosCodonFreq.count++;
        }
    }

    /**
     * Only uppercase A, C, G and T count, which is why countCodon uppercases and converts U to T
     * first.
     */
    private static boolean isUnambiguousBase(char c) {
        return c == 'A' || c == 'C' || c == 'G' || c == 'T';
    }
}
