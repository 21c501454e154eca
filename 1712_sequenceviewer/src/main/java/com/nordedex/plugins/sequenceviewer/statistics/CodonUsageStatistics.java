package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceCharSequence;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationPosition;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTooltips;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.plugins.sequenceviewer.translation.GeneticCodeDialogs;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerBaseTranslation;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrame;
import com.nordedex.plugins.sequenceviewer.translation.SequenceViewerTranslationFrameOption;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

public class CodonUsageStatistics {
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

        private char sortKey() {
            if (aminoAcid == 'X' || aminoAcid == '?') {
                return 'È';
            } else if (aminoAcid == '*') {
                return 'd';
            } else {
                return aminoAcid;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AminoAcidEntry that = (AminoAcidEntry) o;

            if (aminoAcid != that.aminoAcid) {
                return false;
            }
            if (Double.compare(that.frequency, frequency) != 0) {
                return false;
            }
            if (occurrences != that.occurrences) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = aminoAcid;
            result = 31 * result + occurrences;
            long temp;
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

    public static class CodonEntry {
        String codon;
        char aminoAcid;
        int occurrences;
        double relativeFrequency;
        double overallFrequency;
        boolean alternativeStart;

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

        private String sortKey() {
            char aminoAcidKey = aminoAcid;
            if (aminoAcid == '\u0000')
                aminoAcidKey = 'È';
            if (aminoAcid == '*')
                aminoAcidKey = 'd';

            String ret = "" + aminoAcidKey;
            if (codon != null)
                ret += codon;

            return ret;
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

    private List<CodonEntry> codonEntries = null;
    private List<AminoAcidEntry> aminoAcidEntries = null;

    public List<CodonEntry> getCodonEntries() {
        return codonEntries;
    }

    public List<AminoAcidEntry> getAminoAcidEntries() {
        return aminoAcidEntries;
    }

    /**
     * Create list of all possible codons, sorted by the corresponding amino acid.
     */
    private List<CodonEntry> buildCodonEntries(GeneticCode geneticCode) {
        List<CodonEntry> codonList = new ArrayList<CodonEntry>();
        char[] bases = {'A','C','G','T'};
        for(char first : bases) {
            for(char second : bases) {
                for(char third : bases) {
                    String codon = "" + first + second + third;
                    {
                        String translation = geneticCode.getTranslation(codon, false).getCode();
                        char aminoAcid = translation.charAt(0);

                        codonList.add(new CodonEntry(codon, aminoAcid, false));
                    }
                    {
                        String translation = geneticCode.getTranslation(codon, true).getCode();
                        char aminoAcid = translation.charAt(0);


                        if(aminoAcid != codonList.get(codonList.size() - 1).aminoAcid) {
                            codonList.add(new CodonEntry(codon, aminoAcid, true));
                        }
                    }

                }
            }
        }

        Collections.sort(codonList,new Comparator<CodonEntry>() {
            @SuppressWarnings({"RefusedBequest"})
            public int compare(CodonEntry codon1, CodonEntry codon2) {
                return codon1.sortKey().compareTo(codon2.sortKey());
            }
        });
        return codonList;
    }

    public static boolean isSupported(SequenceViewerController controller) {
        if(!controller.isNucleotide()) {
            return false;
        }
        if(controller.isAlignment()) {
            // Not calculated over alignments
            return false;
        }
        return true;
    }

    public CodonUsageStatistics(SequenceViewerController controller, SequenceViewerSelectionState state, boolean isSelection, ProgressListener progress) {
        if(!isSupported(controller)) {
            return;
        }

        if (isSelection && controller.getSequenceListDocumentField() != null && controller.getSequenceCount() > 1 && (long)controller.getSequenceCount() * controller.getMaxSequenceLength() > 100000) {
            // skip documents with many long sequences
            return;
        }

        if(!controller.viewerStatistics.isEnabled()) {
            return;
        }

        Map<String, CodonEntry> codonMap = new HashMap<String, CodonEntry>();
        
        GeneticCode geneticCode = controller.controls.translationSettings.getGeneticCode();
        
        List<CodonEntry> codonList = buildCodonEntries(geneticCode);

        Map<Character, List<CodonEntry>> codonsForAminoAcid = new HashMap<Character, List<CodonEntry>>();

        Map<Character, AminoAcidEntry> aminoAcidLookup = new HashMap<Character, AminoAcidEntry>();
        for(CodonEntry entry : codonList) {
            aminoAcidLookup.put(entry.getAminoAcid(), new AminoAcidEntry(entry.getAminoAcid()));
            codonMap.put(entry.codon + entry.aminoAcid, entry);
            List<CodonEntry> sameAminoAcidList = codonsForAminoAcid.get(entry.aminoAcid);
            if (sameAminoAcidList == null) {
                sameAminoAcidList = new ArrayList<CodonEntry>();
                codonsForAminoAcid.put(entry.aminoAcid, sameAminoAcidList);
            }
            sameAminoAcidList.add(entry);
        }

        List<AminoAcidEntry> aminoAcidList = new ArrayList<AminoAcidEntry>(aminoAcidLookup.values());
        Collections.sort(aminoAcidList, new Comparator<AminoAcidEntry>() {
            @SuppressWarnings({"RefusedBequest"})
            public int compare(AminoAcidEntry aa1, AminoAcidEntry aa2) {
                return aa1.sortKey() - aa2.sortKey();
            }
        });

        CodonEntry otherCodonEntry = new CodonEntry(null, '\u0000', false);
        final AminoAcidEntry undefinedStartEntry = new AminoAcidEntry('X');
        final AminoAcidEntry undefinedEntry = new AminoAcidEntry('?');

        boolean allCodingAnnotations = false;
        boolean useSelection = !isSelection && state.hasSelection();

        SequenceViewerTranslationFrameOption frameOption = controller.controls.translationSettings.getFrameOption();

        List<AnnotationPosition> originalPositions = (List<AnnotationPosition>)state.getSelectedAnnotations();
        if(originalPositions.size() > 0) {
            allCodingAnnotations = true;
            
            for(AnnotationPosition position : originalPositions) {
                SequenceAnnotationWrapper wrapper = controller.annotations.getWrapper(position);
                if(!wrapper.isCodingType()) {
                    allCodingAnnotations = false;
                }
            }
        }

        if(frameOption.equals(SequenceViewerTranslationFrameOption.SELECTION_OR_ANNOTATION) && !useSelection) {
            if(controller.annotations.hasRange()) {
                Interval range = controller.annotations.getCenterLocation();
                for(int i = range.getMin(); i < range.getMaxExclusive(); i++) {
                    List<SequenceAnnotationWrapper> wrappers = controller.annotations.getAnnotationsAt(i);
                    if(wrappers != null) {
                        for(SequenceAnnotationWrapper sequenceAnnotation : wrappers) {
                            if(progress.isCanceled()) {
                                return;
                            }
                            countWrapper(controller, codonMap, geneticCode, aminoAcidLookup, otherCodonEntry, undefinedEntry, undefinedStartEntry, i, sequenceAnnotation);
                        }
                    }
                }
            }
        } else if(frameOption.equals(SequenceViewerTranslationFrameOption.SELECTION_OR_ANNOTATION) && allCodingAnnotations) {
            for(AnnotationPosition position : originalPositions) {
                if(progress.isCanceled()) {
                    return;
                }
                SequenceAnnotationWrapper wrapper = controller.annotations.getWrapper(position);
                countWrapper(controller, codonMap, geneticCode, aminoAcidLookup, otherCodonEntry, undefinedEntry, undefinedStartEntry, wrapper.getSequenceIndex(), wrapper);

            }
        } else {
            List<SequenceViewerTranslationFrame> frames = frameOption.getFrames();
            for(SequenceViewerTranslationFrame frame : frames) {
                if(useSelection) {
                    List<SelectedRegion> regions = state.copyRegions();
                    for(SelectedRegion region : regions) {
                        for(int seq : region.getSequences()) {
                            if(countInterval(controller, state, progress, codonMap, geneticCode, aminoAcidLookup, otherCodonEntry, undefinedEntry, undefinedStartEntry, frame, seq, region.getResidues())) {
                                return;
                            }
                        }
                    }
                } else {
                    for(int seqIndex=0; seqIndex < controller.getSequenceCount(); seqIndex++) {
                        final SequenceCharSequence annotatableSequence = controller.residues.getSequence(seqIndex);
                        if(countInterval(controller, state, progress, codonMap, geneticCode, aminoAcidLookup, otherCodonEntry, undefinedEntry, undefinedStartEntry, frame, seqIndex, new Interval(0,annotatableSequence.length()))) {
                            return;
                        }
                        if(progress.isCanceled()) {
                            return;
                        }
                    }
                }
            }
        }

        int sum = 0;
        for(CodonEntry entry: codonList) {
            sum += entry.occurrences;
        }
        if(sum == 0)
            sum = 1;
        for(List<CodonEntry> sameAminoAcidList : codonsForAminoAcid.values()) {
            int localSum = 0;
            for(CodonEntry entry: sameAminoAcidList) {
                localSum += entry.occurrences;
            }
            if(localSum == 0)
                localSum = 1;

            for(CodonEntry entry: sameAminoAcidList) {
                entry.relativeFrequency = (double) entry.occurrences / localSum;
                entry.overallFrequency = (double) entry.occurrences / sum;
            }
        }

        codonEntries = new ArrayList<CodonEntry>();
        for(CodonEntry entry : codonList) {
            if(entry.getOccurrences() > 0 || !entry.alternativeStart)
                codonEntries.add(entry);
        }
        if(otherCodonEntry.occurrences > 0) {
            codonEntries.add(otherCodonEntry);
        }

        sum = 0;
        for (AminoAcidEntry aminoAcid : aminoAcidList) {
            sum += aminoAcid.occurrences;
        }
        if(sum == 0)
            sum = 1;
        for (AminoAcidEntry aminoAcid : aminoAcidList) {
            aminoAcid.frequency = (double) aminoAcid.occurrences / sum;
        }

        aminoAcidEntries = new ArrayList<AminoAcidEntry>(aminoAcidList);
        if(undefinedStartEntry.occurrences > 0) {
            aminoAcidEntries.add(undefinedStartEntry);
        }
        if(undefinedEntry.occurrences > 0) {
            aminoAcidEntries.add(undefinedEntry);
        }
    }

    private void countWrapper(SequenceViewerController controller, Map<String, CodonEntry> codonMap, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidLookup, CodonEntry otherCodonEntry, AminoAcidEntry undefinedEntry, AminoAcidEntry undefinedStartEntry, int sequenceIndex, SequenceAnnotationWrapper wrapper) {
        AnnotationTooltips.TranslationResult translationResult = AnnotationTooltips.extractCodingSequence(controller.residues.getSequence(sequenceIndex), controller.sequenceFilter.isReversedAt(sequenceIndex), false, wrapper);
        String translation = translationResult.getTranslation();
        for (int i = 0; i < translation.length() - 2; i += 3) {
            String codon = translation.substring(i, i + 3);
            countCodon(controller, codonMap, geneticCode, aminoAcidLookup, otherCodonEntry, undefinedEntry, undefinedStartEntry, codon, i==0 && translationResult.isComplete());
        }
    }

    private boolean countInterval(SequenceViewerController controller, SequenceViewerSelectionState state, ProgressListener progress, Map<String, CodonEntry> codonMap, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidLookup, CodonEntry otherCodonEntry, AminoAcidEntry undefinedEntry, AminoAcidEntry undefinedStartEntry, SequenceViewerTranslationFrame frame, int seq, Interval positionInterval) {
        if (progress.isCanceled()) {
            return true;
        }

        for (int position : positionInterval) {
            if (position % 100 == 0 && progress.isCanceled()) {
                return true;
            }

            SequenceViewerBaseTranslation.TranslationResult result = controller.baseTranslation.getTranslationResult(state, seq, position, frame, null, true);
            if (result == null)
                continue;
            countCodon(controller, codonMap, geneticCode, aminoAcidLookup, otherCodonEntry, undefinedEntry, undefinedStartEntry, result.residues, result.reverse);
        }
        return false;
    }

    private void countCodon(SequenceViewerController controller, Map<String, CodonEntry> codonMap, GeneticCode geneticCode, Map<Character, AminoAcidEntry> aminoAcidLookup, CodonEntry otherCodonEntry, AminoAcidEntry undefinedEntry, AminoAcidEntry undefinedStartEntry, String codon, boolean isStart) {
        codon = codon.toUpperCase().replace('U', 'T');
        char aminoAcid = GeneticCodeDialogs.translateCodon(geneticCode, codon, isStart).getCode().charAt(0);

        if(aminoAcid != '\u0000') {
            if(aminoAcid=='X') {
                undefinedStartEntry.occurrences++;
            } else if(aminoAcid=='?') {
                undefinedEntry.occurrences++;
            } else {
                AminoAcidEntry aminoAcidEntry = aminoAcidLookup.get(aminoAcid);
                if(aminoAcidEntry == null) {
                    throw new IllegalStateException("No entry for '" + aminoAcid + "' codon=" + codon + " geneticCode=" + geneticCode.getName() + " first=" + isStart + controller.toDetailedDebugString());
                }
                aminoAcidEntry.occurrences++;
            }
        }

        if(isUnambiguousBase(codon.charAt(0)) && isUnambiguousBase(codon.charAt(1)) && isUnambiguousBase(codon.charAt(2))) {
            CodonEntry entry = codonMap.get(codon + aminoAcid);
            entry.occurrences++;
        } else {
            otherCodonEntry.occurrences++;
        }
    }

    private static boolean isUnambiguousBase(char base) {
        return base=='A' || base=='C' || base=='G' || base=='T';
    }
}
