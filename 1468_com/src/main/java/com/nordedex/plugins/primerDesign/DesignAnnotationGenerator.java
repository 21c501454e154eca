/*
 * Builds the primer-design options for the current selection and then runs the design with them.
 * getOptions first rejects unusable documents. It then summarises the selection and chooses
 * alignment options for a single alignment document, or sequence options otherwise. On the
 * sequence path it may ask the user to confirm designing on several unaligned sequences. generate
 * expects options made by getOptions or getGeneralOptions. It casts them back to DesignOptions,
 * rejects invalid values, saves the forward extension preferences and passes the work to a
 * PrimerDesigner from createDesigner.
 */
package com.nordedex.plugins.primerDesign;

import com.nordedex.checks.DocumentCheck;
import com.nordedex.geneious.common.privateapi.RuntimeState;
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
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.primerDesign.design.PrimerDesigner;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class DesignAnnotationGenerator extends SequenceAnnotationGenerator {
    public static final int sequenceLimit = 199;
    
    private final GeneiousActionOptions rootAction;

    public DesignAnnotationGenerator(GeneiousActionOptions rootAction) {
        this.rootAction = rootAction;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action shows in the popup menu at position 0.05 and is limited to the pro edition;
        // it is nested under the root action as a submenu entry.
        GeneiousActionOptions designAction = new GeneiousActionOptions("Design New Primers...", "Design new primers for sequences", StandardIcons.primers.getIcons())
                .setInPopupMenu(true, 0.05).setProOnly(true);
        return GeneiousActionOptions.createSubmenuActionOptions(rootAction, designAction);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Two signatures: the selection may be one or more nucleotide alignments, or one or more
        // nucleotide sequences.
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideAlignment(1, Integer.MAX_VALUE),
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE),
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] annotatedDocuments, SequenceAnnotationGenerator.SelectionRange selectionOfDocuments) throws DocumentOperationException {
        // A non-null message means at least one document cannot be used, so the operation stops
        // before the document check and the selection summary are computed.
        String invalidDocsMessage = PrimerDesignUtils.getInvalidDocumentsMessage(annotatedDocuments);
        if(invalidDocsMessage != null) {
            throw new DocumentOperationException(invalidDocsMessage);
        }
        DocumentCheck.check(annotatedDocuments);
        SelectionSummary summary = SelectionSummary.create(annotatedDocuments, selectionOfDocuments);

        DesignOptions options;
        // Only a selection of exactly one alignment takes the alignment path; two alignments, or
        // any sequences, go through optionsForSequences.
        if(annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            options = optionsForAlignment(annotatedDocuments, selectionOfDocuments, summary);
        } else {
            options = optionsForSequences(annotatedDocuments, selectionOfDocuments, summary);
        }

        // Both paths end here, so the region options see the same summary whichever options
        // subclass was built.
        options.getGenericRegionOptions().setSelectionSummary(summary);

        return options;
    }

    private DesignOptions optionsForAlignment(AnnotatedPluginDocument[] inputDocs, SequenceAnnotationGenerator.SelectionRange selectionOfDocuments, SelectionSummary summary) throws DocumentOperationException {
        AnnotatedPluginDocument alignment = inputDocs[0];
        // true when more than one residue interval is selected
        boolean reallyMultipleSelections = selectionOfDocuments!= null && selectionOfDocuments.getResidueIntervals().size() > 1;
        // Arguments map to the constructor as follows: the multi-interval flag becomes
        // allSelectionsCanBeOneRegionType, isSubselection becomes
        // wereSelectionsMadeOutsideConsensus, and the negated wholeSelection becomes
        // atLeastOneSelectionMade.
        return new DesignOnAlignmentOptions(alignment, reallyMultipleSelections, summary.isSubselection(), !summary.wholeSelection);
    }

    private DesignOptions optionsForSequences(AnnotatedPluginDocument[] inputDocs, SequenceAnnotationGenerator.SelectionRange selectionOfDocuments, SelectionSummary summary) throws DocumentOperationException {
        // The warning needs both more than one nucleotide sequence and a total selected length
        // above 1; for example, two sequences whose intervals sum to 1 residue skip the dialog.
        if(SequenceUtilities.getNumberOfSequences(Arrays.asList(inputDocs), SequenceDocument.Alphabet.NUCLEOTIDE) > 1 && totalLength(summary.intervals) > 1) {
            // In non-interactive runs and tests no dialog is shown, so the design proceeds
            // silently.
            if (!RuntimeState.isNonInteractive() && !TestGeneious.isRunningTest()) {
                String proceed = "Proceed";
                String cancel = "Cancel";
                Object ret = Dialogs.showDialogWithDontShowAgain(new Dialogs.DialogOptions(new String[]{proceed, cancel}, "Designing On Unaligned Sequences"),
                        "<html><b>You are about to design primers on multiple unaligned sequences.</b><br/><br/>If your intent was to design primers for equivalent regions of similar sequences, " +
                        "you may wish to align the sequences first. You can then design primers on the alignment document." +
                        "</html>"
                        , "designingOnUnalignedSequences", "Don't show again");
                // A null result is treated as proceeding; any result other than the Proceed string
                // cancels the whole operation.
                if (ret != null && ret != proceed) {
                    throw new DocumentOperationException.Canceled();
                }
            }
        }
        // The shortest selected length bounds the options, and the last argument says whether at
        // least one selection was made rather than the whole sequence.
        return new DesignOptions(summary.minLength, summary.allCircular, isMultiRegionSelection(summary, selectionOfDocuments), !summary.wholeSelection);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        // General options carry no document, so they use the alignment options built without an
        // alignment.
        return new DesignOnAlignmentOptions();
    }

    @Override
    public List<AnnotationGeneratorResult> generate(AnnotatedPluginDocument[] annotatedDocuments, SelectionRange selectionRange, ProgressListener progress, Options options) throws DocumentOperationException {
        DesignOptions designOptions = ((DesignOptions) options);
        // Validation runs before preferences are saved, so rejected values are never written to
        // the stored preferences.
        validateOptions(designOptions);
        // prepareToSave must run before savePreferences so the values being saved are current.
        designOptions.getForwardExtensionOptions().prepareToSave();
        designOptions.getForwardExtensionOptions().savePreferences();
        List warningsFromUser = designOptions.getWarningsList();
        // Each run gets a fresh designer, which receives the warnings list held by the options.
        return createDesigner(designOptions).runDesign(annotatedDocuments, selectionRange, progress, warningsFromUser);
    }

    /**
     * Two gates: a non-null verification message fails first, then options whose values are not
     * good enough to continue also fail.
     */
    private static void validateOptions(Options options) throws DocumentOperationException {
        String alertMessage = options.verifyOptionsAreValid();
        if(alertMessage != null) {
            throw new DocumentOperationException("PrimerDesign.generate was invoked on options that were not valid, message was: " + alertMessage);
        }
        if(!options.areValuesGoodEnoughToContinue()) {
            throw new DocumentOperationException("PrimerDesign.generate was invoked on options that were not good enough to continue");
        }
    }

    /**
     * Package-private factory, so a subclass in this package can substitute its own designer.
     */
    PrimerDesigner createDesigner(DesignOptions designOptions) throws DocumentOperationException {
        return new PrimerDesigner(designOptions);
    }

    /**
     * True only when the summary has a single value, a selection range exists and it holds more
     * than one residue interval; a null range gives false.
     */
    private static boolean isMultiRegionSelection(SelectionSummary summary, @Nullable SequenceAnnotationGenerator.SelectionRange selectionOfDocuments) {
        return summary.getSingleValue() != null && selectionOfDocuments != null && selectionOfDocuments.getResidueIntervals().size() > 1;
    }

    @Override
    public boolean showDialogIfNoResultsFound() {
        // An empty result produces no "no results" dialog.
        return false;
    }

    /**
     * Sums interval lengths in a long, so many large intervals cannot overflow an int; an empty
     * list gives 0.
     */
    private static long totalLength(List<Interval> intervals) {
        long count = 0;
        for (Interval interval : intervals) {
            count += interval.getLength();
        }
        return count;
    }
}
