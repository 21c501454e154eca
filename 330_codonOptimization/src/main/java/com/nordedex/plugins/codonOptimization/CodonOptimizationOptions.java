/*
 * Builds the settings panel for codon optimization and hands the chosen values back to the caller.
 * The constructor takes the first input document as the representative sequence, then derives the
 * default save-as name and the source genetic code from the input. It adds a red warning when that
 * sequence's length is not a multiple of three. Getters read back the output mode, genetic codes,
 * codon usage table, rarity threshold and the enzyme set to avoid. Package-private setters let
 * callers preset these values, and setting a save-as name also switches the output to saving a new
 * document.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.GeneticCodeResolver;
import com.nordedex.plugins.emboss.CodonUsageTables;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;
import jebl.util.ProgressListener;

/**
 * Options for codon optimization.
 */
class CodonOptimizationOptions extends Options {

    static final OptionValue annotateCodonsOption = new OptionValue("annotateResults", "Annotate Codons", "Annotate each codon that can be optimized");
    static final OptionValue saveNewSequenceOption = new OptionValue("saveNewOptimizedSequence", "Optimize and Save As: ", "Save the optimized sequence and annotations as a new document");
	/**
	 * Token the save-as name may contain; the default name falls back to it when there is no input
	 * sequence.
	 */
	public static final String inputDocumentNamePlaceholder = "{INPUT_DOCUMENT_NAME}";

	/**
	 * Representative input sequence, or null when there is no input document; it drives the
	 * default name and the length warning.
	 */
	private final SequenceDocument sequence;

	private RadioOption<OptionValue> outputTypeOption;
	private final StringOption saveAsDocumentName;

	private final ComboBoxOption<GeneticCodeOption> sourceGeneticCodeOption;
    private final ComboBoxOption<GeneticCodeOption> targetGeneticCodeOption;

    private static final OptionValue[] targetOrganismValues = CodonUsageTables.organismOptionValues;
    // Set default to *highly* expressed E. coli:
    private static final OptionValue defaultTargetOrganism =  CodonUsageTables.organismOptionValues[Arrays.asList(targetOrganismValues).indexOf(new OptionValue("Eecoli_high.cut", ""))];

    private final ComboBoxOption<OptionValue> targetOrganismOption;
	private final DoubleOption rareThresholdOption;
    private final BooleanOption useEnzymeSetOption;
    private final EnzymeSetDocumentOption enzymeSetOption;

	/**
	 * True when the documents array is null or its first entry is null; it selects which default
	 * genetic code is resolved.
	 */
	private final boolean noInputDocument;

	/**
	 * Kept so that setSourceGeneticCode can fall back to it when given null.
	 */
	private final GeneticCode defaultGeneticCode;

	private static final String lengthWarningMessage = "Sequence length is not a multiple of three, not optimizing last one or two";

	/**
	 * Returns an empty string when there is no sequence or the length divides by three. For
	 * example, length 100 gives 100 % 3 = 1, so the warning text is returned.
	 */
	private String lengthWarning() {
		String lengthWarning = "";
		if (sequence != null && sequence.getSequenceLength() % 3 != 0) {
			lengthWarning = lengthWarningMessage;
		}
		return lengthWarning;
	}

	public CodonOptimizationOptions() throws DocumentOperationException {
		this(null);
	}


	/*
	With more than one sequence the default save as name uses the input document's name if a single document is selected, otherwise "Sequences".
	 */

	// documents may be null when there is no input document
	public CodonOptimizationOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
		// Only nucleotide sequences are gathered; their count decides both the default name and
		// whether the preferred genetic code applies.
		List<? extends SequenceDocument> sequences = (documents != null) ?
				SequenceUtilities.getSequences(documents, SequenceDocument.Alphabet.NUCLEOTIDE, ProgressListener.EMPTY) : null;
		int sequenceCount = sequences == null ? 0 : sequences.size();


        // Only the first document is examined; for a sequence list, its first nucleotide sequence
        // stands for the whole input.
        AnnotatedPluginDocument annotatedDocument = documents == null ? null : documents[0];
		if (annotatedDocument == null) {
			noInputDocument = true;
			sequence = null;
		} else {
			noInputDocument = false;
			if (annotatedDocument.getDocument() instanceof SequenceListDocument) {
				SequenceListDocument list = (SequenceListDocument) annotatedDocument.getDocument();
				sequence = (SequenceDocument) list.getNucleotideSequences().get(0);
			} else {
				sequence = (SequenceDocument) annotatedDocument.getDocument();
			}
		}

