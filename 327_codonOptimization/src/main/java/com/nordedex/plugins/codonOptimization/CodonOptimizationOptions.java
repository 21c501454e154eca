/*
 * Builds the option panel for codon optimization, or for back translation when the input alphabet
 * is protein, and gives the user's choices to callers through getters and package-private setters.
 * The constructor reads the first input document, then adds a region choice, a "Target" group
 * (genetic code and codon usage table) and an "Optimization" group (codon selection mode,
 * rare-codon threshold, restriction enzyme set), then the result name and a length warning. Change
 * listeners keep these controls consistent: the threshold is enabled only in modes that treat rare
 * codons, and in back translation the ambiguous choice disables the usage table and enzyme set.
 * Protein mode has no source genetic code and no annotate-only output, so those fields are null
 * there and the getters check for that.
 */
package com.nordedex.plugins.codonOptimization;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOption;
import com.nordedex.plugins.cloning.EnzymeSetDocumentOptionValue;
import com.nordedex.plugins.cloning.GeneticCodeUtilities;
import com.nordedex.plugins.codonUsage.CodonUsageTables;
import com.nordedex.utilities.GeneticCodeOption;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.evolution.sequences.GeneticCode;

import org.virion.jam.util.SimpleListener;

class CodonOptimizationOptions extends Options {

    /**
     * Static values shared by every instance; the getters find the current mode by comparing each
     * option's value with these same objects.
     */
    private static final Options.OptionValue annotateOnlyOption = new Options.OptionValue("annotateResults", "Annotate sequence without changing nucleotides");
    static final Options.OptionValue saveNewSequenceOption = new Options.OptionValue("saveNewOptimizedSequence", "Save result as:");
    private static final Options.OptionValue caiOption = new Options.OptionValue("caiValue", "CAI");
    private static final Options.OptionValue regionOption = new Options.OptionValue("regionValue", "Selected region");
    /**
     * Put into the default result name when no input sequence is known; the name option's
     * description tells users it stands for the input sequence name.
     */
    public static final String inputDocumentNamePlaceholder = "{INPUT_DOCUMENT_NAME}";
    static final Options.OptionValue rareOnlyOption = new Options.OptionValue("rareOnly", "Rare codons only");

    /**
     * First sequence of the first input document, or null when no documents were given; only the
     * length warning and the default result name read it.
     */
    private final SequenceDocument sequenceDocument;
    private final Options.RadioOption<Options.OptionValue> regionOrSequenceOption;
    private final Options.RadioOption<OptionValue> usageOrRareOption;
    /**
     * Null in back-translation mode, where a new document is always saved; isSavingNewDocument,
     * selectAnnotateOnly and setNewDocumentName check for null first.
     */
    private Options.RadioOption<OptionValue> outputTypeOption;
    private final Options.ComboBoxOption<GeneticCodeOption> sourceGeneticCodeOption;
    private final Options.ComboBoxOption<GeneticCodeOption> targetGeneticCodeOption;
    private final DocumentOption codonUsageTableOption;
    private final Options.BooleanOption eliminateRareOption;
    private final Options.DoubleOption rareThresholdOption;
    private final Options.ComboBoxOption<Options.OptionValue> fractionOrCaiOption;
    private final Options.BooleanOption useEnzymeSetOption;
    private final EnzymeSetDocumentOption enzymeSetDocumentOption;
    /**
     * Fallback used by setSourceGeneticCode when it is passed null.
     */
    private final GeneticCode defaultGeneticCode;
    /**
     * Its label depends on the mode, and the Optimization help text reads that label, so the two
     * stay in step.
     */
    private OptionValue targetUsageOption;
    private static final OptionValue ambiguousSequenceOption = new OptionValue("ambiguousSequence", "Use ambiguous nucleotide codes");
    /**
     * True when the alphabet is PROTEIN; it chooses labels, which controls exist and which getters
     * return null.
     */
    private final boolean reverseTranslateOnly;
    private Options.StringOption saveAsDocNameOption;

