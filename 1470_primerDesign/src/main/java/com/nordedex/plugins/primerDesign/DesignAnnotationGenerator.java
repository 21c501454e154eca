/*
 * Adds the "Design New Primers..." action for nucleotide alignments and nucleotide sequences,
 * builds its options dialog, and runs the design. getOptions first rejects input that
 * DocumentValidator refuses, then derives a SequenceSelectionInfo from the documents and
 * selection. It builds alignment options for a single alignment document and plain DesignOptions
 * otherwise, then attaches the selection info to the generic region options. generate checks that
 * the options are valid and hands the documents to a PrimerDesigner built from those options.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.primerDesign.design.PrimerDesigner;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class DesignAnnotationGenerator extends SequenceAnnotationGenerator {

    public static final int DESIGN_LIMIT = 199;

    private final GeneiousActionOptions rootActionOptions;

    public DesignAnnotationGenerator(GeneiousActionOptions rootAction) {
        this.rootActionOptions = rootAction;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // Places the entry as a submenu item under the root action passed to the constructor. It
        // is also shown in the popup menu with priority 0.05 and marked pro-only.
        return GeneiousActionOptions.createSubmenuActionOptions(rootActionOptions, new GeneiousActionOptions("Design New Primers...",
                "Design new primers for sequences",
                IconUtilities.getIcons(new String[]{"primers16.png", "primers24.png", "primers32.png",
                        "primers48.png", "primers64.png"}))
                .setInPopupMenu(true, 0.05)
                .setProOnly(true));
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The action matches either one or more nucleotide alignments or one or more nucleotide
        // sequences, with no upper limit on the count.
        return new DocumentSelectionSignature[]{
                DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE)};
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange) throws DocumentOperationException {
        // A non-null message means the documents cannot be used. Throwing here stops the options
        // dialog before any selection info is computed.
        String errorMessage = DocumentValidator.validate(annotatedDocuments);
        if(errorMessage != null) {
            throw new DocumentOperationException(errorMessage);
        }

        SequenceSelectionInfo selectionInfo = SequenceSelectionInfo.fromSelection(annotatedDocuments, selectionRange);

        DesignOptions options;
        // Only a lone alignment takes the alignment path. Two or more documents, even if they are
        // all alignments, are treated as unaligned sequences.
        if (annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            options = createOnAlignmentOptions(annotatedDocuments, selectionRange, selectionInfo);
        } else {
            options = createUnalignedOptions(annotatedDocuments, selectionRange, selectionInfo);
        }
        // The selection info is set after construction, so both kinds of options carry it.
        options.getGenericRegionOptions().setSelectionInfo(selectionInfo);
        return options;
    }

    private DesignOptions createOnAlignmentOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, SequenceSelectionInfo selectionInfo) throws DocumentOperationException {
        AnnotatedPluginDocument document = annotatedDocuments[0];
        // This is true only when more than one residue interval is selected. A null range gives
        // false.
        boolean allSelectionsAreOneRegionType = selectionRange != null && selectionRange.getResidueIntervals().size() > 1;
        return new DesignOnAlignmentOptions(document, allSelectionsAreOneRegionType,
                selectionInfo.isPartialSelection(), !selectionInfo.wholeSelection);
    }

    private DesignOptions createUnalignedOptions(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, SequenceSelectionInfo selectionInfo) throws DocumentOperationException {
        // The warning needs more than one nucleotide sequence and more than one selected residue
        // in total. For example, two sequences with one residue selected in each give a total of 2
        // and trigger it.
        if(SequenceUtilities.getNumberOfSequences(Arrays.asList(annotatedDocuments), SequenceDocument.Alphabet.NUCLEOTIDE) > 1) {
            if(totalIntervalLength(selectionInfo.intervals) > 1) {
                if (!p.k() && !TestGeneious.isRunningTest()) {
                    String buttonText = "Proceed";
                    String[] options = {buttonText, "Cancel"};
                    Object selectedOption = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(options, "Designing On Unaligned Sequences"),
                            "<html><b>You are about to design primers on multiple unaligned sequences.</b>" +
                                    "<br/><br/>If your intent was to design primers for equivalent regions of similar sequences, " +
                                    "you may wish to align the sequences first. You can then design primers on the alignment document.</html>",
                            "designingOnUnalignedSequences",
                            "Don't show again");
                    // A null result or the Proceed string continues. Any other returned value
                    // cancels the whole operation. The check compares by reference against the
                    // same buttonText object placed in the options array.
                    if (selectedOption != null && selectedOption != buttonText) {
                        throw new DocumentOperationException.Canceled();
                    }
                }
            }
        }
        // The last argument is true when the selection does not cover the whole sequence. The
        // options use it as a flag meaning at least one selection was made.
        return new DesignOptions(selectionInfo.minLength, selectionInfo.allCircular,
                isMultiRegionSelection(selectionInfo, selectionRange), !selectionInfo.wholeSelection);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options come from the no-argument alignment options, which have no document
        // attached.
        return new DesignOnAlignmentOptions();
    }

    @Override
    public boolean showDialogIfNoResultsFound() {
        return false;
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progress, Options options) throws DocumentOperationException {
        // The cast holds for options from getOptions and getGeneralOptions, because both build
        // DesignOptions or its subclass.
        DesignOptions designOptions = (DesignOptions) options;
        validateOptions(designOptions);
        PrimerDesigner designer = createDesigner(designOptions);
        return designer.designPrimers(annotatedDocuments, selectionRange, progress);
    }

    /**
     * Both checks throw unchecked exceptions rather than DocumentOperationException. Callers are
     * expected to pass only options that have already been verified.
     */
    private static void validateOptions(Options options) {
        String result = options.verifyOptionsAreValid();
        if(result != null) {
            throw new RuntimeException("PrimerDesign.generate was invoked on options that were not valid, message was: " + result);
        }
        if(!options.areValuesGoodEnoughToContinue()) {
            throw new RuntimeException("PrimerDesign.generate was invoked on options that were not good enough to continue");
        }
    }

    /**
     * This method is package-private and non-static, so a subclass in this package can override it
     * to supply a different designer.
     */
    PrimerDesigner createDesigner(DesignOptions options) throws DocumentOperationException {
        return new PrimerDesigner(options);
    }

    private static boolean isMultiRegionSelection(SequenceSelectionInfo selectionInfo, @Nullable SelectionRange selection) {
        // This is true only when the selection info reports a single index and more than one
        // residue interval is selected. A null selection gives false.
        return selectionInfo.getSingleIndex() != null && selection != null && selection.getResidueIntervals().size() > 1;
    }

    /**
     * The lengths are summed as a long, so many large intervals cannot overflow. An empty list
     * gives 0.
     */
    private static long totalIntervalLength(List<Interval> selection) {
        long sum = 0;
        for (Interval interval : selection) {
            sum += interval.getLength();
        }
        return sum;
    }
}
