/*
 * Builds the options that pick which oligos a primer test uses: either one forward, one reverse
 * and one probe document chosen individually, or a set of saved primers searched by type. A radio
 * option switches between two child option groups that are tied to its two values, and each group
 * lays out its own panel. getTestingInput reads whichever mode is selected and turns the chosen
 * documents into a PrimerCombinations. If the set is empty, it falls back to every oligo in the
 * OligoDocumentCache that has a binding sequence. areValuesGoodEnoughToContinue checks the same
 * state before a run and reports a problem by dialog, or by throwing when headless.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.RuntimeState;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionOption;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.RuntimeDocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.primerDesign.testinginput.PrimerCombinations;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Dialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Box;
import javax.swing.JPanel;

import org.virion.jam.util.SimpleListener;

/**
 * A set of options defining what primers to test/search for
 */

public class TestingInputOptions extends Options
{
    /**
     * Key of the radio option that switches between individual primers and a primer set.
     */
    public static final String selectionTypeOptionKey = "typeOfSelectionOption";

    /**
     * Keys of the individual-mode checkboxes and document selectors, registered by the anonymous
     * child Options in the constructor.
     */
    private static final String
            leftPrimersKey = "leftPrimers",
            rightPrimersKey = "rightPrimers",
            probesKey = "probes",
            testLeftKey = "testLeft",
            testRightKey = "testRight",
            testProbeKey = "testProbe";

    /**
     * Mode switch; its selected value's name is compared against TestType.optionValueKey wherever
     * the code needs to know the mode.
     */
    private final RadioOption<OptionValue> testTypeOption;
    /**
     * Each checkbox pairs with the selection option of the same oligo type below; a selector is
     * only read while its checkbox is ticked.
     */
    private BooleanOption testLeftOption, testRightOption, testProbeOption;
    private DocumentSelectionOption leftPrimersOption, rightPrimersOption, probesOption;

    /**
     * Set-mode options, assigned from inside an anonymous child's initializer rather than in a
     * field declaration, so they cannot be final.
     */
    DocumentSelectionOption primerSetOption;
    BooleanOption searchForForwardInSetOption, searchForReverseInSetOption, searchForProbeInSetOption, pairsOnlyOption;