    /**
     * With no documents and no selection, sequenceDocument is null, the region radio is disabled
     * and the default name uses the placeholder.
     */
    public CodonOptimizationOptions(SequenceDocument.Alphabet alphabet) throws DocumentOperationException {
        this(alphabet, null, null);
    }

    /**
     * Returns an empty string when there is nothing to warn about. Protein input or an unknown
     * document never warns. Example: a single selected interval of length 10 gives 10 % 3 = 1, so
     * it returns "Selected region is not a multiple of three, not optimizing last one or two
     * bases"; a whole sequence of length 300 gives 0 and returns "".
     */
    private String getLengthWarning(SequenceAnnotationGenerator.SelectionRange selection) {
        if(sequenceDocument == null || sequenceDocument instanceof AminoAcidSequenceDocument) {
            return "";
        }
        String name;
        if(selection != null) {
            List<Interval> residueIntervals = selection.getResidueIntervals();
            boolean wrongLength;
            // Covers zero intervals too, where anyMatch on an empty stream is false and no warning
            // is given.
            if(residueIntervals.size() != 1) {
                wrongLength = residueIntervals.stream().anyMatch(interval -> interval.getLength() % 3 != 0);
                name = wrongLength ? "At least one selected region" : "";
            }
            else {
                wrongLength = residueIntervals.get(0).getLength() % 3 != 0;
                name = wrongLength ? "Selected region" : "";
            }
        }
        else {
            boolean wrongLength = sequenceDocument.getSequenceLength() % 3 != 0;
            name = wrongLength ? "Sequence length" : "";
        }
        if(name.isEmpty()) {
            return "";
        }
        return name + " is not a multiple of three, not optimizing last one or two bases";
    }

