/*
 * Builds the settings panel for codon optimization and hands the chosen values to the code that
 * runs it. The constructor reads the first given document to choose defaults. If that document is
 * a sequence list, it reads the first nucleotide sequence in it. From this it sets the default
 * output name and source genetic code, then adds the options in display order: output mode with a
 * dependent name field, source code, target usage table, target code, rarity threshold and an
 * optional enzyme set. Getters read the current values back, and the package-private setters let
 * code in this package preset them.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.GeneticCodeUtilities;
import com.nordedex.plugins.codonUsage.CodonUsageTables;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

class CodonOptimizationOptions extends Options {
    /**
     * Shared radio values: isSaveAsNewDocument compares by identity against saveNewOption, so
     * these exact instances must be the ones passed to addRadioOption.
     */
    static final OptionValue annotateOption = new OptionValue("annotateResults", "Annotate Codons", "Annotate each codon that can be optimized");
    static final OptionValue saveNewOption = new OptionValue("saveNewOptimizedSequence", "Optimize and Save As: ",
            "Save the optimized sequence and annotations as a new document");

    /**
     * Used as the default base name when no sequence is available, giving "{INPUT_DOCUMENT_NAME}
     * (optimized)"; per the option description, it is replaced with the input sequence's name.
     */
    public static final String INPUT_DOCUMENT_NAME_PLACEHOLDER = "{INPUT_DOCUMENT_NAME}";

    private final SequenceDocument sequence;   //null if no document given

    private RadioOption<OptionValue> outputTypeOption;
    private final StringOption saveAsNameOption;
    private final ComboBoxOption<GeneticCodeOption> sourceGeneticCodeOption;
    private final ComboBoxOption<GeneticCodeOption> targetGeneticCodeOption;
    private final DocumentOption targetOrganismOption;
    private final DoubleOption rareThresholdOption;
    private final BooleanOption useEnzymeSetOption;
    private final EnzymeSetDocumentOption enzymeSetOption;

    /**
     * True when no documents were given or the first one is null; passed to getDefaultGeneticCode
     * to choose the default code.
     */
    private final boolean hasNoDocument;
    /**
     * Kept so setSourceGeneticCode can fall back to it when handed null.
     */
    private final GeneticCode defaultGeneticCode;


    /**
     * Builds the options with no input document, so the save name uses the placeholder, the source
     * code is the default code, and no length warning is shown.
     */
    public CodonOptimizationOptions() throws DocumentOperationException {
        this(null);
    }

    /**
     * A sequence of length 1000 leaves 1000 % 3 = 1 trailing base and gets the warning; a multiple
     * of three, or no sequence, gives an empty string, which the constructor treats as no warning.
     */
    private String getLengthWarning() {
        if(sequence == null) return "";
        if(sequence.getSequenceLength()%3 != 0) {
            return LENGTH_WARNING;
        }
        return "";
    }

    private static final String LENGTH_WARNING = "Sequence length is not a multiple of three, not optimizing last one or two";

    /**
     * When documents is not null, it must hold at least one element, since documents[0] is read
     * directly.
     */
    public CodonOptimizationOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // Counts nucleotide sequences across all documents, so one sequence list holding several
        // sequences gives numSequences greater than 1.
        List<SequenceDocument> sequenceDocumentList = documents != null ? SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY) : null;
        int numSequences = sequenceDocumentList == null ? 0 : sequenceDocumentList.size();
        AnnotatedPluginDocument sequenceDoc = documents == null ? null : documents[0];
        if(sequenceDoc == null) {
            hasNoDocument = true;
            sequence = null;
        } else {
            hasNoDocument = false;
            // For a sequence list, only the first nucleotide sequence is kept, so the length
            // warning and the single-sequence default name refer to it alone.
            if(sequenceDoc.getDocument() instanceof SequenceListDocument) {
                sequence = (SequenceDocument)((SequenceListDocument)sequenceDoc.getDocument()).getNucleotideSequences().get(0);
            } else {
                sequence = (SequenceDocument)sequenceDoc.getDocument();
            }
        }

        beginAlignHorizontally(null, false);
        outputTypeOption = addRadioOption("outputType", "", new OptionValue[] { annotateOption, saveNewOption }, annotateOption, Alignment.VERTICAL_ALIGN);
        outputTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        String defaultSaveAsName;
        // Several sequences from exactly one document (a list named "Clones") give "Clones
        // (optimized)", several from multiple documents give "Sequences (optimized)", and
        // otherwise the sequence's own name or the placeholder is used.
        if(numSequences > 1) {
            if(documents == null || documents.length != 1) {
                defaultSaveAsName = "Sequences";
            } else {
                defaultSaveAsName = documents[0].getName();
            }
        } else {
            if(sequence == null) {
                defaultSaveAsName = INPUT_DOCUMENT_NAME_PLACEHOLDER;
            } else {
                defaultSaveAsName= sequence.getName();
            }
        }
        saveAsNameOption = addStringOption("saveAsDocumentName", "", defaultSaveAsName + " (optimized)");
        saveAsNameOption.setDescription("<html>Name of new document in current folder in which to save optimized sequence. " +
                "This may contain " + INPUT_DOCUMENT_NAME_PLACEHOLDER + " which will be replaced with the name of the input sequence.</html>");
        saveAsNameOption.setFillHorizontalSpace(false);
        saveAsNameOption.setNumberOfColumns(30);
        // Neither a saved preference nor restore-defaults overrides the name, so it always starts
        // from the value computed above for the current input.
        saveAsNameOption.setRestorePreferenceApplies(false);
        saveAsNameOption.setRestoreDefaultApplies(false);
        // Ties the name field to the save-as-new radio choice, shown to its right in the same row.
        outputTypeOption.addDependent(saveNewOption, saveAsNameOption, true);
        endAlignHorizontally();
        addLabel(" ");

        sourceGeneticCodeOption = GeneticCodeOption.addComboBoxOption(this, "sourceGeneticCode", "Source Genetic Code:");
        sourceGeneticCodeOption.setFillHorizontalSpace(true);
        sourceGeneticCodeOption.setDescription("<html>Select the genetic code of the source sequence.<br/>It does not have to be the same as the target organism</html>");
        // The source code comes from the documents first. If they give none and there is exactly
        // one sequence, the fallback code is used. If there is still none, the default code is
        // used and added as a possible value so the combo box can hold it.
        GeneticCode geneticCode = GeneticCodeUtilities.getGeneticCode(documents);
        if(numSequences == 1 && geneticCode == null) geneticCode = GeneticCodeOption.getFallbackGeneticCode();  //a single sequence without its own code uses the fallback code
        defaultGeneticCode = GeneticCodeUtilities.getDefaultGeneticCode(hasNoDocument);
        if(geneticCode == null) {
            geneticCode = defaultGeneticCode;
            sourceGeneticCodeOption.addPossibleValue(new GeneticCodeOption(defaultGeneticCode));
        }
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
        // Value and default are both the resolved code, and restore is disabled, so the source
        // code follows the current input rather than a stored preference.
        sourceGeneticCodeOption.setDefaultValue(new GeneticCodeOption(geneticCode));
        sourceGeneticCodeOption.setRestorePreferenceApplies(false);
        sourceGeneticCodeOption.setRestoreDefaultApplies(false);
        sourceGeneticCodeOption.getPossibleOptionValues();

        beginAlignHorizontally("Target Organsim:", false);
        // Codon usage table option built by CodonUsageTables; getCodonUsageTableName reads it as a
        // string and setTargetOrganism sets it from a table file name.
        targetOrganismOption = (DocumentOption)addCustomOption(CodonUsageTables.createTableOption("targetOrganismCut", ""));
        targetOrganismOption.setFillHorizontalSpace(true);
        targetOrganismOption.setDescription("<html>Specifies the 'codon usage table' which is used to calculate how favorable each codon is in the target organism (relative adaptiveness).<br>" +
        "These are usually based on how frequently each codon is observed in genes of the target organism.</html>");
        addHelpButton("Codon Usage Tables", CodonUsageTables.getHelpText());
        endAlignHorizontally();

        targetGeneticCodeOption = GeneticCodeOption.addComboBoxOption(this, "targetGeneticCode", "Target Genetic Code:");
        targetGeneticCodeOption.setDefaultValue(new GeneticCodeOption(GeneticCode.BACTERIAL));
        targetGeneticCodeOption.setFillHorizontalSpace(true);
        targetGeneticCodeOption.setDescription("<html>Select the genetic code of the target sequence.<br/>It must match the selected target organism.</html>");

        // Default 1.0, range 0 to 1; per the description, codons with relative adaptiveness below
        // the threshold are replacement candidates.
        rareThresholdOption = addDoubleOption("thresholdToBeRare", "Threshold to be rare:", 1.0, 0.0, 1.0);
        rareThresholdOption.setDescription("<html>A number between 0 and 1. Codons with Relative Adaptiveness less than this threshold<br/>" +
        "are candidates to be replaced by higher-value codons that translate to the same amino acid</html>");

        // The enzyme set option starts with no choices; setEnzymeSetValues supplies them later.
        List<AnnotatedPluginDocument> values = Collections.emptyList();
        useEnzymeSetOption = addBooleanOption("useEnzymeSet", "Avoid restriction sites:", false);
        useEnzymeSetOption.setDescription("<html>Select this to prevent the optimized sequence from containing<br/>any sites that match an enzyme from the specified set</html>");
        enzymeSetOption = (EnzymeSetDocumentOption)addCustomOption(EnzymeSetDocumentOption.createOption("enzymeSetDocument", "", createEnzymeSetValues(values)));
        enzymeSetOption.setDescription("<html>Select set of enzymes that the optimized sequence must not match</html>");
        // The enzyme set chooser depends on the checkbox, matching getEnzymeSet, which ignores the
        // chooser when the box is off.
        useEnzymeSetOption.addDependent(enzymeSetOption, true, true);

        String lengthWarning = getLengthWarning();
        if(!lengthWarning.isEmpty()) {
            // The warning label is drawn in a darker red so it stands out from the other options.
            Option label = addLabelWithIcon(lengthWarning, StandardIcons.warning.getIcons());
            label.getComponent().setForeground(Color.RED.darker());
        }
    }

    public String getSaveAsDocumentName() {
        return saveAsNameOption.getValue();
    }

    public boolean isSaveAsNewDocument() {
        // Identity comparison against the shared static value selected in the radio option.
        return outputTypeOption.getValue() == saveNewOption;
    }

    public GeneticCode getSourceGeneticCode() {
        return sourceGeneticCodeOption.getValue().getGeneticCode();
    }

    public GeneticCode getTargetGeneticCode() {
        return targetGeneticCodeOption.getValue().getGeneticCode();
    }

    public String getCodonUsageTableName() {
        return targetOrganismOption.getValueAsString();
    }

    public double getRareThreshold() {
        return rareThresholdOption.getValue();
    }

    /**
     * Wraps each document as a chooser value; each document's content must be an EnzymeSetDocument
     * or the cast throws ClassCastException. An empty input gives an empty list.
     */
    private List<EnzymeSetDocumentOptionValue> createEnzymeSetValues(List<AnnotatedPluginDocument> defaults) throws DocumentOperationException {
        List<EnzymeSetDocumentOptionValue> values = new ArrayList<EnzymeSetDocumentOptionValue>();
        for (AnnotatedPluginDocument aDoc : defaults)
        {
            values.add(EnzymeSetDocumentOptionValue.fromDocument(aDoc, (EnzymeSetDocument) aDoc.getDocument()));
        }
        return values;
    }

    /**
     * Returns null when enzyme avoidance is off; otherwise reads the set from the selected enzyme
     * set document.
     */
    public EnzymeSet getEnzymeSet() {
        if(useEnzymeSetOption.getValue()) {
            EnzymeSetDocument value = (EnzymeSetDocument) enzymeSetOption.getValue().document();
            return value.a();
        }

        return null;
    }

    /**
     * A null code falls back to the default code captured in the constructor.
     */
    void setSourceGeneticCode(GeneticCode code) {
        if(code == null) code = defaultGeneticCode;
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(code));
    }

    void setTargetGeneticCode(GeneticCode geneticCode) {
        targetGeneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
    }

    /**
     * Adds the ".cut" suffix when missing, so "Ecoli" becomes "Ecoli.cut" while "Ecoli.cut" is
     * left as is; a null name throws NullPointerException.
     */
    void setTargetOrganism(String organismName) {
        if(!organismName.endsWith(".cut")) {
            organismName = organismName + ".cut";
        }
        targetOrganismOption.setValueFromString(organismName);
    }

    void setRareThreshold(double threshold) {
        rareThresholdOption.setValue(threshold);
    }

    /**
     * Also switches the output mode to save-as-new, so presetting a name implies saving a new
     * document.
     */
    void setSaveAsDocumentName(String value) {
        outputTypeOption.setValue(saveNewOption);
        saveAsNameOption.setValue(value);
    }

    /**
     * Null or empty only turns avoidance off and leaves the chooser's existing values; a non-empty
     * list replaces the choices and turns avoidance on.
     */
    void setEnzymeSetValues(List<? extends EnzymeSetDocumentOptionValue> values) {
        if(values == null || values.isEmpty()) {
            useEnzymeSetOption.setValue(false);
        } else {
            enzymeSetOption.setPossibleValues(values);
            useEnzymeSetOption.setValue(true);
        }
    }
}
