/*
 * Estimates the isoelectric point and the net charge at pH 7 of the selected protein residues. For
 * each selected sequence slice, countResidues tallies the ionizable residues and spreads ambiguous
 * codes over them. netCharge then sums a Henderson–Hasselbalch charge over the side chains plus
 * one C and one N terminus, and isoelectricPoint bisects pH 0 to 14 for the zero crossing.
 * computeTotals accumulates both values over the selection, and createSections wraps them as two
 * statistics sections with table fields.
 */
package com.nordedex.plugins.proteinStatistics;

import com.nordedex.geneious.privateApi.Pair;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceGraph;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

class IsoelectricPointAndChargeCalculator {
    public static class Factory extends SequenceViewerExtension.StatisticsFactory {
        @Override
        public List<SequenceViewerExtension.StatisticsSection> createStatistics(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, ProgressListener progress) {
            return new IsoelectricPointAndChargeCalculator().createSections(sequencePropertyRetriever, progress);
        }
    }

    /**
     * Describes one ionizable side chain: its residue state, its pKa, and whether it carries
     * negative (acidic) rather than positive charge when ionized.
     */
    private static class IonizableGroup {
        private final AminoAcidState state;
        private final double pKa;
        private final boolean acidic;

        private IonizableGroup(AminoAcidState state, double pKa, boolean acidic) {
            this.state = state;
            this.pKa = pKa;
            this.acidic = acidic;
        }
    }

    /**
     * Side chain pKa values of the residues that can be partially charged.
     */
    private static final List<IonizableGroup> ionizableGroups = Arrays.asList(
            new IonizableGroup(AminoAcids.D_STATE, 3.71, true),
            new IonizableGroup(AminoAcids.E_STATE, 4.15, true),
            new IonizableGroup(AminoAcids.C_STATE, 8.14, true),
            new IonizableGroup(AminoAcids.Y_STATE, 10.1, true),
            new IonizableGroup(AminoAcids.H_STATE, 6.04, false),
            new IonizableGroup(AminoAcids.K_STATE, 10.67, false),
            new IonizableGroup(AminoAcids.R_STATE, 12.10, false)
    );
    /**
     * The terminal groups are counted once per sequence slice, whatever its length, with the C
     * terminus treated as acidic and the N terminus as basic.
     */
    private static final double cTerminusPka = 3.1;
    private static final double nTerminusPka = 8;
    /**
     * These are codes whose counts are divided among their canonical states in countResidues
     * instead of being counted directly.
     */
    private static final List<AminoAcidState> ambiguousStates = Arrays.asList(
            AminoAcids.X_STATE, AminoAcids.UNKNOWN_STATE, AminoAcids.B_STATE, AminoAcids.J_STATE, AminoAcids.Z_STATE);