    public CodonOptimizationOptions(
            SequenceDocument.Alphabet alphabet,
            AnnotatedPluginDocument[] annotatedDocuments,
            SequenceAnnotationGenerator.SelectionRange selection
    ) throws DocumentOperationException {

        // Count of sequences of the given alphabet across all inputs, or 0 without documents; the
        // default name tests it for more than one, and the source genetic-code fallback tests it
        // for exactly one.
        long summary = annotatedDocuments == null ? 0 :
                    SequenceUtilities.getNumberOfSequences(Arrays.asList(annotatedDocuments), alphabet);

        reverseTranslateOnly = alphabet.equals(SequenceDocument.Alphabet.PROTEIN);
        final boolean isUnknown;
        // Only the first document is inspected, for both the mode flag and sequenceDocument.
        AnnotatedPluginDocument annotatedDocument = annotatedDocuments == null || annotatedDocuments.length == 0 ? null :
                annotatedDocuments[0];
        if(annotatedDocument == null) {
            isUnknown = true;
            sequenceDocument = null;
        }
        else {
            isUnknown = false;
            // For a sequence list, the first nucleotide sequence is preferred; otherwise the first
            // amino acid sequence is used.
            if(annotatedDocument.getDocument() instanceof SequenceListDocument) {
                SequenceListDocument sequences = (SequenceListDocument)annotatedDocument.getDocument();
                List<NucleotideSequenceDocument> nucs = sequences.getNucleotideSequences();
                sequenceDocument = nucs.isEmpty() ? sequences.getAminoAcidSequences().get(0) : nucs.get(0);
            }
            else {
                sequenceDocument = (SequenceDocument)annotatedDocument.getDocument();
            }
        }
        OptionValue fullOption = new OptionValue("fullSequenceValue", "Full sequence", "");
        regionOrSequenceOption = addRadioOption("regionOrSequence",
                reverseTranslateOnly ? "Back translate:" : "Optimize:",
                new Options.OptionValue[] {regionOption, fullOption}, regionOption, Alignment.HORIZONTAL_ALIGN);

        // Full sequence is declared as the value while disabled, and the radio is disabled when
        // there is no selection.
        regionOrSequenceOption.setDisabledValue(fullOption);
        regionOrSequenceOption.setEnabled(selection != null);

        // isUnknown is true only when no document was found, so the default code is chosen without
        // input information.
        defaultGeneticCode = GeneticCodeUtilities.getDefaultGeneticCode(isUnknown);

        // Back translation starts from protein, so there is no source code to choose and
        // getSourceGeneticCode returns null.
        if(reverseTranslateOnly) {
            sourceGeneticCodeOption = null;
        }
        else {
            sourceGeneticCodeOption = createSourceGeneticCodeOption(annotatedDocuments, summary, defaultGeneticCode, this);
        }

        // Anonymous subclass used only to supply the help text for the Target group.
        Options targetOptions = new Options(CodonOptimizationOptions.class) {
            @Override
            public String getOptionsHelp() {
                return "<html>" +
                        "<b>Genetic code:</b> Specify the genetic code for the result document. " +
                        "This should be the genetic code for the organism you wish to express your protein in. " +
                        "It will be used to determine which codons may be used to generate a result sequence that encodes the same protein as the input sequence." +
                        "<br/><br/>" +
                        "<b>Codon usage table:</b> Specify the codon usage table that will be used to select codons in the result sequence. " +
                        "This should be the appropriate codon usage table for the organism you wish to express your protein in. " +
                        "This is used to calculate the Codon Adaptation Index (CAI) and <i>fraction</i> (usage probability among synonymous codons) for each codon.";
            }
        };
        addChildOptions("targetOptions", "Target", "", targetOptions);
        targetGeneticCodeOption = GeneticCodeOption.addGeneticCodeOption(targetOptions, "targetGeneticCode", "Genetic code:");
        targetGeneticCodeOption.setDefaultValue(new GeneticCodeOption(GeneticCode.BACTERIAL));
        targetGeneticCodeOption.setFillHorizontalSpace(true);
        targetGeneticCodeOption.setDescription("<html>Select the genetic code of the target sequence.<br/>It must match the selected target organism.</html>");

        // The cast is needed because addCustomOption returns a general option, while later calls
        // use DocumentOption methods such as getValueAsString and setValueFromString.
        codonUsageTableOption = (DocumentOption)targetOptions.addCustomOption(CodonUsageTables.createTableOption("targetOrganismCut", "Codon usage table:"));
        codonUsageTableOption.setFillHorizontalSpace(true);
        codonUsageTableOption.setDescription("<html>Specifies the 'codon usage table' which is used to calculate how favorable each codon is in the target organism (CAI).<br>These are usually based on how frequently each codon is observed in genes of the target organism.</html>");
        codonUsageTableOption.setHelp(CodonUsageTables.getTableHelp());


        // The same key is used in both modes; only the visible label changes.
        targetUsageOption = new OptionValue("targetUsage", reverseTranslateOnly ?
                "Select codons randomly (weighted by codon usage table)"
        : "All codons in sequence/selected region");

        Options optOptions = new Options(CodonOptimizationOptions.class) {
            @Override
            public String getOptionsHelp() {
                return "<html>" +
                        (reverseTranslateOnly ? "<b>" + ambiguousSequenceOption.getLabel() + ":</b> Select " +
                        "this option to generate a nucleotide sequence containing ambiguous bases in degenerate codon " +
                        "positions.<br/><br/>" :"") +
                        "<b>" + targetUsageOption.getLabel() + ":</b> Select this option to generate a new sequence " +
                        "by randomly choosing among synonymous codons according to the specified codon usage table. " +
                        "If you choose to <i>Eliminate rare codons</i>, codons with Codon Adaptation Index (CAI) or <i>fraction</i> values " +
                        "above the specified threshold will be randomly sampled according to their relative usage " +
                        "<i>fraction</i>." +
                        (reverseTranslateOnly ? "" :
                        "<br/><br/><b>" + rareOnlyOption.getLabel() + ":</b> Select this option to optimize only rare " +
                        "codons with CAI or <i>fraction</i> values below the specified threshold by randomly sampling among synonymous " +
                        "codons with values above the threshold according to their relative " +
                        "usage <i>fraction</i>.") +
                        "</html>";
            }
        };
        addChildOptions("optimizationOptions", "Optimization", "", optOptions);




        // Both radio sets default to targetUsageOption; only back translation offers ambiguous
        // codes and only optimization offers rare-only.
        OptionValue[] usageOrRareOptions = reverseTranslateOnly ?
                new OptionValue[] {ambiguousSequenceOption, targetUsageOption} :
                new OptionValue[] {targetUsageOption, rareOnlyOption};
        usageOrRareOption = optOptions.addRadioOption("targetUsageOrOptimizeRare",
                reverseTranslateOnly ? "" : "Optimize:", usageOrRareOptions,
                targetUsageOption, Alignment.VERTICAL_ALIGN);

        // Starts checked and is tied to targetUsageOption, so it applies only while that choice is
        // selected.
        eliminateRareOption = optOptions.addBooleanOption("eliminateRare", (reverseTranslateOnly ? "Don't use" : "Eliminate") + " rare codons", true);
        usageOrRareOption.addDependent(targetUsageOption, eliminateRareOption, true);
        OptionValue fractionOption = new OptionValue("fractionValue", "Fraction");
        String fractionTip = "<html>" +
                "A number between 0 and 1. Codons with fraction or CAI less than this threshold<br/>" +
                "are candidates to be replaced by higher-value codons that translate to the same<br/>" +
                "amino acid. If a <i>fraction</i> threshold is specified and no codons with high enough<br/>" +
                "values translate to the correct amino acid, the highest <i>fraction</i> synonymous codon will<br/>" +
                "be used even though it falls below the threshold." +
                "</html>";

        // Puts the threshold type, its value and a help button on one row; in back translation,
        // spacer labels indent the row and fill the space to its right.
        optOptions.beginAlignHorizontally();




        if(reverseTranslateOnly) {
            optOptions.addLabel(" ").setPreferredWidth(GuiUtilities.getScaledValue(10));
        }
        fractionOrCaiOption = optOptions.addComboBoxOption("fractionOrCAI", "Rare codon threshold:", new OptionValue[]{fractionOption, caiOption}, fractionOption);
        fractionOrCaiOption.setDescription(fractionTip);
        fractionOrCaiOption.setPreferredWidth(GuiUtilities.getScaledValue(100));

        // Default 0.07, limited to the range 0 to 1, matching the tooltip.
        rareThresholdOption = optOptions.addDoubleOption("thresholdToBeRare", "below", 0.07, 0, 1);
        rareThresholdOption.setDescription(fractionTip);
        rareThresholdOption.setPreferredWidth(GuiUtilities.getScaledValue(75));

        optOptions.addHelpButtonOption("Rare Codon Threshold", fractionTip.replace("<br/>", " "));
        if(reverseTranslateOnly) {
            optOptions.addLabel(" ").setFillHorizontalSpace(true);
        }
        optOptions.endAlignHorizontally();


        // The threshold is enabled for rare-only, or for target usage with rare elimination
        // checked. Example: target usage with the box unchecked disables it, and
        // getRareCodonThreshold then returns -Double.MAX_VALUE; the ambiguous choice also disables
        // it. The direct call below sets the initial state before any change event fires.
        SimpleListener enabler = new SimpleListener() {
            public void objectChanged() {
                boolean rareAllowed = usageOrRareOption.getValue().equals(rareOnlyOption) ||
                                        usageOrRareOption.getValue().equals(targetUsageOption) && eliminateRareOption.getValue();
                rareThresholdOption.setEnabled(rareAllowed);
                fractionOrCaiOption.setEnabled(rareAllowed);

            }
        };
        usageOrRareOption.addChangeListener(enabler);
        eliminateRareOption.addChangeListener(enabler);
        enabler.objectChanged();


        // Starts with no enzyme sets; setEnzymeSetOptions supplies the real choices later.
        List<AnnotatedPluginDocument> enzymeSets = Collections.emptyList();

        useEnzymeSetOption = optOptions.addBooleanOption("useEnzymeSet", "Eliminate restriction sites:", false);
        useEnzymeSetOption.setDescription("<html>Select this to prevent the optimized sequence from containing<br/>any sites that match an enzyme from the specified set</html>");
        // False is declared as the value while disabled; in back translation the ambiguous
        // listener can disable this checkbox.
        useEnzymeSetOption.setDisabledValue(false);
        enzymeSetDocumentOption = (EnzymeSetDocumentOption) optOptions.addCustomOption(EnzymeSetDocumentOption.create("enzymeSetDocument", "",
                toEnzymeSetValues(enzymeSets)));
        enzymeSetDocumentOption.setDescription("<html>Select set of enzymes that the optimized sequence must not match</html>");

        // The enzyme set chooser is tied to the checkbox, so a set is picked only once elimination
        // is requested.
        useEnzymeSetOption.addDependent(enzymeSetDocumentOption, true, true);

        // Ambiguous output does not pick exact codons, so the usage table and restriction-site
        // avoidance are disabled; the help text limits site avoidance to exact sequences.
        if(reverseTranslateOnly) {
            SimpleListener ambiguousListener = new SimpleListener() {
                public void objectChanged() {
                    codonUsageTableOption.setEnabled(!usageOrRareOption.getValue().equals(ambiguousSequenceOption));
                    useEnzymeSetOption.setEnabled(!usageOrRareOption.getValue().equals(ambiguousSequenceOption));
                }
            };
            usageOrRareOption.addChangeListener(ambiguousListener);
            ambiguousListener.objectChanged();

        }

        // Example: one list document holding five sequences takes that document's name, several
        // documents give "Sequences", and a single protein named Seq1 gives "Seq1 (back
        // translated)". summary above 1 implies annotatedDocuments is non-null, so indexing it is
        // reached only with documents present.
        String defaultOutputDocumentName;
        if(summary > 1) {
            defaultOutputDocumentName = (annotatedDocuments.length == 1) ? annotatedDocuments[0].getName() : "Sequences";
        } else {
            defaultOutputDocumentName = (sequenceDocument == null ? inputDocumentNamePlaceholder : sequenceDocument.getName()) + (reverseTranslateOnly ? " (back translated)" : " (optimized)");
        }
        saveAsDocNameOption = addStringOption("saveAsDocName", reverseTranslateOnly ? "Save result as:" : "", defaultOutputDocumentName);

        saveAsDocNameOption.setDescription("<html>" + "Name of new document in current folder in which to save " + (reverseTranslateOnly ? "back translated nucleotide" : "optimized") + " sequence. This may contain " + inputDocumentNamePlaceholder + " which will be replaced with the name of the input sequence.</html>");
        saveAsDocNameOption.setFillHorizontalSpace(false);
        saveAsDocNameOption.setNumberOfColumns(30);
        // Excluded from restoring preferences and defaults, so the name generated above for this
        // input is kept.
        saveAsDocNameOption.setRestorePreferenceApplies(false);
        saveAsDocNameOption.setRestoreDefaultApplies(false);
        // Only optimization offers annotating the input in place; back translation always produces
        // a new document.
        if(reverseTranslateOnly) {
            outputTypeOption = null;
        } else {
            beginAlignHorizontally();
            addLabel("");
            outputTypeOption = addRadioOption("outputType", "",
                    new OptionValue[]{saveNewSequenceOption, annotateOnlyOption},
                    saveNewSequenceOption, Alignment.VERTICAL_ALIGN);

            // The name field sits to the right of "Save result as:" and is tied to that choice.
            outputTypeOption.addDependent(saveNewSequenceOption, saveAsDocNameOption, true);
            outputTypeOption.setDependentPosition(Options.RadioOption.DependentPosition.RIGHT);
            outputTypeOption.setSpanningComponent(true);
            endAlignHorizontally();
        }

        // Hidden red label with a warning icon; warningEnabler fills in and shows the length
        // message.
        final Option warningOption = addLabelWithIcon("", StandardIcons.warning.getIcons());
        warningOption.getComponent().setForeground(Color.RED.darker());
        // The selection is passed only while the region choice is active, so choosing Full
        // sequence checks the whole sequence length instead. It runs once now and again whenever
        // the region choice changes.
        SimpleListener warningEnabler = new SimpleListener() {
            public void objectChanged() {
                String warningMessage = getLengthWarning(
                        regionOrSequenceOption.getValue().equals(regionOption) ?
                                selection :
                                null
                );
                warningOption.setValue(warningMessage);
                warningOption.setVisible(!warningMessage.isEmpty());
            }
        };
        warningEnabler.objectChanged();
        regionOrSequenceOption.addChangeListener(warningEnabler);
    }

