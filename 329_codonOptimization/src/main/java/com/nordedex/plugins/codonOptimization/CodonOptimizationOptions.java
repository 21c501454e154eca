/*
 * Builds the settings panel for codon optimization and reads the chosen values back. The
 * constructor derives its defaults from the input documents. The first document's first nucleotide
 * sequence supplies the default save name and the length warning. All documents together decide
 * the default source genetic code: either their shared code or a placeholder "by sequence" code.
 * Getters return the chosen output mode, codes, codon usage table, rarity threshold and optional
 * enzyme set. Package-private setters overwrite values after construction.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.emboss.g;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

class CodonOptimizationOptions extends Options {
    /**
     * isSaveAsNewDocument compares by reference, so these shared instances must be the ones
     * offered to the radio option.
     */
    static final OptionValue ANNOTATE_CODONS_OPTION = new OptionValue("annotateResults", "Annotate Codons", "Annotate each codon that can be optimized");
    static final OptionValue SAVE_AS_NEW_OPTION = new OptionValue("saveNewOptimizedSequence", "Optimize and Save As: ", "Save the optimized sequence and annotations as a new document");
    /**
     * Used as the input name when no documents are given, so the default save name becomes
     * "Optimized {INPUT_DOCUMENT_NAME}".
     */
    public static final String INPUT_DOCUMENT_NAME_PLACEHOLDER = "{INPUT_DOCUMENT_NAME}";
    /**
     * Code name of the placeholder genetic code built in the constructor; a source code with this
     * name means no single code was chosen for all inputs.
     */
    public static final String BY_SEQUENCE = "bySequence";
    /**
     * First nucleotide sequence of the first input document, or null when built without input;
     * only the length warning reads it after construction.
     */
    private final SequenceDocument inputSequence;

    private RadioOption<OptionValue> outputTypeOption;
    private final StringOption saveAsNameOption;
    private final ComboBoxOption<GeneticCodeOption> sourceGeneticCodeOption;
    private final ComboBoxOption<GeneticCodeOption> targetGeneticCodeOption;

    // Codon usage tables provided by the EMBOSS plugin; the E. coli high-expression table is the default
    private static final OptionValue[] CUT_TABLES = g.a;
    /**
     * CUT_TABLES must contain an entry equal to this name-only value, because indexOf returning -1
     * cannot index the array.
     */
    private static final OptionValue DEFAULT_CUT_TABLE = g.a[Arrays.asList(CUT_TABLES).indexOf(new OptionValue("Eecoli_high.cut", ""))];

    private final ComboBoxOption<OptionValue> targetOrganismOption;
    private final Options.DoubleOption rareThresholdOption;
    private final BooleanOption useEnzymeSetOption;
    private final EnzymeSetDocumentOption enzymeSetOption;
    /**
     * True only when constructed without documents; it selects the placeholder label "Specified by
     * sequence" rather than "Multiple Values".
     */
    private final boolean hasNoInput;
    /**
     * Placeholder source code, shown when the inputs share no single code and restored by
     * setSourceGeneticCode(null).
     */
    private final GeneticCode defaultGeneticCode;

    private static final String LENGTH_WARNING = "Sequence length is not a multiple of three, not optimizing last one or two";

    /**
     * With no documents, the name placeholder is used, no length warning appears and the source
     * code defaults to the placeholder.
     */
    public CodonOptimizationOptions() throws DocumentOperationException {
        this(null);
    }

    /**
     * An empty result means no warning label is added. For example, a length of 10 gives 10 % 3 =
     * 1 and returns the warning, while a length of 9 returns "".
     */
    private String getLengthWarning() {
        if (inputSequence == null) {
            return "";
        }
        if ((inputSequence.getSequenceLength() % 3) != 0) {
            return LENGTH_WARNING;
        }
        return "";
    }

    /**
     * Returns the genetic code of the given sequence or sequence list document.
     * @param document the document to take the genetic code from
     * @return the genetic code of the document, or the default genetic code if none can be determined.
     */
    public static GeneticCode getGeneticCode(AnnotatedPluginDocument document) throws DocumentOperationException {
        GeneticCode code = null;
        PluginDocument document1 = document.getDocument();
        if (DocumentType.isSequenceList(document)) {
            SequenceListDocument sequenceListDocument = (SequenceListDocument) document1;
            // A sequence list takes its code from its first nucleotide sequence, so the list must
            // hold at least one. Other document types leave code null and fall back below.
            code = GeneticCodeOption.a(document, (SequenceDocument)sequenceListDocument.getNucleotideSequences().get(0));
        } else if(DocumentType.isNucleotideSequence(document)) {
            code = GeneticCodeOption.a(document, (NucleotideSequenceDocument)document1);
        }
        if (code == null) {
            code = GeneticCodeOption.b();
        }
        return code;
    }

    /**
     * Gets the genetic code of the {@code documents}, if all of them have the same genetic code.
     * @param documents the documents to figure out a genetic code from
     * @return the common genetic code, or null if {@code documents} is null or at least two of them have different genetic codes.
     */
    private GeneticCode getGeneticCode(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        if (documents == null) {
            return null;
        }
        // Expects at least one document. Each later document is compared with the first, and the
        // first mismatch gives null, for example a standard and a bacterial sequence together.
        GeneticCode code = getGeneticCode(documents[0]);
        for (int i = 1; i < documents.length; i++) {
            if (!code.equals(getGeneticCode(documents[i]))) {
                return null;
            }
        }
        return code;
    }

    public CodonOptimizationOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {

        // Counts nucleotide sequences across all documents, including each sequence inside a list.
        // The count only picks the default save name and a fallback source code.
        List<SequenceDocument> sequences = documents != null ? SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY) : null;

        int sequenceCount = sequences == null ? 0 : sequences.size();

        String inputSequenceName;
        // Only the first document sets inputSequence and the name; the others affect only the
        // count and the common genetic code.
        AnnotatedPluginDocument document = documents == null ? null : documents[0];

        if (document == null) {
            inputSequenceName = INPUT_DOCUMENT_NAME_PLACEHOLDER;
            hasNoInput = true;
            inputSequence = null;
        } else {
            hasNoInput = false;
            PluginDocument pluginDocument = document.getDocument();
            if (pluginDocument instanceof SequenceListDocument) {
                SequenceListDocument sequenceListDocument = (SequenceListDocument)document.getDocument();
                inputSequence = (SequenceDocument)sequenceListDocument.getNucleotideSequences().get(0);
            } else {
                inputSequence = (SequenceDocument)document.getDocument();
            }
            inputSequenceName = inputSequence.getName();
        }

        // The output-type radio and the save-name field share one row, with the name field
        // registered as a dependent of the save-as choice.
        beginAlignHorizontally(null, false);
        outputTypeOption = addRadioOption("outputType", "", new OptionValue[]{ANNOTATE_CODONS_OPTION, SAVE_AS_NEW_OPTION}, ANNOTATE_CODONS_OPTION, Alignment.VERTICAL_ALIGN);
        outputTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);
        // For example, three input sequences give "Optimized Sequences", and a single sequence
        // named "abc" gives "Optimized abc".
        String sourceName = sequenceCount > 1 ? "Sequences" : inputSequenceName;
        saveAsNameOption = addStringOption("saveAsDocumentName", "", "Optimized " + sourceName);
        saveAsNameOption.setDescription("<html>Name of new document in current folder in which to save optimized sequence. This may contain " + INPUT_DOCUMENT_NAME_PLACEHOLDER + " which will be replaced with the name of the input sequence.</html>");
        saveAsNameOption.setFillHorizontalSpace(false);
        saveAsNameOption.setNumberOfColumns(30);
        // Stored preferences and restore-default do not override this name, so it stays derived
        // from the current input.
        saveAsNameOption.setRestorePreferenceApplies(false);
        saveAsNameOption.setRestoreDefaultApplies(false);
        outputTypeOption.addDependent(SAVE_AS_NEW_OPTION, saveAsNameOption, true);
        endAlignHorizontally();

        addLabel(" ");
        sourceGeneticCodeOption = GeneticCodeOption.a(this, "sourceGeneticCode", "Source Genetic Code:");
        sourceGeneticCodeOption.setFillHorizontalSpace(true);
        sourceGeneticCodeOption.setDescription("<html>Select the genetic code of the source sequence.<br/>It does not have to be the same as the target organism</html>");
        // Null when there are no documents or when their codes differ. A single sequence then
        // falls back to the application default instead of the placeholder.
        GeneticCode defaultSourceGeneticCode = getGeneticCode(documents);
        if (sequenceCount == 1 && defaultSourceGeneticCode == null) {
            defaultSourceGeneticCode = GeneticCodeOption.b();
        }

        // Placeholder used when the source genetic code is taken from each sequence or differs between them
        defaultGeneticCode = new GeneticCode(BY_SEQUENCE, hasNoInput ? "Specified by sequence" : "Multiple Values", GeneticCode.UNIVERSAL.getCodeTable(), -1, "");

        // The placeholder is not among the normal choices, so it is added as an extra possible
        // value before it is selected.
        if(defaultSourceGeneticCode == null) {
            defaultSourceGeneticCode = defaultGeneticCode;
            sourceGeneticCodeOption.addPossibleValue(new GeneticCodeOption(defaultGeneticCode));
        }
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(defaultSourceGeneticCode));
        sourceGeneticCodeOption.setDefaultValue(new GeneticCodeOption(defaultSourceGeneticCode));
        sourceGeneticCodeOption.setRestorePreferenceApplies(false);
        sourceGeneticCodeOption.setRestoreDefaultApplies(false);
        sourceGeneticCodeOption.getPossibleOptionValues();

        targetOrganismOption = addComboBoxOption("targetOrganismCut", "Target Organism:", CUT_TABLES, DEFAULT_CUT_TABLE);
        targetOrganismOption.setDescription("<html>Specifies the 'codon usage table' which is used to calculate how favorable each codon is in the target organism (relative adaptiveness).<br>" +
                "These are usually based on how frequently each codon is observed in genes of the target organism.</html>");
        targetOrganismOption.setFillHorizontalSpace(true);

        targetGeneticCodeOption = GeneticCodeOption.a(this, "targetGeneticCode", "Target Genetic Code:");
        targetGeneticCodeOption.setDefaultValue(new GeneticCodeOption(GeneticCode.BACTERIAL));
        targetGeneticCodeOption.setFillHorizontalSpace(true);
        targetGeneticCodeOption.setDescription("<html>Select the genetic code of the target sequence.<br/>It must match the selected target organism.</html>");

        // Range 0 to 1, default 1.0. At 0.5, a codon with relative adaptiveness 0.3 is a
        // replacement candidate and one with 0.7 is not.
        rareThresholdOption = addDoubleOption("thresholdToBeRare", "Threshold to be rare:", 1.0, 0, 1.0);
        rareThresholdOption.setDescription("<html>A number between 0 and 1. Codons with Relative Adaptiveness less than this threshold<br/>are candidates to be replaced by higher-value codons that translate to the same amino acid</html>");


        // Enzyme set choices start empty; setEnzymeSetValues supplies them later.
        List<AnnotatedPluginDocument> enzymeSets = Collections.emptyList();
        useEnzymeSetOption = addBooleanOption("useEnzymeSet", "Avoid restriction sites:", false);
        useEnzymeSetOption.setDescription("<html>Select this to prevent the optimized sequence from containing<br/>any sites that match an enzyme from the specified set</html>");
        enzymeSetOption = (EnzymeSetDocumentOption) addCustomOption(EnzymeSetDocumentOption.a("enzymeSetDocument", "", getEnzymeSetValues(enzymeSets)));
        enzymeSetOption.setDescription("<html>Select set of enzymes that the optimized sequence must not match</html>");
        useEnzymeSetOption.addDependent(enzymeSetOption, true, true);

        // The warning appears in dark red, based on the first input sequence only.
        String lengthWarning = getLengthWarning();
        if(!lengthWarning.isEmpty()) {
            Option warningLabel = addLabelWithIcon(lengthWarning, StandardIcons.warning.getIcons());
            warningLabel.getComponent().setForeground(Color.RED.darker());
        }
    }

    public String getSaveAsDocumentName() {
        return (String) saveAsNameOption.getValue();
    }

    public boolean isSaveAsNewDocument() {
        // Reference comparison with the shared static value.
        return outputTypeOption.getValue() == SAVE_AS_NEW_OPTION;
    }

    public GeneticCode getSourceGeneticCode() {
        // Unwraps the selected GeneticCodeOption, which may be the placeholder code.
        return ((GeneticCodeOption) sourceGeneticCodeOption.getValue()).a();
    }

    public GeneticCode getTargetGeneticCode() {
        return ((GeneticCodeOption) targetGeneticCodeOption.getValue()).a();
    }

    public String getTargetOrganism() {
        // Returns the table entry's string value, the same form that setTargetOrganism accepts.
        return targetOrganismOption.getValueAsString();
    }

    public double getRareThreshold() {
        return (Double) rareThresholdOption.getValue();
    }

    private List<EnzymeSetDocumentOptionValue> getEnzymeSetValues(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<EnzymeSetDocumentOptionValue> result = new ArrayList<EnzymeSetDocumentOptionValue>();
        for(AnnotatedPluginDocument enzymeSet : documents) {
            result.add(EnzymeSetDocumentOptionValue.a(enzymeSet, (EnzymeSetDocument) enzymeSet.getDocument()));
        }
        return result;
    }

    public EnzymeSet getEnzymeSet() {
        // Null when avoidance is unchecked; otherwise the enzyme set of the selected set document.
        return (Boolean)useEnzymeSetOption.getValue() ? ((EnzymeSetDocument) enzymeSetOption.getValue().document()).a() : null;
    }

    void setSourceGeneticCode(GeneticCode gc) {
        // Null selects the placeholder code.
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(gc == null ? defaultGeneticCode : gc));
    }

    void setTargetGeneticCode(GeneticCode gc) {
        targetGeneticCodeOption.setValue(new GeneticCodeOption(gc));
    }

    void setTargetOrganism(String valueAsString) {
        // The suffix is added when missing, so "X" and "X.cut" select the same table.
        if(!valueAsString.endsWith(".cut")) {
            valueAsString += ".cut";
        }
        targetOrganismOption.setValueFromString(valueAsString);
    }

    void setRareThreshold(double threshold) {
        rareThresholdOption.setValue(threshold);
    }

    void setSaveAsNewDocument(String originalName) {
        // Switches to save-as-new mode and sets the document name in one call.
        outputTypeOption.setValue(SAVE_AS_NEW_OPTION);
        saveAsNameOption.setValue(originalName);
    }

    void setEnzymeSetValues(List<? extends EnzymeSetDocumentOptionValue> enzymeSets) {
        // A null or empty list unchecks avoidance and leaves the earlier choices in place.
        if(enzymeSets != null && !enzymeSets.isEmpty()) {
            enzymeSetOption.setPossibleValues(enzymeSets);
            useEnzymeSetOption.setValue(true);
        } else {
            useEnzymeSetOption.setValue(false);
        }
    }
}
