/*
 * Collects the settings for adding typed-in primers to the selected sequences: a repeating table
 * of name and sequence rows, mismatch settings, Tm settings reached through a button, an
 * extract-to-folder flag, and alignment options when the input is empty or a single alignment. As
 * PrimerSearchParameters it sets no region limits of its own, and its getters pass the primer
 * rows, mismatch constraints and Tm settings to the search. getTestingInput turns the non-empty
 * rows into oligo documents, and verifyOptionsAreValid calls it to reject a setup that has no
 * usable primer.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.plugins.primerDesign.testing.PrimerConstraint;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.virion.jam.util.SimpleListener;

public class AddPrimersOptions extends OptionsWithCitation implements PrimerSearchParameters{

    private final MultipleOptions multiplePrimerOptions;
    private final BindingOptions bindingOptions;
    private final MismatchOptions mismatchOptions;
    private final BooleanOption extractPrimersOption;
    private final AlignmentOptions alignmentOptions;
    /**
     * Number of selected documents, used only to pluralise the "no primers" message.
     */
    private final int documentCount;

    public AddPrimersOptions() throws DocumentOperationException {
        this(new AnnotatedPluginDocument[0], SelectionSummary.create(new AnnotatedPluginDocument[0], null));
    }


    public AddPrimersOptions(AnnotatedPluginDocument[] documents, SelectionSummary selectionSummary) throws DocumentOperationException {
        documentCount = documents.length;
        // A zero minimum length means at least one input sequence is empty, so construction fails
        // before any option is added.
        if(selectionSummary.minLength == 0) {
            throw new DocumentOperationException("Invalid input - one or more sequences was zero length!");
        }



        // The HTML label is added only when this lookup returns a non-empty string.
        String betaFeedback = com.nordedex.geneious.common.e.b.i().d("BETA_FEEDBACK_ADD_PRIMERS");
        if (betaFeedback != null && betaFeedback.length() > 0) {
            addLabel("<html><body>" + betaFeedback + "<br><br></body></html>");
        }

        addLabel("");

        final MultiplePrimersOptions prototypeOptions = new MultiplePrimersOptions();
        prototypeOptions.restoreDefaults();

        multiplePrimerOptions = addMultipleOptions("multiPrimerOptions", prototypeOptions, false);
        multiplePrimerOptions.setAddOptionsUnderneathCurrentIndex(true);
        // The header options appear only in the first row, so the table shows its column titles
        // once.
        multiplePrimerOptions.addOptionsToShowOnlyInFirstRow(prototypeOptions.nameHeaderOption, prototypeOptions.sequenceHeaderOption);

        Option importLabel = addLabel("");
        String importInstructions = com.nordedex.geneious.common.e.b.i().a("IMPORT_INSTRUCTIONS");
        String importInstructionsText = "<html><body><i><font color='gray'>To add many primers at once, " + (importInstructions == null ? "import them into Geneious first"
                : "<a href='" + importInstructions + "'>import into Geneious first</a>") + "</font></i></body></html>";
        // The hint is recomputed on every change from the row count: 4 rows leave the label empty,
        // and 5 or more show the text. The link form is used only when the instructions lookup
        // returned a value.
        multiplePrimerOptions.addChangeListener(() -> importLabel.setValue(multiplePrimerOptions.getValues().size() >= 5 ? importInstructionsText : ""));


        mismatchOptions = new MismatchOptions(this, "");
        addChildOptions("mismatchOptions", "", "", mismatchOptions);
        ButtonOption bindingOptionButton = addButtonOption("bindingOptionButton", "", "Tm Options...");
        bindingOptions = new BindingOptions();
        addChildOptions("bindingOptions", "", "", bindingOptions);
        // The Tm settings open from the button rather than being shown inline.
        bindingOptionButton.addDependentChildOptions(bindingOptions, "Tm Options");

        Option modifiedText = addCustomComponent(() -> new JLabel("(modified)"));
        modifiedText.setEnabled(false);

        // The "(modified)" marker is visible while the Tm settings differ from their defaults.
        // Calling the listener once before registering it gives the marker the right state for the
        // first display.
        SimpleListener modificationListener = () -> modifiedText.setVisible(bindingOptions.canRestoreDefaults());
        modificationListener.objectChanged();
        bindingOptions.addChangeListener(modificationListener);

        // Lays the marker out together with the button.
        bindingOptionButton.addLayoutDependent(modifiedText);

        extractPrimersOption = addBooleanOption("extractPrimersOption", "Extract primers to folder", false);

        addLabel("");
        // Alignment options are built only with no documents (passing null as the document) or
        // with exactly one alignment document. In every other case the field stays null, and
        // getAlignmentOptions then returns null.
        if(documents.length == 0 || (documents.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass()))) {
            alignmentOptions = new AlignmentOptions(this, documents.length ==0 ? null : documents[0], false, selectionSummary.isSubselection());
        }
        else {
            alignmentOptions = null;
        }
    }

    /**
     * There is no region restriction here: each of the four region and excluded-region getters
     * returns null.
     */
    @Override
    public List<Interval> getRegionIntervals(int documentIndex) {
        return null;
    }

    @Override
    public Interval getRegion() {
        return null;
    }

    @Override
    public List<Interval> getExcludedIntervals(int documentIndex){
        return null;
    }

    @Override
    public Interval getExcludedRegion(){
        return null;
    }

    @Override
    public PrimerConstraint getTestResults() {
        // Builds a new constraint from the current mismatch settings on every call.
        return mismatchOptions.createMismatchSettings();
    }

    @Override
    public boolean shouldRunTests() {
        return true;
    }



    @Override
    public TmOptions getTmOptions() {
        return bindingOptions.getTmOptions();
    }

    @Override
    public AlignmentOptions getAlignmentOptions(){
        return alignmentOptions;
    }

    @Override
    public boolean usesAlignment() {
        return extractPrimersOption.getValue();
    }

    @Override
    public PrimerCombinations getTestingInput() throws DocumentOperationException{
        // Rows with an empty sequence are skipped, so blank rows left in the table produce no
        // primer. Every other row becomes an oligo document named after its name field.
        List<AnnotatedPluginDocument> primerDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (Options option : multiplePrimerOptions.getValues()) {
            MultiplePrimersOptions primerOptions = (MultiplePrimersOptions)option;
            if(primerOptions.sequenceOption.getValue().isEmpty()) {
                continue;
            }
            OligoSequenceDocument primer = new OligoSequenceDocument(new DefaultNucleotideSequence(primerOptions.nameOption.getValue(), primerOptions.sequenceOption.getValue()));
            primerDocuments.add(DocumentUtilities.createAnnotatedPluginDocument(primer));
        }

        return new PrimerCombinations(createExistingOligoValues(primerDocuments), true, true, true, false);
    }

    /**
     * Drops any oligo whose binding sequence comes out empty, so the returned list can be shorter
     * than docs.
     */
    private static List<ExistingOligoOptionValue> createExistingOligoValues(List<AnnotatedPluginDocument> docs) throws DocumentOperationException {
        List<ExistingOligoOptionValue> oligoValues = new ArrayList<ExistingOligoOptionValue>();
        for (AnnotatedPluginDocument doc : docs) {
            ExistingOligoOptionValue value = ExistingOligoOptionValue.create(doc.getName(), new AnnotatedSequenceSource(doc));
            if(value.getBindingSequence2().length() > 0) {
                oligoValues.add(value);
            }
        }
        return oligoValues;
    }

    @Override
    public String verifyOptionsAreValid() {
        // The generic option checks run first, and their message takes precedence.
        String superResult = super.verifyOptionsAreValid();
        if (superResult != null) {
            return superResult;
        }

        final PrimerCombinations input;
        try {
            // Building the input here reports primer loading errors during validation rather than
            // when the operation runs.
            input = getTestingInput();
        } catch (DocumentOperationException e) {
            return "There was an error loading one or more of your primers:\n\n" + e.getMessage();
        }

        // The message is pluralised by selection size: one selected document gives "sequence",
        // three give "sequences". A null return means the options are valid.
        if(input.getOligos().isEmpty()) {
            return "<b>No primers specified.</b><br><br>" +
                     "Please specify at least one primer to add to the selected sequence" + (documentCount  > 1 ? "s" : "");

        }

        return null;
    }

}