    /**
     * Adds the source code combo to the given options and chooses its start value in this order: a
     * code found in the documents, then the preferred code when there is exactly one sequence,
     * then the supplied default. That default is added as a possible value before it is selected.
     * The choice becomes both value and default and is excluded from restoring preferences, so it
     * follows the input.
     */
    private static ComboBoxOption<GeneticCodeOption> createSourceGeneticCodeOption(
            AnnotatedPluginDocument[] annotatedDocuments,
            long summary,
            GeneticCode defaultTargetGeneticCode,
            Options options
    ) throws DocumentOperationException {
        ComboBoxOption<GeneticCodeOption> result = GeneticCodeOption.addGeneticCodeOption(options, "sourceGeneticCode", "Source Genetic Code:");
        result.setFillHorizontalSpace(true);
        result.setDescription("<html>Select the genetic code of the source sequence.<br/>It does not have to be the same as the target organism</html>");
        GeneticCode foundGeneticCode = GeneticCodeUtilities.findGeneticCode(annotatedDocuments);
        if(foundGeneticCode == null && summary == 1) {
            // a single sequence without its own genetic code falls back to the preferred one
            foundGeneticCode = GeneticCodeOption.getPreferredGeneticCode();
        }

        if(foundGeneticCode == null) {
            foundGeneticCode = defaultTargetGeneticCode;
            result.addPossibleValue(new GeneticCodeOption(defaultTargetGeneticCode));
        }
        result.setValue(new GeneticCodeOption(foundGeneticCode));
        result.setDefaultValue(new GeneticCodeOption(foundGeneticCode));
        result.setRestorePreferenceApplies(false);
        result.setRestoreDefaultApplies(false);
        return result;
    }

