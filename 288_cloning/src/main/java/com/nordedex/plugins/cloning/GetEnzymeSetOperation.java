/*
 * Builds an enzyme set document from the restriction enzymes annotated on one or more selected
 * nucleotide sequences. The action appears in the cloning submenu and in the Tools main menu, and
 * is marked Pro-only. performOperation hands extraction to EnzymeAnnotationMapper. It derives the
 * new document's name and description from the input names, then wraps the result through the
 * overridable wrapDocument. If no enzymes are found it shows a dialog, except during tests, and
 * returns an empty list.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.privateApi.plugin.CloningMenu;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.cloning.restrictionanalysis.EnzymeAnnotationMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * A special operation that gets restriction enzymes annotated on any selected sequences.
 */
class GetEnzymeSetOperation extends DocumentOperation {

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningMenu.cloningActionOptions,
                new NordedexActionOptions("Extract Enzyme Set Document",
                "Create an enzyme set document containing all enzymes annotated on the selected sequence(s)", null,
                0.52).setProOnly(true).setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools));
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to create an enzyme set document containing all enzymes annotated on the sequence(s) ";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // The upper bound of Integer.MAX_VALUE leaves the selection size effectively unlimited,
        // from one document up.
        return new DocumentSelectionSignature[]{
            new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        EnzymeSet set = EnzymeAnnotationMapper.extractEnzymeSet(documents);
        // An empty set produces no document; during tests the dialog is skipped so that automated
        // runs do not block on it.
        if(set.isEmpty()) {
            if(!TestGeneious.isRunningTest()) {
                // The wording follows the selection size, e.g. one document gives "Document has no
                // restriction sites".
                String message = documents.length == 1 ? "Document has" : "Documents have";
                Dialogs.showMessageDialog(message + " no restriction sites", "No Restriction Sites");
            }
            return Collections.emptyList();
        }
        String displayName;
        String description;

        // With one input the name and description are the same. With several, the name gives only
        // the count and the description lists every name. For example, documents A, B and C give
        // "Enzymes extracted from 3 documents" as the name, and a description built with humanJoin
        // over A, B and C.
        if(documents.length == 1) {
            displayName = "Enzymes extracted from " + documents[0].getName();
            description = displayName;
        }
        else {
            displayName = "Enzymes extracted from " + documents.length + " documents";
            List<String> docNames = new ArrayList<String>();
            for(AnnotatedPluginDocument doc : documents) {
                docNames.add(doc.getName());
            }
            description = "Enzymes extracted from " + StringUtilities.humanJoin(docNames);
        }


        AnnotatedPluginDocument result = wrapDocument(new EnzymeSetDocument(set, displayName));
        // The description is set on the wrapper after wrapping, through DESCRIPTION_FIELD.
        result.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        return Collections.singletonList(result);
    }

    /**
     * Protected, so a subclass can change how the result document is wrapped.
     */
    protected AnnotatedPluginDocument wrapDocument(PluginDocument document) {
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }
}
