/*
 * Builds the dialog for the transfer: a similarity threshold shown as both a percentage spinner
 * and a slider kept in step, a similarity matrix choice, optional type and minimum-length filters,
 * and a switch to target the consensus. The generator reads settings only through the getters,
 * which convert stored values. They turn a percent into a fraction, the type text into a
 * lower-case set with group names expanded, and a disabled length filter into zero.
 */
package com.nordedex.plugins.transferAnnotations;

import com.nordedex.geneious.common.CostMatrixOption;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.options.SliderOption;

import java.awt.Dimension;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JSlider;
import javax.swing.JSpinner;

import jebl.evolution.align.scores.Scores;

import org.virion.jam.util.SimpleListener;

class TransferAnnotationsOptions extends Options {

    private SliderOption similaritySlider;
    private Options.IntegerOption similarity;
    /**
     * Set while one similarity control updates the other, so the change event echoed back returns
     * early instead of bouncing between the two controls.
     */
    private boolean syncingSimilarity = false;
    private Options.BooleanOption limitTypesEnabled;
    private Options.StringOption limitTypes;
    private Options.BooleanOption minimumLengthEnabled;
    private Options.BooleanOption transferToConsensus;
    private Options.IntegerOption minimumLength;
    private CostMatrixOption costMatrix;
    private final boolean hasNucleotides;