    /**
     * Help text for the whole panel; it differs by mode.
     */
    public String getOptionsHelp() {
        if(reverseTranslateOnly) {
            return "<html>Back translation allows you to generate a nucleotide sequence that encodes the input protein sequence. You can either generate a sequence by sampling codons in proportion to their <i>fraction</i> value from a specified codon usage table, or a sequence that includes ambiguous bases for degenerate codon positions. You also have the option to avoid restriction sites if you are generating an exact sequence (i.e., with no ambiguous bases).</html>";
        }
        return "<html>Codon optimization allows you to generate a new coding sequence that, when translated using the specified <i>Genetic Code</i>, yields the same amino acid sequence. This allows you to optimize a sequence for synthesis and heterologous expression in a target organism. You can use this tool to either replace only rare codons (which the target organism may express poorly) or to match the usage of synonymous codons to the distribution from the specified target codon usage table. You can also specify a set of restriction enzymes to exclude from your result sequence." +
                "</html>";

    }

    public String getDocumentName() {
        return saveAsDocNameOption.getValue();
    }

    /**
     * True in back translation (no output radio), when the output radio is disabled, or when "Save
     * result as:" is chosen; it is false only for an enabled annotate-only choice.
     */
    public boolean isSavingNewDocument() {
        return outputTypeOption == null || !outputTypeOption.isEnabled() || outputTypeOption.getValue() == saveNewSequenceOption;
    }

