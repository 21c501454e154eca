/*
 * Provides an older menu action for testing saved primers or probes against selected sequences. It
 * customises the action options, and its options type depends on whether the selection is a single
 * alignment. The chosen options have the selection applied to their region settings before being
 * returned. Generation itself is left to the TestingAnnotationGenerator base class.
 */
package com.nordedex.plugins.primerDesign.testing;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.primerDesign.SelectionSummary;
import com.nordedex.plugins.primerDesign.TestingOnAlignmentOptions;
import com.nordedex.plugins.primerDesign.TestingOptions;

/**
 * This tests primers or probes against the selected sequences.
 *
 */
public class TestPrimersAnnotationGenerator extends TestingAnnotationGenerator {

    public TestPrimersAnnotationGenerator(GeneiousActionOptions rootAction) {
        super(rootAction);
    }

    public TestPrimersAnnotationGenerator(GeneiousActionOptions rootAction, FailureNotifier testFailureNotifier) {
        super(rootAction, testFailureNotifier);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Builds the action with its own icon set at five sizes. It is excluded from search and
        // made available to workflows.
        return new GeneiousActionOptions(getMenuLabel(), getMenuDescription(), IconUtilities.getIcons("primerTest16.png", "primerTest24.png", "primerTest32.png", "primerTest48.png", "primerTest64.png"))
            .setSearchable(false).setAvailableToWorkflows(true);
    }

    @Override
    public double getPopupOrder() {
        return 0.1;
    }

    public String getHelp() {
        return "Select one or more target sequences and one or more primer/probe sequences to test against the target(s).";
    }

    @Override
    public String getMenuLabel() {
        return "Old Test with Saved Primers...";
    }

    @Override
    String getMenuDescription() {
        return "Search for primers from your database that match the target sequence";
    }

    @Override
    public String getUniqueId() {
        // This id string is fixed and differs from the class name, so it must not change if
        // anything depends on the stored id.
        return "com.nordedex.plugins.primerDesign.TestingAnnotationGenerator";
    }

    @Override
    protected Options createOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionSummary selection) throws DocumentOperationException {
        TestingOptions options;
        // Alignment options are used only when exactly one document is selected and its class is a
        // SequenceAlignmentDocument type. Multiple documents always get plain TestingOptions,
        // built from the selection's minimum length and circularity.
        boolean isAlignment = annotatedDocuments.length == 1 &&
                SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass());
        if (isAlignment) {
            AnnotatedPluginDocument alignment = annotatedDocuments[0];
            options = new TestingOnAlignmentOptions(alignment, selection.isSubselection());
        } else {
            options = new TestingOptions(selection.minLength, selection.allCircular);
        }
        // The selection is applied after construction, in both branches, so the region settings
        // reflect what the user selected.
        options.getGenericRegionOptions().applySelection(selection);
        return options;
    }

    /**
     * Without a selection, the alignment variant of the options is returned, not plain
     * TestingOptions.
     */
    public Options getGeneralOptions() throws DocumentOperationException {
        return new TestingOnAlignmentOptions();
    }
}
