/*
 * Builds the options that decide how primers are designed or tested on an alignment: a choice
 * between the consensus, every sequence and the selected sequences, plus consensus settings, a
 * minimum coverage and an end-gap switch. The choice and the alignment panel are placed in a
 * parent options object when one is given, and otherwise in this one. The consensus settings are
 * forced so that gaps and no-coverage or low-coverage positions are called as '?', and those
 * controls are hidden. getConsensusDocument later runs the consensus operation with these settings
 * and, for a minimum coverage above 1, rewrites columns with too few covering sequences as 'N'.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.consensusSequence.ConsensusOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.JPanel;

import jebl.util.ProgressListener;

public class AlignmentOptions extends Options{

    /**
     * Key of the consensus option that createConsensusOptions sets to '?'. The setting is checked,
     * and a RuntimeException is thrown if it does not hold.
     */
    private static final String CALL_WHEN_GAP_OPTION = "callWhenGapInBestStates";

    //These options are all hidden from the user, but they are still needed, so
    //we have them available here in order to set their values.
    private static final String REMOVE_GAPS_OPTION = "removeGaps";
    private static final String NO_COVERAGE_DE_NOVO_OPTION = "noCoverageCharacterDeNovo";
    private static final String NO_COVERAGE_REFERENCE_OPTION = "noCoverageCharacterReference";
    private static final String APPEND_TEXT_OPTION = "appendText";
    private static final String TEXT_TO_APPEND_OPTION = "textToAppend";

    /**
     * This field and the coverage and end-gap fields are assigned inside the anonymous panel built
     * in the constructor, so they are set once construction finishes.
     */
    private Options.ButtonOption consensusOptionsButton;

    /**
     * Used when we are primer-searching an alignment
     */
    private final ConsensusOptions consensusOptions;


    private Options.IntegerOption minimumCoverageOption;
    private Options.BooleanOption ignoreEndGapsOption;

    //Character written into the consensus where there is no or low coverage; primers are kept off regions containing it.
    public static final char QUESTION_MARK = '?';
    /**
     * Registered on the parent options when a parent is given, so the combo box lives there, but
     * this field still reads and sets its value.
     */
    private ComboBoxOption<Options.OptionValue> designOnWhatOption;

    public AlignmentOptions(@Nullable AnnotatedPluginDocument alignmentPluginDocument, boolean isDesign, boolean selectionsMadeOutsideConsensus) throws DocumentOperationException {
        this(null, alignmentPluginDocument, isDesign, selectionsMadeOutsideConsensus);
    }

    public AlignmentOptions(Options parent, @Nullable AnnotatedPluginDocument alignmentPluginDocument, boolean isDesign, boolean selectionsMadeOutsideConsensus) throws DocumentOperationException{
        // A contig can be detected only when a document is given. Without one, no choice is
        // disabled for being on a contig.
        boolean isContig = alignmentPluginDocument != null && ((SequenceAlignmentDocument)alignmentPluginDocument.getDocument()).isContig();
        List<Options.OptionValue> onAlignmentValues = new ArrayList<Options.OptionValue>();

        Options.OptionValue defaultValue = buildDesignOnWhatValues(selectionsMadeOutsideConsensus, isContig, onAlignmentValues);

        String designOnWhatLabel = (isDesign ? "Design" : "Test") + " primers on: ";
        // This must run before the anonymous panel below, whose initializer adds consensusOptions
        // as a child. In the other order the panel would read null.
        consensusOptions = createConsensusOptions(alignmentPluginDocument, isDesign);

        Options alignmentPanel = new Options(this.getClass()){
            {
                consensusOptionsButton = addButtonOption("consensusOptionsButtonOption", "", "Consensus Options", null, 1);
                addChildOptions("consensusOptionsChild", "", "", consensusOptions);
                consensusOptionsButton.addDependentChildOptions(consensusOptions, "Consensus Options");
                beginAlignHorizontally(null, false);
                // Passing true keeps the coverage field visible.
                addCoverageOption(this, alignmentPluginDocument, true);
                configureIgnoreEndGaps(this, alignmentPluginDocument);

                endAlignHorizontally();
            }
        };

        // With a parent, the combo box and the panel are added to the parent rather than to this
        // object.
        if(parent != null) {
            designOnWhatOption = parent.addComboBoxOption("designOnWhatOption", designOnWhatLabel, onAlignmentValues, defaultValue);
            parent.addCollapsibleChildOptions("onConsensusOptions", "Alignment", "", alignmentPanel, false, true);
        }
        else {
            designOnWhatOption = addComboBoxOption("designOnWhatOption", designOnWhatLabel, onAlignmentValues, defaultValue);
            addCollapsibleChildOptions("onConsensusOptions", "Alignment", "", alignmentPanel, false, true);
        }
        // Ties the alignment panel to the combo box holding the Consensus value.
        designOnWhatOption.addChildOptionsDependent(alignmentPanel, defaultValue, true);

        // The consensus settings button is enabled only while Consensus is chosen.
        designOnWhatOption.addChangeListener(() -> {
                DesignOnWhat v = getDesignOnWhat();
                boolean consensus = v.equals(DesignOnWhat.Consensus);
                consensusOptionsButton.setEnabled(consensus);
        });
    }

    private void configureIgnoreEndGaps(Options alignmentPanel, AnnotatedPluginDocument alignmentPluginDocument) throws DocumentOperationException {
        // The option defaults to true, and true is also the value declared for its disabled state.
        ignoreEndGapsOption = alignmentPanel.addBooleanOption("ignoreEndGaps", "Include region over end gaps", true);
        ignoreEndGapsOption.setDescription("Specify whether to allow primers to bind to positions in the alignment where one or more sequences have end gaps.");
        ignoreEndGapsOption.setDisabledValue(true);
        // The option is hidden and disabled for contigs.
        if(alignmentPluginDocument != null && ((SequenceAlignmentDocument)alignmentPluginDocument.getDocument()).isContig()) {
            ignoreEndGapsOption.setEnabled(false);
            ignoreEndGapsOption.setVisible(false);
        }
    }

    private void addCoverageOption(Options alignmentPanel, AnnotatedPluginDocument alignmentPluginDocument, boolean isVisible) throws DocumentOperationException {
        final int maxValue;
        // The coverage can be at most the number of aligned sequences, for example 4 for a
        // four-sequence alignment. Without a document the cap is Integer.MAX_VALUE/2, which is
        // 1073741823. The field starts at 1, which is also its lower bound.
        if(alignmentPluginDocument != null) {
            maxValue = ((SequenceAlignmentDocument)alignmentPluginDocument.getDocument()).getNumberOfSequences();
        }
        else {
            maxValue = Integer.MAX_VALUE/2;
        }
        minimumCoverageOption = alignmentPanel.addIntegerOption("numSeqs", "Minimum coverage:", 1, 1, maxValue);
        minimumCoverageOption.setVisible(isVisible);
    }

    private Options.OptionValue buildDesignOnWhatValues(boolean selectionsMadeOutsideConsensus, boolean isContig, List<Options.OptionValue> onAlignmentValues) {
        Options.OptionValue defaultValue = null;
        // Values are added in enum order, so the combo box lists Consensus, Every Sequence, then
        // Selected Sequences. On a contig each non-consensus value is disabled with a note.
        // Selected Sequences is also disabled when no selection was made outside the consensus.
        // Consensus is in the enum, so the returned default is never null.
        for (DesignOnWhat designValue : DesignOnWhat.values()) {
            final Options.OptionValue value;
            if (isContig && designValue != DesignOnWhat.Consensus) {
                value = new Options.OptionValue(designValue.getOptionValueCode(), designValue.getLabel(), "Disabled on Contigs");
                value.setEnabled(false);
            } else if (designValue.getDescription() != null) {
                value = new Options.OptionValue(designValue.getOptionValueCode(), designValue.getLabel(), designValue.getDescription());
            } else {
                value = new Options.OptionValue(designValue.getOptionValueCode(), designValue.getLabel());
            }
            if (designValue == DesignOnWhat.Consensus) {
                defaultValue = value;
            } else if (designValue == DesignOnWhat.SelectedSequences) {
                if (!selectionsMadeOutsideConsensus) {
                    value.setEnabled(false);
                }
            }
            onAlignmentValues.add(value);
        }
        return defaultValue;
    }

    private static ConsensusOptions createConsensusOptions(AnnotatedPluginDocument alignmentPluginDocument, boolean isDesign) throws DocumentOperationException {
        final ConsensusOptions result;
        // With a document, the options are built for that alignment. Without one, they come from
        // the registered consensus operation, with splitting around '?' and trimming to the
        // reference turned off.
        if(alignmentPluginDocument != null) {
            result = new ConsensusOptions(new AnnotatedPluginDocument[]{alignmentPluginDocument});
        }
        else {
            DocumentOperation consensusOperation = getConsensusOperation();
            result = (ConsensusOptions)consensusOperation.getGeneralOptions();
            disableOption((BooleanOption) result.getOption("splitAroundQuestionMarks"));
            disableOption((BooleanOption) result.getOption("trimToReference"));
        }

        String callWhenGapOption = CALL_WHEN_GAP_OPTION;
        result.getOption(callWhenGapOption).setVisible(false);
        // Both the setter's result and a read-back are checked, so a value that was refused or
        // altered raises a RuntimeException instead of passing silently.
        if (!result.setValue(callWhenGapOption, String.valueOf(QUESTION_MARK))) {
            throw new RuntimeException(callWhenGapOption + " option not set!");
        } else if (!result.getValue(callWhenGapOption).equals(String.valueOf(QUESTION_MARK))) {
            throw new RuntimeException(callWhenGapOption + " option not set!");
        }
        // Positions with no coverage, both de novo and against a reference, are also called as '?'
        // and the options are hidden.
        for (String option : Arrays.asList(NO_COVERAGE_DE_NOVO_OPTION, NO_COVERAGE_REFERENCE_OPTION)) {
            Option questionMarkOption = result.getOption(option);
            questionMarkOption.setValueFromString(String.valueOf(QUESTION_MARK));
            questionMarkOption.setVisible(false);
        }
        result.getOption("lowCoverageOrQualityCharacter").setValueFromString(String.valueOf(QUESTION_MARK));
        result.getOption("lowCoverageOrQualityCharacter").setVisible(false);
        // Every option returned by this call is hidden.
        for(Option option : result.d()) {
            option.setVisible(false);
        }
        String removeGapsOption = REMOVE_GAPS_OPTION;
        BooleanOption removeGapsBooleanOption = (BooleanOption) result.getOption(removeGapsOption);
        // Gaps must stay in the consensus. If the disabled option still reads true, construction
        // fails.
        disableOption(removeGapsBooleanOption);
        if(removeGapsBooleanOption.getValue()) {
            throw new RuntimeException(removeGapsOption + " option not set!");
        }
        // Appending text to the result name is switched off, and both related options are hidden.
        BooleanOption appendTextOption = (BooleanOption) result.getOption(APPEND_TEXT_OPTION);
        appendTextOption.setValue(false);
        appendTextOption.setVisible(false);
        result.getOption(TEXT_TO_APPEND_OPTION).setVisible(false);

        // Adds a note about '?' to the two coverage-related descriptions.
        updateCoverageDescriptions(result, isDesign);
        return result;
    }

    /**
     * Hides the option, sets false as its disabled value, and then disables it.
     */
    private static void disableOption(BooleanOption removeGapsBooleanOption) {
        removeGapsBooleanOption.setVisible(false);
        removeGapsBooleanOption.setDisabledValue(false);
        removeGapsBooleanOption.setEnabled(false);
    }

    private static void updateCoverageDescriptions(ConsensusOptions result, boolean isDesign) {
        String preamble = describeDesignMode(isDesign);

        Option ignoreCoverageOption = result.getOption(NO_COVERAGE_DE_NOVO_OPTION);
        Option applyLowCoverageOrQualityCall = result.getOption("applyLowCoverageOrQualityCall");

        appendDescriptionNote(ignoreCoverageOption, preamble);
        appendDescriptionNote(applyLowCoverageOrQualityCall, preamble);
    }

    private static String describeDesignMode(boolean isDesign) {
        // The note differs by mode: in design mode it says '?' regions are avoided where possible,
        // and in test mode it says matches containing '?' are not returned.
        return "<b>When " + (isDesign ? "designing primers" : "testing primers") + "</b>, " + (isDesign ? "Primer3 will avoid designing over regions containing ? where possible" : "matches will not be returned if they contain one or more ? characters");
    }

    private static void appendDescriptionNote(Option ignoreCoverageOption, String preamble) {
        // With no description, "<html></html>" is used, and the note goes in with no leading
        // breaks. A description ending in "</html>" gets the note just before that tag, after two
        // line breaks; for example "<html>A</html>" becomes "<html>A<br/><br/>NOTE</html>". Any
        // other description is left unchanged.
        String desc = ignoreCoverageOption.getDescription();
        String endHtml = "</html>";
        boolean hadDescription = true;
        if(desc == null) {
            desc = "<html>" + endHtml;
            hadDescription = false;
        }
        if(desc.endsWith(endHtml)) {
            ignoreCoverageOption.setDescription(desc.substring(0, desc.length() - endHtml.length()) + (hadDescription ? "<br/><br/>" : "") + preamble + endHtml);
        }
    }

    public AnnotatedPluginDocument getConsensusDocument(AnnotatedPluginDocument alignment) throws DocumentOperationException {
        // Runs the consensus operation on the single alignment with the forced settings. A null
        // result list gives null; otherwise the first document is taken as the consensus.
        DocumentOperation consensusOperation = getConsensusOperation();
        List<AnnotatedPluginDocument> results = consensusOperation.performOperation(ProgressListener.EMPTY, consensusOptions, new AnnotatedPluginDocument[]{alignment});
        if(results == null) {
            return null;
        }

        AnnotatedPluginDocument consensusDocument = results.get(0);
        if(minimumCoverageOption.getValue() > 1) {//then add N's (invalid) characters where consensus doesn't also have coverage
            PluginDocument concensus = consensusDocument.getDocumentOrNull();
            if(concensus == null) {
                throw new DocumentOperationException("Could not load consensus sequence");
            }
            if(concensus instanceof NucleotideSequenceDocument) {
                // The alignment is loaded only when masking is needed, and a failed load is
                // reported as a DocumentOperationException.
                SequenceAlignmentDocument documentOrNull = (SequenceAlignmentDocument)alignment.getDocumentOrNull();
                if(documentOrNull == null) {
                    throw new DocumentOperationException("Could not load alignment document");
                }
                CharSequence coverageSequence = buildCoverageSequence(((NucleotideSequenceDocument)concensus).getCharSequence(), documentOrNull, minimumCoverageOption.getValue());
                // The masked result is a new document built only from the consensus name and the
                // masked characters.
                DefaultNucleotideSequence adjustedSequence = new DefaultNucleotideSequence(concensus.getName(), coverageSequence);
                return DocumentUtilities.createAnnotatedPluginDocument(adjustedSequence);
            }
            else {
                throw new IllegalStateException("Consensus operation produced a non nucleotide sequence from a nucleotide alignment");
            }
        }
        return consensusDocument;
    }

    private static DocumentOperation getConsensusOperation() throws DocumentOperationException {
        // Looks up the operation by its identifier. If it is absent, the message points to the
        // preferences menu, whose path differs on macOS.
        final DocumentOperation consensusOperation = PluginUtilities.getDocumentOperation("Generate_Consensus");
        if(consensusOperation == null) {
            throw new DocumentOperationException("Primer design cannot be performed currently because the Generate consensus sequence plugin is not installed.\n\nPlease check you plugin preferences by selecting "
                                                 + (SystemUtilities.isMac() ? "Geneious -> Preferences." : "Tools -> Preferences."));
        }
        return consensusOperation;
    }

    static CharSequence buildCoverageSequence(CharSequence consensus, SequenceAlignmentDocument alignmentDocument, int minimumCoverage) throws DocumentOperationException {

        // For column i, counts the sequences that have a non-gap character there outside any
        // "trimmed" annotation. Example: with three sequences, a minimum of 2, and '-' at column
        // 10 in two of them, the count is 1, so column 10 becomes 'N'. Otherwise the consensus
        // character is kept. Every sequence must be at least as long as the consensus, because
        // charAt(i) is read for each column.
        char[] result = new char[consensus.length()];
        List<SequenceDocument> sequences = alignmentDocument.getSequences();
        boolean atLeastOneCalledBase = false;
        for(int i = 0; i < result.length; i++) {
            int coverageCount = 0;
            for(SequenceDocument sequenceDocument : sequences) {
                if(sequenceDocument.getCharSequence().charAt(i) != '-' && !isTrimmedAt(i, sequenceDocument)) {
                    coverageCount++;
                }
            }
            if(coverageCount < minimumCoverage) {
                result[i] = 'N';
            }
            else {
                result[i] = consensus.charAt(i);
                atLeastOneCalledBase = true;
            }
        }

        // If every column is masked there is nothing to work on, so this fails instead of
        // returning an all-'N' sequence.
        if(!atLeastOneCalledBase) {
            throw new DocumentOperationException("There are no regions that consist of " +minimumCoverage+ " sequences");
        }

        return new String(result);
    }

    /**
     * i is zero-based while intervals are tested with i + 1, so a position counts as trimmed when
     * any interval of a "trimmed" annotation contains it in one-based terms. Every annotation is
     * scanned on each call.
     */
    private static boolean isTrimmedAt(int i, SequenceDocument sequenceDocument) {
        for(SequenceAnnotation annotation : sequenceDocument.getSequenceAnnotations()) {
            if(annotation.getType().equals("trimmed")) {
                for(SequenceAnnotationInterval interval : annotation.getIntervals()) {
                    if(interval.contains(i + 1)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Makes this method accessible within this package
     * @return The Swing Component for this object
     */
    @Override
    protected JPanel createPanel() {
        return super.createPanel();
    }

    public boolean isIgnoreEndGaps() {
        return ignoreEndGapsOption.getValue();
    }

    public DesignOnWhat getDesignOnWhat() {
        // Matches the selected value's name against each enum code. A name with no match throws
        // IllegalStateException.
        for(DesignOnWhat designValue : DesignOnWhat.values()) {
            String expectedOption = designValue.getOptionValueCode();
            String valuesName = designOnWhatOption.getValue().getName();
            if(valuesName.equals(expectedOption)) {
                return designValue;
            }
        }
        throw new IllegalStateException("Unexpected design on what value: " + designOnWhatOption.getValue().getName());
    }

    /**
     * If the requested value is disabled. It will NOT be set.
     *
     * @param designOnWhat Value to set
     * @return true if the value was successfully set. False if not.
     */
    public boolean setDesignOnWhat(DesignOnWhat designOnWhat) {
        // A code with no matching value throws IllegalStateException rather than returning false.
        for (OptionValue possibleOptionValue : designOnWhatOption.getPossibleOptionValues()) {
            if (possibleOptionValue.getName().equals(designOnWhat.getOptionValueCode())) {
                if (!possibleOptionValue.isEnabled()) {
                    return false;
                }
                designOnWhatOption.setValue(possibleOptionValue);
                return true;
            }
        }
        throw new IllegalStateException("No OptionValue for expected DesignOnWhat: " + designOnWhat);
    }

    public void setConsensusIdentity(ConensusIdentity identity) {
        // The identity's text is parsed as a whole number; for example, IDENTITY_75 gives 75.
        consensusOptions.c(Integer.parseInt(identity.optionValueName));
    }

    public void setIgnoreEndGapsInConsensus(boolean ignore) {
        consensusOptions.h(ignore);
    }

    public IntegerOption getCoverageOption() {
        return minimumCoverageOption;
    }

    /**
     * Each code must equal the name of a combo-box value built in buildDesignOnWhatValues, because
     * getDesignOnWhat and setDesignOnWhat match on it.
     */
    public enum DesignOnWhat {
        Consensus("onConsensusOptionValue", "Consensus"),
        EverySequence("onEverySequenceOptionValue", "Every Sequence", "Excludes Consensus"),
        SelectedSequences("onSelectedSequencesOptionValue", "Selected Sequences", "Excludes Consensus"),
        ;

        /**
         * Nullable
         */
        private final String description;
        private final String label;
        private final String optionValueCode;

        DesignOnWhat(String optionValueCode, String label) {
            this(optionValueCode, label, null);
        }

        DesignOnWhat(String optionValueCode, String label, @Nullable String description){
            this.optionValueCode = optionValueCode;
            this.label = label;
            this.description = description;
        }

        public String getOptionValueCode() {
            return optionValueCode;
        }

        public String getLabel() {
            return label;
        }

        @Nullable
        public String getDescription() {
            return description;
        }
    }

    /**
     * Each value holds a percentage as text, which setConsensusIdentity parses.
     */
    public enum ConensusIdentity{
        IDENTITY_100("100"),
        IDENTITY_75("75"),
        IDENTITY_50("50");

        private final String optionValueName;
        ConensusIdentity(String optionValueName) {
            this.optionValueName = optionValueName;
        }
    }
}
