/*
 * Registers the operation that inserts a fragment into a vector. It offers a menu action for
 * exactly two nucleotide sequences and builds first-run options from the pair and the user's
 * selection. When run, it records the serialised options for actively linked descendants, then
 * runs InsertExecutor and adds each document it produces. First-run options are stored as XML in
 * reconstituted form, and the getOptions overload that takes XML rebuilds a
 * ReconstitutedInsertOptions from that element.
 */
package com.nordedex.plugins.cloning.insertoperation;

import com.nordedex.geneious.common.operations.OperationSetup;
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
        // The action is marked pro-only and available to workflows.
        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Old Restriction Cloning...", "Insert a fragment into a vector", CloningMenu.CLONING_ICON).setProOnly(true).setAvailableToWorkflows(true);
        // An absent preference counts as false, and the plain action is returned. When it is true,
        // the action is nested as a submenu item under the cloning menu, with
        // setInPopupMenu(false, 0.5d).
        boolean inSubmenu = UserEditablePreferences.getBooleanSettingIfNotPresent("Cloning.showOldRestrictionCloning", false);
        if (inSubmenu) {
            GeneiousActionOptions mainMenu = CloningMenu.cloningActionOptions;
            return GeneiousActionOptions.createSubmenuActionOptions(mainMenu, actionOptions.setInPopupMenu(false, 0.5d));
        }
        return actionOptions;
    }

    @Override
    public String getHelp() {
        return "Select a vector and a fragment to insert into it.  For more complicated cloning operations such as triple ligation and the " +
                "blunting of overhangs, you can use Find Restriction Sites and Digest Into Fragments (under Tools->Cloning)  to create " +
                "your fragments, the sequence viewer to make any modifications to the fragments, and Ligate Sequences (under Tools->Cloning)" +
                " to ligate the fragments.";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts exactly two nucleotide sequences.
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, 2)
        };
    }

    @Override
    public Options getOptions(SequenceSelection sequenceSelection, AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // InsertDocumentPair decides which document is the vector and which is the insert. The
        // selection is then narrowed to the sequence given by getSequenceIndex.
        InsertDocumentPair insertDocumentPair = new InsertDocumentPair(documents);
        sequenceSelection = singleIntervalSelection(sequenceSelection, insertDocumentPair.getSequenceIndex());

        return new FirstRunInsertOptions(
                sequenceSelection,
                insertDocumentPair.getVectorDocument(),
                insertDocumentPair.getInsertDocument()
        );
    }

    /**
     * Keeps the user's selection only when it has a single interval on the given sequence;
     * otherwise it returns an empty SequenceSelection. For example, two intervals on that sequence
     * give an empty selection. One interval on it, plus any intervals on the other sequence, gives
     * just that one interval.
     */
    private static SequenceSelection singleIntervalSelection(SequenceSelection sequenceSelection, SequenceSelection.SequenceIndex index) {
        List<SequenceSelection.SequenceIndex> indices = sequenceSelection.getSelectedSequenceIndices();
        if(!indices.contains(index)) {
            return new SequenceSelection(); // No selection
        }

        SequenceSelection.SelectionInterval selectionInterval = null;

        for(SequenceSelection.SelectionInterval interval : sequenceSelection.getIntervals()) {
            if(interval.getSequenceIndex().equals(index) && selectionInterval == null) {
                selectionInterval = interval;
            } else if(interval.getSequenceIndex().equals(index) && selectionInterval != null) {
                // More than one selection on the specified sequence
                return new SequenceSelection();
            }
        }

        return new SequenceSelection(selectionInterval);
    }

    @Override
    public void performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener,
           Options options, SequenceSelection sequenceSelection, OperationCallback callback) throws DocumentOperationException {
        // Runs the shared operation setup before any document work.
        OperationSetup.prepare();

        // Mark the input documents as actively linked parents and set the options for any existing actively linked descendants
        callback.setOptionsForActivelyLinkedDescendants(
                optionsToXml(options),
                Arrays.asList(annotatedDocuments),
                Collections.<AnnotatedPluginDocument>emptyList(),      // No extra parent documents
                enzymeSummary(options)
        );

        // Constructing InsertExecutor computes the fragments and throws if the options cannot
        // produce them. Linking has already been recorded above by the time this can throw.
        List<AnnotatedPluginDocument> list = new InsertExecutor(options).createDocuments(progressListener);
        for (AnnotatedPluginDocument doc : list) {
            callback.addDocument(doc, false, ProgressListener.EMPTY);
        }
    }

    /**
     * Only first-run options produce a summary; other options yield an empty string. More than
     * four enzymes gives the set summary plus a count, for example "<summary> (6 enzymes) ". Four
     * or fewer gives every enzyme name joined by ", ".
     */
    private String enzymeSummary(Options options) {
        StringBuilder enzymeSummary = new StringBuilder();
        if (!(options instanceof FirstRunInsertOptions)) {
            return "";
        }
        FirstRunInsertOptions insertOptions = (FirstRunInsertOptions) options;
        VectorFragmentOptions vectorOptions = insertOptions.getVectorOptions();

        EnzymeSet enzymes = vectorOptions.getEnzymeSet();
        if (enzymes.size() > 4) {
            return enzymeSummary.append(vectorOptions.getEnzymeSummary()).append(" (").append(enzymes.size()).append(" enzymes) ").toString();
        } else {
            return enzymes.getListOfAllEnzymeNamesAsString(", ");
        }
    }

    /**
     * First-run options are converted to ReconstitutedInsertOptions before they are serialised.
     * Any other options serialise themselves.
     */
    public static Element optionsToXml(Options options) throws DocumentOperationException {
        if (options instanceof FirstRunInsertOptions) {
            ReconstitutedInsertOptions reconstituted = new ReconstitutedInsertOptions((FirstRunInsertOptions) options);
            return reconstituted.toXML();
        }
        return options.toXML();
    }

    @Override
    public Options getOptions(Element optionsElement, List<AnnotatedPluginDocument> inputDocuments, List<AnnotatedPluginDocument> additionalParentDocuments) throws DocumentOperationException {
        // Rebuilds the options from the stored XML alone; the input and parent documents are not
        // used.
        return new ReconstitutedInsertOptions(optionsElement);
    }
}