    public GeneticCode getSourceGeneticCode() {
        // Null in back-translation mode, where the source code combo was never created.
        return sourceGeneticCodeOption == null ? null : sourceGeneticCodeOption.getValue().getGeneticCode();
    }

    public GeneticCode getTargetGeneticCode() {
        return targetGeneticCodeOption.getValue().getGeneticCode();
    }

    /**
     * String form of the selected codon usage table document.
     */
    public String getCodonUsageTableName() {
        return (String)codonUsageTableOption.getValueAsString();
    }

    public double getRareCodonThreshold() {
        // While the threshold is disabled it returns -Double.MAX_VALUE, which no finite value is
        // below; the enabled state comes from the enabler listener.
        return rareThresholdOption.isEnabled() ? rareThresholdOption.getValue() : -Double.MAX_VALUE;
    }

    /**
     * True when the threshold applies to CAI, false when it applies to fraction.
     */
    public boolean isFractionThresholdCai() {
        return fractionOrCaiOption.getValue().equals(caiOption);
    }

    public boolean isRareOnly() {
        return usageOrRareOption.getValue().equals(rareOnlyOption);
    }

    /**
     * Sets the mode from code; the change listeners then enable the threshold controls as for a
     * user click.
     */
    void selectRareOnly() {
        usageOrRareOption.setValue(rareOnlyOption);
    }