    public TestingInputOptions() {
        // Order matters: optionList[0] is the default value and controls the individual group, and
        // optionList[1] controls the set group.
        OptionValue[] optionList = new OptionValue[]{
                TestType.NORMAL_TEST.toOptionValue(),
                TestType.PRIMER_SET.toOptionValue()
        };
        testTypeOption = addRadioOption(selectionTypeOptionKey, "", optionList, optionList[0], Options.Alignment.VERTICAL_ALIGN);

        // The instance initializer runs while this child is constructed, so the outer fields it
        // assigns are set before the outer constructor continues.
        Options individualPrimersOptions = new Options(getClass()) {
            {
                testLeftOption = addBooleanOption(testLeftKey, "Forward Primer", true);
                leftPrimersOption = addPrimerSelectionOption(leftPrimersKey, "Forward Primer:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<DocumentSelectionSignature>emptyList());
                testRightOption = addBooleanOption(testRightKey, "Reverse Primer", false);
                rightPrimersOption = addPrimerSelectionOption(rightPrimersKey, "Reverse Primer:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<DocumentSelectionSignature>emptyList());
                testProbeOption = addBooleanOption(testProbeKey, "Probe", false);
                probesOption = addPrimerSelectionOption(probesKey, "DNA Probe:", DocumentSelectionOption.FolderOrDocuments.EMPTY, false, Collections.<DocumentSelectionSignature>emptyList());
            }

            // Puts the checkboxes in one column and the selectors in a second column 50 pixels to
            // the right, so each checkbox lines up with its selector by row order.
            @Override
            protected JPanel createPanel() {
                JPanel panel = new JPanel();
                Box horizontalBox = Box.createHorizontalBox();
                {
                    Box vertical = Box.createVerticalBox();
                    vertical.add(testLeftOption.getComponent());
                    vertical.add(testRightOption.getComponent());
                    vertical.add(testProbeOption.getComponent());
                    horizontalBox.add(vertical);
                }
                horizontalBox.add(Box.createHorizontalStrut(50));
                {
                    Box vertical = Box.createVerticalBox();
                    vertical.add(leftPrimersOption.getComponent());
                    vertical.add(rightPrimersOption.getComponent());
                    vertical.add(probesOption.getComponent());
                    horizontalBox.add(vertical);
                }
                panel.add(horizontalBox);

                return panel;
            }
        };
        addChildOptions("individualPrimersOptions", "", "", individualPrimersOptions);
        // Ties the individual-primer group to the first radio value.
        testTypeOption.addDependent(optionList[0], individualPrimersOptions, true);

        Options primerSetOptions = new Options(getClass()) {
            {
                primerSetOption = addPrimerSelectionOption("primerSet", "Select set of primers for testing:", DocumentSelectionOption.FolderOrDocuments.EMPTY, true, Collections.<DocumentSelectionSignature>emptyList());
                // With this flag, a folder choice with no documents picked in it counts as all of
                // that folder's documents.
                primerSetOption.setAllDocumentsUsedWhenNothingSelected(true);
                searchForForwardInSetOption = addBooleanOption("searchForLeftInSet", "Search for Forward", true);
                searchForReverseInSetOption = addBooleanOption("searchForRightInSet", "Search for Reverse", false);
                searchForProbeInSetOption = addBooleanOption("searchForProbeInSet", "Search for Probe", false);
                pairsOnlyOption = addBooleanOption("testPrimersAsPairs", "Pairs Only", true);
                pairsOnlyOption.setDescription("<html>Only find primers that form part of a valid pair (with matching probe if selected). All other primers will be excluded.<br>" +
                        "If not selected, find all individual primers/probes that match.</html>");
                // While pairs-only is disabled it reports false, so requiresPairedPrimers and
                // getTestingInput see no pairing unless both forward and reverse are searched.
                pairsOnlyOption.setDisabledValue(false);

                // Only the forward and reverse checkboxes affect whether pairs-only is enabled, so
                // the probe checkbox gets no listener.
                SimpleListener listener = new SimpleListener() {
                    @Override
                    public void objectChanged() {
                        updatePairsOnlyEnabled();
                    }
                };
                searchForForwardInSetOption.addChangeListener(listener);
                searchForReverseInSetOption.addChangeListener(listener);
                // Run once now so the initial enabled state matches the defaults: forward on and
                // reverse off leaves pairs-only disabled.
                listener.objectChanged();
            }

            // Puts the checkbox column to the left of the primer set selector.
            @Override
            protected JPanel createPanel() {
                JPanel panel = new JPanel();

                Box hor = Box.createHorizontalBox();
                panel.add(hor);

                Box vertical = Box.createVerticalBox();
                vertical.add(searchForForwardInSetOption.getComponent());
                vertical.add(searchForReverseInSetOption.getComponent());
                vertical.add(searchForProbeInSetOption.getComponent());
                vertical.add(pairsOnlyOption.getComponent());
                hor.add(vertical);

                hor.add(primerSetOption.getComponent());

                return panel;
            }
        };
        addChildOptions("primerSetOptions", "", "", primerSetOptions);
        testTypeOption.addDependent(optionList[1], primerSetOptions, true);
    }

    /**
     * Pairing is only possible when both forward and reverse are searched; for example, forward on
     * and reverse off disables the option.
     */
    final void updatePairsOnlyEnabled() {
        boolean enabled = (Boolean) searchForForwardInSetOption.getValue() && (Boolean) searchForReverseInSetOption.getValue();
        pairsOnlyOption.setEnabled(enabled);
    }

    /**
     * In individual mode, each ticked type contributes its first selected document and each
     * unticked type passes null. In set mode, all documents in the set become oligo values. A
     * ticked type with no document throws IllegalStateException from getSelectedDocument.
     */
    public PrimerCombinations getTestingInput() throws DocumentOperationException {
        if(testTypeOption.getValue().getName().equals(TestType.NORMAL_TEST.optionValueKey)) {
            AnnotatedPluginDocument left = getSelectedDocument(testLeftOption, leftPrimersOption);
            AnnotatedPluginDocument right = getSelectedDocument(testRightOption, rightPrimersOption);
            AnnotatedPluginDocument probe = getSelectedDocument(testProbeOption, probesOption);
            return new PrimerCombinations(left == null ? null : ExistingOligoOptionValue.create(left.getName(), new AnnotatedSequenceSource(left)),
                    right == null ? null : ExistingOligoOptionValue.create(right.getName(), new AnnotatedSequenceSource(right)),
                    probe == null ? null : ExistingOligoOptionValue.create(probe.getName(), new AnnotatedSequenceSource(probe))
            );
        }

        // An empty selection is handled in toOligoValues by loading the database primers.
        List<AnnotatedPluginDocument> documents = primerSetOption.getDocuments();
        List<ExistingOligoOptionValue> allOligos = toOligoValues(documents);
        return new PrimerCombinations(allOligos,
                (Boolean) searchForForwardInSetOption.getValue(), (Boolean) searchForReverseInSetOption.getValue(),
                (Boolean) searchForProbeInSetOption.getValue(), pairsOnlyOption.getValue());
    }

    /**
     * Returns null when the checkbox is off and only the first document when several are selected;
     * a ticked box with nothing selected throws IllegalStateException.
     */
    private static AnnotatedPluginDocument getSelectedDocument(BooleanOption option, DocumentSelectionOption documentSelectionOption) {
        if((Boolean) option.getValue()) {
            if(documentSelectionOption.getDocuments().isEmpty()) {
                throw new IllegalStateException("No documents selected for " + option.getLabel());
            }
            return documentSelectionOption.getDocuments().get(0);
        }
        return null;
    }
    
    /**
     * Documents with an empty binding sequence are dropped, so the result can be shorter than the
     * input, or empty even when documents were given.
     */
    private static List<ExistingOligoOptionValue> toOligoValues(List<AnnotatedPluginDocument> documents) throws DocumentOperationException {
        if(documents.isEmpty()) {
            documents = getDatabasePrimers();
        }
        List<ExistingOligoOptionValue>  allOligos = new ArrayList<ExistingOligoOptionValue>();
        for (AnnotatedPluginDocument document : documents) {
            ExistingOligoOptionValue optionValue = ExistingOligoOptionValue.create(document.getName(), new AnnotatedSequenceSource(document));
            // Skip oligos with no binding sequence.
            if(optionValue.getBindingSequence2().length() > 0) {
                allOligos.add(optionValue);
            }
        }
        return allOligos;
    }

    /**
     * Reads the whole oligo cache and keeps documents whose binding sequence is non-empty; each
     * cached document is cast to OligoSequenceDocument.
     */
    private static List<AnnotatedPluginDocument> getDatabasePrimers() throws DocumentOperationException {
        List<AnnotatedPluginDocument> correctLengthOligos = new ArrayList<AnnotatedPluginDocument>();
        // The raw-type double cast lets the cache's list be used as a list of
        // AnnotatedPluginDocument.
        List<AnnotatedPluginDocument> allOligos = (List<AnnotatedPluginDocument>) (List) OligoDocumentCache.getCache().getDocuments();

        for (AnnotatedPluginDocument document : allOligos) {
            // Skip oligos with no binding sequence.
            if(((OligoSequenceDocument)document.getDocument()).getBindingSequence().length() > 0) {
                correctLengthOligos.add(document);
            }
        }
        return correctLengthOligos;
    }

    protected boolean isPrimerSetTest() {
        return testTypeOption.getValue().getName().equals(TestType.PRIMER_SET.optionValueKey);
    }
    
    /**
     * True in set mode when pairs-only is on, which is false while the option is disabled. True in
     * individual mode when both forward and reverse are ticked, whatever the probe setting.
     */
    public boolean requiresPairedPrimers() {
        return (isPrimerSetTest() && (Boolean) pairsOnlyOption.getValue()) ||
                (!isPrimerSetTest() && (Boolean) testLeftOption.getValue() && (Boolean) testRightOption.getValue()); //Normal testing but not only one primer selected
    }

    public void setTestType(TestType testType) {
        // The radio value is selected by its key string, the same key that getTestingInput
        // compares against.
        testTypeOption.setValueFromString(testType.optionValueKey);
    }

    /**
     * Any type other than Forward or Reverse maps to the probe options. A null document unticks
     * the checkbox and leaves that selector's value unchanged.
     */
    public void setPrimerDocument(AnnotatedPluginDocument document, OligoType type) {
        BooleanOption typeOption;
        DocumentSelectionOption selectionOption;
        if(type == OligoType.Forward) {
            typeOption = testLeftOption;
            selectionOption = leftPrimersOption;
        } else if(type == OligoType.Reverse) {
            typeOption = testRightOption;
            selectionOption = rightPrimersOption;
        } else {
            typeOption = testProbeOption;
            selectionOption = probesOption;
        }
        if(document == null) {
            typeOption.setValue(false);
        } else {
            typeOption.setValue(true);
            selectionOption.setValue(new DocumentSelectionOption.FolderOrDocuments(document));
        }
    }

    public void setPrimerSetDocuments(List<AnnotatedPluginDocument> documents) {
        primerSetOption.setValue(new DocumentSelectionOption.FolderOrDocuments(documents));
    }

    public void setSearchForForwardInSet(boolean value) {
        searchForForwardInSetOption.setValue(value);
    }

    public void setSearchForReverseInSet(boolean value) {
        searchForReverseInSetOption.setValue(value);
    }

    public void setSearchForProbeInSet(boolean value) {
        searchForProbeInSetOption.setValue(value);
    }

    public void setPairsOnly(boolean value) {
        pairsOnlyOption.setValue(value);
    }

    /**
     * Runs the parent's checks first, then records a single warning. In the individual branch each
     * later failing check overwrites the earlier one, so the last failure is shown. For example,
     * nothing ticked always ends with "No primer types selected!".
     */
    @Override
    public boolean areValuesGoodEnoughToContinue() {
        if(!super.areValuesGoodEnoughToContinue()) {
            return false;
        }

        String badInputWarning = null;
        Dialog parentDialog = getParentDialog(getPanel());
        if(testTypeOption.getValue().getName().equals(TestType.NORMAL_TEST.optionValueKey)) {
            if((Boolean)testLeftOption.getValue() && leftPrimersOption.getDocuments().isEmpty()) {
                badInputWarning = "No forward primer selected";
            }
            if((Boolean)testRightOption.getValue() && rightPrimersOption.getDocuments().isEmpty()) {
                badInputWarning = "No reverse primer selected";
            }
            if((Boolean)testProbeOption.getValue() && probesOption.getDocuments().isEmpty()) {
                badInputWarning = "No probe selected";
            }
            // A probe needs both flanking primers or neither; exactly one of forward and reverse
            // is rejected.
            if((Boolean)testProbeOption.getValue() && testRightOption.getValue() != testLeftOption.getValue()) {
                badInputWarning = "Cannot search for a probe and just a forward or just a reverse primer";
            }
            if(!(Boolean)testLeftOption.getValue() && !(Boolean)testRightOption.getValue() && !(Boolean)testProbeOption.getValue()) {
                badInputWarning = "No primer types selected!";
            }
        } else if((Boolean)searchForProbeInSetOption.getValue() && searchForForwardInSetOption.getValue() != searchForReverseInSetOption.getValue()) {
            badInputWarning = "Cannot search for a probe and just a forward or just a reverse primer";
        } else if(primerSetOption.getDocuments().size() == 0) {
            boolean isIndexed = new SearchIndexWatcher().waitForSearchIndexing();
            try {
                if(getDatabasePrimers().isEmpty()) {
                    // Identity with EMPTY means nothing was chosen at all, as opposed to a chosen
                    // folder that held no primers.
                    if(primerSetOption.getValue() == DocumentSelectionOption.FolderOrDocuments.EMPTY) {
                        if(isIndexed) {
                            badInputWarning = "You have no primers in your database. Testing will not be able to find any matches.";
                        } else {
                            badInputWarning = "Could not load primers from database.  Search index is still being built.";
                        }
                    } else {
                        badInputWarning = "The folder or folders you have selected had no primers in them. Testing will not be able to find any matches.";
                    }
                } else if (!isIndexed && !RuntimeState.isHeadless() && !Dialogs.showYesNoDialog("Geneious is still indexing your documents.  Some primers in your database may not be tested. Do you want to continue? ", "Still Indexing", parentDialog, Dialogs.DialogIcon.QUESTION)) {
                    return false;
                }
            } catch (DocumentOperationException e) {
                badInputWarning  = "There was an error loading one or more of your primers:\n\n" + e.getMessage();
            }

        }

        // Builds the real input only after the earlier checks pass, and flags oligos whose
        // annotation disagrees with their binding sequence. A load failure here only skips this
        // check.
        if(badInputWarning == null) {
            try {
                PrimerCombinations input = getTestingInput();
                List<ExistingOligoOptionValue> validityIssues = PrimerDesignUtils.getMismatchedOligos(input.getOligos());
                if(!validityIssues.isEmpty()) {
                    List<String> names = Lists.transform(validityIssues, new Function<ExistingOligoOptionValue, String>() {
                        @Override
                        public String apply(ExistingOligoOptionValue input) {
                            return input.getSource().getName();
                        }
                    });
                    badInputWarning = "The following oligos are in an invalid state (annotation length different from binding sequence length, " +
                            "or has a multi-interval annotation). Please exclude them from your testing, or else " +
                            "rerun Convert To Oligo on the documents.\n\n" + StringUtilities.humanJoin(names);
                }
            } catch (DocumentOperationException e) {
                // Ignored; the oligo validity check is skipped.
            }
        }

        // Headless runs get an unchecked exception that wraps the warning; otherwise an
        // information dialog is shown, and both paths end the check as failed.
        if(badInputWarning != null) {
            if(RuntimeState.isHeadless()) {
                throw new RuntimeDocumentOperationException(new DocumentOperationException(badInputWarning));
            } else {
                Dialogs.showMessageDialog(badInputWarning, "Invalid Values", parentDialog, Dialogs.DialogIcon.INFORMATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Walks up the Swing parent chain to the nearest Dialog, returning null if the panel is not
     * inside one.
     */
    private static Dialog getParentDialog(Component panel) {
        Component parent = panel.getParent();
        while(parent != null && !(parent instanceof Dialog)) {
            parent = parent.getParent();
        }
        return (Dialog) parent;
    }

    /**
     * Each constant carries its radio value's key and label. The key is what the rest of the class
     * matches against the selected radio value to find the mode.
     */
    public enum TestType
    {
        NORMAL_TEST("normalTestOptionValue", "Test specific primers against the selected sequences"),
        PRIMER_SET("primerSetOptionValue", "Search for saved primers that match the selected sequences");
        
        private final String optionValueKey;
        private final String description;

        TestType(String optionValueKey, String description) {
            this.optionValueKey = optionValueKey;
            this.description = description;
        }

        public OptionValue toOptionValue() {
            return new OptionValue(optionValueKey, description);
        }

        public String getOptionKey() {
            return optionValueKey;
        }
    }

}
