/*
 * Offers the insert-fragment-into-vector cloning action for exactly two nucleotide sequences.
 * getOptions builds first-run options from InsertSelection's insert and vector documents, with the
 * sequence selection narrowed to one sequence. performOperation stores those options as XML for
 * actively linked descendants, runs InsertFragmentRunner and adds each result. The XML form of
 * getOptions rebuilds ReconstitutedInsertOptions. That is the same type toReconstitutedXml writes
 * first-run options as.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.operations.OperationChecks;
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
    static final String operationName = "Insert Fragment Into Vector";

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The submenu placement under the cloning menu, kept out of the popup menu, applies only
        // when the Cloning.showOldRestrictionCloning preference is true; it defaults to false,
        // giving the plain options.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions(
                "Old Restriction Cloning...",
                "Insert a fragment into a vector",
                CloningMenu.CLONING_ICON).setLicensedOnly(true).setAvailableToWorkflows(true);
        boolean showOld = UserEditablePreferences.getBooleanSettingIfNotPresent("Cloning.showOldRestrictionCloning", false);
        if(showOld) {
            return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions, actionOptions.setInPopupMenu(false, 0.5));
        }
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select a vector and a fragment to insert into it.  For more complicated cloning " +
                "operations such as triple ligation and the blunting of overhangs, you can use " +
                "Find Restriction Sites and Digest Into Fragments (under Tools->Cloning)  to create " +
                "your fragments, the sequence viewer to make any modifications to the fragments, and " +
                "Ligate Sequences (under Tools->Cloning) to ligate the fragments.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Both the minimum and the maximum are two, so any other selection size does not match.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)
        };
    }

    @Override
    public Options getOptions(SequenceSelection selection, AnnotatedPluginDocument... docs) throws DocumentOperationException {
        InsertSelection insertSelection = new InsertSelection(docs);
        // The selection is narrowed to the sequence at InsertSelection's index before the options
        // receive it.
        selection = restrictSelectionToSequence(selection, insertSelection.getSequenceIndex());
        return new FirstRunInsertOptions(selection, insertSelection.getInsertDocuments(), insertSelection.getVectorDocuments());
    }

    private static SequenceSelection restrictSelectionToSequence(SequenceSelection selection, SequenceSelection.SequenceIndex targetSequenceIndex) {
        // If the target sequence is not among the selected ones, an empty selection is returned.
        if(!selection.getSelectedSequenceIndices().contains(targetSequenceIndex)) {
            return new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
        }

        // Only a single interval on the target sequence is kept; more than one gives an empty selection
        SequenceSelection.SelectionInterval targetCaret = null;
        for (SequenceSelection.SelectionInterval selectionInterval : selection.getIntervals()) {
            if (selectionInterval.getSequenceIndex().equals(targetSequenceIndex) && targetCaret == null) {
                targetCaret = selectionInterval;
            } else if (selectionInterval.getSequenceIndex().equals(targetSequenceIndex) && targetCaret != null) {
                return new SequenceSelection(new SequenceSelection.SelectionInterval[0]);
            }
        }
        return new SequenceSelection(new SequenceSelection.SelectionInterval[]{targetCaret});
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options, SequenceSelection selection, OperationCallback callback) throws DocumentOperationException {
        OperationChecks.check();
        // Options are recorded before the run, in reconstituted XML form together with the enzyme
        // set description; each returned document is then added in the runner's order.
        callback.setOptionsForActivelyLinkedDescendants(toReconstitutedXml(options), Arrays.asList(annotatedDocuments), Collections.emptyList(), describeEnzymeSet(options));
        for(AnnotatedPluginDocument result : new InsertFragmentRunner(options).run(progressListener, callback.getOperationRecordUrn())) {
            callback.addDocument(result, false, ProgressListener.EMPTY);
        }
    }

    private String describeEnzymeSet(Options options) {
        StringBuilder enzymeSetDescriptionBuilder = new StringBuilder();
        // Only first-run options carry vector fragment options, so any other options get an empty
        // description.
        if(!(options instanceof FirstRunInsertOptions)) {
            return "";
        }
        FirstRunInsertOptions firstRunOptions = (FirstRunInsertOptions)options;
        VectorFragmentOptions expandedVectorOptions = firstRunOptions.getVectorFragmentOptions();
        EnzymeSet enzymeSet = expandedVectorOptions.getEnzymeSet();
        // Above four enzymes only the vector name and a count are written, e.g. six enzymes give
        // the name plus " (6 enzymes) " with a trailing space; four or fewer are listed by name,
        // separated by commas.
        if(enzymeSet.size() > 4) {
            enzymeSetDescriptionBuilder.append(expandedVectorOptions.getVectorName()).append(" (").append(enzymeSet.size()).append(" enzymes) ");
        }
        else {
            enzymeSetDescriptionBuilder.append(enzymeSet.getListOfAllEnzymeNamesAsString(", "));
        }
        return enzymeSetDescriptionBuilder.toString();
    }

    public static Element toReconstitutedXml(Options options) throws DocumentOperationException {
        // First-run options are converted to ReconstitutedInsertOptions before serializing,
        // matching what the XML form of getOptions reads back; any other options serialize
        // themselves.
        if(options instanceof FirstRunInsertOptions) {
            return new ReconstitutedInsertOptions(((FirstRunInsertOptions)options)).toXML();
        }
        return options.toXML();
    }

    public Options getOptions(Element optionsXML, List<AnnotatedPluginDocument> selectedDocuments, List<AnnotatedPluginDocument> allDocumentsWithSameParent) throws DocumentOperationException {
        // Both document lists are ignored; the options come from the XML alone.
        return new ReconstitutedInsertOptions(optionsXML);
    }

}