		beginAlignHorizontally(null, false);
        // Annotating the codons in place is the default; saving a new document is the alternative.
        outputTypeOption = addRadioOption("outputType", "", new OptionValue[] {annotateCodonsOption, saveNewSequenceOption}, annotateCodonsOption, Alignment.VERTICAL_ALIGN);
		outputTypeOption.setDependentPosition(RadioOption.DependentPosition.RIGHT);

		// Examples: three sequences in one list document give that document's name; three
		// sequences in two documents give "Sequences"; one sequence gives its own name; no input
		// gives the placeholder, i.e. "Optimized {INPUT_DOCUMENT_NAME}".
		String inputDocumentName = (sequenceCount > 1) ? ((documents != null && documents.length == 1) ? documents[0].getName() : "Sequences") : ((sequence == null) ? inputDocumentNamePlaceholder : sequence.getName());
		saveAsDocumentName = addStringOption("saveAsDocumentName", "", "Optimized " + inputDocumentName);
		saveAsDocumentName.setDescription("<html>Name of new document in current folder in which to save optimized sequence. This may contain " +
				inputDocumentNamePlaceholder + " which will be replaced with the name of the input sequence.</html>");
		saveAsDocumentName.setFillHorizontalSpace(false);
		// Make the field NOT longer
		saveAsDocumentName.setNumberOfColumns(30);
		// Stored preferences and restore-defaults are turned off so the name built from the
		// current input stays as set.
		saveAsDocumentName.setRestorePreferenceApplies(false);
		saveAsDocumentName.setRestoreDefaultApplies(false);
		// The name field belongs to the save-as choice, so it only matters when that choice is
		// selected.
		outputTypeOption.addDependent(saveNewSequenceOption, saveAsDocumentName, true);
		endAlignHorizontally();

		addLabel(" ");

        sourceGeneticCodeOption = GeneticCodeOption.addOption(this, "sourceGeneticCode","Source Genetic Code:");
		sourceGeneticCodeOption.setFillHorizontalSpace(true);
		sourceGeneticCodeOption.setDescription("<html>Select the genetic code of the source sequence.<br/>It does not have to be the same as the target organism</html>");
		GeneticCode geneticCode = GeneticCodeResolver.fromDocuments(documents);
		// a single sequence without a known genetic code uses the preferred genetic code
		if(sequenceCount == 1 && geneticCode == null){
			geneticCode = GeneticCodeOption.getPreferredGeneticCode();
		}

		// Reached with no code when there is no input, or when there are several sequences and no
		// code can be resolved from the documents.
		defaultGeneticCode = GeneticCodeResolver.getDefaultGeneticCode(noInputDocument);
		if(geneticCode == null) {
			geneticCode = defaultGeneticCode;
			// Added as a possible value so the setValue below can select it even if the combo box
			// does not already list it.
			sourceGeneticCodeOption.addPossibleValue(new GeneticCodeOption(defaultGeneticCode));
		}
		sourceGeneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
		sourceGeneticCodeOption.setDefaultValue(new GeneticCodeOption(geneticCode));
		// As with the name, the code derived from the input is not replaced by stored or default
		// settings.
		sourceGeneticCodeOption.setRestorePreferenceApplies(false);
		sourceGeneticCodeOption.setRestoreDefaultApplies(false);
		sourceGeneticCodeOption.getPossibleOptionValues();

		targetOrganismOption = addComboBoxOption("targetOrganismCut", "Target Organism:", targetOrganismValues, defaultTargetOrganism);
		targetOrganismOption.setDescription("<html>Specifies the 'codon usage table' which is used to calculate how favorable each codon is in the target organism (relative adaptiveness).<br>" +
		"These are usually based on how frequently each codon is observed in genes of the target organism.</html>");
		targetOrganismOption.setFillHorizontalSpace(true);

		targetGeneticCodeOption = GeneticCodeOption.addOption(this, "targetGeneticCode","Target Genetic Code:");

        // Bacterial code matches the default E. coli usage table.
        targetGeneticCodeOption.setDefaultValue(new GeneticCodeOption(GeneticCode.BACTERIAL));
        targetGeneticCodeOption.setFillHorizontalSpace(true);
		targetGeneticCodeOption.setDescription("<html>Select the genetic code of the target sequence.<br/>It must match the selected target organism.</html>");

        // Range 0 to 1, default 1.0; a codon whose relative adaptiveness is below this value may
        // be swapped for a better synonymous codon.
        rareThresholdOption = addDoubleOption("thresholdToBeRare", "Threshold to be rare:", 1.0, 0, 1.0);
		rareThresholdOption.setDescription("<html>A number between 0 and 1. Codons with Relative Adaptiveness less than this threshold<br/>are candidates to be replaced by higher-value codons that translate to the same amino acid</html>");

