/*
 * Builds, rewrites and checks SequenceAnnotation objects for antibody chains. It covers guessed
 * region and gap annotations from motif candidates, translation qualifiers, truncation status,
 * chain tags, spans of the whole variable or constant region, linker and junction annotations, and
 * liability annotations. createCodonAnnotations drives the main path: it makes one region
 * annotation and an optional gap annotation per motif, flips everything to the reverse complement
 * if any annotation points left, runs the gene rules through addCdsRegions, then restyles, clips
 * and extends the list before tagging each annotation with its chain. addTranslation is the shared
 * step most builders call after they set or change an interval. Qualifiers such as codon_start,
 * Source-codon_start and .hidden_biologicsChain are the only state shared between methods.
 */
package com.nordedex.plugins.nextgenBiologics;

import com.nordedex.geneious.common.QualityUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.BooleanFlag;
import com.nordedex.utilities.CodonUsage;
import com.nordedex.utilities.Translator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Has only static methods and no fields, so every result comes back as a return value or as
 * changes made in place on the annotations and lists passed in.
 */
public class AntibodyAnnotations {

    /**
     * Either truncated edge gives Status "Truncated", and neither edge removes the Status
     * qualifier. Any Status value already on the annotation, whatever it says, is overwritten or
     * dropped here.
     */
    static void updateTruncationStatus(SequenceAnnotation result) {
        if (result.getInterval().isTruncatedAtMinimumIndex() || result.getInterval().isTruncatedAtMaximumIndex()) {
            result.setQualifier("Status", "Truncated");
        } else {
            result.removeQualifier("Status");
        }
    }

    /**
     * Adjusts start/end locations of a Sequence Annotation.
     *
     * @return A sequence annotation based on ms with the interval replaced and translation and truncation status updated.
     */
    static SequenceAnnotation adjustAnnotationToInterval(AnnotatorSettings s, CharSequence seq, SequenceAnnotation ms, SequenceAnnotationInterval i,
                                                         String d, boolean b2, boolean b3) {
        // i2 keeps the old interval of ms, so each edge of the new interval i can be compared with
        // it below. result is a new annotation made from ms that holds i as its only interval.
        SequenceAnnotationInterval i2 = ms.getInterval();
        SequenceAnnotation result = new SequenceAnnotation(ms);
        result.setIntervals(Collections.singletonList(i));
        updateTruncationStatus(result);

        // When b2 is set, an edge that moved or changed its truncation flag loses its motif
        // differences, frequency and score, because those described the old edge. A non-null d is
        // then added as that edge's location, so a caller passing null records no location.
        if (b2) {
            if (i.getMinimumIndex() != i2.getMinimumIndex() || i.isTruncatedAtMinimumIndex() != i2.isTruncatedAtMinimumIndex()) {
                result.removeQualifier("Start Motif Differences");
                result.removeQualifier("Start Motif Frequency");
                result.removeQualifier("Start Motif Score");
                if (d != null) {
                    result.addQualifier("Start Location", d);
                }
            }

            // Applies the same rule to the maximum edge. The two edges are checked separately, so
            // moving only the end keeps the start motif qualifiers.
            if (i.getMaximumIndex() != i2.getMaximumIndex() || i.isTruncatedAtMaximumIndex() != i2.isTruncatedAtMaximumIndex()) {
                result.removeQualifier("End Motif Differences");
                result.removeQualifier("End Motif Frequency");
                result.removeQualifier("End Motif Score");
                if (d != null) {
                    result.addQualifier("End Location", d);
                }
            }
        }

        // Only region and coding types are translated again. The offset of -1 lets addTranslation
        // choose the reading frame from the interval's truncation flags.
        String type = result.getType();
        if (type.equals("FR") || type.equals("CDR") || type.equals("CDS") ||
                type.equals("VDJ-REGION") || type.equals("VJ-REGION") ||
                type.equals("VDJC-REGION") || type.equals("VJC-REGION")) {
            addTranslation(s, seq, result, true, -1);
        }

        // Shifts each IMGT-relative position by how far its edge moved. Example: an old minimum of
        // 10, a new minimum of 7 and a stored start of 5 give 5 + (7 - 10) = 2. A missing
        // qualifier counts as 0, and a sum of 0 removes the qualifier.
        if (b3) {
            setQualifierIntValue(result, "Start Position Relative To IMGT",
                    getQualifierIntValue(ms, "Start Position Relative To IMGT") + (i.getMinimumIndex() - i2.getMinimumIndex()));
            setQualifierIntValue(result, "End Position Relative To IMGT",
                    getQualifierIntValue(ms, "End Position Relative To IMGT") + (i.getMaximumIndex() - i2.getMaximumIndex()));
        }
        return result;
    }

    /**
     * A missing qualifier reads as 0. Any other text must parse as an int, or Integer.parseInt
     * throws NumberFormatException.
     */
    private static int getQualifierIntValue(SequenceAnnotation ms, String qualifierName) {
        String value = ms.getQualifierValue(qualifierName);
        if (value.isEmpty()) {
            return 0;
        }
        return Integer.parseInt(value);
    }

    /**
     * Zero is stored by removing the qualifier, so 0 and absent mean the same to
     * getQualifierIntValue.
     */
    private static void setQualifierIntValue(SequenceAnnotation ms, String qualifierName, int i) {
        if (i == 0) {
            ms.removeQualifier(qualifierName);
        } else {
            ms.setQualifier(qualifierName, "" + i);
        }
    }

