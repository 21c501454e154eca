/*
 * Offers a Tools submenu action on one Pfam-A seed domain document, which fetches the matching
 * full alignment. performOperation takes the document's accession, drops any version suffix and
 * searches Pfam-A.full.gz for accessions that begin with it. It returns the references found.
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
import com.nordedex.plugins.pfam.document.PfamASeedDomainDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;

import java.util.List;

import jebl.util.ProgressListener;

public class GetFullAlignmentOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public GetFullAlignmentOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new NordedexActionOptions("Get Full Alignment", "Get the full alignment for this Pfam-A seed alignment", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.53));
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PfamASeedDomainDocument.class, 1, 1)
        };
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        PfamDomainDocument domain = (PfamDomainDocument)annotatedDocuments[0].getDocument();
        String accession = domain.getAccession();
        // The accession is cut at its first dot, so PF00001.12 becomes PF00001, and BEGINS_WITH
        // then matches full-alignment entries starting with PF00001 whether or not they carry a
        // version.
        int version = accession.indexOf(".");
        if(version != -1) {
            accession = accession.substring(0, version);
        }
        // The file name is fixed to the full alignment, and the operation offers no options, so
        // nothing the user picks changes the search.
        PfamRetrieval retrieval = new PfamRetrieval(new Object[]{accession}, PfamFields.accession, Condition.BEGINS_WITH, "Pfam-A.full.gz", progressListener);
        retrieval.run();
        return retrieval.getReferences();
    }
}
