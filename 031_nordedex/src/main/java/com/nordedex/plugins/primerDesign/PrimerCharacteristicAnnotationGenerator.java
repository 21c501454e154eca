/*
 * Annotates existing short nucleotide sequences with their primer characteristics by running them
 * through the shared annotation machinery in testing mode. getOptions only validates the selection
 * and throws a DocumentOperationException for unusable input. generateAnnotations wraps the
 * documents as templates, builds Primer3Options, and hands everything to AnnotationRunner. When
 * exactly two documents are selected, they are tested as a pair if the code is running from a
 * script or if the user agrees in a yes/no dialog.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Extends the primer annotation generator with a characteristics-only action that checks and
 * measures primers without designing new ones.
 */
public class PrimerCharacteristicAnnotationGenerator extends PrimerAnnotationGenerator {

    public PrimerCharacteristicAnnotationGenerator(GeneiousActionOptions options) {
        super(options);
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Registers the action as a submenu entry under the inherited actionOptions, placed in the
        // Tools main menu.
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions,
                new NordedexActionOptions(
                        "Primer Characteristics",
                        "Determine the characteristics of existing primers",
                        IconUtilities.getIcons("primerSingle16.png"),
                        null, GeneiousActionOptions.MainMenu.Tools, false, false, null, true, 0.46));
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionRange) throws DocumentOperationException {
        // Each document must be a nucleotide sequence that is non-empty and at most 150 bp long,
        // unless one of the exceptions below applies. The first failing document stops the check.
        for (int i = 0; i < annotatedDocuments.length; i++) {
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[i];
            if(!(annotatedDocument.getDocument() instanceof NucleotideSequenceDocument)) {
                throw new DocumentOperationException("Only nucleotide sequences can be used as primers");
            }
            int length = ((NucleotideSequenceDocument)annotatedDocument.getDocument()).getSequenceLength();
            // A long sequence passes only when it is the sole document and its selected interval
            // is at most 150 bp. For example, a single 500 bp sequence with 120 bp selected
            // passes, but two documents where one is 200 bp fail whatever the selection.
            if(length > 150 && !(annotatedDocuments.length == 1 && isSelectionShortEnough(annotatedDocuments, i, selectionRange))) {
                throw new DocumentOperationException(getPrimer3Executable());
            }
            if(length == 0) {
                throw new DocumentOperationException("Primer characteristics cannot be determined on an empty sequence");
            }
        }

        // Returning null supplies no Options object; the checks above are the whole purpose of
        // this method.
        return null;
    }

    /**
     * Returns the user-facing length-limit message thrown above, not a path.
     */
    private String getPrimer3Executable() {
        return "Primer characteristics can only be determined on sequences of 150 bp or less";
    }

    /**
     * Finds the interval for document i from the selection range; a null interval counts as too
     * long. The limit is inclusive, so exactly 150 bp passes.
     */
    private boolean isSelectionShortEnough(AnnotatedPluginDocument[] annotatedDocuments, int i, SelectionRange selectionRange) throws DocumentOperationException {
        SequenceAnnotationInterval selection = SelectionIntervalFinder.findInterval(annotatedDocuments, i, selectionRange);
        return selection != null && selection.getLength() <= 150;
    }

    @Override
    public List<List<SequenceAnnotation>> generateAnnotations(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The annotation run uses the same templates that configured the options, so the options
        // and the run see the same primer list.
        ArrayList<PrimerTemplate> primers = wrapDocuments(annotatedDocuments);
        Primer3Options primer3Options = createPrimer3Options(annotatedDocuments, primers);
        return new AnnotationRunner(primer3Options, progressListener, primers, selectionRange).run();
    }

    private Primer3Options createPrimer3Options(AnnotatedPluginDocument[] annotatedDocuments, ArrayList<PrimerTemplate> primers) {
        Primer3Options options = new Primer3Options(PrimerCharacteristicAnnotationGenerator.class, null, primers, true);
        // Pair testing is set before restoreUnsavedOptions is called.
        options.setValue("TEST_PAIR_ON_GENERATED_SEQUENCE", shouldTestAsPair(annotatedDocuments));
        options.restoreUnsavedOptions();
        return options;
    }

    private boolean shouldTestAsPair(AnnotatedPluginDocument[] annotatedDocuments) {
        // The script check comes first, so scripted runs never show the dialog. A selection of any
        // size other than two is never tested as a pair.
        return annotatedDocuments.length == 2 && (PrivateApiUtilities.isRunningFromScript() || askToTestAsPair());
    }

    private boolean askToTestAsPair() {
        String message = "Would you like to test the two selected primers as a pair?";
        return Dialogs.showYesNoDialog(message, "Test as Pair", GuiUtilities.getMainFrame(), Dialogs.DialogIcon.QUESTION);
    }

    @Override
    public String getHelp() {
        return "Select one or more short nucleotide sequences (less than 150 bp) to annotate primer characteristics (melting point etc.)\n" +
                "Or select a single nucleotide sequence with a short section (less than 150 bp) selected to annotate primer characteristics on that section.";
    }

}
