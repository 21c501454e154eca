/*
 * Counts codon and amino acid usage over translated nucleotide data and collects the translated
 * peptides. The constructor does all the work. It builds one CodonEntry per codon for the current
 * genetic code, adding separate start variants. It then walks either the selected annotations, the
 * translation frames over the selection or over whole sequences, or every annotation in the
 * annotation range. Each triplet goes to translateCodon, which adds to the shared entry maps.
 * Finally the counts are turned into frequencies. translateCodon adds text only when valid, and
 * flushTranslation turns each non-empty builder into a numbered translation. The entry lists stay
 * null when no amino acid was counted.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;
import com.nordedex.plugins.sequenceviewer.translation.GeneticCodeRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.Cancelable;
import jebl.util.ProgressListener;

public class TranslationFrequencies {

    /**
     * A tally for one amino acid: translateCodon raises occurrences, and the constructor sets
     * frequency once counting is done.
     */
    public static class AminoAcidEntry {
        char aminoAcid;         // might be *, X or ?

        int occurrences;                // number of time this amino acids occurred in the usages
        double frequency;               // frequency of this amino acids out of total amino acid occurrences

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
         * Sort key for the amino acid list. 'd' and 'È' have higher char codes than any uppercase
         * letter, so standard amino acids sort first, the stop '*' next, and X and ? last.
         */
        private char translatedAminoAcid() {
            if(aminoAcid == 'X' || aminoAcid == '?') return 'È';
            if(aminoAcid == '*') return 'd';
            return aminoAcid;
        }

        /**
         * Equality looks at the amino acid, occurrences and frequency, so two entries are equal
         * only when their counts and frequencies match too.
         */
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
            result = 31 * aminoAcid + occurrences;
            // Both +0.0 and -0.0 compare equal to +0.0 here, so a zero frequency always adds 0L to
            // the hash.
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

    // represents a codon and the amino acid it translates to
    // the entry with a null codon counts codons containing bases other than A, C, G or T
    public static class CodonEntry {
        /**
         * Null only for the catch-all entry that counts triplets with bases other than A, C, G or
         * T.
         */
        String codon;
        char aminoAcid;

        int occurrences;                // number of time this codon occurred in the usages of codons for the specified amino acid
        double frequency;               // freq of this codon relative to codon usages for given amino acid
        double totalFrequency;          // freq of this codon relative to all codons in the sequence
        /**
         * The start translation of a codon gets its own entry, so ordinary and start uses of one
         * triplet are counted apart.
         */
        boolean firstPosition;   // true if this is the alternative translation of the codon at a start position
        private CodonEntry(String codon, char aminoAcid, boolean firstPosition) {
            this.codon = codon;
            this.aminoAcid = aminoAcid;
            this.firstPosition = firstPosition;
        }

        public String getCodon() {
            return codon;
        }

        public char getAminoAcid() {
            return aminoAcid;
        }

        /**
         * The key is the amino acid followed by the codon. Stops map to 'd' and the catch-all
         * (amino acid 0, no codon) maps to 'È', so stops come after the uppercase letters and the
         * catch-all comes after both.
         */
        private String sortKey() {
            char c = aminoAcid;
            if(c == 0) c = 'È';     // so we go last
            if(c == '*') c = 'd';   // or next to last
            String key = ""+c;
            if(codon != null)  key += codon;
            return key;
        }

        public int getOccurrences() {
            return occurrences;
        }

        public double getFrequency() {
            return frequency;
        }

        public double getTotalFrequency() {
            return totalFrequency;
        }
    }

    /**
     * Set exactly once on every constructor path. It is false when translation is impossible, when
     * the work would be too large or when the layout is not ready. When false, no translation text
     * is built.
     */
    private final boolean valid;
    /**
     * Both lists remain null unless at least one listed amino acid was counted.
     */
    private List<CodonEntry> codonEntries = null;
    private List<AminoAcidEntry> aminoAcidEntries = null;

    /**
     * Grows only through flushTranslation and stays empty when valid is false.
     */
    private List<AminoAcidSequenceDocument> translations = new ArrayList<AminoAcidSequenceDocument>();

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
     * Produces the 64 ACGT triplets, each with its ordinary translation. An extra firstPosition
     * entry is added where the start-position translation differs. Later lookups use the codon
     * plus the amino acid as key, so both variants of one triplet can coexist.
     */
    private List<CodonEntry> buildCodonEntries(GeneticCode code) {
        List<CodonEntry> codonEntries = new ArrayList<CodonEntry>();
        char[] bases = new char[] { 'A', 'C', 'G', 'T' };

        for(char c1 : bases) {
            for(char c2 : bases) {
                for(char c3 : bases) {
                    String triplet = ""+c1+c2+c3;

                    char aminoAcid = code.getTranslation(triplet, false).getCode().charAt(0);

                    codonEntries.add(new CodonEntry(triplet, aminoAcid, false));

                    char startAminoAcid = code.getTranslation(triplet, true).getCode().charAt(0);
                    if(startAminoAcid != aminoAcid) {       // ie this is a start codon
                        codonEntries.add(new CodonEntry(triplet, startAminoAcid, true));
                    }

                }
            }
        }

        // sort by amino acid and triplet, with stops and the entry without a codon last
        codonEntries.sort(Comparator.comparing(CodonEntry::sortKey));

        return codonEntries;
    }

    /**
     * Only nucleotide data that is not an alignment can be translated.
     */
    static public boolean canTranslate(SequenceViewerManager manager) {
        if(!manager.isNucleotide()) return false;
        if(manager.isAlignment()) return false;

        return true;
    }


    /**
     * Normalises the triplet to uppercase DNA, so "aug" becomes "ATG". isFirstPosition selects the
     * start translation, which then matches a firstPosition entry. A result of char 0 adds nothing
     * to the amino acid counts or the text, but the triplet still adds to a codon tally.
     */
    private void translateCodon(SequenceViewerManager manager, Map<String, CodonEntry> codonEntriesByTriplet, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidEntriesByCharacter, CodonEntry aCodonEntry, AminoAcidEntry qAminoAcidEntry, AminoAcidEntry xAminoAcidEntry, String triplet, boolean isFirstPosition, StringBuilder displayedTranslation) {

        triplet = triplet.toUpperCase().replace('U', 'T');

        char aminoAcid = GeneticCodeRegistry.getTranslation(geneticCode, triplet, isFirstPosition).getCode().charAt(0);

        if(aminoAcid != 0) {
            if(valid) {
                displayedTranslation.append(aminoAcid);
            }
            if(aminoAcid == 'X') {
                xAminoAcidEntry.occurrences++;
            }
            else if(aminoAcid == '?') {
                qAminoAcidEntry.occurrences++;
            }
            else {
                AminoAcidEntry aminoAcidEntry = aminoAcidEntriesByCharacter.get(aminoAcid);
                // Every amino acid other than X and ? must come from the table built by
                // buildCodonEntries; any other is treated as an inconsistent state, and the
                // exception message records the codon, code and view.
                if(aminoAcidEntry == null) throw new IllegalStateException("No entry for '"+aminoAcid+"'"+" codon="+triplet+" geneticCode="+geneticCode.getName()+" first="+isFirstPosition+manager.getDetailedDescription());
                aminoAcidEntry.occurrences++;
            }
        }
        // Only pure ACGT triplets have keyed entries, looked up by triplet plus amino acid (for
        // example "ATG" followed by its translation). Triplets with N, gaps or ambiguity codes go
        // to the catch-all.
        if(isBaseACGT(triplet.charAt(0)) && isBaseACGT(triplet.charAt(1)) && isBaseACGT(triplet.charAt(2))) {
            codonEntriesByTriplet.get(triplet+aminoAcid).occurrences++;
        }
        else {
            aCodonEntry.occurrences++;
        }
    }

    private static boolean isBaseACGT(char triplet) {
        return triplet == 'A' || triplet == 'C' || triplet == 'G' || triplet == 'T';
    }

    /**
     * Each early return sets valid to false and leaves both entry lists null and the translations
     * empty.
     */
    public TranslationFrequencies(SequenceViewerManager manager, SequenceViewerSelectionState selection, boolean skipDidStatistics, ProgressListener progressListener) {

        if(!canTranslate(manager)) {
            valid = false;
            return;
        }
        List<AminoAcidEntry> aminoAcidEntriesList;
        
        // When skipDidStatistics is set for a list of several sequences, it gives up if sequences
        // times the longest length exceed 100000. For example, 50 × 3000 = 150000 is refused.
        if(skipDidStatistics && manager.getSequenceListDocument() != null && manager.getSequenceCount() > 1) {
            if(((long)manager.getSequenceCount()) * manager.getMaxSequenceLength() > 100000) {
                valid = false;
                return;
            }
        }

        if(!manager.layoutState.isReady()) {
            valid = false;
            return;
        }

        // set up data structures
        // --------------------------------------
        Map<String, CodonEntry> aCodonEntries = new HashMap<String, CodonEntry>();
        GeneticCode geneticCode = manager.controls.translationSettings.getGeneticCode();
        List<CodonEntry> codonEntriesList = buildCodonEntries(geneticCode);

        Map<Character, List<CodonEntry>> codonEntriesByAminoAcid = new HashMap<Character, List<CodonEntry>>();
        Map<Character, AminoAcidEntry> aminoAcidEntriesByCharacter = new HashMap<Character, AminoAcidEntry>();
        for(CodonEntry codonEntry : codonEntriesList) {
            // One AminoAcidEntry per distinct amino acid. A repeated put replaces the entry with a
            // fresh empty one, which loses nothing because counting has not started yet.
            aminoAcidEntriesByCharacter.put(codonEntry.getAminoAcid(), new AminoAcidEntry(codonEntry.getAminoAcid()));
            aCodonEntries.put(codonEntry.codon+codonEntry.aminoAcid, codonEntry);
            if(codonEntriesByAminoAcid.containsKey(codonEntry.aminoAcid)) {
                codonEntriesByAminoAcid.get(codonEntry.aminoAcid).add(codonEntry);
            }
            else {
                codonEntriesByAminoAcid.put(codonEntry.aminoAcid, new ArrayList<CodonEntry>(Arrays.asList(codonEntry)));
            }
        }

        aminoAcidEntriesList = new ArrayList<AminoAcidEntry>(aminoAcidEntriesByCharacter.values());
        // Sorted with translatedAminoAcid, which puts stops near the end.
        aminoAcidEntriesList.sort(Comparator.comparingInt(AminoAcidEntry::translatedAminoAcid));

        // The catch-all codon entry and the X and ? entries are kept out of the main lists and are
        // appended only if they occur.
        CodonEntry aCodonEntry = new CodonEntry(null, (char)0, false);
        AminoAcidEntry xAminoAcidEntry = new AminoAcidEntry('X');
        AminoAcidEntry qAminoAcidEntry = new AminoAcidEntry('?');

        // The selection is ignored when skipDidStatistics is set, so whole sequences are used.
        boolean useSelection = !skipDidStatistics && selection.usesSelection();

        SequenceViewerTranslationFrameOption translationFrameOption = manager.controls.translationSettings.getTranslationFrameOption();

        int totalSequenceBase = 0;     // the number of bases to be processed
        if(useSelection) {
            for(SelectedRegion region : selection.getSelectedRegions()) {
                totalSequenceBase += region.getInterval().getLength();
            }
        }
        else {
            totalSequenceBase = manager.getMaxSequenceLength();
        }
        // Counting goes ahead either way, but text is built only if bases times frames stay under
        // 100000. For example, 20000 bases over 6 frames (120000) counts without text.
        valid = totalSequenceBase * translationFrameOption.getFrames().length < 100000;

        // retrieve codons from the selected annotations or the translation frames
        // -----------------------------------------------------------------------
        List<AnnotationPosition> aiList = selection.getSelectedAnnotations();

        // Frames are used unless the option is NONE, or it is ANNOTATIONS with no selection. Those
        // two cases go to the annotation-range branch below.
        if(!translationFrameOption.equals(SequenceViewerTranslationFrameOption.NONE) && !(translationFrameOption.equals(SequenceViewerTranslationFrameOption.ANNOTATIONS) && !useSelection)) {
            // ANNOTATIONS with selected annotations translates each one, while ANNOTATIONS with a
            // selection but no selected annotations falls through to the frame loop.
            if(translationFrameOption.equals(SequenceViewerTranslationFrameOption.ANNOTATIONS) && aiList.size() > 0) {
                for(AnnotationPosition ai : aiList) {
                    if(progressListener.isCanceled()) return;
                    SequenceAnnotationWrapper annotationWrapper = manager.annotationsManager.getWrapper(ai);
                    translateAnnotation(manager, aCodonEntries, geneticCode, aminoAcidEntriesByCharacter, aCodonEntry, qAminoAcidEntry, xAminoAcidEntry, annotationWrapper.getSequenceIndex(), annotationWrapper, progressListener);
                }
            }
            else {
                for(SequenceViewerTranslationFrame translationFrame : translationFrameOption.getFrames()) {
                    // Real reading frames get a separate translation per position, while the two
                    // annotation-driven frames may join consecutive regions.
                    boolean accumulateTranslationsByFrame = translationFrame != SequenceViewerTranslationFrame.Annotation && translationFrame != SequenceViewerTranslationFrame.SelectionOrAnnotation;
                    if (useSelection) {
                        List<SelectedRegion> selectedRegions = selection.getSelectedRegions();

                        StringBuilder currentTranslation = new StringBuilder();

                        // Starts at -2, which matches no position, so the first position always
                        // triggers a flush, a no-op on the empty builder.
                        int lastPosition = -2;
                        for (SelectedRegion region : selectedRegions) {
                            for (int position : region.getPositions()) {
                                // For annotation-driven frames, consecutive regions on the same
                                // position are joined into one translation. Otherwise every
                                // position starts a new one.
                                if (position != lastPosition || accumulateTranslationsByFrame) {
                                    flushTranslation(currentTranslation);
                                    lastPosition = position;
                                }
                                boolean cancel = translateFrame(manager, selection, progressListener, aCodonEntries, geneticCode, aminoAcidEntriesByCharacter, aCodonEntry, qAminoAcidEntry, xAminoAcidEntry, translationFrame, position, region.getInterval(), currentTranslation);
                                if (cancel) return;
                            }
                        }
                        flushTranslation(currentTranslation);
                    } else {
                        // Without a selection, each sequence is translated over its full length
                        // into its own translation.
                        for (int index = 0; index < manager.getSequenceCount(); index++) {
                            SequenceCharSequence charSequence = manager.residues.getSequenceCharSequence(index);
                            int sequenceLength = charSequence.length();
                            Interval regionInConsensus = new Interval(0, sequenceLength);
                            StringBuilder currentTranslation = new StringBuilder();
                            boolean cancel = translateFrame(manager, selection, progressListener, aCodonEntries, geneticCode, aminoAcidEntriesByCharacter, aCodonEntry, qAminoAcidEntry, xAminoAcidEntry, translationFrame, index, regionInConsensus, currentTranslation);
                            if (cancel) return;
                            flushTranslation(currentTranslation);
                            if (progressListener.isCanceled()) return;
                        }
                    }
                }
            }
        }
        else {      // translate every annotation within the annotation range
            if(manager.annotationsManager.hasAnnotationRange()) {
                Interval range = manager.annotationsManager.getAnnotationRange();
                // Walks each index in the annotation range and translates every annotation wrapper
                // there, passing i as the sequence index.
                for(int i=range.getMin(); i<range.getMaxExclusive(); i++) {
                    List<SequenceAnnotationWrapper> wrappers = manager.annotationsManager.getWrappersAt(i);
                    if(wrappers == null) continue;
                    for(SequenceAnnotationWrapper annotationWrapper : wrappers) {
                        if(progressListener.isCanceled()) return;
                        translateAnnotation(manager, aCodonEntries, geneticCode, aminoAcidEntriesByCharacter, aCodonEntry, qAminoAcidEntry, xAminoAcidEntry, i, annotationWrapper, progressListener);
                    }
                }
            }

        }

        // set frequencies for codons based on codon usage for the amino acid
        // ---------------------------------------------
        int totalCodonOccurrences = 0;
        for(CodonEntry ce : codonEntriesList) {
            totalCodonOccurrences += ce.occurrences;
        }
        if(totalCodonOccurrences == 0) {
            totalCodonOccurrences = 1;          // hack to avoid division by zero
        }
        // Codon frequency is relative to its own amino acid. For example, if 30 of 60 codons for
        // one amino acid are CTG, CTG gets 0.5.
        for(List<CodonEntry> listForAminoAcid : codonEntriesByAminoAcid.values()) {
            int totalAAOccurrences = 0;
            for(CodonEntry ce : listForAminoAcid) {
                totalAAOccurrences += ce.occurrences;
            }
            // With no uses, the divisor becomes 1 so these frequencies stay 0.
            if(totalAAOccurrences == 0) totalAAOccurrences = 1;

            for(CodonEntry ce : listForAminoAcid) {
                ce.frequency = (double)ce.occurrences / (double)totalAAOccurrences;
                ce.totalFrequency = (double)ce.occurrences / (double)totalCodonOccurrences;
            }
        }

        // set frequencies for amino acids
        // -------------------------------
        int totalAminoAcids = 0;
        for(AminoAcidEntry ae : aminoAcidEntriesList) {
            totalAminoAcids += ae.occurrences;
        }
        if(totalAminoAcids == 0) {
            // If no listed amino acid was counted, both entry lists remain null even when X, ? or
            // the catch-all saw occurrences.
            return;
        }
        // maintains the order from codonEntriesList but excludes start position entries with no occurrences
        this.codonEntries = new ArrayList<CodonEntry>();
        for(CodonEntry ce : codonEntriesList) {
            // Ordinary entries are kept even with zero occurrences; start variants are kept only
            // if used.
            if(ce.getOccurrences() > 0 || !ce.firstPosition) {
                this.codonEntries.add(ce);
            }
        }

        if(aCodonEntry.occurrences > 0) {
            this.codonEntries.add(aCodonEntry);
        }

        for(AminoAcidEntry ae : aminoAcidEntriesList) {
            ae.frequency = (double)ae.occurrences / (double)totalAminoAcids;
        }
        this.aminoAcidEntries = new ArrayList<AminoAcidEntry>(aminoAcidEntriesList);

        // X and ? entries are only included when they occurred
        if(xAminoAcidEntry.occurrences > 0) this.aminoAcidEntries.add(xAminoAcidEntry);
        if(qAminoAcidEntry.occurrences > 0) this.aminoAcidEntries.add(qAminoAcidEntry);
    }

    /**
     * Extracts the annotation's coding sequence and steps through it in whole triplets, dropping a
     * trailing one or two bases; a length of 10 gives 3 codons. The first codon uses the start
     * translation only when the extracted sequence is complete. Cancellation is checked once every
     * 10001 codons. Each annotation becomes its own translation.
     */
    private void translateAnnotation(SequenceViewerManager manager, Map<String, CodonEntry> aCodonEntries, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidEntriesByCharacter, CodonEntry aCodonEntry, AminoAcidEntry qAminoAcidEntry, AminoAcidEntry xAminoAcidEntry, int index, SequenceAnnotationWrapper annotationWrapper, Cancelable cancelable) {
        AnnotationTooltips.CodingSequence extracted = AnnotationTooltips.extractCodingSequence(manager.residues.getSequenceCharSequence(index), manager.sequenceVisibility.isVisible(index), annotationWrapper);
        String sequence = extracted.getSequence();

        boolean first = true;
        StringBuilder translation = new StringBuilder();
        int processedCount = 0;
        for(int i=0; i<sequence.length() - 2; i+=3) {

            if(processedCount++ > 10000) {
                if(cancelable.isCanceled()) return;
                processedCount = 0;
            }
            String triplet = sequence.substring(i, i+3);

            translateCodon(manager, aCodonEntries, geneticCode, aminoAcidEntriesByCharacter, aCodonEntry, qAminoAcidEntry, xAminoAcidEntry, triplet, first && extracted.isComplete(), translation);
            first = false;
        }
        flushTranslation(translation);
    }

    /**
     * Names count up from the current list size, so they run "translation 1", "translation 2" and
     * so on. Clearing the builder lets the caller reuse it.
     */
    private void flushTranslation(StringBuilder currentTranslation) {
        if(currentTranslation.length() > 0) {
            String name = "translation "+(translations.size() + 1);
            translations.add(new DefaultAminoAcidSequence(name, currentTranslation.toString()));
            currentTranslation.setLength(0);
        }
    }

    /**
     * Returns true when canceled, which is checked once on entry and again at every position
     * divisible by 100. For a transformed sequence the position wraps modulo its length, so 105 on
     * a length of 100 becomes 5. Positions where translate gives null or emptyResult are skipped.
     * truncatedStart is passed as isFirstPosition.
     */
    private boolean translateFrame(SequenceViewerManager manager, SequenceViewerSelectionState selection, ProgressListener progressListener, Map<String, CodonEntry> aCodonEntries, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidEntriesByCharacter, CodonEntry aCodonEntry, AminoAcidEntry qAminoAcidEntry, AminoAcidEntry xAminoAcidEntry, SequenceViewerTranslationFrame translationFrame, int index, Interval regionInConsensus, StringBuilder currentTranslation) {
        if(progressListener.isCanceled()) return true;

        for(int i : regionInConsensus) {
            if(i % 100 == 0) {
                if(progressListener.isCanceled()) return true;
            }
            int startAnnotationDelta = manager.isSequenceTransformed(index) && manager.residues.getSequenceLength(index) > 0 ? i % manager.residues.getSequenceLength(index) : i;
            SequenceViewerBaseTranslation.TranslationResult translationResult = manager.translation.translate(selection, index, startAnnotationDelta, translationFrame, null, true);

            if(translationResult != null && translationResult != SequenceViewerBaseTranslation.emptyResult) {
                translateCodon(manager, aCodonEntries, geneticCode, aminoAcidEntriesByCharacter, aCodonEntry, qAminoAcidEntry, xAminoAcidEntry, translationResult.residues, translationResult.truncatedStart, currentTranslation);
            }
        }
        return false;
    }
}