		// The enzyme set chooser starts with no entries; setEnzymeSetValues supplies them later.
		List<AnnotatedPluginDocument> enzymeSets = Collections.emptyList();

		useEnzymeSetOption = addBooleanOption("useEnzymeSet", "Avoid restriction sites:", false);
		useEnzymeSetOption.setDescription("<html>Select this to prevent the optimized sequence from containing<br/>any sites that match an enzyme from the specified set</html>");

		enzymeSetOption = (EnzymeSetDocumentOption)addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "", toEnzymeSetValues(enzymeSets)));
		enzymeSetOption.setDescription("<html>Select set of enzymes that the optimized sequence must not match</html>");

		// Ties the enzyme set chooser to the checkbox above it.
		useEnzymeSetOption.addDependent(enzymeSetOption, true, true);

		String lengthWarning = lengthWarning();
		if (!lengthWarning.isEmpty()) {
			// Shown in dark red with the standard warning icon only when the length check fails.
			addLabelWithIcon(lengthWarning, StandardIcons.warning.getIcons()).getComponent().setForeground(Color.RED.darker());
		}

	}

	public String getSaveAsDocumentName() {
		return (String) saveAsDocumentName.getValue();
	}

	public boolean isSaveAsNewDocument() {
		// Compares by identity against the shared static value offered in the radio option.
		return outputTypeOption.getValue() == saveNewSequenceOption;
	}


    public GeneticCode getSourceGeneticCode() {
        return (sourceGeneticCodeOption.getValue()).getGeneticCode();
    }

    public GeneticCode getTargetGeneticCode() {
        return (targetGeneticCodeOption.getValue()).getGeneticCode();
    }

	public String getTargetOrganism() {
		return targetOrganismOption.getValueAsString();
	}

	public double getRareThreshold() {
		return rareThresholdOption.getValue();
	}

	private List<EnzymeSetDocumentOptionValue> toEnzymeSetValues(List<AnnotatedPluginDocument> enzymeSetDocuments) throws DocumentOperationException {
		List<EnzymeSetDocumentOptionValue> enzymeSetValues = new ArrayList<EnzymeSetDocumentOptionValue>();

		for (AnnotatedPluginDocument enzymeSetDocument : enzymeSetDocuments) {
			enzymeSetValues.add(EnzymeSetDocumentOptionValue.fromDocument(enzymeSetDocument, (EnzymeSetDocument) enzymeSetDocument.getDocument()));
		}

		return enzymeSetValues;
	}

	public EnzymeSet getEnzymeSet() {

		// Null when restriction-site avoidance is off; otherwise the selected value is cast to
		// reach its enzyme set document.
		return useEnzymeSetOption.getValue() ? ((EnzymeSetDocument) ((EnzymeSetDocumentOptionValue) enzymeSetOption.getValue()).document()).getEnzymeSet() : null;

	}

	void setSourceGeneticCode(GeneticCode geneticCode){
        // Null selects the default code resolved in the constructor.
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(geneticCode == null ? defaultGeneticCode : geneticCode));
	}

	void setTargetGeneticCode(GeneticCode geneticCode){
        // Unlike the source setter, this has no fallback for null.
        targetGeneticCodeOption.setValue(new GeneticCodeOption(geneticCode));
	}

	void setTargetOrganism(String organismCut) {
		// For example, "Eecoli_high" becomes "Eecoli_high.cut", while "Eecoli_high.cut" is left
		// unchanged.
		if(!organismCut.endsWith(".cut")){
			organismCut += ".cut";
		}
		// Accepts a table name with or without the .cut extension
		targetOrganismOption.setValueFromString(organismCut);
	}

	void setRareThreshold(double rareThreshold) {
		rareThresholdOption.setValue(rareThreshold);
	}


	void setSaveAsDocumentName(String documentName) {
		// The output type is switched first so that the given name is actually used for a new
		// document.
		outputTypeOption.setValue(saveNewSequenceOption);
		saveAsDocumentName.setValue(documentName);
	}

	void setEnzymeSetValues(List<? extends EnzymeSetDocumentOptionValue> haveSet) {
		// Null or empty only turns avoidance off and leaves the existing choices as they are; a
		// non-empty list replaces the choices and turns avoidance on.
		if(haveSet == null || haveSet.isEmpty()) {
			useEnzymeSetOption.setValue(false);
		} else {
			enzymeSetOption.setPossibleValues(haveSet);
			useEnzymeSetOption.setValue(true);
		}
	}
}
