/*
 * Creates a new enzyme set document that gathers every restriction enzyme annotated on one or more
 * selected nucleotide sequences. Its menu entry sits under the shared Cloning parent action.
 * performOperation collects the enzymes, picks a name and description from the selection, and
 * wraps the new document through toAnnotatedDocument.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.plugins.NordedexActionOptions;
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
import com.nordedex.plugins.cloning.restrictionanalysis.RestrictionSites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

class GetEnzymeSetOperation extends DocumentOperation {
    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(CloningPlugin.cloningActionOptions,
                new NordedexActionOptions(
                        "Extract Enzyme Set Document",
                        "Create an enzyme set document containing all enzymes annotated on the selected sequence(s)",
                        null, 0.52).setProOnly(true)
                                .setMainMenuLocation(GeneiousActionOptions.MainMenu.Tools));
    }

    public String getHelp() {
        return "Select one or more nucleotide sequence documents to create an enzyme set document containing all enzymes annotated on the sequence(s) ";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // At least one nucleotide sequence document must be selected, with no practical upper
        // limit.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE)};
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        // The enzyme set is derived from the annotations on all selected documents together.
        EnzymeSet enzymes = RestrictionSites.enzymesFromDocuments(annotatedDocuments);
        // When there are no enzymes, no document is created and an empty list is returned. The
        // dialog is skipped while tests run so it cannot block them, and its wording follows the
        // number of selected documents.
        if (enzymes.isEmpty()) {
            if (!TestGeneious.isRunningTest()) Dialogs.showMessageDialog(((annotatedDocuments.length == 1) ? "Document has" : "Documents have") + " no restriction sites", "No Restriction Sites");
            return Collections.emptyList();
        }
        String name, description;
        // For one document the name and description are the same text. For three documents the
        // name is "Enzymes extracted from 3 documents", and the description joins the names of all
        // three.
        if (annotatedDocuments.length == 1) {
            name = "Enzymes extracted from " + annotatedDocuments[0].getName();
            description = name;
        } else {
            name = "Enzymes extracted from " + annotatedDocuments.length + " documents";
            List<String> docNames = new ArrayList<String>();
            for (AnnotatedPluginDocument apd : annotatedDocuments) {
                docNames.add(apd.getName());
            }
            description = "Enzymes extracted from " + StringUtilities.humanJoin(docNames);
        }

        // The description is stored as a field on the wrapper after it is created, not passed to
        // the EnzymeSetDocument constructor.
        AnnotatedPluginDocument doc = toAnnotatedDocument(new EnzymeSetDocument(enzymes, name));
        doc.setFieldValue(DocumentField.DESCRIPTION_FIELD, description);
        return Collections.singletonList(doc);
    }

    /**
     * Protected, so a subclass can change how the new plugin document is wrapped.
     */
    @SuppressWarnings({"unchecked"})
    protected AnnotatedPluginDocument toAnnotatedDocument(PluginDocument doc) {
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }
}
