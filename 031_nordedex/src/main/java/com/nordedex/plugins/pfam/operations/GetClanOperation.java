/*
 * Offers a Tools submenu action on one Pfam-A seed or full domain document, which finds the clan
 * that contains that domain. performOperation strips any version suffix from the domain's
 * accession. It then searches Pfam-C.gz for entries whose member field begins with that accession
 * and returns the references it finds. When nothing matches, a message dialog says the domain is
 * not in a clan, and the empty list is still returned.
 */
package com.nordedex.plugins.pfam.operations;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.pfam.document.PfamAFullDomainDocument;
import com.nordedex.plugins.pfam.document.PfamASeedDomainDocument;
import com.nordedex.plugins.pfam.document.PfamDomainDocument;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;
import com.nordedex.utilities.GuiUtils;

import java.util.List;

import jebl.util.ProgressListener;

public class GetClanOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public GetClanOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new NordedexActionOptions("Get Clan", "Get the clan document for this domain", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.53));
    }

    public String getHelp() {
        return null;
    }

    /**
     * Each signature allows exactly one document, and performOperation casts that single document
     * to PfamDomainDocument, so both listed classes must be usable as that type.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PfamASeedDomainDocument.class, 1, 1),
                new DocumentSelectionSignature(PfamAFullDomainDocument.class, 1, 1)
        };
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        String accession = ((PfamDomainDocument)annotatedDocuments[0].getDocument()).getAccession();
        // The accession is cut at its first dot, so PF00001.12 becomes PF00001; an accession
        // without a dot is used unchanged.
        int version = accession.indexOf(".");
        if(version != -1) {
            accession = accession.substring(0, version);
        }
        // The search runs on the member field rather than the accession field, so the clan is
        // found from the clan side: a clan entry is returned when its member field begins with the
        // bare accession.
        PfamRetrieval retrieval = new PfamRetrieval(new Object[]{accession}, PfamFields.member, Condition.BEGINS_WITH, "Pfam-C.gz", progressListener);
        // run() is called directly, so the retrieval executes on the calling thread and
        // getReferences is read only after it has finished.
        retrieval.run();
        List references = retrieval.getReferences();
        // An empty result is not an error here: the dialog only informs the user, and the empty
        // list goes back to the caller as the operation's result.
        if(references.size() == 0) {
            Dialogs.showMessageDialog(GuiUtils.getMainFrame(), "This domain is not in a clan", "No Clan", 1);
        }
        return references;
    }
}