    TransferAnnotationsOptions(boolean hasNucleotides) {
        this.hasNucleotides = hasNucleotides;
        // The spinner and the slider share one row between this call and endAlignHorizontally.
        beginAlignHorizontally(null, false);
        // Defaults to 100 within a range of 0 to 100; at 100, updateMatrixEnabled disables the
        // matrix control.
        similarity = addIntegerOption("similarity", "Similarity:", 100, 0, 100);
        String description = "Sets how similar the aligned region covered by an annotation must be in order to transfer the annotation";
        similarity.setDescription(description);
        similarity.setUnits("%");
        JSpinner similarityComponent = (JSpinner) similarity.getComponent();
        similarityComponent.setPreferredSize(new Dimension(50, similarityComponent.getPreferredSize().height));

        // The slider works on a scale from 0.0 to 1.0 and starts at 1.0 to match the spinner's
        // 100.
        similaritySlider = (SliderOption) addCustomOption(new SliderOption("similaritySlider", "", 1.0));
        similaritySlider.setDescription(description);
        similaritySlider.setSpanningComponent(true);
        similaritySlider.setFillHorizontalSpace(true);
        JSlider sliderComponent = (JSlider)similaritySlider.getComponent();
        sliderComponent.setPreferredSize(new Dimension(70, sliderComponent.getPreferredSize().height));
        endAlignHorizontally();
        similarity.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (syncingSimilarity) {
                    return;
                }
                syncingSimilarity = true;
                // Converts the spinner's percent to the slider's fraction; for example, 85 becomes
                // 0.85.
                similaritySlider.setValue(similarity.getValue() / 100d);
                syncingSimilarity = false;
                updateMatrixEnabled();
            }
        });
        similaritySlider.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                if (syncingSimilarity) {
                    return;
                }
                syncingSimilarity = true;
                // Rounds the slider's fraction to the nearest whole percent so the spinner stays
                // an integer; for example, 0.856 becomes 86.
                similarity.setValue((int) Math.round(similaritySlider.getValue() * 100));
                syncingSimilarity = false;
                updateMatrixEnabled();
            }
        });
        
        // Receives the nucleotide flag that getOptions derived from the document.
        costMatrix = (CostMatrixOption)addCustomOption(new CostMatrixOption("costMatrix", "Similarity Matrix: ", hasNucleotides));
        JComboBox costMatrixCombo = (JComboBox)costMatrix.getComponent();
        costMatrixCombo.setPreferredSize(new Dimension(100, costMatrixCombo.getPreferredSize().height));
        costMatrix.setFillHorizontalSpace(true);
        costMatrix.setDescription("<html>Percentage similarity is the sum of the similarity values for each position as a fraction of<br>" +
                "the sum of the maximum similarity values of the bases/residues in each position.</html>");

        beginAlignHorizontally(null, false);
        limitTypesEnabled = addBooleanOption("doLimitTypes", "Only Transfer Type:", false);
        limitTypes = addStringOption("limitTypes", "", "Structure");
        limitTypes.setNumberOfColumns(7);
        limitTypes.setFillHorizontalSpace(true);
        description = "Limits the transferred annotations to only those of this type. Multiple types can be separated by a semicolon";
        limitTypesEnabled.setDescription(description);
        limitTypes.setDescription(description);
        // The type text field is enabled only while its checkbox is ticked.
        limitTypesEnabled.addDependent(limitTypes, true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        minimumLengthEnabled = addBooleanOption("doMinimumLength", "Minimum Length:", false);
        // Defaults to 10 within a range of 1 to 9999; the value is ignored unless the checkbox is
        // on, as getMinimumLength shows.
        minimumLength = addIntegerOption("minimumLength", "", 10, 1, 9999);
        JSpinner minimumLengthComponent = (JSpinner) minimumLength.getComponent();
        minimumLengthComponent.setPreferredSize(null);
        description = "Limits the length of transferred annotations to annotations which cover at least this many bases/residues";
        minimumLengthEnabled.setDescription(description);
        minimumLength.setDescription(description);
        minimumLengthEnabled.addDependent(minimumLength, true);
        endAlignHorizontally();

        transferToConsensus = addBooleanOption("transferToConsenus", "Transfer to Consensus", false);
        transferToConsensus.setDescription("Turn this on to transfer annotations to the consensus sequence instead of to the reference sequence");

        beginAlignHorizontally(null, false);

        endAlignHorizontally();

        setHorizontallyCompact(true);

        // Runs once after all controls exist, so the matrix starts in the correct enabled state
        // before any listener fires.
        updateMatrixEnabled();
    }

    private void updateMatrixEnabled() {
        // The matrix is enabled for every threshold below 100.
        boolean matrixEnabled = !similarity.getValue().equals(100);
        costMatrix.setEnabled(matrixEnabled);
    }

    public double getSimilarityThreshold() {
        // Converts the percent to a fraction; for example, 85 gives 0.85, the scale that computed
        // similarities are compared against.
        return similarity.getValue() / 100.0;
    }

    public boolean isLimitTypesEnabled() {
        return limitTypesEnabled.getValue();
    }

    public Set<String> getLimitedTypes() {
        String types = limitTypes.getValue();
        Set<String> resultTypes = new HashSet<String>();
        // Splits on semicolons and trims each part; blank parts, such as those from 'CDS;;gene' or
        // a trailing semicolon, are dropped.
        String[] typeArray = types.split(";");
        for (String limitedType : typeArray) {
            String lowercase = limitedType.trim().toLowerCase();
            if (lowercase.length() == 0) {
                continue;
            }
            boolean foundGroup = false;
            // A part that names an annotation group, ignoring case, is replaced by all of that
            // group's types; the first matching group wins.
            for (SequenceAnnotationGroup group : SequenceAnnotationGroup.getAnnotationGroups()) {
                if (lowercase.equalsIgnoreCase(group.getGroupName())) {
                    for (String annotationType : group.getAnnotationTypes()) {
                        resultTypes.add(annotationType.toLowerCase());
                    }
                    foundGroup = true;
                    break;
                }
            }

            if (!foundGroup) {
                // A part that names no group is kept as its lower-cased text.
                resultTypes.add(lowercase);
            }
        }
        return resultTypes;
    }

    public int getMinimumLength() {
        // Zero tells the generator there is no length filter, since the generator checks length
        // only when this value is positive.
        return this.minimumLengthEnabled.getValue() ? minimumLength.getValue() : 0;
    }

    public Scores getScores() {
        return ((CostMatrixOption.CostMatrixValue)costMatrix.getValue()).getScores();
    }

    public boolean isTransferToConsensus() {
        return transferToConsensus.getValue();
    }
}
