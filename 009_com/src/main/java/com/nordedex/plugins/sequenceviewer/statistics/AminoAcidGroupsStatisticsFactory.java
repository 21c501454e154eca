/*
 * Summarises a protein sequence or selection by how many residues fall into seven physico-chemical
 * amino acid groups. createStatistics hands the work to buildSection and turns a null result into
 * an empty list. buildSection reads the amino acid state frequencies from the property retriever
 * and adds them into the group totals. It then renders the totals as an HTML table in a monospaced
 * font and builds a percentage document field for each group. The static includeLongValues flag
 * decides whether a raw-count field is also added for each group.
 */
package com.nordedex.plugins.sequenceviewer.statistics;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.Percentage;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.PropertyRetrieverAndEditor;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StateFrequencies;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension.StatisticsSection;
import com.nordedex.plugins.sequenceviewer.controls.SequenceViewerStatisticsControls;
import com.nordedex.utilities.FontMetricsUtils;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import jebl.evolution.sequences.AminoAcidState;
import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.State;
import jebl.util.ProgressListener;

public class AminoAcidGroupsStatisticsFactory extends SequenceViewerExtension.StatisticsFactory {

    /**
     * When true, each group adds a second, Long-typed field holding its raw count next to its
     * percentage field. Being static, it applies to every instance.
     */
    static boolean includeLongValues = false;

    @Override
    public List<StatisticsSection> createStatistics(PropertyRetrieverAndEditor propertyRetriever, ProgressListener progressListener) {
        StatisticsSection section = buildSection(propertyRetriever);
        // buildSection returns null for a non-protein alphabet or when no states were counted, so
        // no section is shown.
        return section != null ? Collections.singletonList(section) : Collections.emptyList();
    }

    /**
     * @return The unique Id of this statistics factory
     */
    @Override
    public String getUniqueId() {
        return "AminoAcidGroupStatistics";
    }

    /**
     * Pairs a group's count with its label; the label is used for the table row and as the base of
     * the field names and ids.
     */
    private static class AminoAcidGroup {
        String label;
        long frequency;

        public AminoAcidGroup(String label, long frequency) {
            this.label = label;
            this.frequency = frequency;
        }
    }
    
