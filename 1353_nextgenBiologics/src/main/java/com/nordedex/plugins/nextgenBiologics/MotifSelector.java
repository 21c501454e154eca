/*
 * Learns start and end amino-acid motifs and a length range for named regions from reference
 * annotations, then places those regions on a query. MotifAnnotator.addAnnotation gathers windows
 * into each ForwardMotif and ReverseMotif, and buildMotifs turns them into hashed SubsetScores
 * lookups plus length statistics; all references come before buildMotifs, which comes before any
 * search. findBestIntervals translates the query in three frames, lets addCandidates pair motif
 * hits from scanMotifs into weighted Candidates per annotator, and picks one candidate or none for
 * each. CandidateQueue cursors are shared state that the scoring methods move and put back through
 * Selection snapshots.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.blast.WeightedCounter;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentStatistics;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution;
import com.nordedex.geneious.publicapi.documents.sequence.ValueAndFrequencyDistribution.ValueAndFrequency;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.utilities.SequenceTranslator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import static com.nordedex.geneious.publicapi.utilities.GeneralUtilities.println;
import static com.nordedex.geneious.publicapi.utilities.StringUtilities.join;
import static java.lang.String.format;

public class MotifSelector {
    /**
     * The switches below return constants; a println block guarded by one of the false ones stays
     * off until that switch returns true.
     */
    static boolean isSearchLoggingEnabled() {
        return false;
    }

    static boolean isDifferenceLoggingEnabled() {
        return false;
    }

    static boolean isScoreLoggingEnabled() {
        return false;
    }



    static boolean isFrameLoggingEnabled() {
        return false;
    }

    private static boolean isFineLoggingEnabled() {
        return false;
    }

    private static boolean isExtraLoggingEnabled() {
        return false;
    }

    static boolean isAlwaysOn() {
        return true;
    }


    /**
     * Maps an ASCII code to a 5-bit symbol code: the jebl amino-acid state index plus one, or 0
     * when the character has no state or its index is 200 or more. Callers must pass characters
     * below 128, the size of the table.
     */
    private static int[] AMINO_ACID_INDEX = new int[128];
    private static final char UNKNOWN_AMINO_ACID = 'X';

    static {
        for (int i = 0; i < AMINO_ACID_INDEX.length; i++) {
            AminoAcidState state = AminoAcids.getState((char)i);
            AMINO_ACID_INDEX[i] = state == null || state.getIndex() >= 200 ? 0 : state.getIndex() +1;

            // A code of 32 or more would spill into the next residue's 5-bit slot, so class
            // loading stops here instead.
            if(AMINO_ACID_INDEX[i] >= 32) {
                throw new UnsupportedOperationException(AMINO_ACID_INDEX[i] + " is too high");
            }
        }
    }

    /**
     * Packs a motif into an int with the first residue in the highest bits: for symbol codes a, b,
     * c the result is (a * 32 + b) * 32 + c. Six residues use 30 bits, which is why SubsetScores
     * refuses more than six columns. It must agree with SubsetScores.encodeKey, because
     * buildLookup stores under this value and scanMotifs looks up with the other.
     */
    private static int encodeMotif(String s) {
        int hash = 0;
        for (int i = 0; i < s.length(); i++) {
            if(i > 0) {
                hash = hash << 5;
            }
            hash += AMINO_ACID_INDEX[s.charAt(i)];
        }
        return hash;
    }

    /**
     * Adds every single-substitution neighbour of each key with a twentieth of its weight,
     * recording one more difference than the key it came from.
     */
    private static void expandNeighbours(SubsetScores group) {
        WeightedCounter<String> scores = group.scores;
        // Copying first means neighbours added in this pass are only expanded in the next one, so
        // each call spreads weight exactly one substitution further, and the counter is not
        // changed while its own keys are walked.
        WeightedCounter<String> snapshot = new WeightedCounter<String>();
        for (String key : scores.keys()) {
            snapshot.add(key, scores.get(key));
        }
        for (String key : snapshot.keys()) {
            // Example: a key of weight 2.0 and 0 differences gives each neighbour 0.1 and a count
            // of 1; a two-letter key drawn from the 22-symbol alphabet has 2 x 21 = 42 neighbours.
            // A second call repeats this on the enlarged set, so a key two substitutions away gets
            // 1/400 of the weight along each path, and existing keys also collect weight back from
            // their neighbours.
            double neighbourWeight = snapshot.get(key) / 20.0;
            int differences = group.positions.get(key).intValue() + 1;
            for (String neighbour : neighbours(key)) {
                scores.add(neighbour, neighbourWeight);
                // putIfAbsent keeps any count already present, so original keys stay at 0 and a
                // neighbour keeps the count of the first key that reached it.
                group.positions.putIfAbsent(neighbour, differences);
            }
        }
    }

    /**
     * Runs after all expansion passes; filtering has to come before buildLookup, because the hash
     * tables are filled from the scores as they stand then and are not rebuilt.
     */
    private static void scaleAll(List<SubsetScores> groups, double removeUnder, double scale) {
        for (SubsetScores group : groups) {
            filterAndScale(group, removeUnder, scale);
            buildLookup(group);
        }
    }

    /**
     * Drops keys whose raw weight is below removeUnder and multiplies the rest by scale. Survivors
     * are gathered in a separate counter and written back after clear, so the counter is never
     * edited while its keys are iterated; positions is left untouched and buildLookup only reads
     * it for survivors.
     */
    private static void filterAndScale(SubsetScores group, double removeUnder, double scale) {
        WeightedCounter<String> scores = group.scores;
        WeightedCounter<String> kept = new WeightedCounter<String>();
        for (String key : scores.keys()) {
            double weight = scores.get(key);
            if(weight >= removeUnder) {
                kept.add(key, weight * scale);
            }
        }
        scores.clear();
        for (String key : kept.keys()) {
            scores.add(key, kept.get(key));
        }
    }

    /**
     * Re-keys the surviving scores by their packed int so scanMotifs can look windows up without
     * building strings. weights and positionByHash are added to, not cleared, so this runs once
     * per group.
     */
    private static void buildLookup(SubsetScores group) {
        for (String key : group.scores.keys()) {
            int hash = encodeMotif(key);
            group.weights.add(Integer.valueOf(hash), group.scores.get(key));
            group.positionByHash.put(hash, group.positions.get(key));
        }
    }

    /**
     * Every string that differs from s in exactly one position, using the 20 standard residues
     * plus X and *. A letter of s that is in the alphabet can be swapped for the 21 others, any
     * other letter for all 22; an empty s yields an empty set, and the linked set keeps generation
     * order.
     */
    private static Set<String> neighbours(String s) {
        String alphabet = "ACDEFGHIKLMNPQRSTVWYX*";
        Set<String> result = new LinkedHashSet<String>();
        for (int i = 0; i < s.length(); i++) {
            for (int j = 0; j < alphabet.length(); j++) {
                String neighbour = s.substring(0, i) + alphabet.substring(j, j + 1) + s.substring(i + 1, s.length());
                if(!neighbour.equals(s)) {
                    result.add(neighbour);
                }
            }
        }
        return result;
    }


    /**
     * One projection of a motif's windows onto a few chosen columns. scores and positions are
     * keyed by the projected string and hold its weight and substitution count; after buildLookup,
     * weights and positionByHash hold the same data keyed by the packed int that encodeKey
     * computes during scanning.
     */
    static class SubsetScores {
        WeightedCounter<String> scores = new WeightedCounter<String>();
        Map<String,Integer> positions = new HashMap<String, Integer>();
        /**
         * Window positions forming the key, in key order; the constructor copies the caller's
         * array because ColumnStatistics edits the one it passes in after building the first
         * group.
         */
        int[] columns;

        WeightedCounter<Integer> weights = new WeightedCounter<Integer>();
        Map<Integer, Integer> positionByHash = new HashMap<Integer, Integer>();

        public SubsetScores(WeightedCounter<String> allScores, int[] columns) {
            this.columns = Arrays.copyOf(columns, columns.length);
            // Six columns at 5 bits each fill 30 bits of the int; a seventh would need 35.
            if(columns.length > 6) {
                throw new UnsupportedOperationException("each amino acid needs 5 bits so " + 6 + " is the"
                                                        + " maximum that fits into an int");
            }
            // Windows that agree on the chosen columns merge into one key with their weights
            // summed, and every key starts at 0 substitutions; with columns {0, 2}, CAT and CXT
            // both become CT.
            for (String inputHash : allScores.keys()) {
                String outHash = toColumnKey(inputHash);
                this.scores.add(outHash, allScores.get(inputHash));
                this.positions.put(outHash, 0);
            }
        }

        /**
         * Reads the characters at columns in order, so the input must be longer than its largest
         * column index.
         */
        private String toColumnKey(String inputHash) {
            StringBuilder ret = new StringBuilder(columns.length);
            for (int column : columns) {
                ret.append(inputHash.charAt(column));
            }
            return ret.toString();
        }

        /**
         * Computes the same value as encodeMotif(toColumnKey(s)) without building the projected
         * string, so a full query window hashes to the int buildLookup stored for its projection.
         */
        private int encodeKey(String inputHash) {
            int hash = 0;
            for (int i = 0; i < columns.length; i++) {
                if(i > 0) {
                    hash = hash << 5;
                }
                hash += AMINO_ACID_INDEX[inputHash.charAt(columns[i])];
            }
            return hash;
        }

        /**
         * scanMotifs counts a window as a hit only when this returns a positive weight.
         */
        public double weightOf(int hash) {
            return weights.get(hash);
        }

        /**
         * Unboxes the stored count, so the hash must be in positionByHash; scanMotifs asks only
         * after weightOf gave a positive weight, which means buildLookup stored that hash.
         */
        public int positionOf(int hash) {
            return positionByHash.get(hash);
        }
    }


    /**
     * With all three at 100, BASE_SCORE / BASE_SCORE_LIMIT is the integer 1, which caps column
     * frequencies at 1.0; buildMotifs scales motif weights so the whole database weight maps to
     * BASE_SCORE_MAX, and BASE_SCORE is the top length score.
     */
    private static final int BASE_SCORE = 100;
    private static final int BASE_SCORE_LIMIT = 100;
    private static final int BASE_SCORE_MAX = 100;

    /**
     * A start-of-region motif: aminoLength residues taken so that aminoOffset of them lie before
     * the region start. new ForwardMotif(8, 2, 0) keeps 8 residues (24 nucleotides), 2 of them
     * upstream, and its scorer picks up to 5 columns, breaking similarity ties toward column 2,
     * the first residue inside the region.
     */
    static class ForwardMotif {
        public ForwardMotif(int offsetInCodons, int codonsBefore, int frameShift) {
            this.aminoLength = offsetInCodons;
            this.scorer = new ColumnStatistics(Math.min(5, offsetInCodons), true, codonsBefore + frameShift, 0);
            this.nucleotideLength = offsetInCodons * 3;
            this.aminoOffset = codonsBefore;
            this.nucleotideOffset = codonsBefore * 3;
        }

        int nucleotideLength;
        int aminoLength;
        int nucleotideOffset;
        int aminoOffset;
        private ColumnStatistics scorer;
        private List<SubsetScores> groups;

        /**
         * Has to follow every addAnnotation call, since the column sets are built from the windows
         * collected so far; groups stays null until then.
         */
        public void prepare(boolean logging) {
            this.groups = scorer.getColumnSets(logging);
        }
    }

    /**
     * The end-of-region counterpart: aminoOffset residues of the window lie past the region end,
     * and scorer ties favour columns counted back from window position length - (codonsTo3Prime -
     * frameShift) - 1, which for (8, 2, 0) is column 5, the last residue inside the region.
     */
    static class ReverseMotif {
        /**
         *
         * @param offsetInCodons - the size of the motif, in codons
         * @param codonsTo3Prime - the offset of the motif, in codons
         */
        public ReverseMotif(int offsetInCodons, int codonsTo3Prime, int frameShift) {
            this.aminoLength = offsetInCodons;
            this.scorer = new ColumnStatistics(Math.min(5, offsetInCodons), false, 0, codonsTo3Prime - frameShift);
            this.nucleotideLength = offsetInCodons * 3;
            this.aminoOffset = codonsTo3Prime;
            this.nucleotideOffset = codonsTo3Prime * 3;
        }

        int nucleotideLength;
        int aminoLength;

        int nucleotideOffset;
        int aminoOffset;

        private ColumnStatistics scorer;
        private List<SubsetScores> groups;

        public void prepare(boolean logging) {
            this.groups = scorer.getColumnSets(logging);
        }
    }


    /**
     * Needs a chain whose isSpecificChain is true, and passes hasDSegment as isH to the shared
     * frame-shift table.
     */
    private static int getFrameLength(int r, boolean forwardSite, BiologicsChain chain) {
        if(!chain.isSpecificChain()) {
            throw new IllegalStateException("chain=" + chain);
        }
        boolean isH = chain.hasDSegment();
        return ChainAdjustments.FrameShifts.getFrameShift(r, forwardSite, isH, false);
    }

    /**
     * Learns, for one named feature, the start and end motifs and the length range from reference
     * annotations, then scores query positions and lengths against them. addAnnotation is called
     * for every reference, then buildMotifs once, before any scanning.
     */
    static class MotifAnnotator {

        public MotifAnnotator(int region, boolean isCdr1, SequenceTranslator sequenceCache, int forwardLength, int forwardMinOffset, int forwardMaxOffset, int reverseLength, int reverseMinOffset, int reverseMaxOffset, String featureType, String featureName, boolean fixedSize, boolean isGermlineDatabase, String startDBAnnotationType, String startDBAnnotationName, String endDBAnnotationType, String endDBAnnotationName, boolean doesDBAnnotationSuppyFrame, BiologicsChain chain, boolean exactTypeMatches) {
            this.sequenceCache = sequenceCache;
            this.useFrequencies = isGermlineDatabase;
            this.mustHaveFrame = doesDBAnnotationSuppyFrame;
            this.chain = chain;
            this.exactTypeMatch = exactTypeMatches;

            int forwardFrameShift1 = getFrameLength(region, true, chain);
            int reverseFrameShift1 = getFrameLength(region, false, chain);

            // Example: a reverse shift of -3 moves both reverse offset bounds down by 2; shifts of
            // -1 or more, and CDR1 regions, leave them as given.
            if(!isCdr1 && reverseFrameShift1 < -1) { //shift it over 1
                reverseMinOffset += reverseFrameShift1 + 1;
                reverseMaxOffset += reverseFrameShift1 + 1;
            }

            // One motif per offset in the inclusive range, so offsets 0..2 give three motifs that
            // differ only in how many residues lie outside the region; a minimum above the maximum
            // gives none.
            for (int i = forwardMinOffset; i <= forwardMaxOffset; i++) {
                this.forwardMotifs.add(new ForwardMotif(forwardLength, i, forwardFrameShift1));
            }
            for (int i = reverseMinOffset; i <= reverseMaxOffset; i++) {
                reverseMotifs.add(new ReverseMotif(reverseLength, i, reverseFrameShift1));
            }

            this.featureType = featureType;
            this.featureName = featureName;
            this.fixedSize = fixedSize;
            this.startFeatureName = startDBAnnotationName;
            this.startFeatureType = startDBAnnotationType;
            this.endFeatureName = endDBAnnotationName;
            this.endFeatureType = endDBAnnotationType;
        }

        /**
         * Case-insensitive; unless exactTypeMatch is set, either name may also end with a hyphen
         * followed by the other, so abc-xyz matches xyz but abcxyz does not. A null name never
         * matches.
         */
        private boolean namesMatch(String a, String b) {
            if(a == null || b == null) {
                return false;
            }
            a = a.toLowerCase();
            b = b.toLowerCase();
            return a.equals(b) || (!exactTypeMatch && (a.endsWith("-" + b) || b.endsWith("-" + a)));
        }

        /**
         * True for the feature being learned; matchesFeature and matchesEnd instead recognise the
         * database annotations bordering it, from which addAnnotation synthesises flanking
         * windows.
         */
        public boolean matchesStart(SequenceAnnotation annotation) {
            return namesMatch(annotation.getType(), featureType) && annotation.getName().equalsIgnoreCase(featureName);
        }

        public boolean matchesFeature(SequenceAnnotation annotation) {
            return namesMatch(startFeatureType, annotation.getType()) && annotation.getName().equalsIgnoreCase(startFeatureName);
        }

        public boolean matchesEnd(SequenceAnnotation annotation) {
            return namesMatch(endFeatureType, annotation.getType()) && annotation.getName().equalsIgnoreCase(endFeatureName);
        }

        List<ForwardMotif> forwardMotifs = new ArrayList<ForwardMotif>();
        List<ReverseMotif> reverseMotifs = new ArrayList<ReverseMotif>();
        public final String featureType;
        public final String featureName;
        public final String startFeatureName;
        public final String startFeatureType;
        public final String endFeatureName;
        public final String endFeatureType;
        /**
         * Set by buildMotifs, in nucleotides: minLength and maxLength bound the pairings
         * addCandidates accepts, and idealLength is the centre that scoreLength rewards.
         */
        int minLength;
        int idealLength;
        int maxLength;
        boolean fixedSize;
        /**
         * Lengths in nucleotides of complete reference regions with score at least 1;
         * lengthFrequencies receives its value and frequency pairs once buildMotifs has finished
         * it.
         */
        ValueAndFrequencyDistribution lengthDistribution = new ValueAndFrequencyDistribution();
        List<ValueAndFrequency> lengthFrequencies = new ArrayList<ValueAndFrequencyDistribution.ValueAndFrequency>();
        private SequenceTranslator sequenceCache;
        private boolean useFrequencies;
        private boolean mustHaveFrame;

        /**
         * Sum of the scores of all annotations added through {@link #addAnnotation}.
         */
        private double totalWeight;
        BiologicsChain chain;
        private boolean exactTypeMatch;
        /**
         * Median reference length, used by addCandidates to tell whether an inferred end would
         * fall outside the query.
         */
        private double medianLength;

        /**
         * Feeds one reference match into every motif's column statistics and the length
         * distribution. When seqIsForward, rProteinSequence is protein and the interval is in
         * residues, so nucleotide motif offsets are divided by 3; otherwise sequence and interval
         * are nucleotides and windows are translated through sequenceCache.
         */
        public void addAnnotation(SequenceAnnotation dbMatchAnnotation, String rProteinSequence, String rNucleotideSequence, double score, boolean seqIsForward) throws IOException {

            // Annotations split into several intervals are ignored.
            if(dbMatchAnnotation.getNumberOfIntervals() != 1) {
                return;
            }

            // A leftward annotation on a non-forward record is mapped through reverse over the
            // nucleotide length, and the nucleotide string replaces rProteinSequence for the
            // window lookups that follow.
            if(dbMatchAnnotation.getInterval().getDirection().isDirectedLeft() && !seqIsForward) {
                rProteinSequence = rNucleotideSequence;
                dbMatchAnnotation = dbMatchAnnotation.reverse(rProteinSequence.length(), SequenceDocument.Alphabet.NUCLEOTIDE);
            }
            SequenceAnnotationInterval interval = dbMatchAnnotation.getInterval();
            boolean icDivisibleBy3 = dbMatchAnnotation.getInterval().getLength()%3 == 0;

            // When the database supplies the frame, an in-frame annotation of the preceding
            // feature stands in for a start: the 15 positions right after it are recorded as this
            // feature, marked truncated at the far end so only the start motif learns from them. A
            // bordering annotation at 1..90 yields 91..105.
            if(mustHaveFrame && this.matchesFeature(dbMatchAnnotation) && icDivisibleBy3) {
                this.addAnnotation(new SequenceAnnotation(featureName, featureType,
                        new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(interval.getMaximumIndex() + 1,
                                interval.getMaximumIndex() + 15, interval.getDirection(),
                                interval.isTruncatedAtMaximumIndex(), true)}),
                                rProteinSequence, rNucleotideSequence, score, seqIsForward);

                return;
            }
            // Likewise an in-frame following annotation yields the 15 positions right before it,
            // marked truncated at the near end so only the end motif learns from them; one at
            // 200..300 yields 185..199.
            if(mustHaveFrame && this.matchesEnd(dbMatchAnnotation) && icDivisibleBy3) {
                this.addAnnotation(new SequenceAnnotation(featureName, featureType,
                        new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(interval.getMinimumIndex() - 15,
                                                                                        interval.getMinimumIndex() - 1, interval.getDirection(),
                                                                                        true, interval.isTruncatedAtMinimumIndex())}),
                        rProteinSequence, rNucleotideSequence, score, seqIsForward);

                return;
            }

            if(!matchesStart(dbMatchAnnotation)) {
                return; //wrong annotation
            }

            // Every matching annotation adds its score to the total, even one too truncated to
            // give windows or a length; buildMotifs scales motif weights against this total.
            this.totalWeight += score;
            String sequence;

            //first add it to the column stats...
            int len = seqIsForward ? 3 : 1;

            // Start windows need an intact start. On protein with the interval starting at 10 and
            // an (8, 2) motif: index = 9 + (24 - 6) / 3 = 15, so the window is residues 7..14
            // (0-based), 2 before the region and 6 inside.
            if(score > 0 && !interval.isTruncatedAtMinimumIndex()) {
                for (ForwardMotif forwardMotif : forwardMotifs) {
                    int index =
                            interval.getMinimumIndex() - 1 + (forwardMotif.nucleotideLength - forwardMotif.nucleotideOffset) / len;
                    sequence =
                            substringFor(rProteinSequence, index - forwardMotif.nucleotideLength / len, index, seqIsForward);
                    // A window running off either end of a protein sequence comes back null and
                    // adds nothing.
                    if(sequence != null) {
                        forwardMotif.scorer.addSequence(sequence, score);
                    }
                }
            }

            // End windows need an intact end. On protein with the interval ending at 50 and an (8,
            // 2) motif: index = 50 - 18 / 3 = 44, so the window is residues 44..51, 6 inside the
            // region and 2 past it.
            if(score > 0 && !interval.isTruncatedAtMaximumIndex()) {
                for (ReverseMotif reverseMotif : reverseMotifs) {
                    int maxTemp = interval.getMaximumIndex();

                    // On nucleotides, an FR4 whose length is not a multiple of 3 has its end
                    // pulled back by the remainder so the end window stays in the frame of the
                    // region start; a 100-long FR4 loses 1.
                    if(!seqIsForward && interval.getLength() % 3 != 0 && dbMatchAnnotation.getName().equals("FR4")) {
                        maxTemp -= interval.getLength() % 3;
                    }
                    int index =
                            maxTemp - 1 + 1 - (reverseMotif.nucleotideLength - reverseMotif.nucleotideOffset) / len;
                    sequence = substringFor(rProteinSequence, index, index + reverseMotif.nucleotideLength / len, seqIsForward);
                    if(sequence != null) {
                        reverseMotif.scorer.addSequence(sequence, score);
                    }
                }
            }

            // Only complete regions with score at least 1 shape the length model, and on
            // nucleotides only lengths of whole codons; values are stored in nucleotides, so a
            // 30-residue protein region records 90.
            if(score >= 1.0 && !interval.isTruncatedAtMinimumIndex()
               &&!interval.isTruncatedAtMaximumIndex() && (interval.getLength() % 3 == 0 || seqIsForward)) {
                lengthDistribution.addValue((long)interval.getLength() * len, 1);
            }
        }

        private String substringFor(String sequence, int x1, int x2, boolean seqIsForward) {
            String ret;
            if(seqIsForward) {
                ret = safeSubsequence(sequence, x1, x2);
            }else {
                ret = sequenceCache.translate(sequence, x1, x2, null, false);
            }
            return ret;
        }

        /**
         * Returns null rather than throwing when the range starts before 0 or ends past the
         * sequence.
         */
        private static String safeSubsequence(CharSequence cs, int x1, int x2) {
            return x1 >= 0 && x2 <= cs.length() ? cs.subSequence(x1, x2).toString() : null;
        }

        /**
         * Turns the collected windows into lookup tables and the lengths into a scoring range;
         * expansion is the number of single-substitution passes. It throws
         * DocumentOperationException when a motif saw no windows, or when references carried
         * weight but none gave a usable length.
         */
        public void buildMotifs(int expansion, ProgressListener _progress) throws IOException, DocumentOperationException {
            boolean isExtreme = this.featureName.equals("FR3");

            boolean logging0 = isFineLoggingEnabled();

            if(logging0 || isExtraLoggingEnabled()) {
                println("for " + this.chain.getNiceName() + " " + featureName + ":");
            }
            String fancyGene = chain.getNiceName().toLowerCase() + " chain";
            String prefix = chain.getNiceName().toLowerCase() + "-";

            if(logging0) {
                println(prefix + this.featureName + " Start Motif:");
            }
            // A motif without windows would leave ColumnStatistics no sequence to take its column
            // count from, so the database is rejected before prepare runs.
            for (ForwardMotif motif : this.forwardMotifs) {
                if(motif.scorer.sequenceWeights.keys().isEmpty()) {
                    throw new DocumentOperationException("Invalid Database: There are either no annotations of type "
                                                         + this.featureType
                                                         + " called "  + this.featureName + " in the " + fancyGene + " database or all of them are truncated at the start");
                }
                motif.prepare(logging0);
            }
            if(logging0) {
                println(prefix + this.featureName + " End Motif:");
            }

            for (ReverseMotif motif : this.reverseMotifs) {
                if(motif.scorer.sequenceWeights.keys().isEmpty()) {
                    throw new DocumentOperationException("Invalid Database: There are either no annotations of type "
                                                         + this.featureType
                                                         + " called " + this.featureName + " in the " + fancyGene + " database or all of them are truncated at the end");
                }
                motif.prepare(logging0);
            }
            // One progress subtask per motif per expansion pass.
            CompositeProgressListener progress = new CompositeProgressListener(_progress, expansion * (this.forwardMotifs.size() + this.reverseMotifs.size()));
            for (int i = 0; i < expansion; i++) {
                for (ForwardMotif motif : this.forwardMotifs) {
                    progress.beginSubtask();
                    for (SubsetScores group : motif.groups) {
                        expandNeighbours(group);
                    }
                }
                for (ReverseMotif motif : this.reverseMotifs) {
                    progress.beginSubtask();
                    for (SubsetScores group : motif.groups) {
                        expandNeighbours(group);
                    }
                }
            }



            // removeUnder applies to raw weights before scaling and shrinks for small databases: a
            // total weight of 20 makes it 0.049 * 0.5 = 0.0245, 40 or more leaves it at 0.049, and
            // 1 or less removes nothing.
            double removeUnder = 0.049;
            double extraWeightDueToZeroWeightSequences = this.totalWeight / 40;
            if(extraWeightDueToZeroWeightSequences < 1) {
                removeUnder *= extraWeightDueToZeroWeightSequences;
            }
            if(totalWeight <= 1) {
                removeUnder = 0;
            }
            // Scaling maps a key carrying the whole database weight to BASE_SCORE_MAX; with a
            // total of 20 every weight is multiplied by 5, and totals below 1 are treated as 1.
            double scale = BASE_SCORE_MAX / Math.max(1.0, totalWeight);
            for (ForwardMotif motif : this.forwardMotifs) {
                scaleAll(motif.groups, removeUnder, scale);
            }
            for (ReverseMotif motif : this.reverseMotifs) {
                scaleAll(motif.groups, removeUnder, scale);
            }

            lengthDistribution.finishedAddingValues(ProgressListener.EMPTY); //calculate frequencies
            for (ValueAndFrequency valueAndFrequency : lengthDistribution.getValues()) {
                lengthFrequencies.add(valueAndFrequency);
            }

            medianLength = lengthDistribution.getMedian();

            // A database with weight but no complete in-frame length leaves scoreLength nothing to
            // work with.
            if (totalWeight > 0 && lengthDistribution.getNumberOfUniqueValues() == 0) {
                throw new DocumentOperationException("All genes in the database covering region " + featureName
                        + " are either flagged as pseudo/ORF genes or their "+ featureName
                        + " length is not a multiple of 3. There must be at least one non-pseudo non-ORF gene with a "
                        + featureName + " length which is a multiple of 3.");
            }
            if(isExtraLoggingEnabled()) {
                for (ValueAndFrequency valueAndFrequency : lengthFrequencies) {
                    println(valueAndFrequency.getValue() + ": " + valueAndFrequency.getFrequency());
                }
            }

            // The accepted range is widened to 12 below the shortest reference, but not under 6,
            // and 15 above the longest; lengths 30..45 give 18..60.
            this.minLength = (int)lengthDistribution.getMin();
            minLength = Math.max(6, minLength - 12);
            this.maxLength = (int)lengthDistribution.getMax();
            maxLength += 15;

            // The trimmed mean is truncated to an int.
            idealLength = (int) computeTrimmedMean(this.lengthDistribution);

            if(isExtraLoggingEnabled()) {
                println("idealLength=" + idealLength + "/" + medianLength + "/" + lengthDistribution.getMean());
            }

            if(isExtraLoggingEnabled()) {
                println(featureName + " xmin=" + lengthDistribution.getMin() + " max=" + lengthDistribution.getMax() + " ideal=" + this.medianLength);
                println(featureName + "  min=" + minLength + " max=" + maxLength + " ideal=" + this.idealLength);
            }

        }

        // mean of the lengths with the shortest and longest quarter left out
        private static double computeTrimmedMean(ValueAndFrequencyDistribution lengthDistribution) throws IOException {
            long totalCount = lengthDistribution.getNumberOfValues();
            // Trimming works on whole buckets: a bucket is kept once the running count reaches
            // dropCount, and the loop stops before a bucket once the count already exceeds total -
            // dropCount. With 8 lengths of frequency 1, dropCount is 2 and the 2nd to the 7th are
            // kept.
            long dropCount = totalCount / 4;

            long sum = 0;
            ValueAndFrequencyDistribution trimmed = new ValueAndFrequencyDistribution();
            for (ValueAndFrequency value : lengthDistribution.getValues()) {
                if(sum > totalCount - dropCount) {
                    break;
                }
                sum += value.getFrequency();
                if(sum < dropCount) {
                    continue;
                }
                trimmed.addValue(value.getValue(), value.getFrequency());
            }
            trimmed.finishedAddingValues(ProgressListener.EMPTY);
            return trimmed.getMean();
        }

        public int getIdealLength() {
            return idealLength;
        }

        /**
         * Scores a nucleotide length out of 100. For a germline database a whole-codon length seen
         * in the references scores 100, or 50 plus a share of 50 when under a tenth as common as
         * the most common one: frequency 3 against 40 gives 53. Unseen lengths start from 50.
         * Otherwise the squared distance from idealLength is subtracted, plus 10 from distance 3
         * on, floored at 0: with idealLength 33, 34 scores 99 and 36 scores 81.
         */
        public int scoreLength(int length) {
            int maxScore = BASE_SCORE;
            if(this.useFrequencies) {
                long maxFrequency = 0;
                for (ValueAndFrequency frequency : lengthFrequencies) {
                    maxFrequency = Math.max(maxFrequency, frequency.getFrequency());
                }
                for (ValueAndFrequency frequency : lengthFrequencies) {
                    if(frequency.getValue() == length && length % 3 == 0) {
                        if(frequency.getFrequency() < maxFrequency / 10) {
                            return (int)(50.0 + 50.0 * frequency.getFrequency() / maxFrequency);
                        }
                        return maxScore;
                    }
                }
                maxScore = 50; //length isn't achievable
            }
            int diff = Math.abs(length - idealLength);
            int score = diff * diff;

            if(diff >= 3) {
                score += 10;
            }
            score = maxScore - score;
            score = Math.max(0, score);
            return score;
        }
    }

    /**
     * One placement of the feature on the query: interval in query coordinates whose truncation
     * flags mark inferred ends, the pairing weight from addCandidates, the substitution counts of
     * its two motif hits (-1 when a side had none), and frameShiftPenalty, the weight it would
     * gain if in frame.
     */
    static class Candidate {
        public Candidate(SequenceAnnotationInterval interval, double weights,
                  int frame, boolean reverseSegment,
                  int startMutations, int endMutations,
                  double startFrequency, double endFrequency,
                  double startScore, double endScore, double frameShiftReduction) {
            this.interval = interval;
            this.frameShiftPenalty = frameShiftReduction;
            if(interval == null) {
                throw new NullPointerException();
            }
            this.weight = weights;
            this.frame = frame;
            this.reverse = reverseSegment;
            this.startMutations = startMutations;
            this.endMutations = endMutations;
            this.startFrequency = startFrequency;
            this.endFrequency = endFrequency;
            this.startScore = startScore;
            this.endScore = endScore;
            // A side with a positive hit frequency must also carry a non-negative motif score.
            if(startFrequency > 0 & startScore < 0) {
                throw new IllegalArgumentException();
            }
            if(endFrequency > 0 & endScore < 0) {
                throw new IllegalArgumentException();
            }
        }
        SequenceAnnotationInterval interval;
        private double frameShiftPenalty;
        double weight;
        int frame;
        boolean reverse;
        int startMutations;
        int endMutations;
        public final double startFrequency;
        public final double endFrequency;
        public final double startScore;
        public final double endScore;

        /**
         * Truncation at the first position does not count; the interval must be cut off inside the
         * sequence, and hasTruncatedEnd likewise ignores the last position.
         */
        private boolean hasTruncatedStart() {
            return interval.getMinimumIndex() > 1 && interval.isTruncatedAtMinimumIndex();
        }

        private boolean hasTruncatedEnd(int sequenceLength) {
            return interval.getMaximumIndex() < sequenceLength && interval.isTruncatedAtMaximumIndex();
        }

        /**
         * An inferred start, or one without a motif hit, counts as 10 substitutions, which fails
         * every case of isFrameCompatible.
         */
        private int startMutationCount() {
            return interval.isTruncatedAtStartIndex() || startMutations < 0 ? 10 : startMutations;
        }

        private int endMutationCount() {
            return interval.isTruncatedAtFinishIndex() || endMutations < 0 ? 10 : endMutations;
        }

        private boolean isCompatibleWithin(boolean userDisabledIndels) {
            return isFrameCompatible(startMutationCount(), endMutationCount(),
                    interval.getLength(), userDisabledIndels);
        }

        /**
         * Asks whether o can follow this candidate with an unbroken reading frame. The gap is
         * measured in the candidate's direction: left to right, this at 1..30 and o at 40..70
         * leave a gap of 9. Both facing ends cut off inside the sequence rule the pair out.
         */
        public boolean isCompatibleWith(Candidate o, boolean indelsDisabled, int sequenceLength) {
            int distance;
            if(this.interval.getDirection().isDirectedLeft()) {
                distance = this.interval.getMinimumIndex() - o.interval.getMaximumIndex() - 1;
                if(o.hasTruncatedStart() && this.hasTruncatedEnd(sequenceLength)) {
                    return false;
                }
            }else {
                distance = o.interval.getMinimumIndex() - this.interval.getMaximumIndex() - 1;
                if(this.hasTruncatedStart() && o.hasTruncatedEnd(sequenceLength)) {
                    return false;
                }
            }
            return isFrameCompatible(this.endMutationCount(), o.startMutationCount(), distance, indelsDisabled);
        }

        /**
         * Decides on the two substitution counts: a total of 0 or 1 passes at any distance;
         * otherwise the distance must be a multiple of 3 and the total at most 2, where 2 and 0
         * pass and 1 and 1 pass only when disableIndels is true. Counts 1 and 1 give disableIndels
         * at distance 9 and false at 10.
         */
        private boolean isFrameCompatible(int startMutations, int endMutations, int distance, boolean disableIndels) {
            if(startMutations + endMutations <= 1) {
                return true;
            }
            if(distance % 3 != 0) {
                return false; //nope!
            }
            if(startMutations + endMutations > 2) {
                return false;
            }
            if(startMutations == 0 || endMutations == 0) {
                return true;
            }
            assert startMutations == 1;
            assert endMutations == 1;
            return disableIndels;
        }

        @Override
        public String toString() {
            return "" + (interval + ": weight=" + weight + " frame=" + frame + " rev=" + reverse + " mut=" + startMutations + "/" + endMutations);
        }
    }

    /**
     * A snapshot of every queue's cursor with the weight scoreSelection gave that arrangement, so
     * a trial can be undone or a winning arrangement reapplied with restoreIndices.
     */
    static class Selection {
        int[] annotatorIndices;
        double weight;

        public Selection(CandidateQueue[] intervals, double weight) {
            if(intervals != null) {
                this.annotatorIndices = new int[intervals.length];
                for (int i = 0; i < intervals.length; i++) {
                    CandidateQueue entry = intervals[i];
                    annotatorIndices[i] = entry.cursor;
                }
            }else {
                this.annotatorIndices = null;
            }
            this.weight = weight;
        }

        /**
         * Stands for no usable selection: weight 0 and null indices, so it must not be restored
         * onto queues.
         */
        public static final Selection NO_ANNOTATORS_FOUND = new Selection(null, 0.0);

        public void restoreIndices(CandidateQueue[] entries) {
            for (int i = 0; i < entries.length; i++) {
                entries[i].cursor = annotatorIndices[i];
            }
        }

        @Override
        public String toString() {
            return "" + weight + "indices=" + Arrays.toString(annotatorIndices);
        }
    }

    /**
     * The chosen arrangement and the queues it refers to; intervals is null when findBestIntervals
     * found nothing acceptable, and the helpers below need it non-null.
     */
    static class BestIntervals {
        public BestIntervals(Selection selection, CandidateQueue[] intervals) {
            this.selection = selection;
            this.intervals = intervals;
        }

        Selection selection;
        CandidateQueue[] intervals;

        /**
         * Shifts every stored candidate, not only the selected ones, so the whole queue stays in
         * one coordinate system.
         */
        public void shiftIntervals(int leftOffset) {
            for (CandidateQueue entries : intervals) {
                if(entries != null) {
                    entries.shiftAll(leftOffset);
                }
            }
        }

        @Override
        public String toString() {
            return "BestIntervalsAndWeight{" +
                   "intervalSelectionAndWeight=" + selection +
                   ", bestIntervals=\n " + (intervals != null ? join("\n ", Arrays.asList(intervals)) : "(null)") +
                   '}';
        }

        /**
         * Smallest start among the currently selected candidates, or Integer.MAX_VALUE when none
         * is selected.
         */
        public int getMinStart() {
            int min = Integer.MAX_VALUE;
            for (CandidateQueue interval : intervals) {
                if(interval != null && interval.top() != null) {
                    min = Math.min(min, interval.top().interval.getMinimumIndex());
                }
            }
            return min;
        }

        /**
         * Moves every stored candidate onto the opposite strand of a sequence of length len.
         */
        public void reverseComplement(int len) {
            for (CandidateQueue interval : intervals) {
                if(interval != null) {
                    for (Candidate candidate : interval.entries) {
                        if(candidate != null && candidate.interval != null) {
                            candidate.interval = candidate.interval.getReverseComplement(len);
                        }
                    }
                }
            }
        }

        /**
         * Converts 1-based candidate bounds between nucleotides and codons through 0-based
         * arithmetic: to codons as (x - 1) / 3 + 1, so nucleotides 4..9 become codons 2..3; the
         * other way as (x - 1) * 3 + 1, so codon 2 becomes nucleotide 4. Direction and truncation
         * flags are kept.
         */
        public void toCodonCoordinates(boolean forCodons) {
            for (CandidateQueue interval : intervals) {
                if(interval != null) {
                    for (Candidate candidate : interval.entries) {
                        if(candidate != null && candidate.interval != null) {
                            SequenceAnnotationInterval oldInterval = candidate.interval;
                            int min = oldInterval.getMinimumIndex();
                            int max = candidate.interval.getMaximumIndex();
                            min--;
                            max--;
                            if(forCodons) {
                                min = min / 3;
                                max = max / 3;
                            }else {
                                min = min * 3;
                                max = max * 3;
                            }
                            min++;
                            max++;
                            candidate.interval = new SequenceAnnotationInterval(min, max,
                                    oldInterval.getDirection(), oldInterval.isTruncatedAtMinimumIndex(),
                                    oldInterval.isTruncatedAtMaximumIndex());
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the best set of candidates, one per annotator or none, for the query: three frames are
     * translated, addCandidates fills one queue per annotator, chooseBestExclusion picks an
     * arrangement, one annotator is left out if that scores nothing, and each annotator's choice
     * is then refined in turn until the total settles. Unless isAcceptable passes, the result is
     * NO_ANNOTATORS_FOUND with null queues.
     */
    static BestIntervals findBestIntervals(AnnotatorSettings options, SequenceDocument d0, String iqForwardSequence, String iqReverseSequence, List<MotifAnnotator> annotators, boolean disableIndels, boolean isEndOfHeavyOrLight, boolean isStartOfHeavyOrLight, boolean onlyUseAminoCodingFrame1) {

        // Offsets and lengths below are in nucleotides, so an amino-acid query counts three per
        // residue.
        int len = iqForwardSequence.length();
        if(onlyUseAminoCodingFrame1) {
            len *= 3;
        }

        CandidateQueue[] intervals = new CandidateQueue[annotators.size()];
        for (int i = 0; i < annotators.size(); i++) {
            // Each annotator keeps its 20 heaviest candidates.
            intervals[i] = new CandidateQueue(20);
        }

        // The scanned strand depends on isStartOfHeavyOrLight; the same flag reaches addCandidates
        // as seqIsForward, where hits on that strand are mapped back as right-to-left intervals.
        CharSequence iqStrandSequence = isStartOfHeavyOrLight ? iqReverseSequence : iqForwardSequence;
        String proteinSequences[] = new String[3];
        boolean noInstantStops = false;
        // Frame i is the strand with its first i bases dropped; an amino-acid query uses frame 0
        // only, as is. noInstantStops ends up true when at least one translated frame has no stop.
        for (int i = 0; i < 3; i++) {
            if(i > 0 && onlyUseAminoCodingFrame1) {
                continue;
            }
            CharSequence myIqStrandSequence = iqStrandSequence;
            if(i > 0) {
                myIqStrandSequence = i >= myIqStrandSequence.length() ? "" : myIqStrandSequence.subSequence(i, myIqStrandSequence.length());
            }
            String s = onlyUseAminoCodingFrame1 ? myIqStrandSequence.toString() : options.secondaryFilter.translate(myIqStrandSequence, null, false);
            proteinSequences[i] = s;

            if(!s.contains("*")) {
                noInstantStops = true;
            }
        }
        boolean hasVSegment = options.options.useVSegments();

        for (int i = 0; i < annotators.size(); i++) {
            MotifAnnotator annotator = annotators.get(i);
            List<SequenceAnnotation> possibleMotifs = new ArrayList<SequenceAnnotation>();
            // When any annotation on the document has type v_segment, the annotator at index 3
            // gets no candidates and no existing-region scores.
            if(hasVSegment) {
                boolean hasTruncatedStart = false;
                for (SequenceAnnotation annotation : d0.getSequenceAnnotations()) {
                    if(annotation.getType().equals("v_segment")) {
                        hasTruncatedStart = true;
                    }
                }
                if(i == 3 && hasTruncatedStart) {
                    continue;
                }
            }
            // Existing annotations whose type ends in fr, whose direction fits the scanned strand
            // and whose name is this feature are collected; addCandidates writes hit qualifiers on
            // them and annotateMotifScores adds scores.
            if(options.options.annotateExistingRegions()) {
                for (SequenceAnnotation annotation : d0.getSequenceAnnotations()) {
                    if(annotation.getType().toLowerCase().endsWith("fr") && annotation.getInterval().getDirection().isDirectedLeft() == isStartOfHeavyOrLight && annotation.getName().equalsIgnoreCase(annotator.featureName)) {
                        possibleMotifs.add(annotation);
                    }
                }
            }
            addCandidates(len, disableIndels, isStartOfHeavyOrLight, intervals, proteinSequences, i, annotator, options.options.getAnnotationTypeIndex(), possibleMotifs,
                    hasVSegment, isEndOfHeavyOrLight, onlyUseAminoCodingFrame1);


            for (SequenceAnnotation dbSpecifiedMatch : possibleMotifs) {
                annotateMotifScores(proteinSequences, annotator, dbSpecifiedMatch, len);
                // The flag marks that every translated frame contained a stop.
                if(!noInstantStops) {
                    dbSpecifiedMatch.addQualifier("AllFramesHaveStopCodons", "true");
                }
            }
        }


        int iLengthBonus = options.options.getLengthBonus();
        Selection selection = chooseBestExclusion(intervals, annotators, len, isEndOfHeavyOrLight, iLengthBonus, hasVSegment);
        if(selection.weight <= 0) {
            // try leaving out each annotator in turn and keep the exclusion that scores best
            Selection secondBestScore = Selection.NO_ANNOTATORS_FOUND;
            int index = -1;
            int secondBestLimit = -1;
            for (int i = 0; i < intervals.length; i++) {
                int x = intervals[i].size;
                // Setting size to 0 makes the queue look empty to top() without discarding its
                // entries; restoring size brings them back.
                intervals[i].size = 0; //exclude
                Selection excluded = chooseBestExclusion(intervals, annotators, len, isEndOfHeavyOrLight, iLengthBonus, hasVSegment);
                if(excluded.weight > secondBestScore.weight) {
                    secondBestScore = excluded;
                    index = i;
                }
                intervals[i].size = x; //turn back on
            }
            // The best exclusion stays in force while the other annotators are chosen again.
            if(index  >= 0) {
                secondBestLimit = intervals[index].size;
                intervals[index].size = 0;
            }
            selection = chooseBestExclusion(intervals, annotators, len, isEndOfHeavyOrLight, iLengthBonus, hasVSegment);
            boolean isBadSelection = selection.weight <= 0;
            // With nothing usable even then, every cursor becomes -1 so no candidate is selected.
            if(isBadSelection) {
                for (CandidateQueue entries : intervals) {
                    entries.cursor = -1;
                }
            }else if(secondBestLimit > 0) {
                intervals[index].size = secondBestLimit;
                Selection temp = new Selection(intervals, 0.0);
                selection.restoreIndices(intervals);
                selection = bestChoiceFor(intervals, annotators, index, len, isEndOfHeavyOrLight, iLengthBonus);
                temp.restoreIndices(intervals);
                if(selection.weight <= 0) {
                    throw new IllegalStateException();
                }
            }
        }

        if(selection.weight > 0.0) {
            // re-pick each annotator's candidate until the total weight no longer changes
            selection.restoreIndices(intervals);
            // Each bestChoiceFor call tries the current choice among others and leaves the cursor
            // on the best, so a pass cannot lower the weight; the loop ends after a pass in which
            // no step changed it.
            boolean madeChange = true;
            while(madeChange) {
                madeChange = false;
                for (int i = 0; i < annotators.size(); i++) {
                    Selection previousSelection = selection;
                    selection = bestChoiceFor(intervals, annotators, i, len, isEndOfHeavyOrLight, iLengthBonus);
                    if(selection.weight != previousSelection.weight) {
                        madeChange = true;
                    }
                    if(selection.weight <= 0) {
                        throw new IllegalStateException();
                    }
                }
            }
        }

        // The queues are handed back with their cursors on the chosen arrangement, which callers
        // read through top().
        boolean acceptableMatchSet = isAcceptable(intervals, len, hasVSegment);
        if(!acceptableMatchSet) {
            return new BestIntervals(Selection.NO_ANNOTATORS_FOUND, null);
        }
        return new BestIntervals(selection, intervals);
    }

	/**
	 * Writes the best start and end motif scores at an existing annotation's bounds as two-decimal
	 * qualifiers. Both are cleared first, so a truncated side ends up empty rather than keeping an
	 * older value. A leftward annotation's bounds are mirrored into the scanned strand: len - max
	 * for its start and len - (min - 1) for its end.
	 */
	private static void annotateMotifScores(String[] proteinSequences, MotifAnnotator annotator, SequenceAnnotation dbSpecifiedMatch, int len) {
        SequenceAnnotationInterval interval = dbSpecifiedMatch.getInterval();
        dbSpecifiedMatch.setQualifier(START_MOTIF_SCORE, "");
        dbSpecifiedMatch.setQualifier(END_MOTIF_SCORE, "");

        boolean reverse = interval.getDirection().isDirectedLeft();

        boolean startsTruncated = reverse ? interval.isTruncatedAtMaximumIndex() : interval.isTruncatedAtMinimumIndex();
        boolean endTruncated = reverse ? interval.isTruncatedAtMinimumIndex() : interval.isTruncatedAtMaximumIndex();
        if(!startsTruncated) {
            double startMotifMaxScore = maxForwardWeight(proteinSequences, annotator, reverse ? len - interval.getMaximumIndex() : (interval.getMinimumIndex() - 1));
            dbSpecifiedMatch.setQualifier(START_MOTIF_SCORE, format("%1.2f", startMotifMaxScore));
        }

        if(!endTruncated) {
            double endMotifMaxScore = maxReverseWeight(proteinSequences, annotator, reverse ? len - (interval.getMinimumIndex() - 1) : (interval.getMaximumIndex()));
            dbSpecifiedMatch.setQualifier(END_MOTIF_SCORE, format("%1.2f", endMotifMaxScore));
        }
    }

    /**
     * Best average column weight among end motifs whose window ends aminoOffset residues past the
     * given nucleotide offset, read in the frame that offset falls in. Offset 100 is frame 1,
     * codon 33, so an (8, 2) motif reads residues 27..34, padded with X off the ends. Returns -1
     * when there are no end motifs.
     */
    private static double maxReverseWeight(String[] rProteinSequences, MotifAnnotator annotator, int nucleotideOffsetFromStart) {
        double maxReverseWeight = -1;
        for (ReverseMotif reverseMotif : annotator.reverseMotifs) {
            int index = toCodonIndex(nucleotideOffsetFromStart) - reverseMotif.aminoLength + reverseMotif.aminoOffset;
            String augmentedSequence = safeSubstring(rProteinSequences[toFrameOffset(nucleotideOffsetFromStart)], index, index + reverseMotif.aminoLength);
            double reverseWeight = reverseMotif.scorer.averageWeight(augmentedSequence);
            if(reverseWeight > maxReverseWeight) {
                maxReverseWeight = reverseWeight;
            }
        }
        return maxReverseWeight;
    }

    /**
     * The start counterpart: the window begins aminoOffset residues before the offset, so offset
     * 30 (frame 0, codon 10) with an (8, 2) motif reads residues 8..15.
     */
    private static double maxForwardWeight(String[] rProteinSequences, MotifAnnotator annotator, int nucleotidePositionFromEnd) {
        double maxForwardWeight = -1;
        for (ForwardMotif forwardMotif : annotator.forwardMotifs) {
            int index = toCodonIndex(nucleotidePositionFromEnd) - forwardMotif.aminoOffset;
            String augmentedSequence = safeSubstring(rProteinSequences[toFrameOffset(nucleotidePositionFromEnd)], index, index + forwardMotif.aminoLength);
            double forwardWeight = forwardMotif.scorer.averageWeight(augmentedSequence);
            if(forwardWeight > maxForwardWeight) {
                maxForwardWeight = forwardWeight;
            }
        }
        return maxForwardWeight;
    }

    /**
     * Pads positions outside s with X, so the result always has index1 - index0 characters and
     * windows at the sequence edges can still be scored; an empty range gives an empty string.
     */
    private static String safeSubstring(String s, int index0, int index1) {
        StringBuilder b = new StringBuilder();
        for (int i = index0; i < index1; i++) {
            b.append(i >= 0 && i < s.length() ? s.charAt(i) : UNKNOWN_AMINO_ACID);
        }
        return b.toString();
    }

    /**
     * Builds this annotator's candidates on the scanned strand in nucleotide offsets: start hits
     * key on where the region would begin, end hits on the offset just past where it would end.
     * Every start is paired with every end, and a placeholder on each side also pairs a real hit
     * with an inferred partner. Pairings in range become weighted Candidates in intervals[index];
     * annotations in possibleMotifs get hit qualifiers.
     */
    private static void addCandidates(int _modifiedLength, boolean fineLogging, boolean seqIsForward, CandidateQueue[] intervals, String[] iqProteinSequences, int index, MotifAnnotator annotator, int annotationTypeIndex, List<SequenceAnnotation> possibleMotifs, boolean hasVSegment, boolean _logHits, boolean onlyUseCodingFrame) {
        Map<Integer, MotifHit> forwardMotifHits = new LinkedHashMap<Integer, MotifHit>();
        Map<Integer, MotifHit> reverseMotifHits = new LinkedHashMap<Integer, MotifHit>();

        int frameStart = 0;
        int frameEnd = 3;
        for(int frame = frameStart; frame < frameEnd; frame++) {
            if(frame > 0 && onlyUseCodingFrame) {
                continue;
            }
            for (ForwardMotif forwardMotif : annotator.forwardMotifs) {
                // The start key is x0 * 3 + aminoOffset * 3 + frame: a window at residue 5 in
                // frame 1 with aminoOffset 2 marks offset 15 + 6 + 1 = 22.
                scanMotifs(forwardMotifHits, iqProteinSequences[frame], forwardMotif.groups, forwardMotif.aminoLength, forwardMotif.aminoOffset * 3 + frame, _modifiedLength, true, false);
            }
            for (ReverseMotif reverseMotif : annotator.reverseMotifs) {
                // The end key skips the residues before the motif's tail: a window at residue 20
                // in frame 0 of an (8, 2) motif marks 60 + 18 = 78, just past its sixth residue.
                scanMotifs(reverseMotifHits, iqProteinSequences[frame], reverseMotif.groups, reverseMotif.aminoLength, (reverseMotif.aminoLength - reverseMotif.aminoOffset) * 3 + frame, _modifiedLength, false, false);
            }
        }

        if (isDifferenceLoggingEnabled() || _logHits) {
            for (Map.Entry<Integer, MotifHit> forwardMotifHitEntry : forwardMotifHits.entrySet()) {
                println("$start " + annotator.featureName + " chain=" + annotator.chain + " x=" + forwardMotifHitEntry.getKey() + " v="+ forwardMotifHitEntry.getValue().frequency  + " m=" + forwardMotifHitEntry.getValue().differences);
            }
            for (Map.Entry<Integer, MotifHit> reverseMotifHitEntry : reverseMotifHits.entrySet()) {
                println("$end " + annotator.featureName + " chain=" + annotator.chain + " x=" + reverseMotifHitEntry.getKey() + " v="+ reverseMotifHitEntry.getValue().frequency + " m=" + reverseMotifHitEntry.getValue().differences);
            }
        }

        // Offsets are mirrored for leftward annotations as in annotateMotifScores; a side with no
        // hit at exactly that offset gets empty qualifiers.
        for (SequenceAnnotation dbSpecifiedMatch : possibleMotifs) {
            SequenceAnnotationInterval interval = dbSpecifiedMatch.getInterval();
            int startOfRegion = interval.getDirection().isDirectedLeft() ? _modifiedLength - interval.getMaximumIndex() : (interval.getMinimumIndex() - 1);
            int endOfRegion = interval.getDirection().isDirectedLeft() ? _modifiedLength - (interval.getMinimumIndex() - 1) : interval.getMaximumIndex();

            MotifHit forwardMotifHit = forwardMotifHits.get(startOfRegion);
            MotifHit reverseMotifHit = reverseMotifHits.get(endOfRegion);

            dbSpecifiedMatch.setQualifier(START_MOTIF_DIFFERENCES, forwardMotifHit != null ? (forwardMotifHit.differences + "") : "");
            dbSpecifiedMatch.setQualifier(START_MOTIF_FREQUENCY, forwardMotifHit != null ? format("%1.3f",forwardMotifHit.frequency) : "");
            dbSpecifiedMatch.setQualifier(END_MOTIF_DIFFERENCES, reverseMotifHit != null ? (reverseMotifHit.differences + "") : "");
            dbSpecifiedMatch.setQualifier(END_MOTIF_FREQUENCY, reverseMotifHit != null ? (format("%1.3f",reverseMotifHit.frequency) + "") : "");
        }

        // Threshold an inferred window must beat in the first search pass: 0.6 for annotation type
        // index 0, 0.4 for index 1, otherwise 0.3 when hasVSegment is set and 0.21 when not; later
        // passes use remainingIntervalMinWeight.
        double region3MinMotifWeight = hasVSegment ? 0.3 : 0.21;
        if(annotationTypeIndex == 1) {
            region3MinMotifWeight = 0.4;
        }
        if(annotationTypeIndex == 0) {
            region3MinMotifWeight = 0.6;
        }

        double remainingIntervalMinWeight = 0.5;
        // The Integer.MIN_VALUE key stands for no hit on that side, with a null value, so the loop
        // below also tries each real hit with an inferred partner.
        forwardMotifHits.put(Integer.MIN_VALUE, null); //place holder for new intervals
        reverseMotifHits.put(Integer.MIN_VALUE, null);

        if(forwardMotifHits.isEmpty() || reverseMotifHits.isEmpty()) {
            return;
        }
        //offsets that already have a motif hit
        Set<Integer> iqForwardOffsets = new LinkedHashSet<Integer>(forwardMotifHits.keySet());
        Set<Integer> iqReverseOffsets = new LinkedHashSet<Integer>(reverseMotifHits.keySet());

        for (Map.Entry<Integer, MotifHit> candidateEntry : forwardMotifHits.entrySet()) {
            for (Map.Entry<Integer, MotifHit> entry : reverseMotifHits.entrySet()) {

                int x0 = candidateEntry.getKey();
                int x1 = entry.getKey();
                boolean fixedStart = false;
                boolean fixedEnd = false;
                boolean startOutsideSequence = false;
                boolean endOutsideSequence = false;
                int forwardMotifDifferences = -1;
                int reverseMotifDifferences = -1;
                double iqForwardFrequency = 0;
                double iqReverseFrequency = 0;
                double forwardMaxMotifWeight = -1;
                double reverseMaxMotifWeight = -1;
                double frameBoost = 0;
                if (candidateEntry.getValue() != null) {
                    forwardMotifDifferences = candidateEntry.getValue().differences;
                    iqForwardFrequency = candidateEntry.getValue().frequency;
                }
                if (entry.getValue() != null) {
                    reverseMotifDifferences = entry.getValue().differences;
                    iqReverseFrequency = entry.getValue().frequency;
                }
                // Two placeholders give nothing to build on.
                if(x0 == Integer.MIN_VALUE && x1 == Integer.MIN_VALUE) {
                    continue;
                }
                else if(x0 == Integer.MIN_VALUE) {
                    // no start motif: search for one at the database lengths before the end motif
                    int minFR4Length = (int)annotator.lengthDistribution.getMin();

                    // startOutsideSequence marks an end too close to the sequence start for a
                    // median-length region; such an interval later gets a frame weight of 50
                    // instead of 0.
                    startOutsideSequence = x1 - annotator.medianLength < 0;
                    int padding;
                    // The fallback start sits the shortest reference length before the end, or at
                    // 0 when the end is closer than that; with a minimum of 90 and the end at 60
                    // it is 0. It stays flagged fixedStart unless a motif search below succeeds.
                    if(x1 < minFR4Length) { //too short
                        padding = x1;
                    }else {
                        padding = minFR4Length;
                    }
                    x0 = x1 - padding;
                    fixedStart = true;
                    double lengthAdjustmentWeightMinimum = region3MinMotifWeight;
                    // Up to three passes: pass 0 tries the exact reference lengths against the
                    // stricter threshold, passes 1 and 2 try each length one shorter and one
                    // longer against 0.5, each restarting from 0.5. Success in pass 0 ends the
                    // search; otherwise both later passes run and a hit in pass 2 replaces one
                    // from pass 1.
                    for(int useDefaultLengthAdjustmentWeightMinimum = 0; useDefaultLengthAdjustmentWeightMinimum <= 2; useDefaultLengthAdjustmentWeightMinimum++) {
                        if(useDefaultLengthAdjustmentWeightMinimum > 0) {
                            lengthAdjustmentWeightMinimum = remainingIntervalMinWeight; //new min motif weight
                        }
                        int myPadding = 0;
                        if(useDefaultLengthAdjustmentWeightMinimum == 1) {
                            myPadding = -1;
                        }else if(useDefaultLengthAdjustmentWeightMinimum == 2) {
                            myPadding = +1;
                        }
                        // In coding-frame-only mode the -1 and +1 shifts fail the modulo test, so
                        // only pass 0 runs.
                        if(!onlyUseCodingFrame || myPadding % 3 == 0) { //adding if its not a multiple of 3 won't work
                            for (ForwardMotif forwardMotif : annotator.forwardMotifs) {
                                for (ValueAndFrequency lengthFrequency : annotator.lengthFrequencies) {
                                    int candidateLength = (int) lengthFrequency.getValue() + myPadding;
                                    int startOf = x1 - candidateLength;
                                    int codonIndex = toCodonIndex(startOf) - forwardMotif.aminoOffset;
                                    int iqForwardFrame = toFrameOffset(startOf);

                                    // Offsets already holding a real start hit are left to their
                                    // own pairing.
                                    if (!iqForwardOffsets.contains(startOf)) {
                                        String iqForwardAdjustmentSeq = safeSubstring(iqProteinSequences[iqForwardFrame],
                                                codonIndex, codonIndex + forwardMotif.aminoLength);
                                        double lengthAdjustmentWeight = forwardMotif.scorer.averageWeight(iqForwardAdjustmentSeq);
                                        // Raising the threshold to each accepted weight makes the
                                        // best window over all motifs and lengths win, ties going
                                        // to the first found.
                                        if (lengthAdjustmentWeight > lengthAdjustmentWeightMinimum) {
                                            forwardMaxMotifWeight = lengthAdjustmentWeight;
                                            lengthAdjustmentWeightMinimum = lengthAdjustmentWeight;
                                            frameBoost = lengthAdjustmentWeight;
                                            x0 = startOf;
                                            padding = candidateLength;
                                            fixedStart = false;
                                        }
                                    }
                                }
                            }
                            if (useDefaultLengthAdjustmentWeightMinimum == 0 && !fixedStart) {
                                break;
                            }
                        }
                    }
                    // Only the fallback start can reach here with a real hit's offset, and then
                    // the real pairing already covers this interval.
                    if(padding >= minFR4Length && iqForwardOffsets.contains(x0)) {
                        continue; //don't add new interval because we must have already considered it
                    }


                } else if (x1 == Integer.MIN_VALUE) {
                    // no end motif: search for one at the database lengths after the start motif
                    int minFR4Length = (int)annotator.lengthDistribution.getMin();

                    // Mirror of the inferred-start branch: endOutsideSequence marks a start too
                    // close to the sequence end for a median-length region, and the fallback end
                    // lies the shortest reference length after the start or at the sequence end.
                    endOutsideSequence = x0 + annotator.medianLength > _modifiedLength;
                    int padding;
                    if(x0 >= _modifiedLength - minFR4Length) { //too short
                        padding = _modifiedLength - x0;
                    }else {
                        padding = minFR4Length;
                    }
                    x1 = x0 + padding;
                    fixedEnd = true;
                    double lengthAdjustmentWeightMinimum = region3MinMotifWeight;
                    // Same three passes as for an inferred start, searching lengths after x0 with
                    // end motifs.
                    for(int useDefaultLengthAdjustmentWeightMinimum = 0; useDefaultLengthAdjustmentWeightMinimum <= 2; useDefaultLengthAdjustmentWeightMinimum++) {
                        if(useDefaultLengthAdjustmentWeightMinimum > 0) {
                            lengthAdjustmentWeightMinimum = remainingIntervalMinWeight; //new min motif weight
                        }
                        int myPadding = 0;
                        if(useDefaultLengthAdjustmentWeightMinimum == 1) {
                            myPadding = -1;
                        }else if(useDefaultLengthAdjustmentWeightMinimum == 2) {
                            myPadding = +1;
                        }

                        if(!onlyUseCodingFrame || myPadding % 3 == 0) { //adding if its not a multiple of 3 won't work
                            for (ReverseMotif reverseMotif : annotator.reverseMotifs) {
                                for (ValueAndFrequency lengthFrequency : annotator.lengthFrequencies) {
                                    int candidateLength = (int) lengthFrequency.getValue() + myPadding;
                                    int ongFR4Offset = x0 + candidateLength;
                                    // Window start for an end motif ending at this offset, as in
                                    // maxReverseWeight.
                                    int codonIndex = toCodonIndex(ongFR4Offset) - reverseMotif.aminoLength + reverseMotif.aminoOffset;
                                    int iqReverseFrame = toFrameOffset(ongFR4Offset);
                                    if (!iqReverseOffsets.contains(ongFR4Offset)) {
                                        String iqReverseAdjustmentSeq = safeSubstring(iqProteinSequences[iqReverseFrame], codonIndex,
                                                codonIndex + reverseMotif.aminoLength);
                                        double lengthAdjustmentWeight = reverseMotif.scorer.averageWeight(iqReverseAdjustmentSeq);
                                        if (lengthAdjustmentWeight > lengthAdjustmentWeightMinimum) {
                                            reverseMaxMotifWeight = lengthAdjustmentWeight;
                                            lengthAdjustmentWeightMinimum = lengthAdjustmentWeight;
                                            frameBoost = lengthAdjustmentWeight;
                                            x1 = ongFR4Offset;
                                            padding = candidateLength;
                                            fixedEnd = false;
                                        }
                                    }
                                }
                            }
                            if (useDefaultLengthAdjustmentWeightMinimum == 0 && !fixedEnd) {
                                break; //no need to look at "-1"/"+1" for fixing this region
                            }
                        }
                    }
                    if(padding >= minFR4Length && iqReverseOffsets.contains(x1)) {
                        continue; //don't add new interval because we must have already considered it
                    }
                } else {
                    // Two real hits pair only when their distance lies inside the widened range
                    // from buildMotifs.
                    int regionLength = x1 - x0;
                    if (regionLength < annotator.minLength || regionLength > annotator.maxLength) {
                        continue;
                    }
                }

                // Sides not already scored by an inferred-window search get their best motif score
                // at the chosen offset.
                if(forwardMaxMotifWeight < 0) {
                    forwardMaxMotifWeight = maxForwardWeight(iqProteinSequences, annotator, x0);
                }
                if(reverseMaxMotifWeight < 0) {
                    reverseMaxMotifWeight = maxReverseWeight(iqProteinSequences, annotator, x1);
                }
                int nucleotideLength = x1 - x0;
                // frame is the length modulo 3: a 100-nucleotide interval has frame 1 and breaks
                // the reading frame.
                int frame = nucleotideLength % 3;
                boolean containsStopCodon = false;
                // Only in-frame intervals with two real ends are checked for a stop, reading the
                // region's residues in the frame its start falls in; a stop later halves the frame
                // bonus.
                if (frame == 0 && !fixedStart && !fixedEnd) {
                    int iqForwardFrame = toFrameOffset(x0);
                    int codonIndex = toCodonIndex(x0);
                    int size = nucleotideLength / 3;
                    String iqSequence = safeSubstring(iqProteinSequences[iqForwardFrame], codonIndex, codonIndex + size);

                    containsStopCodon = iqSequence.indexOf('*') >= 0;
                }

                // Motif evidence: each side's frequency times itself capped at 5, so frequencies 2
                // and 8 give 4 + 40 = 44. With one side missing the sum is divided by 2 -
                // frameBoost, where frameBoost is the inferred window's weight or 0: 9 with a
                // boost of 0.6 gives about 6.43.
                double sum2 = iqForwardFrequency * Math.min(5,iqForwardFrequency) + iqReverseFrequency * Math.min(5,iqReverseFrequency);
                if(iqReverseFrequency == 0 || iqForwardFrequency == 0) {
                    sum2 /= 2 - frameBoost;
                }

                double lengthScore = annotator.scoreLength(nucleotideLength);
                int frameShiftWeight = frame == 0 ? 100 : 0;

                // An interval with an inferred end gets a flat length score of 46 and no frame
                // bonus, unless it reaches past a sequence edge, which earns 50.
                if(fixedStart || fixedEnd) {
                    if(!startOutsideSequence && !endOutsideSequence) {
                        frameShiftWeight = 0;
                    }else {
                        frameShiftWeight = 50;
                    }
                    lengthScore = 46.0;
                }

                if(containsStopCodon) {
                    frameShiftWeight = frameShiftWeight / 2;
                }

                // Example: lengthScore 99, in frame (100) and motif evidence 10 give (99 + 100) *
                // (50 + 100) = 29850.
                double weight = (lengthScore + frameShiftWeight) * (sum2 * 5.0 + BASE_SCORE_LIMIT);

                double scoreDueToFrameShift = 0;
                // scoreDueToFrameShift is the weight lost by being out of frame, 100 * (sum2 * 5 +
                // 100), which scoreSelection credits across unforced links; with sum2 10 it is
                // 15000.
                if(frame != 0 && !fixedStart && !fixedEnd) {
                    scoreDueToFrameShift = (lengthScore + BASE_SCORE_LIMIT) * (sum2 * 5.0 + BASE_SCORE_LIMIT) - weight;
                }


                if (fineLogging) {
                    println("" + (seqIsForward ? "R" : "F") +"-" + annotator.chain.getNiceName().charAt(0) + ": " + annotator.featureName + " found " + (fixedStart ? "..." : "") + x0 + "->" + x1 + (fixedEnd ? "..." : "") + " weight=" + weight + " frameShift=" + frame + " rev=" + seqIsForward + " wx=" + iqForwardFrequency + "/" + iqReverseFrequency +
                            " lengthWeight=" + lengthScore + " motifWeight=" + sum2 + " frameShiftWeight=" + frameShiftWeight +
                           " minL=" + annotator.minLength + " maxL=" + annotator.maxLength + " containsStopCodon=" + containsStopCodon + " startMutations=" + forwardMotifDifferences + " endMutations=" + reverseMotifDifferences +
                            " frameShiftWeightReduction=" + scoreDueToFrameShift);
                }

                int start;
                // On the flipped strand the interval is mirrored: with length 300, x0 10 and 90
                // nucleotides, start is 200 and the interval 201..290 runs right to left, and the
                // inferred-end flags swap because its ends swap. Otherwise x0 10 gives 11..100.
                if (seqIsForward) {
                    start = _modifiedLength - 1 - x0 - (nucleotideLength - 1);
                    boolean t = fixedEnd;
                    fixedEnd = fixedStart;
                    fixedStart = t;
                } else {
                    start = x0;
                }

                // The inferred-end flags become truncation flags, which is how later steps
                // recognise an inferred end.
                SequenceAnnotationInterval newInterval = new SequenceAnnotationInterval(start + 1, start + nucleotideLength, seqIsForward ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight, fixedStart, fixedEnd);
                Candidate candidate = new Candidate(newInterval, weight, 0, seqIsForward, forwardMotifDifferences, reverseMotifDifferences, iqForwardFrequency, iqReverseFrequency, forwardMaxMotifWeight, reverseMaxMotifWeight, scoreDueToFrameShift);
                intervals[index].insert(candidate);
            }
        }
    }

    /**
     * Floor division by 3, also for negatives: -1 gives -1 and -4 gives -2, where plain / 3 would
     * give 0 and -1. With toFrameOffset it splits any offset as 3 * codon + frame, so -1 = 3 * -1
     * + 2.
     */
    private static int toCodonIndex(int offsetFromOptionsMinLength) {
        while (offsetFromOptionsMinLength < 0 && offsetFromOptionsMinLength % 3 != 0) {
            offsetFromOptionsMinLength--;
        }
        return offsetFromOptionsMinLength / 3;
    }

    /**
     * Offset modulo 3 in 0..2: -1 gives 2, 7 gives 1.
     */
    private static int toFrameOffset(int offsetFromOptionsMinLength) {
        int ret = offsetFromOptionsMinLength % 3;
        return ret >= 0 ? ret : ret + 3;
    }

    /**
     * Searches arrangements that differ from all-heaviest in one annotator's choice, with at most
     * one other annotator left out, scoring each through scoreWithFixed with the varied annotator
     * fixed. The heaviest weight that also passes isAcceptable wins; its changes are then
     * reapplied on fresh cursors and rescored.
     */
    private static Selection chooseBestExclusion(CandidateQueue[] intervals, List<MotifAnnotator> annotatorsInOrder, int _modifiedLength, boolean disableIndels, int iLengthBonus, boolean _hasDSegment) {
        int best = 0;
        int bestSecond = 0;
        int bestIs = -1;
        for (int j = 0; j < intervals.length; j++) {
            intervals[j].cursor = 0;
        }
        Selection selection = scoreWithFixed(intervals, annotatorsInOrder, 0, _modifiedLength, disableIndels, iLengthBonus);
        for (int i = 0; i < intervals.length; i++) {
            CandidateQueue entries = intervals[i];
            for (int j = 0; j < intervals.length; j++) {
                intervals[j].cursor = 0;
            }
            // k covers -1 (none) and 1 onward; cursor 0 for this annotator is only scored in the
            // baseline above.
            for (int k = -1; k < entries.size; k++) {
                if(k == 0) {
                    continue;
                }
                entries.cursor = k;
                // j = -1 leaves every other annotator in; otherwise annotator j is dropped for
                // this trial and restored after it.
                for (int j = -1; j < intervals.length; j++) {
                    if(j == i) {
                        continue;
                    }
                    if(j >= 0) {
                       intervals[j].cursor = -1;
                    }
                    Selection newSelection = scoreWithFixed(intervals, annotatorsInOrder, i, _modifiedLength, disableIndels, iLengthBonus);
                    if(disableIndels) {
                        println("for annotatorIndex " + i + "." + k + " annotatorToExclude=" + j + " weight=" + newSelection);
                    }
                    // A trial wins only when heavier and when the queues as set for it pass
                    // isAcceptable.
                    if (newSelection.weight > selection.weight && isAcceptable(intervals, _modifiedLength, _hasDSegment)) {
                        selection = newSelection;
                        best = i;
                        bestSecond = k;
                        bestIs = j;
                    }
                    if(j >= 0) {
                        intervals[j].cursor = 0; //turn back on
                    }
                }
            }
        }
        // Cursors return to 0 before the winner is reapplied, so no trial's settings leak into it.
        for (int j = 0; j < intervals.length; j++) {
            intervals[j].cursor = 0; //turn back on all
        }

        if(selection.weight > 0) {
            if(disableIndels) {
                println("bestAnnotatorIndex: " + best + "=" + bestSecond + " bestAnnotatorIndexToExclude=" + bestIs + " weight=" + selection);
            }
            intervals[best].cursor = bestSecond;
            if(bestIs >= 0) {
                intervals[bestIs].cursor = -1;
            }
            selection = scoreWithFixed(intervals, annotatorsInOrder, best, _modifiedLength, disableIndels, iLengthBonus);
        }
        return selection;
    }

    /**
     * Tries each choice for one annotator, none (-1) and each candidate from heaviest down, with
     * the others fixed, and leaves the cursor on the best; ties keep the earlier choice, so none
     * wins a tie, and an empty queue yields the -1 arrangement.
     */
    private static Selection bestChoiceFor(CandidateQueue[] intervals, List<MotifAnnotator> annotatorsInOrder, int index, int _modifiedLength, boolean disableIndels, int _lengthBonus) {
        CandidateQueue entry = intervals[index];
        Selection bestSelection = null;
        int best = -1;
        for (int k = -1; k < entry.size; k++) {
            entry.cursor = k;
            Selection newSelection = scoreSelection(intervals, annotatorsInOrder, _modifiedLength, disableIndels, _lengthBonus);
            if (bestSelection == null || newSelection.weight > bestSelection.weight) {
                bestSelection = newSelection;
                best = k;
            }
        }
        entry.cursor = best;
        return bestSelection;
    }

    /**
     * Scores the arrangement after moving other annotators off candidates that touch or overlap
     * the fixed one. Each other queue is checked from its current candidate, then from its
     * heaviest down, stopping at the first with a gap; if even its lightest overlaps, the result
     * is NO_ANNOTATORS_FOUND. The cursors are put back afterwards, but the returned selection
     * records the moved ones.
     */
    private static Selection scoreWithFixed(CandidateQueue[] queues, List<MotifAnnotator> annotatorsInOrder, int index, int _modifiedLength, boolean disableIndels, int _lengthBonus) {
        Selection expandedSelectionIndices = null;
        if(index >= queues.length) {
            throw new IllegalStateException();
        }
        Candidate candidate = queues[index].top();
        if(candidate == null) {
            //let scoreSelection do the work
        }else {
            //check for overlap with pre-selected annotators
            expandedSelectionIndices = new Selection(queues, 0.0);
            for (int j = 0; j < queues.length; j++) {
                if(j == index) {
                    continue;
                }
                CandidateQueue entry1 = queues[j];
                for (int k = -1; k < entry1.size; k++) {
                    if(k >= 0) {
                        entry1.cursor = k;
                    }
                    Candidate candidate1 = entry1.top();
                    if(candidate1 == null) {
                        break;
                    }

                    // Lower queue indices lie earlier in the chain, so l and r are ordered by
                    // index. Left to right, l at 1..30 with r at 31..60 gives offset 0 and counts
                    // as overlap; r at 32..60 gives 1 and passes.
                    Candidate l = j < index ? candidate1 : candidate;
                    Candidate r = j < index ? candidate : candidate1;

                    int offset;
                    if(l.reverse) {
                        offset = l.interval.getMinimumIndex() - r.interval.getMaximumIndex() - 1;
                    }else {
                        offset = r.interval.getMinimumIndex() - l.interval.getMaximumIndex() - 1;
                    }

                    if(offset > 0) {
                        //no risk of overlap
                        break;
                    }
                    if(k == entry1.size - 1) {
                        //overlap found - bail!
                        expandedSelectionIndices.restoreIndices(queues);
                        return Selection.NO_ANNOTATORS_FOUND;
                    }
                }
            }
        }
        Selection selection = scoreSelection(queues, annotatorsInOrder, _modifiedLength, disableIndels, _lengthBonus);
        if(expandedSelectionIndices != null) {
            expandedSelectionIndices.restoreIndices(queues);
        }
        return selection;
    }

    /**
     * Smallest allowed gap in nucleotides before the candidate at this annotator index: 9 for
     * index 1 when isH, otherwise 6; indices outside 1..3 throw.
     */
    public static int getMinMotifLength(int index, boolean isH) {
        if(index == 1) {
            return isH?9:6;
        }else if(index == 2) {
            return 6;
        }else if(index == 3) {
            return 6;
        }else {
            throw new IllegalStateException();
        }
    }

    /**
     * Gap range in nucleotides before annotator index. The + binds before the ternary, so the
     * maxima are 36 + deltaLengthMax for index 1, 30 + deltaLengthMax for index 2 and a fixed 60
     * for index 3; the minima are 15, 9 and 15.
     */
    private static int getCodonLength(int index, boolean min, int deltaLengthMax) {
        if(index == 1) {
            return min ? 15:36 + deltaLengthMax;
        }else if(index == 2) {
            return min?9 : 30 + deltaLengthMax;
        }else if(index == 3) {
            return min?15 : 60;
        }else {
            throw new IllegalStateException();
        }
    }

    /**
     * Totals the weight of the arrangement the cursors describe, walking annotators in order. Each
     * selected candidate adds its own weight and, when linked to the previous one, up to 10000 for
     * their gap plus frame-shift credit; a gap too small, a span too large or a change of
     * direction rejects the whole arrangement. A missing annotator costs 0.45 of the previous
     * weight, and skips inside the chain halve or quarter the total.
     */
    private static Selection scoreSelection(CandidateQueue[] incomingEntries, List<MotifAnnotator> annotatorsInOrder, int _modifiedLength, boolean disableIndels, int _lengthBonus) {
        Candidate prev = null;

        double weight = 0;
        int countFound = 0;
        int numOfEncodedParts = 0;
        int toBeIgnored = 0;

        int totalIntervalsSkipped = 0;
        int lastIntervalIndexContributingToWeight = -1;
        int prevIntervalsSkipped = 0;
        boolean atLeastOneCompatible = true;
        int lastSuccessfulLinkIndex = -1;
        int firstSuccessfulLinkIndex = -1;
        // The first and last selected annotators are found first, since a truncated end is allowed
        // only at the outer ends of the chain.
        for(int i=0;i<incomingEntries.length;i++){
            CandidateQueue entries = incomingEntries[i];
            if(entries.top() != null) {
                if (firstSuccessfulLinkIndex == -1) {
                    firstSuccessfulLinkIndex = i;
                }
                lastSuccessfulLinkIndex = i;
            }
        }
        for (int index = 0; index < incomingEntries.length; index++) {
            CandidateQueue entries = incomingEntries[index];
            Candidate newWeight = entries.top();
            if (newWeight == null) {
                // A missing annotator costs 0.45 of the previous candidate's weight; between two
                // selected ones, their gap must still leave room for it and their span must stay
                // within the three regions' maxima plus twice the two gap maxima.
                if(prev != null) {
                    weight -= prev.weight * 0.45;
                }
                if(index >= 1 && index < incomingEntries.length - 1) {
                    CandidateQueue entry2 = incomingEntries[index + 1];
                    Candidate newWeight2 = entry2.top();
                    if(prev != null && newWeight2 != null) {
                        int distance1;
                        int distance2;
                        if(prev.reverse) {
                            distance1 = prev.interval.getMinimumIndex() - newWeight2.interval.getMaximumIndex() - 1;
                            distance2 = prev.interval.getMaximumIndex() - newWeight2.interval.getMinimumIndex() - 1;
                        }else {
                            distance1 = newWeight2.interval.getMinimumIndex() - prev.interval.getMaximumIndex() - 1;
                            distance2 = newWeight2.interval.getMaximumIndex() - prev.interval.getMinimumIndex() - 1;
                        }
                        if(distance1 < annotatorsInOrder.get(index).minLength) {
                            return Selection.NO_ANNOTATORS_FOUND;
                        }
                        if(distance2 >
                             annotatorsInOrder.get(index - 1).maxLength +
                             annotatorsInOrder.get(index).maxLength +
                             annotatorsInOrder.get(index + 1).maxLength +
                             getCodonLength(index, false, _lengthBonus)* 2 +
                             getCodonLength(index + 1, false, _lengthBonus)* 2) {
                            //the neighbours of the skipped interval are too far apart
                            return Selection.NO_ANNOTATORS_FOUND;
                        }
                    }
                }
                // Skips count only after something has been selected, and join the total only when
                // a later candidate is selected, so leading and trailing gaps cost nothing here.
                if(lastIntervalIndexContributingToWeight >= 0) {
                    prevIntervalsSkipped++;
                }
                prev = newWeight;
                continue;
            }
            lastIntervalIndexContributingToWeight = index;

            totalIntervalsSkipped += prevIntervalsSkipped;
            prevIntervalsSkipped = 0;
            countFound++;

            boolean isTruncated = newWeight.interval.isTruncatedAtStartIndex() || newWeight.interval.isTruncatedAtFinishIndex();
            // A truncated start anywhere but the first selected candidate, or a truncated end
            // anywhere but the last, is a forced transition and rules out the compatibility bonus.
            boolean hasForcedTransition =
                    !(index == firstSuccessfulLinkIndex || !newWeight.interval.isTruncatedAtStartIndex()) ||
                    !(index == lastSuccessfulLinkIndex || !newWeight.interval.isTruncatedAtFinishIndex());
            // numOfEncodedParts counts complete candidates and truncated ones with 0 or 1
            // substitutions on some side.
            if(!isTruncated) {
                numOfEncodedParts++;
            }else  {
                if(newWeight.startMutations == 0 || newWeight.startMutations == 1 || newWeight.endMutations == 0 || newWeight.endMutations == 1) {
                    numOfEncodedParts++;
                }
            }
            if(hasForcedTransition) {
                atLeastOneCompatible = false;
            }else if(!isTruncated && newWeight.interval.getLength() % 3 == 0) {
                toBeIgnored++;
            }
            weight += newWeight.weight;
            if (isFrameLoggingEnabled()) {
                println("add " + newWeight.weight + " at " + index);
            }
            if(prev != null) {
                if (newWeight.reverse != prev.reverse) {
                    return Selection.NO_ANNOTATORS_FOUND;
                }
                int distance1;
                int distance2;
                boolean hasForcedTransition1 = false;

                // distance1 is the gap between the two, distance2 the span from the previous
                // candidate's near end to the new one's far end less 1: left to right, previous
                // 1..30 and new 40..70 give 9 and 68.
                if(newWeight.reverse) {
                    distance1 = prev.interval.getMinimumIndex() - newWeight.interval.getMaximumIndex() - 1;
                    distance2 = prev.interval.getMaximumIndex() - newWeight.interval.getMinimumIndex() - 1;
                    hasForcedTransition1 = prev.interval.isTruncatedAtMinimumIndex() || newWeight.interval.isTruncatedAtMaximumIndex();
                }else { //left to right
                    distance1 = newWeight.interval.getMinimumIndex() - prev.interval.getMaximumIndex() - 1;
                    distance2 = newWeight.interval.getMaximumIndex() - prev.interval.getMinimumIndex() - 1;
                    hasForcedTransition1 = prev.interval.isTruncatedAtMaximumIndex() || newWeight.interval.isTruncatedAtMinimumIndex();
                }

                if(distance1 < getMinMotifLength(index, annotatorsInOrder.get(index).chain.isHeavy())) {
                    //too close together
                    return Selection.NO_ANNOTATORS_FOUND;
                }

                if(distance2 > annotatorsInOrder.get(index - 1).maxLength + annotatorsInOrder.get(index).maxLength + getCodonLength(index, false, _lengthBonus) * 2) {
                    return Selection.NO_ANNOTATORS_FOUND; //can't be too far apart
                }

                int maxLength = getCodonLength(index, false, _lengthBonus);
                int minLength = getCodonLength(index, true, _lengthBonus);
                double gapWeight = 1;

                double extraScore = 0;
                // An unforced gap that is not a whole number of codons breaks the reading frame
                // between the two and rules out the bonus.
                if(!hasForcedTransition1 && distance1 % 3 == 0) {
                    toBeIgnored++;
                }
                if(!hasForcedTransition1 && distance1 % 3 != 0) {
                    atLeastOneCompatible = false;
                }
                // Frame-shift credit is shared across a candidate's links: one in the first or
                // last queue has a single link and gives its full credit, an interior one gives
                // half to each side.
                if(!hasForcedTransition1) {
                	boolean isIInterval = index == 1;
	                boolean isLastInterval = index == incomingEntries.length - 1;
	                extraScore += prev.frameShiftPenalty / (isIInterval ? 1 : 2);
                    extraScore += newWeight.frameShiftPenalty / (isLastInterval ? 1 : 2);
                }

                double DEFAULT_WEIGHT_BASE = 1/2.0;
                // gapWeight is 1 inside minLength..maxLength and falls linearly outside; a forced
                // transition gets 0.5. At index 2 with no bonus, a gap of 6 gives 1 - 3/9 = 0.667,
                // adding about 6667, and a gap of 45 gives 1 - 15/30 = 0.5.
                if(hasForcedTransition1) {
                    gapWeight = DEFAULT_WEIGHT_BASE;
                }else {
                    if(distance1 < minLength) {
                        gapWeight = 1 - (minLength - (double)distance1)/ (double)minLength;
                    }else if(distance1 > maxLength) {
                        gapWeight = 1 - (distance1 - (double)maxLength)/(double)maxLength;
                    }
                }
                double fullWeight = 10000.0;
                weight += fullWeight * gapWeight + extraScore;
                if(isFrameLoggingEnabled()) {
                    println("after " + index + " weightFraction=" + gapWeight + " fullWeight=" + fullWeight + " extraScore=" + extraScore);
                }

            }else{
                // A chain starting after the first annotator pays 0.45 of its first candidate's
                // weight.
                if (index > 0) {
                    weight -= newWeight.weight * 0.45;
                }
            }
            if(isFrameLoggingEnabled()) {
                println("after " + index + " totalWeight=" + weight);
            }
            prev = newWeight;
        }
        // A chain with no inner truncation and only whole-codon unforced gaps earns 10000 more.
        if(atLeastOneCompatible) {
            weight += 10_000;
        }
        // One interior skip halves the total, two or more quarter it.
        if(totalIntervalsSkipped > 1) {
            weight /= 4;
        }else if(totalIntervalsSkipped > 0) {
            weight /= 2;
        }

        if (isDifferenceLoggingEnabled() || disableIndels) {
            StringBuilder selectionStrB = new StringBuilder();
            selectionStrB.append(weight);
            for (CandidateQueue entries : incomingEntries) {
                if (entries != null) {
                    selectionStrB.append(" :: ").append(entries.top());
                }
            }
            println("for " + selectionStrB.toString() + " intervalsSkipped=" + totalIntervalsSkipped);
        }
        // Only an arrangement with nothing selected ends here, since countFound below 1 leaves
        // numOfEncodedParts at 0.
        if(numOfEncodedParts <= 1 && countFound < 1) {
            return Selection.NO_ANNOTATORS_FOUND;
        }
        return new Selection(incomingEntries, weight);
    }

    /**
     * Accepts the current arrangement when any selected candidate is frame-consistent by itself,
     * or any two consecutive ones are, without the 1 and 1 allowance; failing that, at least two
     * such checks must pass with it. An empty queue resets last, so only neighbours in queue order
     * are compared.
     */
    private static boolean isAcceptable(CandidateQueue[] intervals, int _modifiedLength, boolean _hasDSegment) {
        Candidate last = null;
        int countCompatible = 0;

        // With _hasDSegment set and only the fourth of four annotators selected, that candidate
        // decides alone: accepted with at most 2 substitutions on each side, an inferred or
        // missing side counting as 10, or with a clean start and an end motif score of at least
        // 0.4, or one start substitution and at least 0.6.
        if(_hasDSegment && intervals.length == 4 && intervals[0].top() == null && intervals[1].top() == null && intervals[2].top() == null && intervals[3].top() != null) {
            Candidate lastIntervals = intervals[3].top();
            if(lastIntervals.startMutationCount() <= 2 && lastIntervals.endMutationCount() <= 2) {
                return true;
            }
            if(lastIntervals.startMutationCount() == 0 && lastIntervals.endScore >= 0.4 || lastIntervals.startMutationCount() == 1 && lastIntervals.endScore >= 0.6) {
                return true;
            }
        }

        for (CandidateQueue entries : intervals) {
            Candidate interval = entries.top();
            if(interval != null && interval.isCompatibleWithin(false)) {
                return true;
            }
            if (last != null && interval != null && last.isCompatibleWith(interval, false, _modifiedLength)) {
                return true;
            }
            if(interval != null && interval.isCompatibleWithin(true)) {
                countCompatible++;
            }
            if (last != null && interval != null && last.isCompatibleWith(interval, true, _modifiedLength)) {
                countCompatible++;
            }
            last = interval;
        }

        return countCompatible >= 2;
    }

    /**
     * Slides a window of _motifLengthInAmino residues over one translated frame and records each
     * position whose projection has weight in any group. Start positions run from -(length - 3) to
     * the sequence length plus length - 3, padded with X, so an 8-residue motif starts at -5. Hits
     * at one nucleotide offset merge: frequencies add and the smaller substitution count is kept.
     */
    private static void scanMotifs(Map<Integer, MotifHit> hits, String currentIQSequence, List<SubsetScores> groups, int _motifLengthInAmino, int codonOffsetIqSequence, int _modifiedLength, boolean positionsAtForwardMotifStart, boolean _logHits) {
        int radius = (_motifLengthInAmino - 3);
        for (int x0 = -radius; x0 < currentIQSequence.length() + 1 + radius; x0++) {
            String motif = safeSubstring(currentIQSequence, x0, x0 + _motifLengthInAmino);
            if(_logHits && x0 == 26) {
                println("consider " + motif + " at " + x0);
            }
            for (SubsetScores group : groups) {
                int key = group.encodeKey(motif);
                double weight = group.weightOf(key);
                if(weight > 0) {
                    int differences = group.positionOf(key);
                    int candidateHitMudOffset = x0 * 3 + codonOffsetIqSequence;
                    // End hits before offset 0 and start hits past the sequence end cannot mark a
                    // region on it and are dropped.
                    if (candidateHitMudOffset < 0 && !positionsAtForwardMotifStart) {
                        continue;
                    }
                    if (candidateHitMudOffset > _modifiedLength && positionsAtForwardMotifStart) {
                        continue;
                    }
                    MotifHit hit1 = hits.get(candidateHitMudOffset);
                    if (hit1 != null) {
                        hit1.frequency += weight;
                        hit1.differences = Math.min(hit1.differences, differences);
                    } else {
                        hits.put(candidateHitMudOffset, new MotifHit(weight, differences));
                    }
                }
            }
        }
    }


    /**
     * A column and its conservation score, ranked by ColumnStatistics when choosing key columns.
     */
    private static class ColumnSimilarity {
        int column;

        public ColumnSimilarity(int column, double columnSimilarity) {
            this.column = column;
            this.similarity = columnSimilarity;
        }

        double similarity;

        /**
         * Tie-break rank: for start motifs, columns from startIndex on count up from 0 and earlier
         * ones rank after them at 100 plus their distance; for end motifs the same, counted back
         * from length - deltaLengthMax - 1. With startIndex 2, column 2 ranks 0, column 5 ranks 3
         * and column 1 ranks 101.
         */
        public int distanceFromCenter(boolean forwardStrand, int startIndex, int length, int deltaLengthMax) {
            if(forwardStrand) {
                if(column < startIndex) {
                    return 100 + (startIndex - column);
                }
                return column - startIndex;
            }

            int endIndex = length - deltaLengthMax - 1;
            if(column > endIndex) {
                return 100 + (column - endIndex);
            }
            return endIndex - column;
        }
    }

    /**
     * Per-column amino acid frequencies of the sequences found at a motif position.
     */
    private static class ColumnStatistics {
        /**
         * Summed score per distinct window collected by addSequence; its keys feed the column
         * statistics and every SubsetScores.
         */
        WeightedCounter<String> sequenceWeights = new WeightedCounter<String>();
        private int columnCount;
        private boolean forwardStrand;
        /**
         * These two are the startIndex and deltaLengthMax handed to
         * ColumnSimilarity.distanceFromCenter.
         */
        private int insertIndexOfDistanceCalculation;
        private int index3;

        public ColumnStatistics(int columnCount, boolean forwardStrand, int insertIndexOfDistanceCalculation, int index3) {
            this.columnCount = columnCount;
            this.forwardStrand = forwardStrand;
            this.insertIndexOfDistanceCalculation = insertIndexOfDistanceCalculation;
            this.index3 = index3;
        }

        /**
         *
         * @param sequence the subsequence occurring at *candidate* motifs
         * @param score
         */
        public void addSequence(String sequence, double score) {
            if (sequence.contains("*")) {
            }
            sequenceWeights.add(sequence, score);
        }

        /**
         * Filled by buildColumnSets and read by averageWeight, which needs them built first: per
         * column the distinct upper-cased symbols, their capped frequencies, how many there are,
         * and whether the column belongs to the first group.
         */
        char[][] columnSymbols;
        double[][] columnFrequencies;
        int[] columnSymbolCounts;
        boolean[] usedColumns;

        private List<SubsetScores> buildColumnSets(boolean logging) {
            // The first key's length is taken as the column count; buildMotifs rejects motifs
            // without windows before this runs.
            int totalColumns = sequenceWeights.keys().iterator().next().length();
            columnSymbols = new char[totalColumns][];
            columnFrequencies = new double[totalColumns][];
            columnSymbolCounts = new int[totalColumns];
            usedColumns = new boolean[totalColumns];

            List<ColumnSimilarity> columnSimilarities = new ArrayList<ColumnSimilarity>();

            for(int k = 0; k < totalColumns; k++) {
                char[] counts = new char[30]; //starting length
                int[] weightsOfSymbols = new int[counts.length];
                int totalSymbols = 0;
                int totalWeight = 0;

                for (String sequence : sequenceWeights.keys()) {
                    char c = Character.toUpperCase(sequence.charAt(k));

                    // Weights are cast to int, so a window scored below 1 adds nothing to the
                    // column counts.
                    int weight = (int)sequenceWeights.get(sequence);
                    totalWeight += weight;

                    int index = -1;
                    for(int i=0;i<totalSymbols;i++) {
                        if(counts[i] == c) {
                            index = i;
                            break;
                        }
                    }
                    if(index == -1) {
                        index = totalSymbols;
                        counts[totalSymbols++] = c;
                    }
                    weightsOfSymbols[index] += weight;
                }

                this.columnSymbols[k] = counts;
                columnFrequencies[k] = new double[totalSymbols];
                int indexGreatest = -1;

                for(int i=0;i<totalSymbols;i++) {
                    // Frequency is the symbol's share of the column weight times 5, capped at 1: a
                    // symbol with a fifth of the weight scores fully, one with 10 of 100 scores
                    // 0.5.
                    double frequency = (double)weightsOfSymbols[i] / totalWeight * 5.0;
                    if(frequency > BASE_SCORE / BASE_SCORE_LIMIT) {
                        frequency = BASE_SCORE / BASE_SCORE_LIMIT;
                    }
                    columnFrequencies[k][i] = frequency;
                    if(indexGreatest == -1 || weightsOfSymbols[i] > weightsOfSymbols[indexGreatest]) {
                        indexGreatest = i;
                    }
                }
                columnSymbolCounts[k] = totalSymbols;

                double columnSimilarity = SequenceAlignmentStatistics.getSimilarity(counts, weightsOfSymbols, SequenceType.AMINO_ACID);
                // A column that is X in every window gets similarity -1, ranking it after any
                // column scoring higher.
                if(totalSymbols == 1 && counts[0] == UNKNOWN_AMINO_ACID) {
                    columnSimilarity = -1.0;
                }
                columnSimilarities.add(new ColumnSimilarity(k, columnSimilarity));

                if (logging) {
                    println("For column " + k + " similarity=" + format("%1.3f", columnSimilarity) + " " + counts[indexGreatest] + "(" + weightsOfSymbols[indexGreatest] + ")" + format(" (%1.2f%%)", columnFrequencies[k][indexGreatest] * 100));
                }
            }

            //most similar columns first, ties broken by distance from the motif position
            columnSimilarities.sort(new Comparator<ColumnSimilarity>() {
                @Override
                public int compare(ColumnSimilarity o1, ColumnSimilarity o2) {
                    // signum turns any difference into -1, 0 or 1, so small gaps in similarity are
                    // not lost in the int cast.
                    int ret = (int)Math.signum(o2.similarity - o1.similarity);
                    if(ret == 0) {
                        ret = o1.distanceFromCenter(forwardStrand, insertIndexOfDistanceCalculation, totalColumns, index3) - o2.distanceFromCenter(forwardStrand, insertIndexOfDistanceCalculation, totalColumns, index3);
                    }
                    return ret;
                }
            });


            List<SubsetScores> groups = new ArrayList<SubsetScores>();
            // The first group uses the columnCount top-ranked columns. If more exist, a second
            // group swaps its last column for the next-ranked one: with ranking 3, 4, 2, 5, 6, 1
            // the groups use {3, 4, 2, 5, 6} and {3, 4, 2, 5, 1}. Only the first group's columns
            // are marked used, so averageWeight ignores the swapped-in one; the array is edited
            // after the first SubsetScores has copied it.
            int[] set = new int[columnCount];
            for (int i = 0; i < set.length; i++) {
                set[i] = columnSimilarities.get(i).column;
                usedColumns[columnSimilarities.get(i).column] = true;
            }
            if (logging) {
                println("Use columns " + Arrays.toString(set));
            }
            groups.add(new SubsetScores(sequenceWeights, set));

            if(columnSimilarities.size() > set.length) {
                set[set.length - 1] = columnSimilarities.get(set.length).column;
                if (logging) {
                    println("Use columns 2 " + Arrays.toString(set));
                }
                groups.add(new SubsetScores(sequenceWeights, set));
            }

            return groups;
        }

        /**
         * Mean over used columns of the frequency of the window's character in that column, 0 for
         * a character never seen there, so the result lies in 0..1. Over 5 used columns with
         * frequencies 1, 1, 0.5, 1 and 0 it is 3.5 / 5 = 0.7.
         */
        public double averageWeight(String augmentedSequence) {
            double ret = 0;
            int base = 0;
            for(int i=0;i<augmentedSequence.length();i++) {
                if(!usedColumns[i]) {
                    continue;
                }
                ++base;
                char c = augmentedSequence.charAt(i);
                for (int j = 0; j < columnSymbolCounts[i]; j++) {
                    if(columnSymbols[i][j] == c) {
                        ret += columnFrequencies[i][j];
                        break;
                    }
                }
            }
            return ret / base;
        }

        public List<SubsetScores> getColumnSets(boolean logging) {
            return buildColumnSets(logging);
        }
    }

    /**
     * Evidence at one nucleotide offset: the summed scaled weights of every matching window and
     * the fewest substitutions among them.
     */
    private static class MotifHit {
        double frequency;
        int differences;

        public MotifHit(double iqForwardFrequency, int forwardDifferences) {
            this.frequency = iqForwardFrequency;
            this.differences = forwardDifferences;
        }
    };
    /**
     * Qualifier names written on existing annotations by addCandidates and annotateMotifScores.
     */
    public static final String START_MOTIF_DIFFERENCES = "Start Motif Differences";
    static final String START_MOTIF_FREQUENCY = "Start Motif Frequency";
    public static final String END_MOTIF_DIFFERENCES = "End Motif Differences";
    static final String END_MOTIF_FREQUENCY = "End Motif Frequency";
    public static final String START_MOTIF_SCORE = "Start Motif Score";
    public static final String END_MOTIF_SCORE = "End Motif Score";

    /**
     * Candidates sorted by ascending weight; the cursor counts back from the heaviest one, -1 meaning none.
     */
    static class CandidateQueue {
        /**
         * Sorted by ascending weight in 0..size-1.
         */
        private Candidate[] entries;
        /**
         * findBestIntervals sets size to 0 to hide every entry from top() and later restores it
         * without touching the array.
         */
        private int size = 0;
        /**
         * Counts back from the heaviest entry; it must stay below size, with -1 meaning no
         * selection.
         */
        private int cursor = 0;

        public CandidateQueue(int maxEntries) {
            this.entries = new Candidate[maxEntries];
        }

        /**
         * Inserts before the first heavier entry, so equal weights go after existing ones. When
         * full, the lightest entry is dropped and the lighter part shifts down, and a candidate
         * lighter than all is discarded: capacity 3 holding 1, 4, 7 plus 5 gives 4, 5, 7. The
         * final scan throws if the order breaks or one candidate sits twice in a row.
         */
        public void insert(Candidate newWeight) {
            for (int i = 0; i <= size;i++) {
                if (i == size || newWeight.weight < entries[i].weight) {
                    if (size == entries.length) {
                        for (int j = 0; j < i - 1; j++) {
                            entries[j] = entries[j + 1];
                        }
                        if (i > 0) {
                            entries[i - 1] = newWeight;
                        }
                    } else {
                        for (int j = size; j > i; j--) {
                            entries[j] = entries[j - 1];
                        }
                        entries[i] = newWeight;
                        size++;
                    }
                    for (int j = 0; j < size - 1; j++) {
                        if(entries[j].weight > entries[j+1].weight || entries[j] == entries[j+1]) {
                            throw new IllegalStateException();
                        }
                    }
                    break;
                }
            }
        }

        /**
         * cursor 0 is the heaviest entry and 1 the next; -1 or an empty queue gives null.
         */
        public Candidate top() {
            if(size == 0 || cursor == -1) {
                return null;
            }
            return entries[(size-1) - cursor];
        }

        /**
         * Offsets every stored candidate through offsetBy, selected or not.
         */
        public void shiftAll(int leftOffset) {
            for (Candidate entry : entries) {
                if(entry != null) {
                    entry.interval = entry.interval.offsetBy(leftOffset);
                }
            }
        }

        @Override
        public String toString() {
            return  "{" +
                    + cursor + "/" + size + ": "  + (size > 0 && cursor >= 0 ? entries[(size-1) - cursor] : "null") +
                    '}';
        }
    }

}