    /**
     * Returns an entry for every ionizable state, zero counts included, which netCharge relies on
     * because it unboxes each looked-up count. Characters are compared with the first character of
     * each state code, so the caller upper-cases the text first.
     */
    private static Map<AminoAcidState, Double> countResidues(CharSequence text) {
        Map<AminoAcidState, Double> result = new HashMap<AminoAcidState, Double>();

        // record counts for residues that can be partially charged
        for(IonizableGroup group : ionizableGroups) {
            double count = CharSequenceUtilities.count(group.state.getCode().charAt(0), text);
            result.put(group.state, count);
        }

        // Distribute any ambiguous amino acid counts amongst unambiguous amino acids
        for(AminoAcidState amino : ambiguousStates) {
            double count = CharSequenceUtilities.count(amino.getCode().charAt(0), text);
            if(count > 0) {
                Set<State> canonicalStates = amino.getCanonicalStates();

                // A code that occurs twice and has two canonical states adds 1.0 to each of them.
                // Shares that land on a state with no map entry, meaning one that is not
                // ionizable, are dropped.
                for(State state : canonicalStates) {
                    Double existing = result.get(state);
                    if(existing != null) {
                        existing += count / canonicalStates.size();
                        // Incrementing the Double makes a new object, so the updated count has to
                        // be put back into the map.
                        result.put((AminoAcidState)state, existing);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Gives the charge of count groups at the given pH. Basic groups give count/(1 + 10^(pH -
     * pKa)), and acidic groups give the negative of count/(1 + 10^(pKa - pH)). At pH equal to pKa
     * each group is half ionized, so 4 aspartates at pH 3.71 contribute -2.0.
     */
    private static double chargeContribution(Double pKa, Double pH, Double count, Boolean acidic) {
        double pkDiff;
        if(acidic) {
            pkDiff = pKa - pH;
        } else {
            pkDiff = pH - pKa;
        }
        return (count / (1 + Math.pow(10, pkDiff))) * (acidic ? -1 : 1);
    }

    /**
     * The total falls as pH rises, because each acidic term grows more negative and each basic
     * term shrinks; the bisection in isoelectricPoint depends on this.
     */
    private static double netCharge(Map<AminoAcidState, Double> aaCounts, double pH) {
        double totalCharge = 0;

        for(IonizableGroup group : ionizableGroups) {
            totalCharge += chargeContribution(group.pKa, pH, aaCounts.get(group.state), group.acidic);
        }

        // terminus groups
        totalCharge += chargeContribution(cTerminusPka, pH, 1.0, true);
        totalCharge += chargeContribution(nTerminusPka, pH, 1.0, false);
        return totalCharge;
    }

    /**
     * Keeps the zero crossing between lower and upper. A negative charge means the crossing lies
     * at a lower pH, so upper moves down, and a positive charge moves lower up. Narrowing 14 to
     * within 0.0001 needs 18 halvings, and the result stays within 0 to 14.
     */
    private static double isoelectricPoint(Map<AminoAcidState, Double> aaCounts) {
        double lower = 0;
        double upper = 14;
        // bisect the pH range until the net charge changes sign within 0.0001
        while(Math.abs(upper - lower) > 0.0001) {
            double pH = (upper + lower) / 2;
            double charge = netCharge(aaCounts, pH);
            if(charge < 0) {
                upper = pH;
            } else if(charge > 0) {
                lower = pH;
            }
        }

        return (upper + lower) / 2;
    }

    /**
     * Sums, over all selected intervals and sequences, the isoelectric point divided by the interval's sequence count,
     * and the net charge at pH 7.
     * @param selection The selected intervals.
     * @param progress ProgressListener.
     * @return Pair(isoelectricPoint, net charge at pH=7)
     */
    static Pair<Double, Double> computeTotals(SequenceGraph.SequencePropertyRetriever sequencePropertyRetriever, SequenceSelection selection, ProgressListener progress) {
        double isoelectricPointSummed = 0;
        double netChargeSummed = 0;

        // Any other alphabet fails with IllegalArgumentException; createSections checks the
        // alphabet first, so it does not reach this.
        if(sequencePropertyRetriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
            throw new IllegalArgumentException("Isoelectric point can only be calculated for proteins");
        }

        for(SequenceSelection.SelectionInterval interval : selection.getIntervals(false)) {
            // This is the number of sequences the interval spans, so an interval holding sequences
            // with pI 5, 6 and 7 adds 6.0 to the pI total.
            int sequenceCount = interval.getSequencesRange().getLength();

            for(Integer sequenceIndex : interval.getSequencesRange()) {
                // On cancellation this returns zeros, and createSections then checks isCanceled
                // and discards them.
                if(progress.isCanceled()) {
                    return new Pair<Double, Double>(0.0, 0.0);
                }
                int start = interval.getResidueInterval().getMin();
                int end = interval.getResidueInterval().getMaxInclusive();
                CharSequence sequence = sequencePropertyRetriever.getSequenceCharSequence(sequenceIndex);

                // The selected residue range may run past a shorter sequence, so it is clipped to
                // that sequence's last index. A range that starts beyond the sequence leaves start
                // > end, and that sequence is skipped.
                end = Math.min(end, sequence.length() - 1);
                if(start > end) {
                    continue;
                }

                // subSequence excludes its end index, hence end + 1: min 2 and maxInclusive 5 take
                // residues 2 to 5.
                sequence = sequence.subSequence(start, end + 1);

                Map<AminoAcidState, Double> aminoCounts = countResidues(sequence.toString().toUpperCase());
                isoelectricPointSummed += isoelectricPoint(aminoCounts) / sequenceCount;
                // The charge at pH 7 is added unscaled, so it is a total across sequences rather
                // than a mean.
                netChargeSummed += netCharge(aminoCounts, 7);
            }
        }
        return new Pair<Double, Double>(isoelectricPointSummed, netChargeSummed);
    }

    /**
     * Builds an Isoelectric Point section and a Charge at pH 7 section, each with one table field
     * holding the same Double. Non-protein input and cancelled runs yield no sections.
     */
    private List<SequenceViewerExtension.StatisticsSection> createSections(SequenceViewerExtension.PropertyRetrieverAndEditor sequencePropertyRetriever, ProgressListener progress) {
        if (sequencePropertyRetriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
            return Collections.emptyList();
        }
        
        Pair<Double, Double> result
                = computeTotals(sequencePropertyRetriever, sequencePropertyRetriever.getSelectionForStatistics(), progress);
        if (progress.isCanceled()) {
            return Collections.emptyList();
        }

        Double isoelectricPoint = result.getItemA();
        Double netCharge = result.getItemB();

        String isoelectricPointName = "Isoelectric Point";
        String netChargeName = "Charge at pH 7";

        DocumentFieldAndValue isoelectricPointTableData = new DocumentFieldAndValue(new DocumentField(isoelectricPointName, "", isoelectricPointName, Double.class, true, false, true, "2021.0.0"), isoelectricPoint);
        DocumentFieldAndValue chargeTableData = new DocumentFieldAndValue(new DocumentField(netChargeName, "", netChargeName, Double.class, true, false, true, "2021.0.0"), netCharge);

        return Arrays.asList(
                new SequenceViewerExtension.StatisticsSection(
                        isoelectricPointName, isoelectricPoint,
                        formatIsoelectricPoint(
                                SequenceStatisticsCalculator.isSingleSequence(sequencePropertyRetriever),
                                isoelectricPoint),
                        0.52,
                        Collections.singletonList(isoelectricPointTableData)
                ),
                new SequenceViewerExtension.StatisticsSection(
                        netChargeName, netCharge,
                        formatCharge(netCharge), 0.525,
                        Collections.singletonList(chargeTableData)
                )
        );
    }

    /**
     * Appends " (mean)" when the flag is false and prints two decimals, so 6.04891 becomes 6.05.
     */
    private String formatIsoelectricPoint(boolean isMolecularWeightSingle, double value) {
        return "Isoelectric point" + (isMolecularWeightSingle ? "" : " (mean)") + ": " + String.format("%1.2f", value);
    }

    private String formatCharge(double value) {
        return "Charge at pH 7: " + String.format("%1.2f", value);
    }

}