    private static StatisticsSection buildSection(PropertyRetrieverAndEditor propertyRetriever) {
        long acidicFrequency = 0l;
        long basicFrequency = 0l;
        long chargedFrequency = 0l;
        long polarUnchargedFrequency = 0l;
        long hydrophobicFrequency = 0l;
        long gcRichFrequency = 0l;
        long atRichFrequency = 0l;
        // Counts only residues that are neither gaps nor ambiguous; it is the denominator of every
        // percentage below.
        long total = 0l;

        if(propertyRetriever.getAlphabet() != SequenceDocument.Alphabet.PROTEIN) {
            return null;
        }
        StateFrequencies frequencies = propertyRetriever.getAminoAcidFrequencies();
        if(frequencies.getStates().isEmpty()) {
            return null;
        }

        // The groups overlap: W is in both polarUncharged and hydrophobic, and G, A and P are in
        // both hydrophobic and gcRich. The group counts therefore need not add up to total.
        Set<State> acidic = Sets.newHashSet(AminoAcids.D_STATE, AminoAcids.E_STATE);
        Set<State> basic = Sets.newHashSet(AminoAcids.R_STATE, AminoAcids.H_STATE, AminoAcids.K_STATE);
        Set<State> polarUncharged = Sets.newHashSet(AminoAcids.N_STATE, AminoAcids.C_STATE, AminoAcids.Q_STATE, AminoAcids.S_STATE,
                AminoAcids.T_STATE, AminoAcids.Y_STATE, AminoAcids.W_STATE);
        Set<State> hydrophobic = Sets.newHashSet(AminoAcids.A_STATE, AminoAcids.G_STATE, AminoAcids.I_STATE, AminoAcids.L_STATE,
                AminoAcids.M_STATE, AminoAcids.P_STATE, AminoAcids.V_STATE, AminoAcids.F_STATE, AminoAcids.W_STATE);
        Set<State> gcRich = Sets.newHashSet(AminoAcids.G_STATE, AminoAcids.A_STATE, AminoAcids.R_STATE, AminoAcids.P_STATE);
        Set<State> atRich = Sets.newHashSet(AminoAcids.F_STATE, AminoAcids.I_STATE, AminoAcids.N_STATE, AminoAcids.K_STATE,
                AminoAcids.Y_STATE);

        // The cast through the raw Collection lets each state be used as an AminoAcidState, which
        // rests on the protein alphabet check above.
        for(AminoAcidState state : (Collection<AminoAcidState>) (Collection) frequencies.getStates()) {
            // Skipped states count toward no group and not toward total, so the percentages are
            // relative to definite residues only.
            if(state.isGap() || state.isAmbiguous()) continue;

            long frequency = frequencies.getFrequency(state);
            total += frequency;

            if(acidic.contains(state)) {
                acidicFrequency += frequency;
                // Charged is acidic plus basic. The two sets share no state, so each residue adds
                // to charged at most once.
                chargedFrequency += frequency;
            }
            if(basic.contains(state)) {
                basicFrequency += frequency;
                chargedFrequency += frequency;
            }
            if(polarUncharged.contains(state)) {
                polarUnchargedFrequency += frequency;
            }
            if(hydrophobic.contains(state)) {
                hydrophobicFrequency += frequency;
            }
            if(gcRich.contains(state)) {
                gcRichFrequency += frequency;
            }
            if(atRich.contains(state)) {
                atRichFrequency += frequency;
            }
        }

        // The order of this list fixes both the row order of the table and the order of the
        // exported fields.
        List<AminoAcidGroup> aminoAcidGroups = new ArrayList<AminoAcidGroup>();
        aminoAcidGroups.add(new AminoAcidGroup("Acidic", acidicFrequency));
        aminoAcidGroups.add(new AminoAcidGroup("Basic", basicFrequency));
        aminoAcidGroups.add(new AminoAcidGroup("Charged", chargedFrequency));
        aminoAcidGroups.add(new AminoAcidGroup("Polar Uncharged", polarUnchargedFrequency));
        aminoAcidGroups.add(new AminoAcidGroup("Hydrophobic", hydrophobicFrequency));
        aminoAcidGroups.add(new AminoAcidGroup("GC-rich", gcRichFrequency));
        aminoAcidGroups.add(new AminoAcidGroup("AT-rich", atRichFrequency));

        // Row 0 is the header; rows 1 to n hold one group each.
        String[] rows = new String[aminoAcidGroups.size() + 1];
        rows[0] = "AA Group";

        for (int i = 0; i < aminoAcidGroups.size(); i++) {
            rows[i + 1] = aminoAcidGroups.get(i).label + ":";
        }

        // Pads every label to the length of the longest one ("Polar Uncharged:"), so the count
        // column starts at the same place in the monospaced font.
        FontMetricsUtils.padToSameLength(rows);

        for (int i = 0; i < rows.length; i++) {
            rows[i] += "   ";
        }

        // The header gets the column title while each group row gets its count as text. Padding
        // again then lines up the percentage column after counts of different widths.
        rows[0] += "Freq   ";
        for (int i = 0; i < aminoAcidGroups.size(); i++) {
            rows[i + 1] += aminoAcidGroups.get(i).frequency;
        }

        FontMetricsUtils.padToSameLength(rows);

        // Width 4 with one decimal place, so 12.5 is rendered as " 12.5%".
        String labelFormat = " %4.1f%%";

        // The header says "% non-gap" for alignments and contigs, because total leaves out gaps.
        rows[0] += propertyRetriever.isAlignmentOrContig() ? "% non-gap" : "  %";
        for (int i = 0; i < aminoAcidGroups.size(); i++) {
            // For example, a count of 30 out of a total of 200 gives 100.0*30/200 = 15.0, shown as
            // " 15.0%".
            rows[i + 1] += String.format(labelFormat, 100.0 * aminoAcidGroups.get(i).frequency / total);
        }

        // Bold tags are added after all padding so that their characters do not shift the
        // alignment.
        rows[0] = "<b>" + rows[0] + "</b>";
        StringBuilder text = new StringBuilder();
        // The font size comes from the shared static setting in the statistics controls.
        text.append("\n<span style=\"font-family:monospaced; font-size:").append(SequenceViewerStatisticsControls.fontSize).append(";\">");
        for (String row : rows) {
            text.append("\n").append(row);
        }
        text.append("</span>");

        List<DocumentFieldAndValue> fieldsAndValues = new ArrayList<DocumentFieldAndValue>();
        for (AminoAcidGroup group : aminoAcidGroups) {
            String baseName = group.label + " Amino Acids";
            // Spaces become underscores, so "Polar Uncharged" gives the id
            // "Polar_UnchargedAminoAcids", and the percent field's id adds "Percent".
            String baseId = group.label.replace(' ', '_') + "AminoAcids";
            DocumentField percentField = new DocumentField("% " + baseName, "% " + baseName, baseId + "Percent", Percentage.class, false, false, true, "2021.0.0");
            // Holds the same percentage as the table, computed with the same formula.
            fieldsAndValues.add(new DocumentFieldAndValue(percentField, new Percentage(100.0 * group.frequency / total, 2)));
            if(includeLongValues) {
                DocumentField valueField = new DocumentField(baseName, baseName, baseId, Long.class, false, false, true, "2021.0.0");
                fieldsAndValues.add(new DocumentFieldAndValue(valueField, group.frequency));
            }
        }

        return new StatisticsSection("AminoAcidGroups", null, text.toString(), 0.76, fieldsAndValues);

    }
}
