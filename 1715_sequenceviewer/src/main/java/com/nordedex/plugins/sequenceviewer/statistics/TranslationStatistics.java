/*
 * Counts how often each codon and amino acid occurs in the sequences of a sequence viewer, turns
 * the counts into frequencies and can also collect the translated protein strings as amino-acid
 * sequence documents. All the work happens in the constructor. It builds a table of every codon
 * under the document's genetic code, then walks annotations, selected regions or whole sequences,
 * depending on the frame option. Each triplet goes through countCodon, which increments entry
 * objects shared through maps. The counts then become frequencies, and the lists are published
 * through the getters; codons and aminoAcids stay null if analysis stops early or is cancelled.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationSequences;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.CodonTranslator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Analyses translations.
 */
public class TranslationStatistics {

    /**
     * Assigned on every constructor path. When false, countCodon still counts but appends no
     * letters, so no translation documents are produced.
     */
    private final boolean withinSizeLimit;

    /**
     * One amino acid's tally. The outer class fills occurrences and frequency directly through the
     * package-private fields.
     */
    public static class AminoAcidEntry {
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
         * Puts 'X' and '?' after everything else, since 'È' is above all ASCII. It puts stop '*'
         * after the uppercase letters by using lowercase 'd'.
         */
        private char sortKey() {
            if (aminoAcid == 'X' || aminoAcid == '?') {
                return 'È';
            }
            if (aminoAcid == '*') {
                return 'd';
            }
            return aminoAcid;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            AminoAcidEntry that = (AminoAcidEntry) o;

            if (aminoAcid != that.aminoAcid) return false;
            if (Double.compare(that.frequency, frequency) != 0) return false;
            if (occurrences != that.occurrences) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = aminoAcid;
            result = 31 * result + occurrences;
            // The comparison is true for both +0.0 and -0.0, so either zero hashes as 0L.
            temp = frequency != +0.0d ? Double.doubleToLongBits(frequency) : 0L;
            result = 31 * result + (int) (temp ^ (temp >>> 32));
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
     * One codon and the amino acid it was counted as. The same codon can have two entries, one
     * with alternativeStart set, when alternative-start translation gives a different amino acid.
     */
    public static class CodonEntry {
        String codon;
        char aminoAcid;
        int occurrences;
        double relativeFrequency;
        double overallFrequency;
        boolean alternativeStart;

        /**
         * Private, so only the outer class creates entries. That includes the unparsable bucket,
         * which has a null codon and amino acid 0.
         */
        private CodonEntry(String codon, char aminoAcid, boolean alternativeStart) {
            this.codon = codon;
            this.aminoAcid = aminoAcid;
            this.alternativeStart = alternativeStart;
        }

        public String getCodon() {
            return codon;
        }

        public char getAminoAcid() {
            return aminoAcid;
        }

        /**
         * Sorts by amino acid, then by codon. Amino acid 0 goes last via 'È' and stop '*' goes
         * after the letters via 'd'. For example, "A"+"GCT" gives "AGCT", and the unparsable entry
         * gives just "È".
         */
        private String sortKey() {
            char sortKey = aminoAcid;
            if (sortKey == 0) {
                sortKey = 'È';
            }
            if (sortKey == '*') {
                sortKey = 'd';
            }
            String key = "" + sortKey;
            if (codon != null) {
                key += codon;
            }
            return key;
        }

        public int getOccurrences() {
            return occurrences;
        }

        public double getRelativeFrequency() {
            return relativeFrequency;
        }

        public double getOverallFrequency() {
            return overallFrequency;
        }
    }

    /**
     * Null until the constructor finishes, and it stays null on every early return, including
     * cancellation.
     */
    private List<CodonEntry> codons = null;
    private List<AminoAcidEntry> aminoAcids = null;
    /**
     * Filled by appendTranslation in the order translations finish. Its size also drives the next
     * document's name.
     */
    private List<AminoAcidSequenceDocument> translations = new ArrayList<AminoAcidSequenceDocument>();

    public List<CodonEntry> getCodons() {
        return codons;
    }

    public List<AminoAcidEntry> getAminoAcids() {
        return aminoAcids;
    }

    public List<AminoAcidSequenceDocument> getTranslations() {
        return translations;
    }

    /**
     * Enumerates all 64 triplets over ACGT. Each codon gets one entry for its normal translation
     * and a second one only when alternative-start translation differs. The map key
     * codon+aminoAcid later tells the two apart.
     */
    private List<CodonEntry> buildCodonList(GeneticCode geneticCode) {
        List<CodonEntry> codonList = new ArrayList<CodonEntry>();
        char[] nucleotides = new char[]{'A', 'C', 'G', 'T'};
        for (char firstNucleotide : nucleotides) {
            for (char secondNucleotide : nucleotides) {
                for (char thirdNucleotide : nucleotides) {
                    String codon = "" + firstNucleotide + secondNucleotide + thirdNucleotide;
                    char aminoAcid = geneticCode.getTranslation(codon, false).getCode().charAt(0);
                    codonList.add(new CodonEntry(codon, aminoAcid, false));
                    char alternateAminoAcid = geneticCode.getTranslation(codon, true).getCode().charAt(0);
                    if (alternateAminoAcid != aminoAcid) {
                        codonList.add(new CodonEntry(codon, alternateAminoAcid, true));
                    }
                }
            }
        }
        codonList.sort(Comparator.comparing(CodonEntry::sortKey));

        return codonList;
    }

    /**
     * Analysis needs a ready manager that is not read-only. Otherwise the constructor marks itself
     * outside the size limit and leaves the results null.
     */
    public static boolean canAnalyse(SequenceViewerManager manager) {
        if (!manager.isReady()) {
            return false;
        }
        if (manager.isReadOnly()) {
            return false;
        }
        return true;
    }

    // the statistics are computed here and not cached
    public TranslationStatistics(SequenceViewerManager manager, SequenceViewerSelectionState selection, boolean checkMaximumTranslationSize, ProgressListener progressListener) {
        if (!canAnalyse(manager)) {
            withinSizeLimit = false;
            return;
        }

        // This is an early bail-out for multi-sequence selections when the caller asked for the
        // size check. The long cast keeps the product from overflowing int, for example 50000
        // sequences × 50000 columns.
        if(checkMaximumTranslationSize && manager.getSelection() != null && manager.getSequenceCount() > 1 && manager.getSequenceCount() * (long)manager.getMaxLength() > 100000)
        {
            withinSizeLimit = false;
            return;
        }

        if (!manager.availability.isAvailable()) {
            withinSizeLimit = false;
            return;
        }

        // Keyed by codon plus amino acid, such as "ATGM". countCodon builds the same key to find
        // the entry to increment.
        Map<String, CodonEntry> positionedCodons = new HashMap<String, CodonEntry>();
        GeneticCode geneticCode = manager.document.settings.getGeneticCode();
        List<CodonEntry> codons = buildCodonList(geneticCode);
        Map<Character, List<CodonEntry>> aminoAcidCodons = new HashMap<Character, List<CodonEntry>>();
        Map<Character, AminoAcidEntry> aminoAcidEntries = new HashMap<Character, AminoAcidEntry>();
        // Entries are created per amino acid that any codon translates to, so only these
        // characters, plus 'X' and '?', can be counted without an exception.
        for (CodonEntry codon : codons) {
            aminoAcidEntries.put(codon.getAminoAcid(), new AminoAcidEntry(codon.getAminoAcid()));
            positionedCodons.put(codon.codon + codon.aminoAcid, codon);
            if (aminoAcidCodons.containsKey(codon.aminoAcid)) {
                aminoAcidCodons.get(codon.aminoAcid).add(codon);
            } else {
                aminoAcidCodons.put(codon.aminoAcid, new ArrayList<CodonEntry>(Arrays.asList(codon)));
            }
        }
        List<AminoAcidEntry> aminoAcids = new ArrayList<AminoAcidEntry>(aminoAcidEntries.values());
        aminoAcids.sort(Comparator.comparingInt(AminoAcidEntry::sortKey));

        // These three are held outside the maps. They join the published lists only if something
        // was counted into them.
        CodonEntry unparsableCodonsEntry = new CodonEntry(null, (char) 0, false);
        AminoAcidEntry unknownAminoAcid = new AminoAcidEntry('X');
        AminoAcidEntry missingCodonAminoAcid = new AminoAcidEntry('?');

        // The selected regions are used only when the size check is off. With the check on, the
        // whole sequences are measured instead.
        boolean selectionIsRestricted = !checkMaximumTranslationSize && selection.hasRestriction();
        SequenceViewerTranslationFrameOption option = manager.document.settings.getFrameOption();
        int renderSize = 0;
        if (selectionIsRestricted) {
            for (SelectedRegion selectedRegion : selection.getRegions()) {
                renderSize += selectedRegion.getInterval().getLength();
            }
        } else {
            renderSize = manager.getMaxLength();
        }
        // For example, 20000 columns with 6 frames gives 120000, which is not below 100000.
        // Counting still runs, but no translation strings are kept.
        withinSizeLimit = renderSize * option.getFrames().length < 100000;
        List<AnnotationPosition> filters = selection.getFilters();
        // Three sources. First, every annotation in the annotation range when showing all
        // annotations, or selected annotations without a restricted selection. Second, only the
        // filtered annotations. Third, frame-by-frame translation of regions or whole sequences.
        if (option.equals(SequenceViewerTranslationFrameOption.ALL_ANNOTATIONS) ||
                (option.equals(SequenceViewerTranslationFrameOption.SELECTED_ANNOTATIONS) && !selectionIsRestricted)) {
            if (manager.annotations.hasAnnotations()) {
                Interval annotationRange = manager.annotations.getAnnotationRange();
                // The values walked here are passed to translateAnnotation as the sequence index.
                for (int position = annotationRange.getMin(); position < annotationRange.getMaxExclusive(); position++) {
                    List<SequenceAnnotationWrapper> annotationsAt = manager.annotations.getAnnotationsAt(position);
                    if (annotationsAt != null) {
                        for (SequenceAnnotationWrapper annotation : annotationsAt) {
                            if (progressListener.isCanceled()) {
                                return;
                            }
                            translateAnnotation(manager, positionedCodons, geneticCode, aminoAcidEntries, unparsableCodonsEntry, missingCodonAminoAcid, unknownAminoAcid, position, annotation);
                        }
                    }
                }
            }
        } else if (option.equals(SequenceViewerTranslationFrameOption.SELECTED_ANNOTATIONS) && filters.size() > 0) {
            for (AnnotationPosition filter : filters) {
                if (progressListener.isCanceled()) {
                    return;
                }
                SequenceAnnotationWrapper annotation = manager.annotations.getWrapper(filter);
                // The sequence index is read from the annotation itself, not from a scan of the
                // range.
                int position = annotation.getSequenceIndex();
                translateAnnotation(manager, positionedCodons, geneticCode, aminoAcidEntries, unparsableCodonsEntry, missingCodonAminoAcid, unknownAminoAcid, position, annotation);
            }

        } else {
            for (SequenceViewerTranslationFrame frame : option.getFrames()) {
                // Plain frames give each region its own translation document. Annotation-driven
                // frames join consecutive regions on the same sequence into one.
                boolean restrictToSelection = (frame != SequenceViewerTranslationFrame.Annotation && frame != SequenceViewerTranslationFrame.SelectionOrAnnotation);
                if (selectionIsRestricted) {
                    List<SelectedRegion> selectedRegions = selection.getRegions();
                    StringBuilder translation = new StringBuilder();
                    // Starts at -2, matching no real index, so the first region always triggers a
                    // flush; that flush is a no-op on the empty builder.
                    int lastPosition = -2;
                    for (SelectedRegion region : selectedRegions) {
                        for (int position : region.getPositions()) {
                            // For example, regions on sequences 0, 0 and 1 yield two translations
                            // under the Annotation frame but three under a plain frame.
                            if (position != lastPosition || restrictToSelection) {
                                appendTranslation(translation);
                                lastPosition = position;
                            }
                            // A true result means the user cancelled, so the constructor abandons
                            // the analysis with the results still null.
                            if (translateInterval(manager, selection, progressListener, positionedCodons, geneticCode, aminoAcidEntries, unparsableCodonsEntry, missingCodonAminoAcid, unknownAminoAcid, frame, position, region.getInterval(), translation))
                                return;
                        }
                    }
                    // Flushes whatever the last region built.
                    appendTranslation(translation);

                } else {
                    //analyse everything
                    for (int i = 0; i < manager.getSequenceCount(); i++) {
                        SequenceCharSequence sequence = manager.sequences.getSequence(i);
                        // Covers the full length of each sequence, and each sequence becomes its
                        // own translation.
                        Interval interval = new Interval(0, sequence.length());
                        StringBuilder translation = new StringBuilder();
                        if (translateInterval(manager, selection, progressListener, positionedCodons, geneticCode, aminoAcidEntries, unparsableCodonsEntry, missingCodonAminoAcid, unknownAminoAcid, frame, i, interval, translation))
                            return;
                        appendTranslation(translation);
                        if (progressListener.isCanceled()) {
                            return;
                        }
                    }
                }
            }
        }

        // Totals over the codon table only, so unparsable triplets do not dilute the frequencies.
        // A total of zero is replaced by 1, so every frequency becomes 0 instead of NaN.
        int totalCodonObservations = 0;
        for (CodonEntry codon : codons) {
            totalCodonObservations += codon.occurrences;
        }
        if (totalCodonObservations == 0) {
            totalCodonObservations = 1;
        }
        for (List<CodonEntry> entries : aminoAcidCodons.values()) {
            int totalAminoAcidCodonObservations = 0;
            for (CodonEntry entry : entries) {
                totalAminoAcidCodonObservations += entry.occurrences;
            }
            if (totalAminoAcidCodonObservations == 0) {
                totalAminoAcidCodonObservations = 1;
            }

            for (CodonEntry entry : entries) {
                // Relative is the share among codons for the same amino acid, overall is the share
                // among all codons. For example, 3 of 10 alanine codons gives 0.3, and 3 of 60
                // total gives 0.05.
                entry.relativeFrequency = ((double) entry.occurrences) / totalAminoAcidCodonObservations;
                entry.overallFrequency = ((double) entry.occurrences) / totalCodonObservations;
            }
        }

        this.codons = new ArrayList<CodonEntry>();
        for (CodonEntry codon : codons) {
            // Alternative-start entries appear only when observed, while every normal codon is
            // listed even with zero count.
            if (codon.getOccurrences() > 0 || !codon.alternativeStart) {
                this.codons.add(codon);
            }
        }
        if (unparsableCodonsEntry.occurrences > 0) {
            this.codons.add(unparsableCodonsEntry);
        }

        // As with codons, 'X' and '?' are left out of the total, so they get no frequency and keep
        // 0.0.
        int totalAminoAcidObservations = 0;
        for (AminoAcidEntry aminoAcid : aminoAcids) {
            totalAminoAcidObservations += aminoAcid.occurrences;
        }
        if (totalAminoAcidObservations == 0) {
            totalAminoAcidObservations = 1;
        }
        for (AminoAcidEntry aminoAcid : aminoAcids) {
            aminoAcid.frequency = ((double) aminoAcid.occurrences) / totalAminoAcidObservations;
        }

        this.aminoAcids = new ArrayList<AminoAcidEntry>(aminoAcids);
        if (unknownAminoAcid.occurrences > 0) {
            this.aminoAcids.add(unknownAminoAcid);
        }
        if (missingCodonAminoAcid.occurrences > 0) {
            this.aminoAcids.add(missingCodonAminoAcid);
        }


    }

    /**
     * Reads the annotation's sequence through AnnotationSequences and steps through it in whole
     * triplets. Trailing bases are dropped; for length 8, triplets start at 0 and 3 only.
     */
    private void translateAnnotation(SequenceViewerManager manager, Map<String, CodonEntry> positionedCodons, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidEntries, CodonEntry unparsableCodonsEntry, AminoAcidEntry missingCodonAminoAcid, AminoAcidEntry unknownAminoAcid, int position, SequenceAnnotationWrapper annotation) {
        AnnotationSequences.AnnotationSequence annotationSequence = AnnotationSequences.create(manager.sequences.getSequence(position), manager.strands.getStrand(position), false, annotation);
        String entireSequence = annotationSequence.getSequence();
        StringBuilder translation = new StringBuilder();
        for (int positionWithinSequence = 0; positionWithinSequence < entireSequence.length() - 2; positionWithinSequence += 3) {
            String sequence = entireSequence.substring(positionWithinSequence, positionWithinSequence + 3);
            // True only for the first triplet, and only when the annotation is reported as being
            // in the first frame. It is passed to CodonTranslator as the third argument.
            boolean stopCodon = (positionWithinSequence == 0 && annotationSequence.isFirstFrame());
            countCodon(manager, positionedCodons, geneticCode, aminoAcidEntries, unparsableCodonsEntry, missingCodonAminoAcid, unknownAminoAcid, sequence,
                    stopCodon, translation
            );
        }
        appendTranslation(translation);
    }

    /**
     * Ignores empty builders, so flushing twice or flushing nothing creates no document. Names run
     * "translation 1", "translation 2" and so on from the list size. Clearing the builder lets
     * callers reuse it.
     */
    private void appendTranslation(StringBuilder translation) {
        if (translation.length() > 0) {
            String translationName = "translation " + (translations.size() + 1);
            translations.add(new DefaultAminoAcidSequence(translationName, translation.toString()));
            translation.setLength(0);
        }
    }

    /**
     * Returns true only on cancellation, which the caller treats as a signal to return at once.
     * Positions with no translation from the manager are skipped.
     */
    private boolean translateInterval(SequenceViewerManager manager, SequenceViewerSelectionState selection, ProgressListener listener, Map<String, CodonEntry> positionedCodons, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidEntries, CodonEntry unparsableCodonsEntry, AminoAcidEntry missingCodonAminoAcid, AminoAcidEntry unknownAminoAcid, SequenceViewerTranslationFrame frame, int position, Interval interval, StringBuilder translation) {
        if (listener.isCanceled()) {
            return true;
        }
        for (Integer i : interval) {
            // Polls the listener only on every 100th index to limit the cost of the check.
            if (i % 100 == 0 && listener.isCanceled()) {
                return true;
            }
            // Circular sequences wrap indices past the end, so length 1000 and index 1005 reads
            // position 5. The length check avoids modulo by zero.
            int correctedPosition = (manager.isCircular(position) && manager.sequences.getLength(position) > 0) ? (i % manager.sequences.getLength(position)) : i;
            SequenceViewerBaseTranslation.Translation f = manager.translations.getTranslation(selection, position, correctedPosition, frame, null, true);
            if (f == null) {
                continue;
            }
            countCodon(manager, positionedCodons, geneticCode, aminoAcidEntries, unparsableCodonsEntry, missingCodonAminoAcid, unknownAminoAcid, f.sequence, f.reverse, translation);
        }
        return false;
    }

    /**
     * Updates the shared entries in place: an amino-acid count when the translation is not 0, and
     * either the matching codon entry or the unparsable bucket. The codon must have at least three
     * characters.
     */
    private void countCodon(SequenceViewerManager manager, Map<String, CodonEntry> positionedCodons,
                            GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidEntries, CodonEntry unparsableCodonsEntry, AminoAcidEntry missingCodonAminoAcid,
                            AminoAcidEntry unknownAminoAcid, String codon, boolean stopCodon, StringBuilder translation) {
        // Normalises to uppercase DNA so RNA input such as "aug" becomes "ATG" and matches the
        // table keys.
        codon = codon.toUpperCase().replace('U', 'T');
        char aminoAcid = CodonTranslator.translate(geneticCode, codon, stopCodon).getCode().charAt(0);
        // An amino acid of 0 is neither appended nor counted, but its codon is still tallied
        // below.
        if (aminoAcid != 0) {
            if (withinSizeLimit) {
                translation.append(aminoAcid);
            }

            if (aminoAcid == 'X') {
                unknownAminoAcid.occurrences++;
            } else if (aminoAcid == '?') {
                missingCodonAminoAcid.occurrences++;
            } else {
                AminoAcidEntry aminoAcidEntry = aminoAcidEntries.get(aminoAcid);
                if (aminoAcidEntry != null) {
                    aminoAcidEntry.occurrences++;
                } else {
                    // Any amino acid missing from the table built from the genetic code is
                    // reported along with the codon, code name and manager state.
                    throw new IllegalStateException("No entry for '" + aminoAcid + "' codon=" + codon + " geneticCode=" + geneticCode.getName() + " first=" + stopCodon + manager.describe());
                }
            }
        }
        // Only pure ACGT triplets can be in the codon table. Anything else, such as one containing
        // N or a gap, goes to the unparsable bucket.
        if (isNucleotide(codon.charAt(0)) && isNucleotide(codon.charAt(1)) && isNucleotide(codon.charAt(2))) {
            CodonEntry codonEntry = positionedCodons.get(codon + aminoAcid);
            codonEntry.occurrences++;
        } else {
            unparsableCodonsEntry.occurrences++;
        }
    }

    /**
     * Checks only uppercase letters, which relies on countCodon uppercasing first.
     */
    private static boolean isNucleotide(char c) {
        return c == 'A' || c == 'C' || c == 'G' || c == 'T';
    }
}