    /**
     * Replaces every translation qualifier on msa using s.secondaryFilter. An n2 of 0 or more is a
     * fixed number of bases to skip at the reading start of the interval, and a negative n2 lets
     * truncated ends be trimmed to whole codons. b2 allows codon usage to be counted.
     */
    static void addTranslation(AnnotatorSettings s, CharSequence seq, SequenceAnnotation msa, boolean b2, int n2) {
        // Every translation qualifier is cleared first. No stale translation survives, even when
        // the conditions below produce none.
        msa.removeQualifier("Split First Codon Translation");
        msa.removeQualifier("Partial Translation");
        msa.removeQualifier("translation");
        msa.removeQualifier("Ambiguous Partial Translation");
        msa.removeQualifier("Ambiguous Translation");

        // A saved Source-codon_start moves into codon_start and, if the translating branch is
        // entered, moves back later. If that branch is skipped, the value stays under codon_start
        // and Source-codon_start stays removed.
        String startString = msa.getQualifierValue("Source-codon_start");
        if (!startString.isEmpty()) {
            msa.setQualifier("codon_start", startString);
            msa.removeQualifier("Source-codon_start");
        }

        String result = null;
        int startIndex = -1;
        int finishIndex = -1;
        CodonUsage codonUsage = null;

        // With no translator, the "translation" stored below is the raw substring of seq for the
        // interval rather than a protein string.
        boolean noTranslation = s.secondaryFilter == null;

        SequenceAnnotationInterval interval = msa.getInterval();
        boolean x = interval.getLength() % 3 == 0;
        // The hidden translatable flag is set before any check, so it is present even when no
        // translation is produced.
        msa.setQualifier(".hidden_translatable", "true");
        // The outer check fails only for an interval with no truncation, a length that is not a
        // multiple of 3, no fixed offset, a translator present, and no Full Sequence annotation.
        // Example: an untruncated 10-base CDR on a translated run gets no translation.
        if (noTranslation || x || n2 >= 0 || interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex() || isFullSequence(msa)) {
            // Without a fixed offset, an interval truncated at both ends is not translated,
            // because neither end gives a frame.
            if (n2 >= 0 || !interval.isTruncatedAtMinimumIndex() || !interval.isTruncatedAtMaximumIndex()) {
                CharSequence rc = null;

                // A leftward interval is translated from the reverse complement of the whole
                // sequence, so its coordinates are mirrored where translate is called.
                if (interval.getDirection().isDirectedLeft()) {
                    rc = SequenceUtilities.reverseComplement(seq);
                } else {
                    rc = seq;
                }

                // Codon usage is collected only for short intervals, no longer than s.minLength
                // codons, and only when b2 allows it and a translator exists.
                if (b2 && !noTranslation && interval.getLength() <= s.minLength * 3) {
                    codonUsage = new CodonUsage();
                }

                finishIndex = interval.getMaximumIndex();
                startIndex = interval.getMinimumIndex();

                // partial follows the minimum and maximum truncation flags and picks the "Partial"
                // qualifier names below. The "..." markers use the start and finish flags instead.
                boolean partial = interval.isTruncatedAtMinimumIndex() || interval.isTruncatedAtMaximumIndex();

                // The fixed offset skips bases where reading begins: at the minimum for rightward
                // intervals and at the maximum for leftward ones. Example: n2 = 2 on rightward
                // 10..30 reads 12..30.
                if (n2 >= 0) {
                    if (interval.getDirection().isDirectedRight()) {
                        startIndex += n2;
                    } else {
                        finishIndex -= n2;
                    }
                } else if (!noTranslation) {
                    // Without an offset, truncated ends are trimmed until the length is a multiple
                    // of 3, first from the minimum side. The maximum side is trimmed only when the
                    // minimum is not truncated. Example: 5..21 (17 bases) truncated at the minimum
                    // becomes 7..21 (15 bases).
                    while (interval.isTruncatedAtMinimumIndex() && ((finishIndex - startIndex) + 1) % 3 != 0) {
                        startIndex++;
                    }
                    while (interval.isTruncatedAtMaximumIndex() && ((finishIndex - startIndex) + 1) % 3 != 0) {
                        finishIndex--;
                    }
                }

                // Coordinates are 1-based and inclusive, so the substring runs from startIndex - 1
                // up to finishIndex exclusive. An interval outside the sequence leaves result
                // null, and no translation is stored.
                if (noTranslation) {
                    if (startIndex >= 1 && finishIndex <= seq.length()) {
                        result = seq.subSequence(startIndex - 1, finishIndex).toString();
                    }
                } else if (interval.getDirection().isDirectedLeft()) {
                    // Mirrors 1-based positions into the reverse complement, where position p
                    // becomes length - p + 1. Example: length 100 and interval 11..40 give the
                    // 0-based range 60 to 90, which covers reverse-complement positions 61..90.
                    result = s.secondaryFilter.translate(rc, seq.length() - finishIndex, seq.length() - startIndex + 1, codonUsage, true);
                } else {
                    // A rightward interval maps straight to the 0-based range startIndex - 1 up to
                    // finishIndex exclusive.
                    result = s.secondaryFilter.translate(rc, startIndex - 1, finishIndex, codonUsage, true);
                }

                // Whatever codon_start holds now, either the value moved in above or one already
                // present, is kept as Source-codon_start. codon_start itself is removed, so only
                // the offset written below can remain under that name.
                String startString2 = msa.getQualifierValue("codon_start");
                if (!startString2.isEmpty()) {
                    msa.addQualifier("Source-codon_start", startString2);
                } else {
                    msa.removeQualifier("Source-codon_start");
                }
                msa.removeQualifier("codon_start");
                msa.removeQualifier(".hidden_codonUsage");

                if (result != null) {
                    String s2 = result;
                    // "..." marks a truncated start or finish in reading direction, so later steps
                    // can tell the translation does not begin or end the region.
                    if (interval.isTruncatedAtStartIndex()) {
                        s2 = "..." + s2;
                    }
                    if (interval.isTruncatedAtFinishIndex()) {
                        s2 += "...";
                    }

                    // The form with ambiguity removed is the main qualifier. The raw string is
                    // kept as an extra "Ambiguous" qualifier only when the two differ, ignoring
                    // case.
                    String translated = Translator.removeAmbiguity(s2);

                    msa.addQualifier(partial ? "Partial Translation" : "translation", translated);

                    if (!translated.equalsIgnoreCase(s2)) {
                        msa.addQualifier(partial ? "Ambiguous Partial Translation" : "Ambiguous Translation", s2);
                    }

                    // The offset is stored 1-based. Example: n2 = 2 writes codon_start "3".
                    if (n2 >= 0) {
                        msa.addQualifier("codon_start", "" + (n2 + 1));
                    }

                    // Codon usage is kept only for complete intervals, because a partial
                    // interval's counts would cover part of a region.
                    if (codonUsage != null && !partial) {
                        msa.addQualifier(".hidden_codonUsage", codonUsage.toString());
                    }

                    // With an offset of 1 or 2, the leading bases belong to a codon that starts
                    // before the interval. previous3 is the 0-based start of that codon in rc.
                    // Example: rightward minimum 10 and n2 = 1 give 9 + 1 - 3 = 7, which
                    // translates bases 8..10.
                    if (n2 >= 1) {
                        int previous3;
                        if (interval.getDirection().isDirectedLeft()) {
                            previous3 = seq.length() - interval.getMaximumIndex();
                        } else {
                            previous3 = interval.getMinimumIndex() - 1;
                        }
                        previous3 += n2 - 3;

                        // The split codon is translated only when it lies inside the sequence and
                        // the reading start is not truncated. An empty translation adds no
                        // qualifier.
                        if (previous3 >= 0 && !interval.isTruncatedAtStartIndex()) {
                            String rc2 = s.secondaryFilter.translate(rc, previous3, previous3 + 3, null, false);
                            if (!rc2.isEmpty()) {
                                msa.addQualifier("Split First Codon Translation", rc2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an annotation named td of type s3 on guessedInterval and adds motif statistics,
     * comparison status, style, translation and chain. b2 switches on comparison with
     * existingInterval, while b suppresses that comparison. An i2 or i3 of -1, or a negative
     * score, means the value is absent. Returns null when nothing was guessed, except in
     * comparison mode.
     */
    static SequenceAnnotation createGuessedAnnotation(AnnotatorSettings s, SequenceDocument doc, CharSequence seq, String td, String s3, SequenceAnnotationInterval existingInterval,
                                                      boolean b, SequenceAnnotationInterval guessedInterval, int i2, int i3, double d, double d2, double d3, double d4,
                                                      boolean b2, int n, AnnotationStyle style, BiologicsChain biologicsChain) {
        if (guessedInterval != null) {
            SequenceAnnotation result = new SequenceAnnotation(td, s3, new SequenceAnnotationInterval[]{guessedInterval});
            String s4 = "";
            if (b2) {
                s4 = td + "-Guess";
            }
            // The comparison runs only when a reference interval exists, differs from the guess,
            // and b is false. Equal intervals get no status at all.
            if (existingInterval != null && !existingInterval.equals(guessedInterval) && !b) {
                List<SequenceAnnotationInterval> alternatives = new ArrayList<SequenceAnnotationInterval>();

                // An FR4 reference whose length is not a multiple of 3 is cut back at its reading
                // end to whole codons. Two ends 3 and 4 bases further out are then also accepted.
                // Example: rightward 100..151 becomes 100..150, with alternatives 100..153 and
                // 100..154.
                if (td.equals("FR4")) {
                    if (existingInterval.getLength() % 3 != 0) {
                        if (existingInterval.getDirection().isDirectedRight()) {
                            existingInterval = new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - existingInterval.getLength() % 3, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex());
                            alternatives.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - existingInterval.getLength() % 3 + 3, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                            alternatives.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex(), existingInterval.getMaximumIndex() - existingInterval.getLength() % 3 + 4, existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                        } else {
                            // The leftward case mirrors the rightward one: the minimum moves up by
                            // the remainder, and the alternatives extend 3 and 4 bases below it.
                            existingInterval = new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + existingInterval.getLength() % 3, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex());
                            alternatives.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + existingInterval.getLength() % 3 - 3, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                            alternatives.add(new SequenceAnnotationInterval(existingInterval.getMinimumIndex() + existingInterval.getLength() % 3 - 4, existingInterval.getMaximumIndex(), existingInterval.getDirection(), existingInterval.isTruncatedAtMinimumIndex(), existingInterval.isTruncatedAtMaximumIndex()));
                        }
                    }
                }

                // After the FR4 trimming above, an FR4 reference is always a whole number of
                // codons, so "Original-Not-MultipleOf3" can only be set for other regions.
                if (existingInterval.getLength() % 3 != 0) {
                    result.addQualifier("Status", "Original-Not-MultipleOf3");
                } else if (existingInterval.equals(guessedInterval) || existingInterval.isTruncatedAtMinimumIndex() || existingInterval.isTruncatedAtMaximumIndex() || alternatives.contains(guessedInterval)) {
                    // nothing
                } else if (guessedInterval.isTruncatedAtMinimumIndex() || guessedInterval.isTruncatedAtMaximumIndex()) {
                    // A mismatch is labelled by whether the guess itself is truncated. Matches,
                    // truncated references and accepted FR4 alternatives leave no status.
                    result.addQualifier("Status", "Different-Truncated");
                    s4 += "-Different-Truncated";
                } else {
                    result.addQualifier("Status", "Different");
                    s4 += "-Different";
                }
            } else if (existingInterval == null && b2) {
                // In comparison mode, a guess with no reference is reported as "Novel".
                result.addQualifier("Status", "Novel");
                s4 += "-Novel";
            }

            if (b2) {
                // Holds the comparison outcome in one string, such as "CDR3-Guess-Different" or
                // "FR2-Guess-Novel". When nothing differs it stays "td-Guess".
                result.setQualifier("CompareWithExistingResults", s4);
            }

            // When start motif differences are given, a start score must also be given, or an
            // IllegalStateException is thrown. The frequency is written through
            // StringUtilities.formatDouble with 3 as its precision argument.
            if (i2 >= 0) {
                result.addQualifier("Start Motif Differences", "" + i2);
                result.addQualifier("Start Motif Frequency", StringUtilities.formatDouble(d, 3, false));
                if (d3 < 0) {
                    throw new IllegalStateException();
                }
            }

            // A non-negative start score is stored, except a score of exactly 0 on a guess
            // truncated at its start.
            if (d3 >= 0 && !(guessedInterval.isTruncatedAtStartIndex() && d3 <= 0)) {
                result.addQualifier("Start Motif Score", StringUtilities.formatDouble(d3, 3, false));
            }

            // Applies the same rules to the end motif: differences need a non-negative d4, and a
            // zero score is skipped on a finish-truncated guess.
            if (i3 >= 0) {
                result.addQualifier("End Motif Differences", "" + i3);
                result.addQualifier("End Motif Frequency", StringUtilities.formatDouble(d2, 3, false));
                if (d4 < 0) {
                    throw new IllegalStateException();
                }
            }

            if (d4 >= 0 && !(guessedInterval.isTruncatedAtFinishIndex() && d4 <= 0)) {
                result.addQualifier("End Motif Score", StringUtilities.formatDouble(d4, 3, false));
            }

            // The translation uses n as a fixed offset, so a negative n lets truncation choose the
            // frame. This also sets Status again through updateTruncationStatus.
            addStyledTranslation(s, seq, n, style, biologicsChain, result);

            return result;
        } else {
            // When nothing was guessed in comparison mode, and the document name does not mark it
            // as bad, a placeholder covering the whole sequence is returned. Its name is empty and
            // its type is td + "-No-Guess", with "-X" added when a reference existed.
            if (!isBadDocument(doc) && b2) {
                return new SequenceAnnotation("", td + "-No-Guess" + (existingInterval != null ? "-X" : ""), new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, seq.length())});
            }
        }
        return null;
    }

    /**
     * Sets style, truncation status, translation and the visible Chain qualifier, in that order.
     * biologicsChain must not be null, because its toString is called.
     */
    static void addStyledTranslation(AnnotatorSettings s, CharSequence seq, int n, AnnotationStyle style, BiologicsChain biologicsChain, SequenceAnnotation result) {
        if (style != null) {
            result.addQualifier("Style", style.getHumanReadableName());
        }
        updateTruncationStatus(result);
        addTranslation(s, seq, result, true, n);

        result.addQualifier("Chain", biologicsChain.toString());
    }

    /**
     * Documents whose names begin with "bad_" make compare runs treat every guess as truncated and
     * suppress No-Guess placeholders.
     */
    static boolean isBadDocument(SequenceDocument doc) {
        return doc.getName().startsWith("bad_");
    }

    static void setUnknownChain(SequenceAnnotation msa) {
        setBiologicsChain(msa, new ChainInstance(BiologicsChain.Unknown));
    }

    /**
     * The chain is saved as text in a hidden qualifier that getBiologicsChain parses back. A null
     * chain leaves the annotation unchanged.
     */
    static void setBiologicsChain(SequenceAnnotation msa, ChainInstance biologicsChain) {
        if (biologicsChain != null) {
            msa.addQualifier(".hidden_biologicsChain", biologicsChain.toString());
        }
    }

    public static boolean hasBiologicsChain(SequenceAnnotation ms) {
        return !ms.getQualifierValue(".hidden_biologicsChain").isEmpty();
    }

    /**
     * Adds the sum of per-base error probabilities over the annotation as "Expected Sequencing
     * Errors", with two decimals. This is done only for documents with quality values. The 1-based
     * inclusive interval becomes a 0-based range clamped to 0..length.
     */
    static void addExpectedSequencingErrors(SequenceAnnotation ms, SequenceDocument doc, boolean rc) {
        if (doc instanceof NucleotideGraph) {
            NucleotideGraph ng = (NucleotideGraph) doc;
            if (ng.hasSequenceQualities()) {
                int start = ms.getInterval().getMinimumIndex() - 1;
                int end = ms.getInterval().getMaximumIndex();
                if (start < 0) {
                    start = 0;
                }
                if (end > doc.getSequenceLength()) {
                    end = doc.getSequenceLength();
                }
                // Example: length 100 and range 10..40 mirror to 60..90, so the quality indices
                // match the flipped annotation.
                if (rc) { // If the document was reverse complemented then the start and end must be adjusted to match the reverse complemented document
                    int temp = start;
                    start = doc.getSequenceLength() - end;
                    end = doc.getSequenceLength() - temp;
                }
                double expectedErrors = 0;
                for (int i = start; i < end; i++) {
                    expectedErrors += QualityUtilities.errorProbability(ng.getSequenceQuality(i));
                }
                ms.addQualifier("Expected Sequencing Errors", String.format("%1.2f", expectedErrors));
            }
        }
    }

    /**
     * @param useChainQualifiers If there is no hidden chain qualifier, use the Chain and Chain Name qualifiers instead.
     */
    static ChainInstance getBiologicsChain(SequenceAnnotation ms, boolean useChainQualifiers) {
        // The hidden chain qualifier wins. The visible Chain and Chain Name qualifiers are read
        // only when the hidden one is empty and useChainQualifiers is set. BiologicsChain.valueOf
        // throws IllegalArgumentException if Chain names no constant. Otherwise the result is
        // null.
        String biologicsChainString = ms.getQualifierValue(".hidden_biologicsChain");
        String chainName;
        if ((biologicsChainString == null || biologicsChainString.isEmpty()) && useChainQualifiers) {
            chainName = ms.getQualifierValue("Chain");
            if (!chainName.isEmpty()) {
                BiologicsChain chain = BiologicsChain.valueOf(chainName);
                String label = ms.getQualifierValue("Chain Name");
                if (label.isEmpty()) {
                    return new ChainInstance(chain);
                } else {
                    return new ChainInstance(chain, label);
                }
            }
        } else if (biologicsChainString != null && !biologicsChainString.isEmpty()) {
            return ChainInstance.parse(biologicsChainString);
        }
        return null;
    }

    /**
     * Collects each distinct chain on the document in first-seen order. Annotations without a
     * chain, or tagged Unknown, are skipped.
     */
    static Set<ChainInstance> getBiologicsChains(SequenceDocument doc, boolean useChainQualifiers) {
        Set<ChainInstance> set = new LinkedHashSet<ChainInstance>(); // Preserve order
        for (SequenceAnnotation ms : doc.getSequenceAnnotations()) {
            ChainInstance chain = getBiologicsChain(ms, useChainQualifiers);
            if (chain != null && chain.chain != BiologicsChain.Unknown) {
                set.add(chain);
            }
        }
        return set;
    }

    /**
     * Returns whether the hidden chain tag was present before it was removed.
     */
    public static boolean removeBiologicsChainFlag(SequenceAnnotation ms) {
        boolean result = !ms.getQualifierValue(".hidden_biologicsChain").isEmpty();
        ms.removeQualifier(".hidden_biologicsChain");
        return result;
    }

    /**
     * Grows CDR number i to i3 after a match next to the truncated gap i2, once AnnotationFactory
     * accepts the interval. regionIntervals records the new gap. If no CDRi annotation matches in
     * list, the method returns after that record and changes no annotation.
     */
    static void addCdrAnnotation(AnnotatorSettings s, List<SequenceAnnotation> list, String sequenceString, BiologicsChain biologicsChain, RegionIntervals regionIntervals,
                                 List<SequenceAnnotation> forwardAnnotations, int i, SequenceAnnotationInterval i2, SequenceAnnotationInterval i3, boolean b2) {
        if (AnnotationFactory.isValidCdrInterval(i3, i, forwardAnnotations, biologicsChain, sequenceString.length(), b2)) {
            regionIntervals.setGap(i, i3);

            int index = AnnotationRegionAdjuster.indexOfAnnotation(list, "CDR" + i, "CDR", i2);
            if (index == -1) {
                return;
            }

            // The assert states that clipping to 1..length must leave a non-empty interval.
            SequenceAnnotationInterval i4 = i3.truncate(1, sequenceString.length());
            assert (i4 != null);

            // A null d writes no location qualifiers, true drops motif scores on edges that moved,
            // and false leaves IMGT-relative positions unchanged.
            list.set(index, adjustAnnotationToInterval(s, sequenceString, list.get(index), i4, null, true, false));

            String gene1 = "FR" + i;
            String gene2 = "FR" + (i + 1);

            // When the old gap was cut at its minimum, there is room before the CDR, and no FRi
            // exists, a stub of up to 3 bases is added before the CDR, truncated at its minimum.
            // Example: a CDR starting at 2 gives the stub 1..1.
            if (i2.isTruncatedAtMinimumIndex() && i4.getMinimumIndex() > 1 && AnnotationRegionAdjuster.indexOfAnnotation(list, gene1, "FR", null) == -1) {
                int start = Math.max(1, i4.getMinimumIndex() - 3);
                int finish = i4.getMinimumIndex() - 1;
                SequenceAnnotationInterval j = new SequenceAnnotationInterval(start, finish, SequenceAnnotationInterval.Direction.leftToRight, true, false);
                SequenceAnnotation msa = new SequenceAnnotation(gene1, "FR", new SequenceAnnotationInterval[]{j});
                addStyledTranslation(s, sequenceString, -1, AnnotationStyle.IMGT, biologicsChain, msa);
                msa.addQualifier("End Location", "From Gene Alignment");
                list.add(msa);
            }

            // Mirrors the stub logic after the CDR. The stub covers up to 3 bases past its end,
            // stops at the sequence end, and is truncated at its maximum.
            if (i2.isTruncatedAtMaximumIndex() && i4.getMaximumIndex() < sequenceString.length() && AnnotationRegionAdjuster.indexOfAnnotation(list, gene2, "FR", null) == -1) {
                int start = i4.getMaximumIndex() + 1;
                int finish = Math.min(sequenceString.length(), i4.getMaximumIndex() + 3);
                SequenceAnnotationInterval j = new SequenceAnnotationInterval(start, finish, SequenceAnnotationInterval.Direction.leftToRight, false, true);
                SequenceAnnotation msa = new SequenceAnnotation(gene2, "FR", new SequenceAnnotationInterval[]{j});
                addStyledTranslation(s, sequenceString, -1, AnnotationStyle.IMGT, biologicsChain, msa);
                msa.addQualifier("End Location", "From Gene Alignment");
                list.add(msa);
            }
        }
    }

    /**
     * Compares the end of FR4 with the codon start of the constant region. It adds either a
     * C-Region Truncation for overlap or an FR4-C Gap for inserted bases.
     */
    static void addConstantRegionGaps(AnnotatorSettings s, String sequenceString, List<SequenceAnnotation> list) {
        SequenceAnnotation fr4Annotation = findRegionAnnotation(list, "FR4");
        SequenceAnnotation constantRegion = findRegionAnnotation(list, "Constant Region");
        if (fr4Annotation != null && constantRegion != null) {
            int fr4End = fr4Annotation.getInterval().getMaximumIndex();
            int startOfConstantRegion = constantRegion.getInterval().getMinimumIndex();
            int startCodon = 1;
            String sourceStartCodon = constantRegion.getQualifierValue("Source-codon_start");
            if (!sourceStartCodon.isEmpty()) {
                startCodon = Integer.parseInt(sourceStartCodon);
            }
            // The constant region start moves back to the first base of its partial codon.
            // Example: a start of 401 with Source-codon_start 2 becomes 399, and with 3 it becomes
            // 400.
            if (startCodon == 3) {
                startOfConstantRegion--;
            } else if (startCodon == 2) {
                startOfConstantRegion -= 2;
            }
            // The overlap n, plus any leadingTruncation count, becomes a truncation ending at
            // fr4End. Example: fr4End 400, an adjusted start of 399 and leadingTruncation 3 give n
            // = 5, which is 396..400. If n is 0 or less, nothing is added.
            if (constantRegion.getInterval().isTruncatedAtMinimumIndex() || fr4End > startOfConstantRegion - 1) {
                String leadingTruncationVal = constantRegion.getQualifierValue("leadingTruncation");
                int n = fr4End - (startOfConstantRegion - 1);
                if (leadingTruncationVal.length() > 0) {
                    n += Integer.parseInt(leadingTruncationVal);
                }
                if (n > 0) {
                    SequenceAnnotation cRegionTruncation = new SequenceAnnotation("C-Region Truncation", "C-Region Truncation",
                            new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(fr4End - n + 1, fr4End, SequenceAnnotationInterval.Direction.leftToRight, false, true)});
                    cRegionTruncation.addQualifier("Chain", fr4Annotation.getQualifierValue("Chain"));
                    cRegionTruncation.setQualifier("C-Region Truncation", "A deletion at the end of FR4 or the start of the constant region");
                    list.add(cRegionTruncation);
                }
            } else if (fr4Annotation.getInterval().isTruncatedAtMaximumIndex()) {
                // Do nothing
            } else if (fr4End == startOfConstantRegion - 1) {
                // Do nothing
            } else if (fr4End < startOfConstantRegion - 1) {
                SequenceAnnotation fr4gap = new SequenceAnnotation("FR4-C Gap", "FR4-C Gap",
                        new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(fr4End + 1, startOfConstantRegion - 1, SequenceAnnotationInterval.Direction.leftToRight)});
                fr4gap.addQualifier("Chain", fr4Annotation.getQualifierValue("Chain"));
                fr4gap.setQualifier("FR4-C Gap", "An insertion between the end of FR4 and the start of the constant region");
                addTranslation(s, sequenceString, fr4gap, true, -1);
                list.add(fr4gap);
            } else {
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Maps an annotation to the region name used for lookups: "Constant Region" for C-REGION, the
     * annotation name for CDR or FR types, and "" for all others.
     */
    static String getRegionName(SequenceAnnotation ms) {
        if (ms.getQualifierValue("Region").equals("C-REGION")) {
            return "Constant Region";
        }

        if (ms.getType().startsWith("CDR") || ms.getType().startsWith("FR")) {
            return ms.getName();
        }

        return "";
    }

    /**
     * A region counts as present only if an annotation for it has one interval and is not
     * truncated at its maximum. It must also not be truncated at its minimum, except for the
     * constant region. Each match removes one copy of the name, so a name listed twice needs two
     * annotations. An empty regions list returns true.
     */
    static boolean containsAllRegions(List<SequenceAnnotation> list, List<String> regions) {
        List<String> needed = new ArrayList<String>(regions);
        for (SequenceAnnotation ms : list) {
            String name = getRegionName(ms);
            if (ms.getNumberOfIntervals() == 1) {
                if (!ms.getInterval().isTruncatedAtMinimumIndex() || name.equals("Constant Region")) {
                    if (!ms.getInterval().isTruncatedAtMaximumIndex()) {
                        needed.remove(name);
                    }
                }
            }
        }
        return needed.isEmpty();
    }

    /**
     * Returns the first match in list order, or null.
     */
    private static SequenceAnnotation findRegionAnnotation(List<SequenceAnnotation> list, String regionName) {
        for (SequenceAnnotation ms : list) {
            if (regionName.equals(getRegionName(ms))) {
                return ms;
            }
        }
        return null;
    }

    /**
     * When stripCodonUsage is false, the hidden chain tag and codon usage are removed from each
     * annotation in place. When it is true, they are left alone. The returned list is new but
     * holds the same objects.
     */
    static List<SequenceAnnotation> stripCodonUsage(boolean stripCodonUsage, List<SequenceAnnotation> list) {
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        for (SequenceAnnotation ms : list) {
            if (!stripCodonUsage) {
                removeBiologicsChainFlag(ms);
                ms.removeQualifier(".hidden_codonUsage");
            }
            result.add(ms);
        }
        return result;
    }

    /**
     * Needs at least two annotations named VDJ-REGION or VJ-REGION and uses only the first two.
     * With fewer, allAnnotations is returned untouched and not translated again. Otherwise it
     * returns retranslated allAnnotations, or a new linker, plus a CDS spanning both chains.
     */
    static Collection<? extends SequenceAnnotation> addJunctionAnnotations(AnnotatorSettings s, List<SequenceAnnotation> list, String sequenceString, BiologicsChain biologicsChain, List<SequenceAnnotation> allAnnotations) {
        Translator secondaryFilter = s.secondaryFilter;

        List<SequenceAnnotation> vdjOrVjAnnotations = list.stream().filter(ms -> ms.getName().equals("VDJ-REGION") || ms.getName().equals("VJ-REGION")).collect(Collectors.toList());
        if (vdjOrVjAnnotations.size() < 2) {
            return allAnnotations;
        }
        SequenceAnnotation msa1 = vdjOrVjAnnotations.get(0);
        SequenceAnnotation msa2 = vdjOrVjAnnotations.get(1);

        SequenceAnnotationInterval firstInterval;
        SequenceAnnotationInterval secondInterval;
        int order;
        // order picks which chain is read first, and that chain passes its codon start to the
        // combined CDS. Example: msa1 at 10 and msa2 at 400 on a rightward strand take msa1's
        // codon start, and on a leftward strand they take msa2's.
        if (msa2.getInterval().getMinimumIndex() < msa1.getInterval().getMinimumIndex()) {
            firstInterval = msa2.getInterval();
            secondInterval = msa1.getInterval();
            order = 0;
        } else {
            firstInterval = msa1.getInterval();
            secondInterval = msa2.getInterval();
            order = 1;
        }

        SequenceAnnotationInterval.Direction direction = msa1.getInterval().getDirection();
        if (direction.isDirectedLeft()) {
            order = (order == 0 ? 1 : 0);
        }

        SequenceAnnotation transferCodonStart = (order != 0 ? msa1 : msa2);

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();

        // Existing annotations are translated again with b2 false, so no codon usage is collected.
        // The linker branch runs only when allAnnotations is empty.
        if (!allAnnotations.isEmpty()) {
            for (SequenceAnnotation msa : allAnnotations) {
                addTranslation(s, sequenceString, msa, false, -1);
                result.add(msa);
            }
        } else {
            // gap is false only when there is no context and the always-annotate option is off.
            // The linker is placed strictly between the chains, and only when they do not overlap
            // and their facing edges are not truncated.
            boolean gap = s.context.isEmpty() && !s.options.isAlwaysAnnotateLinker() ? false : true;
            if (gap && !firstInterval.intersectsWith(secondInterval) && !firstInterval.isTruncatedAtMaximumIndex() && !secondInterval.isTruncatedAtMinimumIndex()) {
                SequenceAnnotationInterval gapInterval = new SequenceAnnotationInterval(firstInterval.getMaximumIndex() + 1, secondInterval.getMinimumIndex() - 1, direction, firstInterval.isTruncatedAtMaximumIndex(), secondInterval.isTruncatedAtMinimumIndex());
                String linkerName;
                // Without context, the linker can only come from the always-annotate option, so it
                // gets the "! No Database Match" name instead of a database linker name.
                if (s.context.isEmpty()) {
                    linkerName = "! No Database Match";
                } else {
                    linkerName = getLinkerName(biologicsChain);
                }
                SequenceAnnotation gapAnnotation = new SequenceAnnotation(linkerName, getLinkerTypeName(biologicsChain), new SequenceAnnotationInterval[]{gapInterval});
                addTranslation(s, sequenceString, gapAnnotation, false, -1);
                result.add(gapAnnotation);
            }
        }

        // The combined CDS runs from the first chain's minimum to the second chain's maximum,
        // keeping their outer truncation flags. A codon start of 1 or more becomes offset
        // codonStart - 1, and anything lower lets addTranslation choose.
        SequenceAnnotationInterval interval = new SequenceAnnotationInterval(firstInterval.getMinimumIndex(), secondInterval.getMaximumIndex(), direction, firstInterval.isTruncatedAtMinimumIndex(), secondInterval.isTruncatedAtMaximumIndex());
        SequenceAnnotation msa = new SequenceAnnotation(getChainRegionName(biologicsChain), "CDS", new SequenceAnnotationInterval[]{interval});
        int codonStart = transferCodonStart.getCodonStart();
        addTranslation(s, sequenceString, msa, false, codonStart >= 1 ? codonStart - 1 : -1);
        result.add(msa);

        return result;
    }

    /**
     * BothWithLinker maps to scFv and any other chain with a linker maps to multi-chain. A chain
     * without a linker throws IllegalArgumentException.
     */
    public static String getLinkerTypeName(BiologicsChain biologicsChain) {
        if (biologicsChain == BiologicsChain.BothWithLinker) {
            return "scFv Linker";
        }
        if (biologicsChain.hasLinker()) {
            return "Multi-Chain Linker";
        }

        throw new IllegalArgumentException("chain=" + biologicsChain);
    }

    public static String getLinkerName(BiologicsChain biologicsChain) {
        if (biologicsChain == BiologicsChain.BothWithLinker) {
            return "scFv Linker";
        }
        if (biologicsChain.hasLinker()) {
            return "Multi-Chain Linker";
        }

        throw new IllegalArgumentException("chain=" + biologicsChain);
    }

    public static String getLinkerMatchName(BiologicsChain biologicsChain) {
        return getLinkerName(biologicsChain) + " Match";
    }

    /**
     * Uses the same chain rule as the linker names, but gives region names for the combined CDS.
     */
    public static String getChainRegionName(BiologicsChain biologicsChain) {
        if (biologicsChain == BiologicsChain.BothWithLinker) {
            return "scFv Region";
        }
        if (biologicsChain.hasLinker()) {
            return "Multi-Chain Region";
        }

        throw new IllegalArgumentException("chain=" + biologicsChain);
    }

    /**
     * The ambiguous form is preferred when set, because it keeps the residues that removeAmbiguity
     * replaced.
     */
    static String getBestTranslation(SequenceAnnotation ms) {
        String result = ms.getQualifierValue("Ambiguous Translation");
        if (result.length() > 0) {
            return result;
        }
        return ms.getQualifierValue("translation");
    }

    static String getBestPartialTranslation(SequenceAnnotation ms) {
        String v = ms.getQualifierValue("Ambiguous Partial Translation");
        if (v.length() > 0) {
            return v;
        }
        return ms.getQualifierValue("Partial Translation");
    }

    /**
     * @param translateFullSeq Set to true to use a codon offset of 0.
     */
    static int getCodonOffset(SequenceAnnotation ms, boolean translateFullSeq) {
        // Returns a 0-based frame offset. A codon_start of 1 or more gives codon_start - 1. An
        // interval truncated only at its start gives length % 3, so reading ends on a codon
        // boundary. Example: 20 bases give 2, leaving 18 bases or 6 codons.
        if (translateFullSeq) {
            return 0;
        }
        int codonStart = ms.getCodonStart();
        if (codonStart >= 1) {
            return codonStart - 1;
        }

        SequenceAnnotationInterval interval = ms.getInterval(0);
        if (interval.isTruncatedAtStartIndex() && !interval.isTruncatedAtFinishIndex()) {
            return interval.getLength() % 3;
        }
        return 0;
    }

    /**
     * Matches regions whose translations join into one chain in addLinkerLiabilities and that get
     * frame-shift checks. b2 also includes C-Region Truncation annotations.
     */
    static boolean isSpecialRegion(SequenceAnnotation ms, boolean b2) {
        return isCdsTemplate(ms) || isCdrOrFr(ms) || isLiabilitySource(ms) || ms.getQualifierValue("Region").equals("C-REGION") || ms.getType().equals("FR4-C Gap") || (b2 && ms.getType().equals("C-Region Truncation"));
    }

    public static boolean isCdrOrFr(SequenceAnnotation ms) {
        return "CDR".equalsIgnoreCase(ms.getType()) || "FR".equalsIgnoreCase(ms.getType());
    }

    /**
     * Builds one CDS from the outermost regions found, named VDJ/VJ-REGION or, with b2,
     * VDJC/VJC-REGION running to C-REGION. b set to true skips the frame offset. Regions on the
     * other strand from the first one found are ignored.
     */
    static SequenceAnnotation createVariableRegion(AnnotatorSettings s, SequenceDocument doc, String sequenceString, BiologicsChain biologicsChain, List<SequenceAnnotation> list, boolean b2, boolean b) {
        int startLocation = -1;
        boolean startsAtFr1 = false;
        int endLocation = -1;
        boolean endsAtFr4 = false;
        List<String> regionNames = new ArrayList<String>(Arrays.asList("FR1", "FR2", "FR3", "FR4",
                "CDR1", "CDR2", "CDR3", "V-REGION", "J-REGION"));

        if (b2) {
            regionNames.add("C-REGION");
        }
        Boolean directionIsLeft = null;
        int firstFR = -1;
        int frameShift = 0;
        SequenceAnnotationInterval lastFr = null;
        for (String gene : regionNames) {
            SequenceAnnotation bms = findAnnotationByName(list, gene);
            if (bms == null) {
                continue;
            }
            SequenceAnnotationInterval interval = bms.getInterval();
            SequenceAnnotationInterval.Direction d = interval.getDirection();
            if (directionIsLeft == null) {
                directionIsLeft = d.isDirectedLeft();
            }
            if (directionIsLeft != d.isDirectedLeft()) { // Skip regions that go in the opposite direction to the first region found
                continue;
            }
            // firstFR is the first untruncated start met in list order. It sets the frame unless
            // two complete FRs in the same frame replace it below.
            if (!interval.isTruncatedAtStartIndex() && firstFR == -1) {
                firstFR = interval.getFrom();
            }
            if (bms.getType().equals("FR")) {
                if (lastFr != null && frameShift == 0) {
                    if (!lastFr.isTruncatedAtMinimumIndex() && !lastFr.isTruncatedAtMaximumIndex() &&
                            !interval.isTruncatedAtMinimumIndex() && !interval.isTruncatedAtMaximumIndex() &&
                            lastFr.getLength() % 3 == 0 && interval.getLength() % 3 == 0 &&
                            Math.abs(lastFr.getMinimumIndex() - interval.getMinimumIndex()) % 3 == 0) {
                        frameShift = 1; // Two complete FRs in the same frame: take the frame from this one
                        firstFR = interval.getFrom();
                    }
                }
                lastFr = interval;
            }
            // Keeps the outermost start in reading direction. The start is marked truncated when
            // that edge is truncated or when the outermost region is not FR1 or V-REGION, because
            // the variable region then starts before anything annotated.
            if (startLocation < 0 || (directionIsLeft ? interval.getFrom() > startLocation : interval.getFrom() < startLocation)) {
                startLocation = interval.getFrom();
                startsAtFr1 = hasTruncatedLeadingEdge(interval);
                if (!gene.equals("FR1") && !gene.equals("V-REGION")) {
                    startsAtFr1 = true;
                }
            }
            // The end follows the same rule: it counts as truncated unless the outermost region is
            // FR4 or J-REGION, or C-REGION when b2 is set.
            if (endLocation < 0 || (directionIsLeft ? interval.getTo() < endLocation : interval.getTo() > endLocation)) {
                endLocation = interval.getTo();
                endsAtFr4 = hasTruncatedTrailingEdge(interval);
                if (b2) {
                    if (!gene.equals("C-REGION")) {
                        endsAtFr4 = true;
                    }
                } else {
                    if (!gene.equals("FR4") && !gene.equals("J-REGION")) {
                        endsAtFr4 = true;
                    }
                }
            }
        }

        // An untruncated FR1, or FR4 or C-REGION at the end, replaces the outermost edge found in
        // the loop and clears its truncation flag.
        SequenceAnnotation fr1Annotation = findAnnotationByName(list, "FR1");
        if (fr1Annotation != null && !hasTruncatedLeadingEdge(fr1Annotation.getInterval())) {
            startLocation = fr1Annotation.getInterval().getFrom();
            startsAtFr1 = false;
        }

        SequenceAnnotation fr4Annotation = findAnnotationByName(list, b2 ? "C-REGION" : "FR4");
        if (fr4Annotation != null && !hasTruncatedTrailingEdge(fr4Annotation.getInterval())) {
            endLocation = fr4Annotation.getInterval().getTo();
            endsAtFr4 = false;
        }

        if (startLocation > 0 && endLocation > 0 && directionIsLeft != null) {
            SequenceAnnotationInterval.Direction direction = directionIsLeft ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight;
            // Start and end are in reading direction, so a leftward span puts endLocation at the
            // minimum and swaps the truncation flags with it.
            SequenceAnnotationInterval interval = new SequenceAnnotationInterval(directionIsLeft ? endLocation : startLocation,
                    directionIsLeft ? startLocation : endLocation, direction,
                    directionIsLeft ? endsAtFr4 : startsAtFr1, directionIsLeft ? startsAtFr1 : endsAtFr4);
            int n2 = -1;
            // The offset is the distance from the span start to firstFR, modulo 3. Example:
            // rightward start 5 and firstFR 12 give (12 - 5) % 3 = 1 base to skip.
            if (firstFR != -1 && !b) {
                if (directionIsLeft) {
                    n2 = (startLocation - firstFR) % 3;
                } else {
                    n2 = (firstFR - startLocation) % 3;
                }
            }
            // With a null reference, no comparison and scores of -1, the call adds only
            // translation, truncation status and chain, and returns non-null for this interval.
            return createGuessedAnnotation(s, doc, sequenceString, b2 ? (biologicsChain.hasDSegment() ? "VDJC-REGION" : "VJC-REGION") : (biologicsChain.hasDSegment() ? "VDJ-REGION" : "VJ-REGION"),
                    "CDS", null, false, interval, -1, -1, -1, -1, -1, -1, false, n2, null, biologicsChain);
        }

        return null;
    }

    /**
     * The leading edge is where reading begins: the minimum for rightward intervals and the
     * maximum for leftward ones.
     */
    private static boolean hasTruncatedLeadingEdge(SequenceAnnotationInterval interval) {
        boolean directionIsLeft = interval.getDirection().isDirectedLeft();
        return directionIsLeft && interval.isTruncatedAtMaximumIndex() ||
                !directionIsLeft && interval.isTruncatedAtMinimumIndex();
    }

    private static boolean hasTruncatedTrailingEdge(SequenceAnnotationInterval interval) {
        boolean directionIsLeft = interval.getDirection().isDirectedLeft();
        return directionIsLeft && interval.isTruncatedAtMinimumIndex() ||
                !directionIsLeft && interval.isTruncatedAtMaximumIndex();
    }

    /**
     * Every annotation is searched by name before any is checked for a Region qualifier, so a name
     * match later in the list wins over an earlier Region match.
     */
    static SequenceAnnotation findAnnotationByName(List<SequenceAnnotation> list, String geneName) {
        for (SequenceAnnotation msa : list) {
            if (msa.getName().equals(geneName)) {
                return msa;
            }
        }
        for (SequenceAnnotation msa : list) {
            if (msa.getQualifierValue("Region").equals(geneName)) {
                return msa;
            }
        }
        return null;
    }

    /**
     * Converts 1-based base positions to 1-based codon numbers with (p - 1) / 3 + 1. Example: 4..9
     * becomes 2..3, and 1..3 becomes 1..1.
     */
    static SequenceAnnotationInterval toCodonInterval(SequenceAnnotationInterval interval, boolean codon) {
        if (interval == null) {
            return null;
        }
        if (codon) {
            return new SequenceAnnotationInterval((interval.getMinimumIndex() - 1) / 3 + 1, (interval.getMaximumIndex() - 1) / 3 + 1, interval.getDirection(),
                    interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex());
        }
        return interval;
    }

    private static SequenceAnnotation findAnnotationByNameAndType(List<SequenceAnnotation> list, String geneName, String type) {
        for (SequenceAnnotation msa : list) {
            if (msa.getName().equals(geneName) && msa.getType().equals(type)) {
                return msa;
            }
        }
        return null;
    }

    /**
     * For each CDRi missing between FRi and FR(i+1) that touch with untruncated inner edges, such
     * as FR1 ending at 75 and FR2 starting at 76, an empty CDR is added. It is placed between the
     * touching positions, with an empty translation. The input list is not changed, and new CDRs
     * are appended at the end of a copy.
     */
    static List<SequenceAnnotation> addMissingCdrs(List<SequenceAnnotation> list) {
        List<SequenceAnnotation> toAdd = new ArrayList<SequenceAnnotation>();
        for (int i = 1; i <= 3; i++) {
            String cdr = "CDR" + i;
            SequenceAnnotation cdrAnnotation = findAnnotationByNameAndType(list, cdr, "CDR");
            SequenceAnnotation fr1Annotation = findAnnotationByNameAndType(list, "FR" + i, "FR");
            SequenceAnnotation fr2Annotation = findAnnotationByNameAndType(list, "FR" + (i + 1), "FR");
            if (cdrAnnotation == null) {
                if (fr1Annotation != null && fr2Annotation != null) {
                    if (fr1Annotation.getInterval().getMaximumIndex() == fr2Annotation.getInterval().getMinimumIndex() - 1 && !fr1Annotation.getInterval().isTruncatedAtMaximumIndex() && !fr2Annotation.getInterval().isTruncatedAtMinimumIndex()) {
                        SequenceAnnotationInterval interval = SequenceAnnotationInterval.between(
                                fr1Annotation.getInterval().getMaximumIndex(), fr2Annotation.getInterval().getMinimumIndex());
                        SequenceAnnotation msa = new SequenceAnnotation(cdr, "CDR",
                                new SequenceAnnotationInterval[]{interval.withDirection(SequenceAnnotationInterval.Direction.leftToRight)});
                        msa.addQualifier("translation", "");
                        msa.addQualifier(".hidden_translatable", "true");
                        toAdd.add(msa);
                    }
                }
            }
        }
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(list);
        result.addAll(toAdd);
        return result;
    }

    /**
     * Turns the motif candidates in column into annotations for one chain. The candidates are read
     * in the same order as the motifs for that chain, and each getBest may be null. Sets rc when
     * the result had to be reverse complemented.
     */
    static List<SequenceAnnotation> createCodonAnnotations(AnnotatorSettings s, SequenceDocument doc, String sequenceString, BooleanFlag rc, List<NextgenBiologicsAnnotatorGeneBlast> blastRules, ChainColumn column, NextgenBiologicsLiabilities liabilities, SequenceAnnotationInterval interval, boolean isNuc, boolean scfv, String chainName, NextgenBiologicsAnnotatorOptions.NameSource nameSource) throws DocumentOperationException {
        BiologicsChain chain = column.chainInstance.chain;
        List<MotifSelector.MotifAnnotator> motifs = s.database.getMotifs().get(chain);

        // When isNuc is set, RegionIntervals is sized to three times the string length, matching
        // the codon conversion applied to guessed intervals.
        int seqLength = isNuc ? sequenceString.length() * 3 : sequenceString.length();

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        SequenceAnnotationInterval codonPreviousInterval = null;
        MotifSelector.Candidate previousCandidate = null;
        RegionIntervals preliminaryRegions = new RegionIntervals(column.table.candidates, seqLength);

        // In comparison mode, the document's existing annotations give a reference for each motif.
        // When several match, the last one wins.
        boolean started = s.options.isCompareWithExistingResults();

        for (int i = 0; i < motifs.size(); i++) {
            MotifSelector.MotifAnnotator motif = motifs.get(i);

            MotifSelector.Candidate candidate = column.table.candidates[i].getBest();
            SequenceAnnotationInterval start = null;
            SequenceAnnotationInterval finish = null;

            boolean truncated = false;
            if (started) {
                truncated = isBadDocument(doc);
                // Existing annotations to compare the results with
                for (SequenceAnnotation msa : doc.getSequenceAnnotations()) {
                    if (motif.matchesRegion(msa)) {
                        start = msa.getInterval();
                    }
                    if (motif.matchesGap(msa)) {
                        finish = msa.getInterval();
                    }
                }
            }

            // Each motif gives a region annotation and, when it names a gap, the gap between the
            // previous candidate and this one. The start and end scores of that gap come from the
            // neighbouring candidates.
            SequenceAnnotationInterval guessedInterval = candidate != null ? candidate.interval : null;

            SequenceAnnotation result1 = createGuessedAnnotation(s, doc, sequenceString, motif.regionName, motif.regionType, start, truncated,
                    toCodonInterval(guessedInterval, isNuc),
                    candidate != null ? candidate.startMutations : -1, candidate != null ? candidate.endMutations : -1,
                    candidate != null ? candidate.startFrequency : -1, candidate != null ? candidate.endFrequency : -1,
                    candidate != null ? candidate.startScore : -1.0, candidate != null ? candidate.endScore : -1.0,
                    started, -1, AnnotationStyle.IMGT, chain);

            if (result1 != null) {
                result.add(result1);
            }

            if (motif.gapName != null) {
                SequenceAnnotationInterval finishGap = RegionIntervals.gapBetween(sequenceString.length(), codonPreviousInterval, guessedInterval);

                // A neighbour's score is used only when its edge facing the gap is not truncated,
                // because a truncated edge's motif was never fully seen.
                boolean usePreviousScore = codonPreviousInterval != null && !codonPreviousInterval.isTruncatedAtFinishIndex() && previousCandidate != null;
                boolean useScoreHere = guessedInterval != null && !guessedInterval.isTruncatedAtStartIndex() && candidate != null;

                int differences1 = usePreviousScore ? previousCandidate.endMutations : -1;
                int differences2 = useScoreHere ? candidate.startMutations : -1;
                double frequency1 = usePreviousScore ? previousCandidate.endFrequency : -1;
                double frequency2 = useScoreHere ? candidate.startFrequency : -1;
                double score1 = usePreviousScore ? previousCandidate.endScore : -1.0;
                double score2 = useScoreHere ? candidate.startScore : -1.0;

                SequenceAnnotation result2 = createGuessedAnnotation(s, doc, sequenceString, motif.gapName, motif.gapType, finish, truncated,
                        toCodonInterval(finishGap, isNuc), differences1, differences2, frequency1, frequency2, score1, score2,
                        started, -1, AnnotationStyle.IMGT, chain);

                if (result2 != null) {
                    result.add(result2);
                }
            }

            // The unconverted candidate interval is kept, because gapBetween works on the
            // candidates' own coordinates.
            codonPreviousInterval = guessedInterval;
            previousCandidate = candidate;
        }


        // Check if needs to be reverse complemented
        for (SequenceAnnotation msa : result) {
            // A leftward annotation reverse complements the sequence, every annotation and
            // interval once, and the loop stops there. All later steps then see a rightward chain.
            if (msa.getInterval().getDirection().isDirectedLeft()) {
                // Flip
                rc.set(true);
                sequenceString = SequenceUtilities.reverseComplement(sequenceString).toString();
                for (int i = 0; i < result.size(); i++) {
                    result.set(i, result.get(i).reverse(sequenceString.length(), SequenceDocument.Alphabet.NUCLEOTIDE));
                }
                if (interval != null) {
                    interval = interval.getReverseComplement(sequenceString.length());
                }
                break;
            }
        }

        List<SequenceAnnotation> cdrAnnotations = Collections.emptyList();
        // Gene rules run only when a third gap was found or trimming is on. If they reverse
        // complement the sequence, no motif annotations can exist yet, or an IllegalStateException
        // is thrown.
        if (preliminaryRegions.getGap3() != null || s.useTrimming) {
            BooleanFlag rcCdr = new BooleanFlag(false);
            cdrAnnotations = addCdsRegions(s, result, doc, sequenceString, blastRules, started, chain, interval, preliminaryRegions, s.useDeNovo ? s.style : null, s.database, scfv, s.columnStyle, rcCdr);
            if (rcCdr.get()) {
                if (!result.isEmpty()) {
                    throw new IllegalStateException();
                }
                // Reverse complement
                rc.set(true);
                sequenceString = SequenceUtilities.reverseComplement(sequenceString).toString();
            }
        }

        if (nameSource != null) {
            result.add(GeneSegmentAnnotations.createSegmentAnnotation(doc, chainName, nameSource));

            // Keep only the annotations of the IMGT annotation type
            for (SequenceAnnotation msa : cdrAnnotations) {
                // With a segment name source, only annotations of the IMGT annotation type are
                // kept from the gene rules.
                if (msa.getType().equals(AnnotationStyle.IMGT.getAnnotationType())) {
                    result.add(msa);
                }
            }
        } else {
            result.addAll(cdrAnnotations);
        }

        boolean isLambda = isLambdaLight(chain, result, preliminaryRegions);

        // Restyles to the chain's standard scheme and adds de novo numbering if enabled. Then it
        // restyles to the adjusted scheme if one exists, and clips everything to 1..length.
        List<SequenceAnnotation> annotations = AnnotationRegionAdjuster.restyleAnnotations(result, s.columnStyle.standard.forChain(chain, isLambda), isNuc, s, sequenceString, s.style.getHumanReadableName());
        if (s.useDeNovo) {
            GapFrameAnalyzer gf = isNuc ? null : new GapFrameAnalyzer(seqLength, annotations);
            annotations.addAll(NumberingRules.numberSequence(s.style, preliminaryRegions, chain, isLambda, isNuc, gf, sequenceString, s.secondaryFilter));
        }

        if (s.columnStyle.adjusted != null) {
            annotations = AnnotationRegionAdjuster.restyleAnnotations(annotations, s.columnStyle.adjusted.forChain(chain, isLambda), isNuc, s, sequenceString, s.style.getHumanReadableName() + "-Adjusted");
        }

        annotations = AnnotationRegionAdjuster.restrictToRange(annotations, 1, sequenceString.length(), s, sequenceString);
        setChainName(annotations, column.chainInstance.label);

        // Only heavy or light chains with no name source get constant gaps, variable spans, error
        // estimates and liabilities. The C-REGION span is built only when C-REGION is found.
        if (nameSource == null && (chain != null && (chain.isHeavy() || chain.isLight()))) {
            addConstantRegionGaps(s, sequenceString, annotations);
            SequenceAnnotation cregion = findAnnotationByName(annotations, "C-REGION") != null ? createVariableRegion(s, doc, sequenceString, chain, annotations, true, isNuc) : null;
            SequenceAnnotation vregion = createVariableRegion(s, doc, sequenceString, chain, annotations, false, isNuc);
            if (vregion != null) {
                annotations.add(vregion);
            }
            if (cregion != null) {
                annotations.add(cregion);
            }
            for (SequenceAnnotation msa : annotations) {
                if (!NextgenBiologicsAnnotatorGeneBlast.excludeFromErrorEstimate(msa)) {
                    addExpectedSequencingErrors(msa, doc, rc.get());
                }
            }

            if (liabilities != null) {
                // Chain names are set again so the new spans carry them before liability search,
                // which gets linker details only when a variable region was built.
                setChainName(annotations, column.chainInstance.label);
                addLiabilities(annotations, sequenceString, liabilities, vregion != null);
            }
        }

        if (annotations.size() > 0) {
            // Annotations are expected only for a single, specific chain, so a result for Unknown
            // or a combined chain throws IllegalStateException.
            if (chain == BiologicsChain.Unknown || chain == BiologicsChain.BothNoLinker || chain == BiologicsChain.BothWithLinker || chain == BiologicsChain.BothNoLinkerOppositeDirections) {
                throw new IllegalStateException();
            }

            for (SequenceAnnotation msa : annotations) {
                setBiologicsChain(msa, column.chainInstance);
            }
        }

        // Sets the name once more so any annotation added after the earlier calls also carries it.
        setChainName(annotations, column.chainInstance.label);

        return annotations;
    }

    /**
     * Adds, in order, qualifier-based liabilities, frame-shift liabilities for special regions,
     * linker liabilities and position-not-found liabilities. The last step sees everything added
     * before it.
     */
    public static void addLiabilities(List<SequenceAnnotation> list, String sequenceString, NextgenBiologicsLiabilities liabilities, boolean addLinkerDetails) {
        list.addAll(liabilities.createQualifierAnnotations(list));

        // Loops over a copy because the list grows as frame-shift annotations are added.
        for (SequenceAnnotation ms : new ArrayList<SequenceAnnotation>(list)) {
            if (isSpecialRegion(ms, true)) {
                list.addAll(liabilities.createFrameShiftAnnotations(ms));
            }
        }

        if (addLinkerDetails) {
            addLinkerLiabilities(liabilities, list, sequenceString);
        }

        list.addAll(liabilities.createPositionNotFound(list));
    }

    public static void addLiabilityWarnings(List<SequenceAnnotation> nsa, AnnotatorSettings s, NextgenBiologicsLiabilities liabilities, String sequenceString, boolean isNuc, Translator secondaryFilter, ChainInstance chain) {
        // Does nothing without filters. When liabilities is null, the completeness check is
        // skipped.
        if (!s.hasFilters) {
            return;
        }
        NextgenBiologicsAnnotatorOptions o = s.options;
        // Sequences holding several chains must have two chains present to pass the completeness
        // check.
        int n = o.getBiologicsChain().isMultipleChainsInSameSequence() ? 2 : 1;
        boolean linker = o.getBiologicsChain().hasLinker();
        if (liabilities != null && !o.getCompletenessFilter().check(nsa, n, isNuc, sequenceString, secondaryFilter, o.getFilterRegions(), linker).passed) {
            List<SequenceAnnotation> liabilityWarnings = liabilities.createNotFullyAnnotated(sequenceString.length());
            for (SequenceAnnotation msa : liabilityWarnings) {
                setBiologicsChain(msa, chain);
                nsa.add(msa);
            }
        }
    }

    /**
     * A null name changes nothing. setQualifier replaces any earlier name, so repeated calls add
     * no duplicates.
     */
    static void setChainName(List<SequenceAnnotation> nsa, String chainName) {
        if (chainName != null) {
            for (SequenceAnnotation msa : nsa) {
                msa.setQualifier("Chain Name", chainName);
            }
        }
    }

    /**
     * Tests for a lambda light chain by the first V-REGION found (IGLV prefix), then the first
     * J-REGION found (IGLJ prefix), and then a complete FR1 of exactly 75 bases. Any other chain
     * returns false.
     */
    private static boolean isLambdaLight(BiologicsChain chain, List<SequenceAnnotation> annotations, RegionIntervals intervals) {
        if (chain != null && chain.isLight()) {
            SequenceAnnotation msa = findAnnotationByName(annotations, "V-REGION");
            if (msa != null) {
                return msa.getName().startsWith("IGLV");
            }

            msa = findAnnotationByName(annotations, "J-REGION");
            if (msa != null) {
                return msa.getName().startsWith("IGLJ");
            }

            SequenceAnnotationInterval fr1 = intervals.getRegion1();
            if (fr1 != null && !fr1.isTruncatedAtMinimumIndex() && !fr1.isTruncatedAtMaximumIndex()) {
                if (fr1.getLength() == 75) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when isNuc is true. Otherwise it joins the bases of every interval, reverse
     * complementing leftward ones.
     */
    static String getIntervalSequence(SequenceAnnotation ms, String sequenceString, boolean isNuc) {
        if (isNuc) {
            return null;
        }
        return extractIntervalSequence(ms, sequenceString, isNuc);
    }

    private static String extractIntervalSequence(SequenceAnnotation ms, String sequenceString, boolean isNuc) {
        StringBuilder builder = new StringBuilder();
        for (SequenceAnnotationInterval i : ms.getIntervals()) {
            // Interval ends are 1-based and inclusive, which becomes substring(min - 1, max).
            String s = sequenceString.substring(i.getMinimumIndex() - 1, i.getMaximumIndex());
            if (i.getDirection().isDirectedLeft()) {
                if (isNuc) {
                    s = CharSequenceUtilities.reverse(sequenceString).toString();
                } else {
                    s = SequenceUtilities.reverseComplement(s).toString();
                }
            }
            builder.append(s);
        }
        return builder.toString();
    }

    /**
     * Splits list into special regions, sorted by start, and other annotations. It then joins the
     * translations of adjacent regions into one string, so motifs that cross region borders can be
     * found, and flushes it at each break.
     */
    private static void addLinkerLiabilities(final NextgenBiologicsLiabilities liabilities, List<SequenceAnnotation> list, String sequenceString) {
        List<SequenceAnnotation> fvAnnotations = new ArrayList<SequenceAnnotation>();
        List<SequenceAnnotation> sAnnotations = new ArrayList<SequenceAnnotation>();

        for (SequenceAnnotation ms : list) {
            if (isSpecialRegion(ms, false)) {
                fvAnnotations.add(ms);
            } else {
                sAnnotations.add(ms);
            }
        }
        fvAnnotations.sort(Comparator.comparingInt(o -> o.getInterval().getMinimumIndex()));

        List<SequenceAnnotation> toCheck = new ArrayList<SequenceAnnotation>();
        TranslationBuffer translationBuffer = new TranslationBuffer();
        StringBuilder nucBuffer = liabilities.isProteinInput() ? null : new StringBuilder();
        for (SequenceAnnotation ms : fvAnnotations) {
            // A missing full translation falls back to the partial one, with the split first codon
            // put in front so it lines up with the nucleotides.
            String best = getBestTranslation(ms);
            String bestPartial = getBestPartialTranslation(ms);
            if (best.isEmpty()) {
                best = bestPartial;
            }
            String codonSuffix = ms.getQualifierValue("Split First Codon Translation");
            String motifAnnotationString = codonSuffix + best;

            String intervalSequence = getIntervalSequence(ms, sequenceString, liabilities.isProteinInput());
            // An untranslated region becomes "......", so it flushes before, strips to empty,
            // counts as truncated, and flushes after. A region with no translation therefore
            // always breaks the run.
            if (motifAnnotationString.isEmpty()) {
                motifAnnotationString = "......";
            }
            if (motifAnnotationString.startsWith("...")) {
                flushTranslationBuffer(liabilities, list, toCheck, translationBuffer, nucBuffer, sAnnotations);
                motifAnnotationString = motifAnnotationString.substring(3);
            }
            boolean truncated = motifAnnotationString.endsWith("...");
            if (truncated) {
                motifAnnotationString = motifAnnotationString.substring(0, motifAnnotationString.length() - 3);
            }

            if (!toCheck.isEmpty()) {
                SequenceAnnotationInterval last = toCheck.get(toCheck.size() - 1).getInterval();
                SequenceAnnotationInterval current = ms.getInterval();
                assert (!last.isTruncatedAtMaximumIndex());
                assert (!current.isTruncatedAtMinimumIndex());
                boolean aligned;
                // Regions must touch. With a split codon and a codon_start above 1, the previous
                // region must end before that codon. Example: codon_start 2 and a minimum of 50
                // require the previous region to end at 47.
                if (codonSuffix.isEmpty() || ms.getCodonStart() <= 1) {
                    aligned = last.getMaximumIndex() + 1 == current.getMinimumIndex();
                } else { // Handle split codon - check intervals are aligned according to truncated codon
                    aligned = last.getMaximumIndex() + 1 == current.getMinimumIndex() + (ms.getCodonStart() - 1) - 3;
                }
                if (!aligned) {
                    flushTranslationBuffer(liabilities, list, toCheck, translationBuffer, nucBuffer, sAnnotations);
                }
            }

            if (!motifAnnotationString.isEmpty()) {
                toCheck.add(ms);
                // partialStart follows only the first region in the buffer, because only that one
                // can move the search start back a codon.
                if (translationBuffer.text.length() == 0) {
                    translationBuffer.partialStart = !codonSuffix.isEmpty();
                }
                translationBuffer.text.append(motifAnnotationString);
                if (nucBuffer != null) {
                    // The nucleotides of the split codon before the interval are added first, with
                    // 'N' used before the sequence start. Example: codon_start 2 adds the 2 bases
                    // just before the minimum.
                    if (ms.getCodonStart() > 1) {
                        int n = 3 - (ms.getCodonStart() - 1);
                        for (int i = ms.getInterval().getMinimumIndex() - 1 - n; i < ms.getInterval().getMinimumIndex() - 1; i++) {
                            nucBuffer.append(i >= 0 ? sequenceString.charAt(i) : 'N');
                        }
                    }
                    nucBuffer.append(intervalSequence);
                }
            }

            if (truncated) {
                flushTranslationBuffer(liabilities, list, toCheck, translationBuffer, nucBuffer, sAnnotations);
            }
        }
        flushTranslationBuffer(liabilities, list, toCheck, translationBuffer, nucBuffer, sAnnotations);
    }

    /**
     * @param partialStart If true, the translation starts with a split codon, so the start position is moved back one codon.
     */
    static List<SequenceAnnotation> createLiabilityAnnotations(NextgenBiologicsLiabilities liabilities, SequenceAnnotation ms, String motifAnnotationString, boolean partialStart, String intervalSequence, List<SequenceAnnotation> sAnnotations) {
        // Searches the joined translation and, when given, the nucleotide string for motifs
        // starting at the first region's minimum plus its codon offset. Example: a minimum of 100
        // and codon_start 2 give 101, or 98 with a partial start.
        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>();
        int start = ms.getInterval().getMinimumIndex();

        int n = getCodonOffset(ms, liabilities.isProteinInput());
        start += n;
        if (partialStart) { // Check with partial start
            start -= 3;
        }

        List<SequenceAnnotation> l1 = liabilities.findMotifAnnotations(motifAnnotationString, false, start, sAnnotations, false, false);
        result.addAll(l1);

        if (intervalSequence != null) {
            // The first n nucleotides are dropped so the nucleotide search begins at the same
            // position as the translation.
            List<SequenceAnnotation> l2 = liabilities.findMotifAnnotations(intervalSequence.substring(n), true, start, sAnnotations, false, true);
            result.addAll(l2);
        }
        return result;
    }

    /**
     * Reports motifs in the buffered text against the buffered regions plus the non-region
     * annotations. It then always resets the text, flag, nucleotides and region list, even when
     * the buffer was empty.
     */
    private static void flushTranslationBuffer(final NextgenBiologicsLiabilities liabilities, List<SequenceAnnotation> list, List<SequenceAnnotation> toCheck, TranslationBuffer translationBuffer, StringBuilder nucBuffer, List<SequenceAnnotation> sAnnotations) {
        String buf = translationBuffer.text.toString();
        if (buf.length() > 0) {
            List<SequenceAnnotation> allAnnotations = new ArrayList<SequenceAnnotation>(toCheck);
            allAnnotations.addAll(sAnnotations);
            List<SequenceAnnotation> liabilityAnnotations = createLiabilityAnnotations(liabilities, toCheck.get(0), buf, translationBuffer.partialStart, nucBuffer != null ? nucBuffer.toString() : null, allAnnotations);
            list.addAll(liabilityAnnotations);
        }
        translationBuffer.text.delete(0, translationBuffer.text.length());
        translationBuffer.partialStart = false;
        if (nucBuffer != null) {
            nucBuffer.delete(0, nucBuffer.length());
        }
        toCheck.clear();
    }

    /**
     * @return A list of all annotations found in the whole sequence.
     */
    public static List<SequenceAnnotation> addCdsRegions(AnnotatorSettings s, List<SequenceAnnotation> list, SequenceDocument doc,
                                                         String sequenceString, List<NextgenBiologicsAnnotatorGeneBlast> blastRules, boolean started,
                                                         BiologicsChain chain, SequenceAnnotationInterval interval, RegionIntervals found, AnnotationStyle style, NextgenBiologicsDatabase motifTemplates,
                                                         boolean isNuc, ColumnStyle tdSuffix, BooleanFlag rec) throws DocumentOperationException {
        // Runs each gene rule in blastRules against sequenceString and returns their annotations,
        // with CDRs completed when the style allows. matchingAnnotations has one slot per rule,
        // and a slot stays null when the rule is skipped or finds nothing.
        boolean scfv = s.hasPairs;
        if (scfv && found != null) {
            // Work on a copy of the region intervals
            found = found.copy();
        }

        List<SequenceAnnotation> all = new ArrayList<SequenceAnnotation>();

        List<List<SequenceAnnotation>> matchingAnnotations = new ArrayList<List<SequenceAnnotation>>();

        for (int i = 0; i < blastRules.size(); i++) {
            NextgenBiologicsAnnotatorGeneBlast rule = blastRules.get(i);

            List<SequenceAnnotation> sAnnotations = null;
            matchingAnnotations.add(null);
            // With trimming, every rule runs. Otherwise light rules run only for Light chains,
            // other rules only for Heavy chains, and C-region rules need isNuc.
            if ((!s.useTrimming && ((rule.isLightChain() && chain != BiologicsChain.Light) || (!rule.isLightChain() && chain != BiologicsChain.Heavy) || (rule.isCRegion() && !isNuc))) == false) {
                sAnnotations = rule.findAnnotations(s, sequenceString, all, found, interval, null, style, rec);
                // A rule may reverse complement the sequence, but only when it is the only rule,
                // so no earlier match is left on the old strand.
                if (rec.get()) {
                    if (blastRules.size() > 1) {
                        throw new IllegalStateException();
                    }
                    sequenceString = SequenceUtilities.reverseComplement(sequenceString).toString();
                }

                SequenceAnnotation best = sAnnotations.isEmpty() ? null : sAnnotations.get(0);

                if (!started) {
                    // Outside comparison mode, a D-region match makes earlier non-template rules
                    // whose best match overlaps it run again with the D interval. A null rerun
                    // keeps their old result.
                    if (!sAnnotations.isEmpty() && rule.isDRegion()) {
                        // Rerun earlier rules whose match overlaps the D region match
                        for (int j = 0; j < matchingAnnotations.size(); j++) {
                            List<SequenceAnnotation> intersectRun = matchingAnnotations.get(j);
                            if (intersectRun != null && !intersectRun.isEmpty() && best.getInterval().intersectsWith(intersectRun.get(0).getInterval())) {
                                NextgenBiologicsAnnotatorGeneBlast p = blastRules.get(j);
                                if (!p.isTemplateRegion()) {
                                    final List<SequenceAnnotation> rerun = p.findAnnotations(s, sequenceString, all, found, interval, best.getInterval(), style, rec);
                                    if (rec.get()) {
                                        throw new IllegalStateException();
                                    }
                                    if (rerun != null) { // null means leave current value
                                        matchingAnnotations.set(j, rerun);
                                    }
                                }
                            }
                        }
                    }
                }

                String mixcrName = "";
                String mixcrAlternatives = "";
                // In comparison mode, the last MIXCR-Gene annotation for this rule's region,
                // matched ignoring case, is recorded on the best match as match or mismatch.
                if (started) {
                    for (SequenceAnnotation bms : doc.getSequenceAnnotations()) {
                        if (bms.getType().equals("MIXCR-Gene") && bms.getQualifierValue("Region").equalsIgnoreCase(rule.getRegion())) {
                            mixcrName = bms.getName();
                            mixcrAlternatives = bms.getQualifierValue("Gene Hits");
                        }
                    }
                }

                if (best != null) {
                    if (rule.isCRegion()) {
                        int start = best.getInterval().getMinimumIndex();
                        int codonStart = 0;
                        // The constant region is translated with codon_start - 1 as its offset.
                        // The offset is reset to 0 when a complete FR4 of whole codons ends right
                        // before it. scfv translations always use offset 0.
                        if (!scfv) {
                            codonStart = best.getCodonStart();
                            if (codonStart >= 1) {
                                codonStart--;
                            }

                            // FR4-C Gap
                            final SequenceAnnotationInterval fr4gap = found.getRegion(4);
                            if (fr4gap != null) {
                                if (fr4gap.getLength() % 3 == 0 && !fr4gap.isTruncatedAtMaximumIndex() && fr4gap.getMaximumIndex() == start - 1) {
                                    codonStart = 0;
                                }
                            }
                        }
                        addTranslation(s, sequenceString, best, true, codonStart);
                    }

                    if (rule.isTemplateRegion()) {
                        addRegionFlags(s, sequenceString, scfv, best);
                    }

                    if (started && !mixcrName.isEmpty()) {
                        best.addQualifier("MIXCR-Gene", mixcrName);
                        best.addQualifier("MIXCR-List", mixcrAlternatives);
                        best.addQualifier(mixcrName.equals(best.getName()) ? "Mixcr-Match" : "Mixcr-Mismatch", "true");
                    }

                    // Only rules with a best match fill their slot and add that match to all,
                    // which later rules receive.
                    matchingAnnotations.set(i, sAnnotations);
                    all.add(best);
                }
            }
        }

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        for (List<SequenceAnnotation> intersectRun : matchingAnnotations) {
            if (intersectRun != null) {
                annotations.addAll(intersectRun);
            }
        }

        // Frame shifts are corrected only for single-chain runs without trimming.
        if (!scfv && !s.useTrimming) {
            boolean lambdaLight = isLambdaLight(chain, annotations, found);
            AnnotationRegionAdjuster.correctFrameShifts(list, found, s, sequenceString, annotations, tdSuffix.standard.forChain(chain, lambdaLight));
        }

        if (motifTemplates.supportsStyle(style)) {
            if (chain != null && style == AnnotationStyle.IMGT) {
                // Complete truncated CDRs from the neighbouring matched regions
                for (int i = 1; i <= 3; i++) {
                    // A CDR gap truncated at one end is completed from the matched region on that
                    // side. Example: a gap cut at its minimum takes its start from the region that
                    // begins that CDR.
                    SequenceAnnotationInterval truncated1 = found.getGap(i);
                    if (truncated1 != null && truncated1.isTruncatedAtMinimumIndex() && !truncated1.isTruncatedAtMaximumIndex()) {
                        SequenceAnnotationInterval cdr = AnnotationFactory.findRegionInterval(annotations, AnnotationFactory.cdrStartRegion(i), AnnotationStyle.IMGT, chain);
                        if (cdr != null) {
                            addCdrAnnotation(s, list, sequenceString, chain, found, annotations, i, truncated1, new SequenceAnnotationInterval(cdr.getMinimumIndex(), truncated1.getMaximumIndex()), scfv);
                        }
                    }
                    if (truncated1 != null && !truncated1.isTruncatedAtMinimumIndex() && truncated1.isTruncatedAtMaximumIndex()) {
                        SequenceAnnotationInterval cdr = AnnotationFactory.findRegionInterval(annotations, AnnotationFactory.cdrEndRegion(i), AnnotationStyle.IMGT, chain);
                        if (cdr != null) {
                            addCdrAnnotation(s, list, sequenceString, chain, found, annotations, i, truncated1, new SequenceAnnotationInterval(truncated1.getMinimumIndex(), cdr.getMaximumIndex()), scfv);
                        }
                    }
                }

                // Adds de novo CDRs, template regions and filled gaps, then sorts the list by
                // start so that later steps see the annotations in order.
                annotations = addCdsAnnotations(annotations, sequenceString, chain, found, style, motifTemplates, scfv);
                annotations.sort(Comparator.comparingInt(o -> o.getInterval().getMinimumIndex()));
            }
        }

        return annotations;
    }

    private static List<SequenceAnnotation> addCdsAnnotations(List<SequenceAnnotation> annotations, String sequenceString, BiologicsChain chain, RegionIntervals found, AnnotationStyle style, NextgenBiologicsDatabase motifTemplates, boolean scfv) {
        // Regions are rebuilt separately, then appended after the other annotations.
        List<SequenceAnnotation> regions = annotations.stream().filter(a -> AnnotationFactory.isRegionAnnotation(a)).collect(Collectors.toList()); // For example, CDR1 and FR2
        List<SequenceAnnotation> others = annotations.stream().filter(a -> !AnnotationFactory.isRegionAnnotation(a)).collect(Collectors.toList()); // For example, CDS

        regions = AnnotationFactory.addDeNovoCdr(regions, found.getGap1(), 1, chain, sequenceString.length(), scfv);
        regions = AnnotationFactory.addDeNovoCdr(regions, found.getGap2(), 2, chain, sequenceString.length(), scfv);
        regions = AnnotationFactory.addDeNovoCdr(regions, found.getGap3(), 3, chain, sequenceString.length(), scfv);

        regions = AnnotationFactory.addTemplateRegions(regions, motifTemplates.getRegionTemplates(chain), scfv, chain);

        AnnotationFactory gapFillingFactory = motifTemplates.getAnnotationFactory(chain);
        // Gaps are filled for regions 1 to 4 in order, and each pass sees the result of the one
        // before.
        for (int i = 1; i <= 4; i++) {
            regions = gapFillingFactory.fillRegionGaps(style, i, found.getRegion(i), regions, chain, scfv);
        }

        List<SequenceAnnotation> result = new ArrayList<SequenceAnnotation>(others);
        result.addAll(regions);

        return result;
    }

    /**
     * The leading offset, when present and not scfv, sets the frame. Region is then set to the
     * annotation's type so region lookups can find it.
     */
    private static void addRegionFlags(AnnotatorSettings s, String sequenceString, boolean scfv, SequenceAnnotation best) {
        int n = 0;
        if (!scfv) {
            Integer leadingOffset = NextgenBiologicsAnnotator.getLeadingOffset(best);
            if (leadingOffset != null) {
                n = leadingOffset;
            }
        }
        addTranslation(s, sequenceString, best, true, n);
        best.setQualifier("Region", best.getType());
    }

    /**
     * Example: a partial translation "...QVQL..." displays as "QVQL".
     */
    static String getTranslationForDisplay(SequenceAnnotation ms) {
        String translation = getBestTranslation(ms);
        if (translation.length() > 0) {
            return translation;
        }
        return getBestPartialTranslation(ms).replace("...", "");
    }

    /**
     * Builds one rightward annotation over the whole document, after reverse complementing the
     * document when rc is set. The error estimate gets false because the coordinates already refer
     * to the flipped document.
     */
    static SequenceAnnotation createFullSequenceAnnotation(SequenceDocument doc, AnnotatorSettings s, boolean rc, int frameInset) {
        if (rc) {
            // Reverse complement the document
            doc = SequenceExtractionUtilities.reverseComplement(doc);
        }
        SequenceAnnotation result = new SequenceAnnotation("Full Sequence", "Full Sequence", new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, doc.getSequenceLength(), SequenceAnnotationInterval.Direction.leftToRight)});
        // With trimming and no filters, this annotation is marked as a liability source, so
        // isSpecialRegion includes it in the linker search.
        if (s.useTrimming && !s.hasFilters) {
            result.setQualifier(".hidden_LiabilitySource", "true");
        }
        addTranslation(s, doc.getSequenceString(), result, true, frameInset);
        setUnknownChain(result);
        addExpectedSequencingErrors(result, doc, false);
        return result;
    }

    /**
     * Holds the joined translation text between flushes and whether it starts with a split codon.
     */
    private static class TranslationBuffer {
        StringBuilder text = new StringBuilder();
        boolean partialStart;
    }

    public static boolean isCdsTemplate(SequenceAnnotation msa) {
        return msa.getType().equals("CDS") && msa.getName().equals("Template Region");
    }

    public static boolean isTemplateRegion(SequenceAnnotation msa) {
        // The Region qualifier, after stripChainPrefix, must also be "Template Region", so the
        // type alone is not enough.
        return msa.getType().equals("Template Region") && "Template Region".equals(BiologicsConstants.stripChainPrefix(msa.getQualifierValue("Region")));
    }

    public static boolean isFullSequence(SequenceAnnotation msa) {
        return msa.getName().equals("Full Sequence") && msa.getType().equals("Full Sequence");
    }

    public static boolean isLiabilitySource(SequenceAnnotation msa) {
        // Requires both the Full Sequence name and type and a hidden flag of exactly "true".
        return isFullSequence(msa) && "true".equals(msa.getQualifierValue(".hidden_LiabilitySource"));
    }

    /**
     * Returns the first template region in list order, or null.
     */
    public static SequenceAnnotation findTemplateRegion(List<SequenceAnnotation> nsa) {
        for (SequenceAnnotation msa : nsa) {
            if (isTemplateRegion(msa)) {
                return msa;
            }
        }
        return null;
    }
}