    /**
     * Only back translation offers this value, so in optimization mode it is always false.
     */
    public boolean isAmbiguousSequence() {
        return usageOrRareOption.getValue().equals(ambiguousSequenceOption);
    }

    /**
     * Wraps each document as an enzyme set choice; a document whose plugin document is not an
     * EnzymeSetDocument fails the cast with ClassCastException.
     */
    private List<EnzymeSetDocumentOptionValue> toEnzymeSetValues(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        List<EnzymeSetDocumentOptionValue> values = new ArrayList<EnzymeSetDocumentOptionValue>();
        for (AnnotatedPluginDocument document : documents) {
             final EnzymeSetDocument pluginDocument = (EnzymeSetDocument)document.getDocument();
            values.add(EnzymeSetDocumentOptionValue.create(document, pluginDocument));
        }
        return values;
    }

    public EnzymeSet getEnzymeSet() {
        // Null while the checkbox is unchecked; otherwise the enzyme set of the chosen document.
        return ((Boolean) useEnzymeSetOption.getValue()) ? ((EnzymeSetDocument) enzymeSetDocumentOption.getValue().document()).getEnzymeSet() : null;
    }

    /**
     * A null argument selects defaultGeneticCode instead.
     */
    void setSourceGeneticCode(GeneticCode sourceGeneticCode) {
        sourceGeneticCodeOption.setValue(new GeneticCodeOption(sourceGeneticCode == null ? defaultGeneticCode : sourceGeneticCode));
    }

    void setTargetGeneticCode(GeneticCode targetGeneticCode) {
        targetGeneticCodeOption.setValue(new GeneticCodeOption(targetGeneticCode));
    }

    boolean isRegionSelected() {
        return regionOrSequenceOption.getValue().equals(regionOption);
    }

    void selectRegion() {
        regionOrSequenceOption.setValue(regionOption);
    }

    /**
     * Adds the .cut extension when missing, so "ecoli" becomes "ecoli.cut", and then selects the
     * table by that string.
     */
    void setCodonUsageTable(String codonUsageTable) {
        if(!codonUsageTable.endsWith(".cut")) {
            codonUsageTable += ".cut";
        }
        codonUsageTableOption.setValueFromString(codonUsageTable);
    }

    void setRareThreshold(double d) {
        rareThresholdOption.setValue(d);
    }

    void selectCaiThreshold() {
        fractionOrCaiOption.setValue(caiOption);
    }

    /**
     * Does nothing in back translation; otherwise the output radio must be enabled (checked by
     * assert when assertions are on).
     */
    void selectAnnotateOnly() {
        if(outputTypeOption != null) {
            assert outputTypeOption.isEnabled();
            outputTypeOption.setValue(annotateOnlyOption);
        }
    }

    /**
     * Switches output to a new document first, so the name is used; in back translation it only
     * sets the name.
     */
    void setNewDocumentName(String name) {
        if(outputTypeOption != null) {
            assert outputTypeOption.isEnabled();
            outputTypeOption.setValue(saveNewSequenceOption);
        }
        saveAsDocNameOption.setValue(name);
    }

    /**
     * A non-empty list replaces the choices and checks the box; null or empty only unchecks it and
     * leaves the earlier choices in place.
     */
    void setEnzymeSetOptions(List<? extends EnzymeSetDocumentOptionValue> enzymeSets) {
        if(enzymeSets != null && !enzymeSets.isEmpty()) {
            enzymeSetDocumentOption.setPossibleValues(enzymeSets);
            useEnzymeSetOption.setValue(true);
        } else {
            useEnzymeSetOption.setValue(false);
        }
    }
}
