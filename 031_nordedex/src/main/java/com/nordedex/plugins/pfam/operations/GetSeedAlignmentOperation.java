/*
 * Offers a Tools submenu action on one Pfam-A full domain document, which fetches the matching
 * seed alignment. performOperation takes the document's accession, drops any version suffix and
 * searches Pfam-A.seed.gz for accessions that begin with it. It returns the references found.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pfam.document.PfamAFullDomainDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;

import java.util.List;

import jebl.util.ProgressListener;

public class GetSeedAlignmentOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public GetSeedAlignmentOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new NordedexActionOptions("Get Seed Alignment", "Get the seed sequence for this Pfam-A full alignment", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.53));
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PfamAFullDomainDocument.class, 1, 1)
        };
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        PfamDomainDocument domain = (PfamDomainDocument)annotatedDocuments[0].getDocument();
        String accession = domain.getAccession();
        // The accession is cut at its first dot, so PF00001.12 becomes PF00001, and BEGINS_WITH
        // then matches seed entries starting with PF00001 whether or not they carry a version.
        int version = accession.indexOf(".");
        if(version != -1) {
            accession = accession.substring(0, version);
        }
        // The file name is fixed to the seed alignments, and the operation offers no options;
        // run() executes on the calling thread, and getReferences is read only after it finishes.
        PfamRetrieval retrieval = new PfamRetrieval(new Object[]{accession}, PfamFields.accession, Condition.BEGINS_WITH, "Pfam-A.seed.gz", progressListener);
        retrieval.run();
        return retrieval.getReferences();
    }
}
