/*
 * Offers a Tools submenu action on one Pfam clan document, which retrieves some or all of the
 * clan's member domains. getOptions turns the clan's domain list into a GetDomainsOptions panel,
 * where the user ticks domains and chooses seed or full alignments. performOperation reads those
 * choices back and searches the matching Pfam-A file by accession. performOperation casts its
 * options to GetDomainsOptions, so it depends on the panel built by getOptions.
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
import com.nordedex.plugins.pfam.document.PfamClanDocument;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;

import java.util.List;

import jebl.util.ProgressListener;

public class GetDomainsInClanOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public GetDomainsInClanOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new NordedexActionOptions("Get Domains in Clan", "Get some or all of the domains in this clan", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.54));
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{                
                new DocumentSelectionSignature(PfamClanDocument.class, 1, 1)
        };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // The signature admits exactly one clan document, so only documents[0] is read.
        PfamClanDocument clan = (PfamClanDocument) documents[0].getDocument();
        // The order of the clan's domain list becomes the bit order of the selection, which
        // GetDomainsOptions.getDomains uses to map ticked bits back to accessions.
        return new GetDomainsOptions(GetDomainsInClanOperation.class, clan.getDomains());
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List accessions = ((GetDomainsOptions)options).getDomains();
        // The seed option picks Pfam-A.seed.gz or Pfam-A.full.gz; it defaults to true, so the seed
        // file is searched unless the user unticks it.
        String filename = "Pfam-A." + (((GetDomainsOptions)options).isSeed() ? "seed" : "full") + ".gz";
        // BEGINS_WITH on the accession field lets a bare accession such as PF00001 match entries
        // whose accession starts with it, with or without a version.
        PfamRetrieval retrieval = new PfamRetrieval(accessions.toArray(new Object[0]), PfamFields.accession, Condition.BEGINS_WITH, filename, progressListener);
        retrieval.run();
        return retrieval.getReferences();
    }
}
