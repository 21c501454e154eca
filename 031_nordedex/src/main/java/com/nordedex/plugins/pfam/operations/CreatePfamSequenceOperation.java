/*
 * Adds a Tools submenu action that takes one selected amino-acid sequence and returns the
 * swisspfam entry for its Swiss-Prot accession as a Pfam sequence document. The accession comes
 * from the document's SwissProtAccession field, and the query carries the selected document itself
 * so SwisspfamFile can reuse its sequence and annotations. PfamRetrieval runs the query against
 * swisspfam.gz, and its references are returned as the operation's result.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.PfamSequenceQuery;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;
import com.nordedex.utilities.GuiUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class CreatePfamSequenceOperation extends DocumentOperation{
    /**
     * Parent action options under which getActionOptions nests this entry as a submenu item.
     */
    private final GeneiousActionOptions actionOptions;

    public CreatePfamSequenceOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        NordedexActionOptions options = new NordedexActionOptions("Create Pfam Sequence", "Create document showing the sequence of Pfam domains in this sequence", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.9);
        GeneiousActionOptions actionOptions = GeneiousActionOptions.createSubmenuActionOptions(this.actionOptions, options);
        return actionOptions;
    }

    public String getHelp() {
        return "Creates a document showing the sequence of Pfam domains in this sequence";
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedPluginDocument, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AminoAcidSequenceDocument doc = (AminoAcidSequenceDocument)annotatedPluginDocument[0].getDocument();
        progressListener.setMessage("Creating document");
        // Only documents with this field can be looked up; without it the operation calls
        // Dialogs.a and returns an empty list.
        String accession = (String)doc.getFieldValue("SwissProtAccession");
        if(accession == null) {
            Dialogs.a(GuiUtils.getMainFrame(), "Pfam sequences can only be created from Swiss-Prot and TrEMBL documents", "Cannot Create Pfam Sequence", 1);
            return Collections.emptyList();
        }
        // Maps the accession to the selected document; with the ACCESSION field, SwisspfamFile
        // matches entries by versionless accession and takes sequence data from this document when
        // the key equals that accession, instead of querying UniProt.
        Map<String, AminoAcidSequenceDocument> uniProtAndAnnotatedSequenceToSearchOnPfam = new HashMap<String, AminoAcidSequenceDocument>();
        uniProtAndAnnotatedSequenceToSearchOnPfam.put(accession, doc);
        PfamSequenceQuery query = new PfamSequenceQuery(uniProtAndAnnotatedSequenceToSearchOnPfam, PfamSequenceQuery.Field.ACCESSION);

        PfamRetrieval pfamRetrieval = new PfamRetrieval(query, "swisspfam.gz", progressListener);
        pfamRetrieval.run();
        List refs = pfamRetrieval.getReferences();
        // An empty result is still returned as the empty list after the Dialogs.a call.
        if(refs.size() == 0) {
            Dialogs.a(GuiUtils.getMainFrame(), "This protein sequence was not in the Pfam sequence database", "Sequence Not Found", 1);
        }

        return refs;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Exactly one amino-acid sequence must be selected.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, 1)
        };
    }
}
