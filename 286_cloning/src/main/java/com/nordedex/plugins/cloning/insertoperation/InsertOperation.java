/*
 * Restriction cloning of one fragment into one vector, working on exactly two nucleotide
 * documents. getOptions uses InsertSelection to split the documents into vector and insert and
 * narrows the user's sequence selection to one interval. It then builds FirstRunInsertOptions from
 * those pieces. performOperation first records the options as reconstituted XML, with an enzyme
 * description, for actively linked descendants. It then runs InsertExecutor and adds every
 * document it returns. A later re-run from saved XML comes through getOptions(Element, ...) as
 * ReconstitutedInsertOptions, which toReconstitutedXml then serialises directly.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.operations.OperationPreconditions;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.UserEditablePreferences;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.FirstRunInsertOptions;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.VectorFragmentOptions;
import com.nordedex.plugins.cloning.insertoperation.insertoptions.reconstituted.ReconstitutedInsertOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class InsertOperation extends DocumentOperation {
    static final String INSERT_FRAGMENT_NAME = "Insert Fragment Into Vector";

    @Override
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Old Restriction Cloning...",
                "Insert a fragment into a vector",
                CloningMenu.CLONING_ICON).setProOnly(true).setAvailableToWorkflows(true);

        // The entry goes into the cloning submenu only when the
        // "Cloning.showOldRestrictionCloning" preference reads true. Otherwise the bare action
        // options are returned.
        if (UserEditablePreferences.getBooleanSettingIfNotPresent("Cloning.showOldRestrictionCloning", false)) {
            return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, actionOptions.setInPopupMenu(false, 0.5));
        }
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select a vector and a fragment to insert into it.  For more complicated cloning operations such as triple ligation and the blunting of overhangs, you can use Find Restriction Sites and Digest Into Fragments (under Tools->Cloning)  to create your fragments, the sequence viewer to make any modifications to the fragments, and Ligate Sequences (under Tools->Cloning) to ligate the fragments.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Minimum and maximum are both 2, so the operation accepts exactly two nucleotide sequence
        // documents.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)};
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        InsertSelection selectionHelper = new InsertSelection(documents);
        // Narrows the selection to the sequence at the index InsertSelection reports before the
        // options see it.
        selection = restrictSelection(selection, selectionHelper.getSequenceIndex());
        return new FirstRunInsertOptions(selection, selectionHelper.getVectorSelection(), selectionHelper.getInsertSelection());
    }

    /**
     * Returns an empty selection if seq is not among the selected sequences or has two or more
     * intervals on it. Otherwise it returns a selection holding that one interval. For example,
     * intervals 10–50 and 80–90 both on seq give an empty selection.
     */
    private static SequenceSelection restrictSelection(SequenceSelection selection, SequenceSelection.SequenceIndex seq) {
        if(!selection.getSelectedSequenceIndices().contains(seq)) {
            return new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
        }
        SequenceSelection.SelectionInterval interval = null;
        for (SequenceSelection.SelectionInterval sel : selection.getIntervals()) {
            if(sel.getSequenceIndex().equals(seq) && interval == null) {
                interval = sel;
            } else if(sel.getSequenceIndex().equals(seq) && interval != null) {
                return new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }
        return new SequenceSelection(new SequenceSelection.SelectionInterval[]{interval});
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, final ProgressListener progressListener, Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        OperationPreconditions.check();
        // Stores the reconstituted XML rather than the live options, together with the input
        // documents, no extra parent documents and the enzyme description. This happens before
        // execution starts.
        callback.setOptionsForActivelyLinkedDescendants(
                toReconstitutedXml(options),
                Arrays.asList(annotatedDocuments), Collections.emptyList(),
                describeEnzymes(options));

        InsertExecutor executor = new InsertExecutor(options);
        // The executor gets the operation record URN from the callback along with the progress
        // listener.
        List<AnnotatedPluginDocument> result = executor.execute(progressListener, callback.getOperationRecordUrn());

        for (AnnotatedPluginDocument apd : result) {
            callback.addDocument(apd, false, ProgressListener.EMPTY);
        }
    }

    /**
     * Returns "" unless the options are FirstRunInsertOptions. With more than four enzymes it
     * gives the set name and count, for example "Common (6 enzymes) " with a trailing space. With
     * four or fewer it lists the enzyme names separated by ", ".
     */
    private String describeEnzymes(Options options) {
        StringBuilder desc = new StringBuilder();
        if (!(options instanceof FirstRunInsertOptions)) {
            return "";
        }
        final VectorFragmentOptions frag1Options = ((FirstRunInsertOptions) options).getVectorFragmentOptions();
        final EnzymeSet enzymeSet = frag1Options.getEnzymeSet();
        if(enzymeSet.size() > 4) {
            return desc.append(frag1Options.getEnzymeSetName()).append(" (").append(enzymeSet.size()).append(" enzymes) ").toString();
        } else {
            return enzymeSet.getListOfAllEnzymeNamesAsString(", ");
        }
    }

    /**
     * First-run options are converted to ReconstitutedInsertOptions before serialising. Any other
     * options, such as ones already reconstituted on a re-run, write their own XML.
     */
    public static Element toReconstitutedXml(Options options) throws DocumentOperationException {
        if(options instanceof FirstRunInsertOptions) {
            return new ReconstitutedInsertOptions((FirstRunInsertOptions) options).toXML();
        } else {
            return options.toXML();
        }
    }

    @Override
    public Options getOptions(Element previousValues, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        // Rebuilds the options only from the saved XML; the input and additional parent documents
        // are not used.
        return new ReconstitutedInsertOptions(previousValues);
    }
}
