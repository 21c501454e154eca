/*
 * Holds the user's settings for the transfer: a similarity percentage slider, one or two cost
 * matrix choices depending on the alphabet, an optional list of annotation types, an optional
 * minimum length and a consensus-target switch. The constructor lays the controls out in rows and
 * wires the slider to updateEnabledState. The getters convert raw option values into what the
 * generator and SimilarityScorer use: a 0 to 1 similarity fraction, a lowercase type set, and a
 * length of 0 when no limit is set.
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

    private BooleanOption limitTypesOption;
    private StringOption limitTypesValue;
    private BooleanOption minimumLengthOption;
    private BooleanOption transferToConsensusOption;
    private IntegerOption minimumLengthValue;
    /**
     * Percentage ranging from 0 to 100, with a default of 100.
     */
    private final SliderFieldIntegerOption similarityOption = new SliderFieldIntegerOption("similarity", "Similarity:", 0, 100, 100);
    private CostMatrixOption nucleotideCostMatrix;
    private CostMatrixOption proteinCostMatrix;

    TransferAnnotationsOptions(SequenceDocument.Alphabet type) {
        // Re-runs updateEnabledState on every slider change, so the matrix controls follow the
        // slider.
        similarityOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                updateEnabledState();
            }
        });
        similarityOption.setDescription("Sets how similar the aligned region covered by an annotation must be in order to transfer the annotation");
        addCustomOption(similarityOption);

        // A null alphabet creates both matrices with "Nucleotide " and "Protein " label prefixes
        // so the two can be told apart. A given alphabet creates only its own matrix, with no
        // prefix.
        if(type == SequenceDocument.Alphabet.NUCLEOTIDE || type == null) {
            nucleotideCostMatrix = createCostMatrixOption("nucleotideCostMatrix", type == null ? "Nucleotide " : "", true);
        }

        if(type == SequenceDocument.Alphabet.PROTEIN || type == null) {
            proteinCostMatrix = createCostMatrixOption("proteinCostMatrix", type == null ? "Protein " : "", false);
        }

        beginAlignHorizontally(null, false);
        limitTypesOption = addBooleanOption("doLimitTypes", "Only Transfer Type:", false);
        limitTypesValue = addStringOption("limitTypes", "", "Structure");
        limitTypesValue.setNumberOfColumns(7);
        limitTypesValue.setFillHorizontalSpace(true);
        String limitTypesDescription = "Limits the transferred annotations to only those of this type. Multiple types can be separated by a semicolon";
        limitTypesOption.setDescription(limitTypesDescription);
        limitTypesValue.setDescription(limitTypesDescription);
        // Makes the type text field depend on its checkbox.
        limitTypesOption.addDependent(limitTypesValue, true);
        endAlignHorizontally();

        beginAlignHorizontally(null, false);
        minimumLengthOption = addBooleanOption("doMinimumLength", "Minimum Length:", false);
        // Defaults to 10 and accepts values from 1 to 9999.
        minimumLengthValue = addIntegerOption("minimumLength", "", 10, 1, 9999);
        minimumLengthValue.setPreferredWidth(70);
        String minimumLengthDescription = "Limits the length of transferred annotations to annotations which cover at least this many bases/residues";
        minimumLengthOption.setDescription(minimumLengthDescription);
        minimumLengthValue.setDescription(minimumLengthDescription);
        minimumLengthOption.addDependent(minimumLengthValue, true);
        endAlignHorizontally();

        transferToConsensusOption = addBooleanOption("transferToConsenus", "Transfer to Consensus", false);
        transferToConsensusOption.setDescription("Turn this on to transfer annotations to the consensus sequence instead of to the reference sequence");

        beginAlignHorizontally(null, false);
        endAlignHorizontally();

        setHorizontallyCompact(true);
        // Runs once here so that the matrices start in the state the default slider value of 100
        // calls for, which is disabled.
        updateEnabledState();
    }

    private CostMatrixOption createCostMatrixOption(String optionName, String prefix, boolean isNucleotides) {
        CostMatrixOption option = addCustomOption(new CostMatrixOption(optionName, prefix+"Cost Matrix: ", isNucleotides));
        option.setPreferredWidth(100);
        option.setFillHorizontalSpace(true);
        option.setDescription("<html>Percentage similarity is the sum of the similarity values for each position as a fraction of<br>the sum of the maximum similarity values of the bases/residues in each position.</html>");
        return option;
    }

    private void updateEnabledState() {
        // The matrices are enabled only strictly between 0 and 100. At 0 every scored annotation
        // passes the threshold, so the matrix has no effect there.
        boolean enable = !similarityOption.getValue().equals(100) && !similarityOption.getValue().equals(0);
        if(nucleotideCostMatrix != null) {
            nucleotideCostMatrix.setEnabled(enable);
        }

        if(proteinCostMatrix != null) {
            proteinCostMatrix.setEnabled(enable);
        }
    }

    public double getMinimumSimilarity() {
        // Example: a slider value of 85 gives 0.85, which the generator compares with >= against
        // the scorer's ratio.
        return similarityOption.getValue() / 100.0;
    }

    void setSimilarity(int value) {
        similarityOption.setValue(value);
    }

    @SuppressWarnings({"unchecked"})
    public boolean isLimitTypes() {
        return (Boolean)limitTypesOption.getValue();
    }

    /**
     * Example: "Structure; gene;" splits into "structure", "gene" and an empty piece. The empty
     * piece is dropped, and each remaining piece is replaced by all types of a group whose name
     * matches it ignoring case, or kept as is if none matches. Every entry is lowercase, so it
     * compares directly with lowercased annotation types. An empty field gives an empty set, which
     * excludes every annotation when the checkbox is on.
     */
    public Set<String> getLimitTypes() {
        String typeStrings = limitTypesValue.getValue();
        Set<String> types = new HashSet<String>();

        for(String typeString : typeStrings.split(";")) {
            typeString = typeString.trim().toLowerCase();
            if(typeString.length() == 0) {
                continue;
            }
            boolean matched = false;
            for (SequenceAnnotationGroup annotationGroup : SequenceAnnotationGroup.getAnnotationGroups()) {
                if(typeString.equalsIgnoreCase(annotationGroup.getGroupName())) {
                    for (String annotationType : annotationGroup.getAnnotationTypes()) {
                        types.add(annotationType.toLowerCase());
                    }

                    matched = true;
                    break;
                }
            }
            if(!matched) {
                types.add(typeString);
            }
        }
        return types;
    }

    public int getMinimumLength() {
        // Returns 0 when the checkbox is off, which the generator reads as no limit.
        return ((Boolean)minimumLengthOption.getValue()) ? (Integer)minimumLengthValue.getValue() : 0;
    }

    public Scores getCostMatrix() {
        // Exactly one matrix option must exist, as in options built with a specific alphabet.
        // Options built with a null alphabet have both, and this throws IllegalStateException.
        if(nucleotideCostMatrix != null && proteinCostMatrix != null) {
            throw new IllegalStateException();
        }
        if(nucleotideCostMatrix != null) {
            return ((CostMatrixOption.CostMatrixValue)nucleotideCostMatrix.getValue()).a();
        }
        else {
            return ((CostMatrixOption.CostMatrixValue)proteinCostMatrix.getValue()).a();
        }
    }

    public boolean isTransferToConsensus() {
        // generate reads this to choose between the reference row and the consensus as the target.
        return ((Boolean)transferToConsensusOption.getValue());
    }

    public void setTransferToConsensus(boolean transferToConsensus) {
        transferToConsensusOption.setValue(transferToConsensus);
    }
}
