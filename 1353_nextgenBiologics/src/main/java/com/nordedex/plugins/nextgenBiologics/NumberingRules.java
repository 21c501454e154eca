/*
 * Assigns position names from fixed numbering tables (Kabat, Chothia, Martin, AHo) to the
 * framework intervals of a chain and to the CDR gaps between them. A static map built once holds
 * one NumberingScheme per style and chain type; numberSequence looks one up, and its annotate
 * walks the four framework intervals in order, numbering each with a Region and the gap before it
 * with the matching CDR Region. A Region maps the codons of an interval onto its number range,
 * giving lettered names to surplus codons at its insertion point and skipping numbers at its
 * deletion point. A composite Region first splits its interval at a hydrophobic codon and lets its
 * two child Regions number the halves.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.utilities.CodonTranslator;
import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NumberingRules {

    /**
     * Either a leaf with its own number range and insertion points, or a composite whose two
     * children share a boundary number; fields a kind does not use are set to -1 or null.
     */
    private static class Region {
        private final String name;
        private final int firstNumber;
        private final int lastNumber;
        /**
         * Number after which surplus codons get lettered names such as 6A, 6B; -1 means surplus
         * codons have no place.
         */
        private final int insertionsStart;
        /**
         * Number at which a run of skipped numbers ends when codons are missing; -1 means missing
         * codons have no place.
         */
        private final int insertionsEnd;
        private final Map<Integer, String[]> namesByLength = new HashMap<>();
        private final int parentNumber;
        /**
         * For a composite, how many codons at each end of the interval findInsertionIndex ignores
         * when looking for the split point.
         */
        private final int indexOffset;
        private final Region leftChild;
        private final Region rightChild;
        /**
         * With shift enabled, the run of skipped numbers is centred on insertionsEnd instead of
         * ending there; shiftOnEven moves an even-length run one number later.
         */
        private boolean shiftEnabled = false;
        private boolean shiftOnEven = false;
        private List<Integer> skipPositions = Collections.emptyList();

        /**
         * @param firstNumber The number of the first position (before insertions)
         * @param lastNumber The number of the last position (before insertions)
         * @param insertions The start and end positions for insertions, if they are continuous.
         */
        public Region(String name, int firstNumber, int lastNumber, int insertions) {
            this(name, firstNumber, lastNumber, insertions, insertions);
        }

        /**
         * @param firstNumber The number of the first position (before insertions)
         * @param lastNumber The number of the last position (before insertions)
         * @param insertionsStart The start of the insertions range
         * @param insertionsEnd The end of the insertions range
         */
        public Region(String name, int firstNumber, int lastNumber, int insertionsStart, int insertionsEnd) {
            this.name = name;
            this.firstNumber = firstNumber;
            this.lastNumber = lastNumber;
            this.insertionsStart = insertionsStart;
            this.insertionsEnd = insertionsEnd;

            this.parentNumber = -1;
            this.indexOffset = -1;
            leftChild = null;
            rightChild = null;
        }

        public Region(String name, Region leftChild, Region rightChild, int indexOffset) {
            this.name = name;
            // Children must meet on one number, e.g. CDR1a 24..31 and CDR1b 31..42 share 31, so
            // the codon chosen as the split is named by both.
            if(leftChild.lastNumber != rightChild.firstNumber) {
                throw new IllegalArgumentException();
            }
            this.parentNumber = leftChild.lastNumber;
            this.indexOffset = indexOffset;
            this.firstNumber = leftChild.firstNumber;
            this.leftChild = leftChild;
            this.rightChild = rightChild;
            this.lastNumber = rightChild.lastNumber;

            // A composite has no insertion points, so if the split fails and the codon count
            // differs from the range, only its end codons get names.
            insertionsStart = -1;
            insertionsEnd = -1;
        }


        /**
         * Skip the specified positions in the count of numbering
         */
        public Region skipPositions(int... positions) {
            // Replaces any earlier list; listed numbers are passed over while counting and also
            // shrink the range that codons must fill.
            this.skipPositions = new ArrayList<>(positions.length);
            for (int p : positions) {
                skipPositions.add(p);
            }
            return this;
        }

        /**
         * Sets the names to use when the region has exactly as many positions as names given.
         */
        public Region addNamesForLength(String... names) {
            // Keyed by the number of codons, so a later call for the same count replaces the
            // earlier names.
            namesByLength.put(names.length, names);
            return this;
        }

        /**
         * Adds a series of numbers as names for a region of that many positions.
         */
        public Region addNumberedNames(int... numbers) {
            return addNamesForLength(toStrings(numbers));
        }

        private static String[] toStrings(int[] numbers) {
            final String[] names = new String[numbers.length];
            for(int i = 0; i < numbers.length; i++) {
                names[i] = "" + numbers[i];
            }
            return names;
        }

        private static SequenceAnnotationInterval toInterval(int number, boolean protein, final int offset, final List<Integer> indelLocations) {
            // Codon index to bases: e.g. codon 5 with offset 0 starts at 13; with indels at 4 and
            // 20, the one at 4 lies at or before 13 and moves the start to 14, giving 14..16.
            int start = protein ? number : (number - 1) * 3 + 1 + offset;
            if(!protein) {
                int k = 0;
                // The scan stops at the first location past start, so every earlier indel is
                // counted only when the list is in ascending order.
                while(k < indelLocations.size() && indelLocations.get(k) - 1 < start) {
                    start++;
                    k++;
                }
            }
            return new SequenceAnnotationInterval(start, start + (protein ? 0 : 2), SequenceAnnotationInterval.Direction.none);
        }

        private static final String HYDROPHOBIC_AAS = "YWFLIVMP";
        private static boolean isHydrophobic(char aa) {
            return HYDROPHOBIC_AAS.indexOf(Character.toUpperCase(aa)) >= 0;
        }

        private int findInsertionIndex(SequenceAnnotationInterval originalInterval, SequenceAnnotationInterval alignedInterval, String codingSequence, boolean protein, int guard, GapFrameAnalyzer gaps, CodonTranslator translator) {
            // Offset of the centre codon, e.g. 11 codons give 5 and 10 codons give 4, the left of
            // the two middle ones.
            int insertionCenterOffset = (alignedInterval.getLength() - 1) / 2;
            if(protein) {
                // Skips guard positions at each end, e.g. aligned 10..20 with guard 4 scans
                // 14..16; a hit is converted to the base start (p-1)*3+1.
                for(int p = alignedInterval.getMinimumIndex() + guard; p <= alignedInterval.getMaximumIndex() - guard; p++) {
                    final char aa = codingSequence.charAt(p - 1);
                    if(isHydrophobic(aa)) {
                        return (p -1) * 3 + 1;
                    }
                }
                // With no hydrophobic residue the centre is used, e.g. 10..20 gives (10 + 5 - 1) *
                // 3 + 1 = 43.
                return (alignedInterval.getMinimumIndex() + insertionCenterOffset - 1) * 3 + 1;
            }

            final List<Integer> indelLocations = gaps.findShiftPositions(originalInterval);
            int i = originalInterval.getMinimumIndex();
            int fallbackLocation = -1;
            int n = 0;
            // guard is in codons; limit is the same distance in bases.
            int limit = guard * 3;
            while(i < originalInterval.getMaximumIndex() - limit) {
                StringBuilder codon = new StringBuilder();
                int minPos = -1;
                while(codon.length() < 3) {
                    // Indel bases are passed over, so each codon is built from the next three
                    // non-indel bases and minPos is its first base.
                    while(indelLocations.contains(i)) {
                        i++;
                    }
                    if(minPos == -1) {
                        minPos = i;
                    }
                    codon.append(codingSequence.charAt(i - 1));
                    i++;

                }
                n++;
                final int insertionCenterNumber = insertionCenterOffset + 1;
                // The centre codon is kept as the fallback even when it lies inside the guard
                // zone.
                if(n == insertionCenterNumber) {
                    fallbackLocation = minPos;
                }
                // i is now one past the codon's last base, so this drops codons that begin within
                // limit bases of the start or end within limit bases of the end; they still count
                // toward n.
                if(minPos < originalInterval.getMinimumIndex() + limit || i > originalInterval.getMaximumIndex() - limit) {
                    // skip codons within the guard distance of either end
                    continue;
                }
                String aa = translator.translate(codon, null, false);
                if(isHydrophobic(aa.charAt(0))) {
                    return minPos;
                }
            }
            // -1 when the outer loop stops before reaching the centre codon; annotate then numbers
            // the composite as if it were a leaf.
            return fallbackLocation;
        }

        /**
         *
         * @param originalInterval Can be either a protein interval or a nucleotide interval.
         * @param schemeName The name of the numbering scheme.
         * @param protein
         * @param gapFrameAnalyzer Finds locations of insertions, deletions or stop codons; required for nucleotide sequences
         * @return
         */
        public List<SequenceAnnotation> annotate(SequenceAnnotationInterval originalInterval, String schemeName, boolean protein, GapFrameAnalyzer gapFrameAnalyzer, String sourceSequence, CodonTranslator translator, BiologicsChain chain) {
            // Nucleotide numbering needs the indel positions to map codon numbers back to bases.
            if(!protein && gapFrameAnalyzer == null) {
                throw new IllegalArgumentException("indelLocations must be provided on nucleotide sequences");
            }
            List<Integer> indelLocations = gapFrameAnalyzer != null ? gapFrameAnalyzer.findShiftPositions(originalInterval) : null;
            assert originalInterval.getDirection().isDirectedRight();
            // Codon coordinates round down, e.g. bases 32..61 give first codon 11 and 30 / 3 = 10
            // codons, 11..20.
            final int firstCodonIndex = (originalInterval.getMinimumIndex() - 1)/3 + 1;
            final int length = originalInterval.getLength()/3;
            // Get an interval in codon coordinates. The intervals we return must have correct nucleotide coordinates.
            final SequenceAnnotationInterval numberedInterval = new SequenceAnnotationInterval(firstCodonIndex, firstCodonIndex + length -1,
                    originalInterval.getDirection(), originalInterval.isTruncatedAtMinimumIndex(), originalInterval.isTruncatedAtMaximumIndex());
            boolean insertionInteliigenceFailure = false;
            if(parentNumber != -1 && leftChild != null && rightChild != null) {
                int insertionIndex = findInsertionIndex(originalInterval, numberedInterval, sourceSequence, protein, indexOffset, gapFrameAnalyzer, translator);
                if(insertionIndex >= 0) {
                    // The two intervals overlap on the chosen codon: it is the last codon of the
                    // left child and the first of the right, both named by the shared boundary
                    // number.
                    SequenceAnnotationInterval leftInterval = new SequenceAnnotationInterval(originalInterval.getMinimumIndex(), insertionIndex + 2, SequenceAnnotationInterval.Direction.leftToRight);
                    SequenceAnnotationInterval rightInterval = new SequenceAnnotationInterval(insertionIndex, originalInterval.getMaximumIndex(), SequenceAnnotationInterval.Direction.leftToRight);
                    // The LinkedHashSet keeps left-then-right order and drops right-child
                    // annotations equal to ones already collected, such as the shared boundary
                    // codon.
                    Set<SequenceAnnotation> left = new LinkedHashSet<>(leftChild.annotate(leftInterval, schemeName, protein, gapFrameAnalyzer, sourceSequence, translator, chain));
                    left.addAll(rightChild.annotate(rightInterval, schemeName, protein, gapFrameAnalyzer, sourceSequence, translator, chain));
                    return new ArrayList<>(left);
                } else {
                    insertionInteliigenceFailure = true;
                }
            }

            final List<SequenceAnnotation> annotations = new ArrayList<>();
            // Positive when there are more codons than numbers, negative when fewer; skipped
            // numbers are added back since they are never assigned, e.g. AHo heavy FR1 1..32
            // skipping 28 fits 31 codons with 0.
            int deletions = numberedInterval.getLength() - (lastNumber - firstNumber + 1) + skipPositions.size();
            int insertions = -deletions;

            int number = firstNumber;
            int insertStart = 0;

            boolean includeStart = !numberedInterval.isTruncatedAtMinimumIndex();
            boolean includeEnd = !numberedInterval.isTruncatedAtMaximumIndex();
            // When false, only the first and last codons are named, each only if its end is not
            // truncated; interior codons are skipped.
            boolean shortCircuit = !numberedInterval.isTruncatedAtMinimumIndex() && !numberedInterval.isTruncatedAtMaximumIndex() && !insertionInteliigenceFailure;
            if(!protein && originalInterval.getLength() % 3 != 0 && indelLocations.isEmpty()) {
                // Without indels, a nucleotide length that is not a multiple of 3 disables the short circuit.
                shortCircuit = false;
            }
            // Reading frame of the interval start, e.g. a start at base 32 gives 1, so codon 11
            // maps to bases 32..34.
            int rightShift = (protein ? 0 : ((originalInterval.getMinimumIndex() - 1)) % 3);
            if(shortCircuit) {
                // A name list registered for exactly this codon count names the codons directly,
                // e.g. Kabat light CDR3 with 3 codons gets 89, 90, 97.
                String[] names = namesByLength.get(numberedInterval.getLength());
                if(names != null) {
                    for(int i = numberedInterval.getMinimumIndex(); i <= numberedInterval.getMaximumIndex(); i++) {
                        annotations.add(AnnotationFactory.createAnnotation(names[i - numberedInterval.getMinimumIndex()], schemeName, toInterval(i, protein, rightShift , indelLocations), chain));
                    }
                    return annotations;
                }
            }
            // Without an insertion point there is nowhere to put surplus or missing codons, so
            // interior codons are left unnamed.
            if(insertions > 0 && insertionsEnd < 0) {
                shortCircuit = false;
            }
            if(deletions > 0 && insertionsStart < 0) {
                shortCircuit = false;
            }

            // First skipped number. Without shift the run ends at insertionsEnd, e.g. Kabat heavy
            // CDR2 50..65 (end 52) with 14 codons gives 52 - 2 + 1 = 51, skipping 51 and 52; with
            // shift, AHo heavy CDR1 33..42 (36) with 6 codons gives 36 - 2 = 34, skipping 34..37,
            // and an even run with shiftOnEven would start at 35.
            int deletionInsertPosition = shiftEnabled ? (insertionsEnd - insertions/2  + (shiftOnEven && insertions % 2 == 0 ? 1 : 0)) : (insertionsEnd - insertions + 1);
            for (int i = numberedInterval.getMinimumIndex(); i <= numberedInterval.getMaximumIndex(); i++) {
                while(skipPositions.contains(number)) {
                    number++;
                }
                // Reaching that number jumps past the run once, e.g. 51 becomes 53 and the codon
                // is named 53.
                if(insertions > 0 && number == deletionInsertPosition) {
                    number += insertions;
                    insertions = 0;
                }

                String numberString = "" + number;
                // Surplus codons repeat insertionsStart with letters, e.g. Kabat heavy FR1 1..30
                // with 32 codons names 1..6, 6A, 6B, 7..30; number is not advanced while
                // lettering.
                if (number > insertionsStart && insertStart < deletions) {                            // If we're in the insertion zone
                    numberString = insertionsStart + letterSuffix(insertStart);
                    insertStart++;
                } else {
                    number++;
                }

                // The first and last codons take firstNumber and lastNumber whatever the count
                // reached; a truncated end is left unnamed.
                if (i == numberedInterval.getMinimumIndex()) {
                    if (includeStart) {            // If this is the first amino acid, only include it if the sequence started before or at the start of the region
                        numberString = "" + firstNumber;
                    } else {
                        continue;
                    }
                } else if (i == numberedInterval.getMaximumIndex()) {
                    if (includeEnd) {            // If this is the last amino acid, only include it if the sequence ended after or at the end of the region
                        numberString = "" + lastNumber;
                        // Surplus codons at the final number are lettered on it, e.g. Kabat heavy
                        // FR4 103..113 with 13 codons ends 113, 113A, 113B.
                        if (insertionsStart == lastNumber && deletions > 0) {
                            numberString += letterSuffix(deletions - 1);
                        }
                        if (insertionsEnd == lastNumber && insertions > 0) {
                            // Missing codons at the end shorten the last name, e.g. the same FR4
                            // with 10 codons ends at 112.
                            numberString = "" + (lastNumber - insertions);
                        }
                    } else {
                        continue;
                    }
                } else if (!shortCircuit) {
                    continue;
                }
                if (!protein && i == numberedInterval.getMaximumIndex()) {
                    indelLocations = Collections.emptyList();
                    // The last codon is moved to end on the interval's last base, e.g. bases 1..31
                    // hold 10 codons and codon 10 becomes 29..31 instead of 28..30.
                    rightShift += (originalInterval.getLength() % 3);
                }
                annotations.add(AnnotationFactory.createAnnotation(numberString, schemeName, toInterval(i, protein, rightShift, indelLocations), chain));
            }
            return annotations;
        }

        public Region setShift(boolean shiftOnEven) {
            this.shiftEnabled = true;
            this.shiftOnEven = shiftOnEven;
            return this;
        }

    }

    /**
     * 0 to 25 give A to Z; larger values give Z plus the excess, e.g. 26 gives Z0 and 28 gives Z2.
     */
    private static String letterSuffix(int n) {
        if(n <= 25) {
            return "" + (char)((int)'A' + n);
        } else {
            return "Z" + (n - 26);
        }
    }


    /**
     * Holds the four framework Regions and three CDR Regions of one style and chain, plus the
     * params used to adjust the framework intervals.
     */
    private static class NumberingScheme {
        private final ChainAdjustments.NumberingParams numbering;
        String name;
        Region[] frameworkRegions;
        Region[] cdrRegions;

        public NumberingScheme(String name, ChainAdjustments.NumberingParams numbering, Region fr1, Region cdr1, Region fr2, Region cdr2, Region fr3, Region cdr3, Region fr4) {
            this.name = name;
            this.numbering = numbering;
            assert "FR1".equals(fr1.name);
            assert "FR2".equals(fr2.name);
            assert "FR3".equals(fr3.name);
            assert "FR4".equals(fr4.name);
            assert "CDR1".equals(cdr1.name);
            assert "CDR2".equals(cdr2.name);
            assert "CDR3".equals(cdr3.name);
            frameworkRegions = new Region[] {fr1, fr2, fr3, fr4};
            cdrRegions = new Region[] {cdr1, cdr2, cdr3};
        }

        public List<SequenceAnnotation> annotate(RegionIntervals imgtIntervals, ChainAdjustments.NumberingParams imgtNumberingParams, boolean protein,
                                                 GapFrameAnalyzer indelPositions, String alignedSequence, CodonTranslator translator, BiologicsChain chain) {
            List<SequenceAnnotation> annotations = new ArrayList<>();
            SequenceAnnotationInterval afterPreviousInterval = null;
            // The CDR between frameworks i-1 and i is numbered only when both are present and
            // neither is truncated on the facing side; the gap is the bases strictly between them.
            for(int i = 1; i <= 4; i++) {
                SequenceAnnotationInterval interval = AnnotationRegionAdjuster.adjustForFrame(imgtIntervals.getRegion(i), i, imgtNumberingParams, false);
                if(afterPreviousInterval != null && interval != null && (!afterPreviousInterval.isTruncatedAtMaximumIndex() && !interval.isTruncatedAtMinimumIndex())) {
                    // Fill in the gap between the intervals with the CDR
                    SequenceAnnotationInterval regionToNumber = new SequenceAnnotationInterval(afterPreviousInterval.getMaximumIndex() + 1, interval.getMinimumIndex() - 1);
                    // i = 2 picks CDR1 and i = 4 picks CDR3.
                    Region cdr = cdrRegions[i - 2];
                    // An empty or leftward gap gets no numbering.
                    if(cdr != null && regionToNumber.getLength() > 0 && !regionToNumber.getDirection().isDirectedLeft()) {
                        annotations.addAll(cdr.annotate(regionToNumber, name, protein, indelPositions, alignedSequence, translator, chain));
                    }
                }

                Region scheme = frameworkRegions[i - 1];
                if(scheme != null && interval != null) {
                    annotations.addAll(scheme.annotate(interval, name, protein, indelPositions, alignedSequence, translator, chain));
                }

                afterPreviousInterval = interval;
            }
            return annotations;
        }
    }

    private enum ChainType {
        Heavy,
        Kappa,
        Lambda;

    }


    private static NumberingScheme buildScheme(AnnotationStyle scheme, ChainType chainType) {
        // True only for Lambda chains; it picks different range ends and params in the light-chain
        // tables.
        final boolean kappaDataAvailable = chainType == ChainType.Lambda;
        final ChainAdjustments.NumberingParams heavyNumbering = new ChainAdjustments.NumberingParams(0,
                5, 2, -1, 8, 2, 0, 0);
        final ChainAdjustments.NumberingParams lightNumbering = new ChainAdjustments.NumberingParams(0,
                -3, 2, 0, 4, 0, 0, 0);

        if(scheme == AnnotationStyle.Kabat) {
            if(chainType == ChainType.Heavy) {
                return new NumberingScheme("Kabat",
                        heavyNumbering,
                        new Region("FR1", 1, 30, 6, 6),
                        new Region("CDR1", 31, 35, 35, 35),
                        new Region("FR2", 36, 49, -1, 40),
                        new Region("CDR2", 50, 65, 52),
                        new Region("FR3", 66, 94, 82),
                        new Region("CDR3", 95, 102, 100),
                        new Region("FR4", 103, 113, 113));
            } else {
                return new NumberingScheme("Kabat",
                        lightNumbering,
                        new Region("FR1", 1, 23, 10),
                        new Region("CDR1", 24, 34, 27, 28),

                        new Region("FR2", 35, 49, 39),
                        new Region("CDR2", 50, 56, 52),

                        new Region("FR3", 57, 88, 66, kappaDataAvailable ? 72 : 71),
                        new Region("CDR3", 89, 97, 95).addNumberedNames(89, 90, 97),
                        new Region("FR4", 98, kappaDataAvailable ? 106 : 107, 106));
            }
        }
        if(scheme == AnnotationStyle.AHo) {
            if(chainType == ChainType.Heavy) {
                return new NumberingScheme("AHo",
                        heavyNumbering,
                        new Region("FR1", 1, 32, 8).skipPositions(28),
                        new Region("CDR1", 33, 42, 36).setShift(false),
                        new Region("FR2", 43, 56, 48),
                        new Region("CDR2", 57, 76, 63).setShift(false),
                        new Region("FR3", 77, 108, 85, 86),
                        new Region("CDR3", 109, 138, 123).setShift(true),
                        new Region("FR4", 139, 149, 149));
            }
            // Light-chain AHo CDR1 is a composite of two ranges meeting at 31; 4 is the codon
            // guard used when choosing the split.
            Region CDR1a = new Region("CDR1a", 24, 31, 28).setShift(false);
            Region CDR1b = new Region("CDR1b", 31, 42, 36).setShift(false);
            return new NumberingScheme("AHo",
                    lightNumbering,
                    new Region("FR1", 1, 23, 8),
                    new Region("CDR1", CDR1a, CDR1b, 4),
                    new Region("FR2", 43, 57, 48),
                    new Region("CDR2", 58, 72, 63).setShift(false),
                    new Region("FR3", 73, 106, 85, 86),
                    new Region("CDR3", 107, 138, 123).setShift(true),
                    new Region("FR4", 139, 149, 149));
        }
        if(scheme == AnnotationStyle.Chothia || scheme == AnnotationStyle.Martin) {
            final boolean martin = scheme == AnnotationStyle.Martin;
            if(chainType == ChainType.Heavy) {
                return new NumberingScheme(scheme.toString(),
                        new ChainAdjustments.NumberingParams(0, 0, -1, 1, -1, 3, -1, 0),
                        new Region("FR1", 1, 25, martin ? 8 : 6, martin ? 8 : 6),
                        new Region("CDR1", 26, 32, 31),
                        new Region("FR2", 33, 51, -1, 42),
                        new Region("CDR2", 52, 56, 52),
                        new Region("FR3", 57, 95, martin ? 72 : 82),
                        new Region("CDR3", 96, 101, 100),
                        new Region("FR4", 102, 113, 113));
            } else {
                return new NumberingScheme(scheme.toString(),
                        new ChainAdjustments.NumberingParams(0, kappaDataAvailable ? -2 : -1, 0, 0, 0, 2, -1, 0),
                        new Region("FR1", 1, kappaDataAvailable ? 24 : 25, 6, 10),
                        new Region("CDR1", kappaDataAvailable ? 25 : 26, 32, 30, martin ? 30 : 31),
                        new Region("FR2", 33, 49, martin ? 40 : 39, martin ? 41 : 39),
                        new Region("CDR2", 50, 52, 52),
                        new Region("FR3", 53, 90, martin ? 68 : 66, 68),
                        new Region("CDR3", 91, 96, 95),
                        new Region("FR4", 97, (kappaDataAvailable && !martin) ? 106 : 107, 106));
            }
        }
        return null;
    }

    /**
     * Map key for the schemes table; equality and hash use both fields, so a key built fresh for
     * each lookup finds the stored entry.
     */
    private static class StyleKey {
        AnnotationStyle style;
        ChainType chainType;

        public StyleKey(AnnotationStyle style, ChainType chainType) {
            this.style = style;
            this.chainType = chainType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StyleKey styleKey = (StyleKey) o;
            return style == styleKey.style && chainType == styleKey.chainType;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(style, chainType);
        }
    }
    /**
     * Filled once at class load and only read afterwards.
     */
    private static final Map<StyleKey, NumberingScheme> schemes = new HashMap<>();

    static {
        // Twelve entries, one per style and chain type; buildScheme handles each of these four
        // styles, so no entry is null.
        for(AnnotationStyle style : List.of(AnnotationStyle.Kabat, AnnotationStyle.Chothia, AnnotationStyle.Martin, AnnotationStyle.AHo)) {
            for(ChainType chainType : List.of(ChainType.Heavy, ChainType.Kappa, ChainType.Lambda)) {
                schemes.put(new StyleKey(style, chainType), buildScheme(style, chainType));
            }
        }
    }


    /**
     * FromDatabase, Simple and IMGT use the default adjustments; any other style must be one of
     * the four in the schemes map, since the lookups are dereferenced directly.
     */
    public static ChainAdjustments getNumberingSet(AnnotationStyle key) {
        switch (key) {
            case FromDatabase:
            case Simple:
            case IMGT:
                return ChainAdjustments.DEFAULT_NUMBERING;
        }
        final ChainAdjustments.NumberingParams heavy = lookupScheme(key, BiologicsChain.Heavy, false).numbering;
        final ChainAdjustments.NumberingParams light = lookupScheme(key, BiologicsChain.Light, false).numbering;
        final ChainAdjustments.NumberingParams lambda = lookupScheme(key, BiologicsChain.Light, true).numbering;
        return new ChainAdjustments(heavy, light, lambda);
    }

    private static NumberingScheme lookupScheme(AnnotationStyle style, BiologicsChain chain, boolean isLambda) {
        // Heavy chains ignore isLambda; light chains use it to choose the Lambda or Kappa table.
        final ChainType chainType = chain.isHeavy() ? ChainType.Heavy : (isLambda ? ChainType.Lambda : ChainType.Kappa);
        final StyleKey key = new StyleKey(style, chainType);
        return schemes.get(key);
    }

    public static List<SequenceAnnotation> numberSequence(AnnotationStyle key, RegionIntervals imgtIntervals, BiologicsChain chain,
                                                          boolean isLambda, boolean protein, GapFrameAnalyzer indelPositions,
                                                          String alignedSequence, CodonTranslator translator) {
        final NumberingScheme scheme = lookupScheme(key, chain, isLambda);
        // Styles outside the four tabled ones have no map entry, so the result is an empty list.
        if(scheme == null) {
            return Collections.emptyList();
        }
        final ChainAdjustments.NumberingParams imgtNumbering = scheme.numbering;
        if(imgtNumbering == null) {
            return Collections.emptyList();
        }
        // The scheme's own params are passed as the adjustment params for the framework intervals.
        return scheme.annotate(imgtIntervals, imgtNumbering, protein, indelPositions, alignedSequence, translator, chain);
    }
}
