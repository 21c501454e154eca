/*
 * Builds the option panel for annotation transfer and turns its fields into the values the
 * transfer code reads: a similarity fraction, an optional set of annotation types, a minimum
 * length, the target choice, best-match merging with its overlap fraction, and the scoring matrix.
 * The alphabet passed to the constructor decides which cost-matrix fields exist, and getCostMatrix
 * needs exactly one of them to be present. A change listener on the similarity slider keeps the
 * cost-matrix fields enabled only while the threshold lies strictly between 0 and 100.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.common.CostMatrixOption;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.SliderFieldIntegerOption;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.evolution.align.scores.Scores;

import org.virion.jam.util.SimpleListener;

class TransferAnnotationsOptions extends Options {



    private BooleanOption transferToConsensus;
    private BooleanOption limitTypesEnabled;
    private StringOption limitTypes;
    private BooleanOption minimumLengthEnabled;
    private IntegerOption minimumLength;
    /**
     * Only the matrix for the given alphabet is created and the other stays null; with a null
     * alphabet both are created.
     */
    private CostMatrixOption nucleotideCostMatrix;
    private CostMatrixOption proteinCostMatrix;
    private final SliderFieldIntegerOption similarityOption;
    private final BooleanOption cdsStopCodonHandling;
    private final BooleanOption mergeBestMatch;
    private final IntegerOption mergeOverlapPercent;

    /**
     * A null alphabet gives both cost-matrix fields, with Nucleotide and Protein prefixes in their
     * labels so the two can be told apart.
     */
    TransferAnnotationsOptions(SequenceDocument.Alphabet alphabet) {
        // Range 0 to 100, default 100; the listener calls updateCostMatrixEnabled, which
        // null-checks the matrix fields because either may be absent.
        similarityOption = new SliderFieldIntegerOption("similarity", "Similarity:", 0, 100, 100);
        similarityOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateCostMatrixEnabled();
            }
        });
        similarityOption.setDescription("Sets how similar the aligned region covered by an annotation must be in order to transfer the annotation");
        addCustomOption(similarityOption);

        if(alphabet == SequenceDocument.Alphabet.NUCLEOTIDE || alphabet == null) {
            nucleotideCostMatrix = createCostMatrixOption("nucleotideCostMatrix", alphabet == null ? "Nucleotide " : "", true);
        }
        if(alphabet == SequenceDocument.Alphabet.PROTEIN || alphabet == null) {
            proteinCostMatrix = createCostMatrixOption("proteinCostMatrix", alphabet == null ? "Protein " : "", false);
        }

        // The checkbox and its text field share one row, and the text field is made dependent on
        // the checkbox.
        beginAlignHorizontally(null, false);
        limitTypesEnabled = addBooleanOption("doLimitTypes", "Only Transfer Type:", false);
        limitTypes = addStringOption("limitTypes", "", "Structure");
        limitTypes.setNumberOfColumns(7);
        limitTypes.setFillHorizontalSpace(true);
        String limitToTypesDescription = "Limits the transferred annotations to only those of this type. Multiple types can be separated by a semicolon";
        limitTypesEnabled.setDescription(limitToTypesDescription);
        limitTypes.setDescription(limitToTypesDescription);
        limitTypesEnabled.addDependent(limitTypes, true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        minimumLengthEnabled = addBooleanOption("doMinimumLength", "Minimum Length:", false);
        // Default 10, allowed range 1 to 9999.
        minimumLength = addIntegerOption("minimumLength", "", 10, 1, 9999);
        minimumLength.setPreferredWidth(70);
        String minimumLengthDescription = "Limits the length of transferred annotations to annotations which cover at least this many bases/residues";
        minimumLengthEnabled.setDescription(minimumLengthDescription);
        minimumLength.setDescription(minimumLengthDescription);
        minimumLengthEnabled.addDependent(minimumLength, true);
        endAlignHorizontally();

        transferToConsensus = addBooleanOption("transferToConsenus", "Transfer to Consensus", false);
        transferToConsensus.setDescription("Turn this on to transfer annotations to the consensus sequence instead of to the reference sequence");

        // Hidden flag with no visible label; it is set and read through setCdsStopCodonHandling
        // and isCdsStopCodonHandling.
        cdsStopCodonHandling = addBooleanOption("transferCdsAnnotationsWithStopCodonHandling", "transferCdsAnnotationsWithStopCodonHandling", false);
        cdsStopCodonHandling.setHidden(true);

        beginAlignHorizontally();
        // Merging is on by default; the overlap percent (1 to 100, default 90) depends on it but
        // is hidden from the panel.
        mergeBestMatch = addBooleanOption("merge", "Only transfer best match", true);
        mergeBestMatch.setHelp("If the multiple annotations of the same type overlap with each other by at least 90% in the same region on the target sequence, then only the closest match of these is annotated. Similar primer matches are never excluded.");
        mergeOverlapPercent = addIntegerOption("mergeIntervalsOverlapPercent", "", 90, 1, 100);
        mergeOverlapPercent.setPreferredWidthForNumberOfDigits(3);
        mergeOverlapPercent.setIncrement(2);
        mergeOverlapPercent.setFillHorizontalSpace(true);
        mergeOverlapPercent.setUnits("%");
        mergeBestMatch.addDependent(mergeOverlapPercent, true);
        mergeOverlapPercent.setVisible(false);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        endAlignHorizontally();

        setHorizontallyCompact(true);

        // Applies the enabled state for the starting slider value.
        updateCostMatrixEnabled();
    }

    public boolean isMergeBestMatch() {
        return mergeBestMatch.getValue();
    }

    /**
     * Example: merging on at 90% gives 0.9; merging off gives 1, so only full overlap counts.
     */
    public double getMergeOverlapFraction() {
        return isMergeBestMatch() ? ((double)mergeOverlapPercent.getValue()) / 100 : 1; //if we don't want to merge, then anything with overlap less than 100% should be added
    }

    public void setMergeBestMatch(boolean mergeBestMatch) {
        this.mergeBestMatch.setValue(mergeBestMatch);
    }

    private CostMatrixOption createCostMatrixOption(String name, String prefix, boolean nucleotides) {
        CostMatrixOption option = addCustomOption(new CostMatrixOption(name, prefix + "Cost Matrix: ", nucleotides));
        option.setPreferredWidth(100);
        option.setFillHorizontalSpace(true);
        option.setDescription("<html>Percentage similarity is the sum of the similarity values for each position as a fraction of<br>" +
                "the sum of the maximum similarity values of the bases/residues in each position.</html>");

        return option;
    }

    private void updateCostMatrixEnabled() {
        // Matrices are enabled for 1 through 99 and disabled at 0 or 100.
        boolean enabled = !(similarityOption.getValue().equals(100) || similarityOption.getValue().equals(0));
        if(nucleotideCostMatrix != null) {
            nucleotideCostMatrix.setEnabled(enabled);
        }
        if(proteinCostMatrix != null) {
            proteinCostMatrix.setEnabled(enabled);
        }
    }

    /**
     * Slider percent as a fraction; 75 gives 0.75.
     */
    public double getSimilarityFraction() {
        return ((double)similarityOption.getValue()) / 100;
    }

    void setSimilarity(int similarity) {
        similarityOption.setValue(similarity);
    }

    public boolean isLimitTypesEnabled() {
        return limitTypesEnabled.getValue();
    }

    /**
     * Splits on semicolons, trims and lower-cases each entry and skips empty ones; an entry that
     * names an annotation group, ignoring case, is replaced by that group's member types. Example:
     * "CDS; ;gene" gives {"cds", "gene"} when neither is a group name. The HashSet drops
     * duplicates.
     */
    public Set<String> getLimitTypes() {
        String typesString = limitTypes.getValue();
        Set<String> typesSet = new HashSet<String>();
        String[] types = typesString.split(";");
        for(String t : types) {
            String type = t.trim().toLowerCase();
            if(type.length() != 0) {
                boolean isGroup = false;
                for(SequenceAnnotationGroup group : SequenceAnnotationGroup.getAnnotationGroups()) { // if we are using types from a group
                    if(type.equalsIgnoreCase(group.getGroupName())) {
                        for(String g : group.getAnnotationTypes()) {
                            typesSet.add(g.toLowerCase());
                        }
                        isGroup = true;
                        break;
                    }
                }

                if(!isGroup) {
                    typesSet.add(type);
                }
            }

        }
        return typesSet;
    }

    /**
     * Returns 0 when the checkbox is off, so annotations of any length pass.
     */
    public int getMinimumLength() {
        return minimumLengthEnabled.getValue() ? minimumLength.getValue() : 0;
    }

    /**
     * Throws when both matrices exist, which is the case for options built with a null alphabet;
     * otherwise returns the matrix of whichever field was created.
     */
    public Scores getCostMatrix() {
        if(nucleotideCostMatrix != null && proteinCostMatrix != null) {
            throw new IllegalStateException();
        } else if(nucleotideCostMatrix != null) {
            return nucleotideCostMatrix.getValue().a();
        }
        return proteinCostMatrix.getValue().a();
    }

    public boolean isTransferToConsensus() {
        return transferToConsensus.getValue();
    }

    public void setTransferToConsensus(boolean enabled) {
        transferToConsensus.setValue(enabled);
    }

    public void setCdsStopCodonHandling(boolean enabled) {
        cdsStopCodonHandling.setValue(enabled);
    }

    public boolean isCdsStopCodonHandling() {
        return cdsStopCodonHandling.getValue();
    }

}
