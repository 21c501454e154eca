/*
 * Offers a Tools submenu action on one Pfam sequence document, which retrieves the domains
 * annotated on it. getOptions collects the distinct, version-stripped domain accessions from the
 * sequence's entries into a GetDomainsOptions panel. performOperation splits the user's selection
 * into Pfam-A accessions (those starting with PF) and all others, which are searched in Pfam-B. It
 * runs one retrieval per non-empty group and joins the results, Pfam-A first. When both groups are
 * present, the progress listener is wrapped so that each retrieval reports into its own share.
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
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.document.PfamSequenceDocument;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.PfamRetrieval;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class GetDomainsInSequenceOperation extends DocumentOperation {
    private final GeneiousActionOptions actionOptions;

    public GetDomainsInSequenceOperation(GeneiousActionOptions actionOptions) {
        this.actionOptions = actionOptions;
    }

    public GeneiousActionOptions getActionOptions() {
        return GeneiousActionOptions.createSubmenuActionOptions(actionOptions, new NordedexActionOptions("Get Domains in Sequence", "Get some or all of the domains in this sequence", null, GeneiousActionOptions.Category.None, GeneiousActionOptions.MenuLocation.Tools, false, false, null, true, 0.53));
    }

    public String getHelp() {
        return null;
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        PfamSequenceDocument sequence = (PfamSequenceDocument) documents[0].getDocument();
        List<String> accessions = new ArrayList<String>();
        List <DomainEntry> domains = sequence.getDomainEntries();
        for(DomainEntry d : domains) {
            // Each domain entry is cast to PfamDomainEntry to reach its accession, so the
            // sequence's entries must be of that type.
            PfamDomainEntry entry = (PfamDomainEntry) d;
            String accession = entry.getDomainAccession();
            // Stripping the version and skipping accessions already listed means a domain that
            // occurs twice on the sequence, e.g. as PF00001.12 at two positions, appears once as
            // PF00001.
            int version = accession.indexOf(".");
            String newAccession = version != -1 ? accession.substring(0, version) : accession;
            if(!(accessions.contains(newAccession ))) {
                accessions.add(newAccession);
            }
        }
        return new GetDomainsOptions(GetDomainsInClanOperation.class, accessions);
    }

    public List performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        List accessions = ((GetDomainsOptions)options).getDomains();
        List<String> pfamA = new ArrayList<String>();
        List<String> pfamB = new ArrayList<String>();
        for(Object accession : accessions) {
            String acc = (String) accession;
            // Only the PF prefix sends an accession to Pfam-A; every other accession is searched
            // in Pfam-B.gz.
            if(acc.startsWith("PF")) {
                pfamA.add(acc);
            } else {
                pfamB.add(acc);
            }
        }
        List ret = new ArrayList();

        double[] subtaskFractions;
        // The listener is wrapped only when both groups are non-empty. With the seed option,
        // Pfam-A gets 0.15 of the progress and Pfam-B 0.85; without it, the shares are 0.9 and
        // 0.1.
        if(pfamA.size() > 0 && pfamB.size() > 0) {
            if(((GetDomainsOptions)options).isSeed()) {
                subtaskFractions= new double[] {0.15, 0.85};
            } else {
                subtaskFractions = new double[] {0.9, 0.1};
            }
            progressListener = new CompositeProgressListener(progressListener, subtaskFractions);
        }
        if(pfamA.size() > 0) {
            // The CompositeProgressListener cast happens only when both groups are non-empty,
            // which is exactly when the listener was wrapped above; with a single group, the
            // caller's listener is passed straight through.
            if(pfamB.size() > 0) {
                ((CompositeProgressListener) progressListener).beginSubtask("Retrieving domains from Pfam-A");
            }
            String filename = "Pfam-A." + (((GetDomainsOptions)options).isSeed() ? "seed" : "full") + ".gz";
            PfamRetrieval retrievalA = new PfamRetrieval(pfamA.toArray(new Object[0]), PfamFields.accession, Condition.BEGINS_WITH, filename, progressListener);
            retrievalA.run();
            ret.addAll(retrievalA.getReferences());
        }
        if(pfamB.size() > 0) {
            if(pfamA.size() > 0) {
                ((CompositeProgressListener) progressListener).beginSubtask("Retrieving domains from Pfam-B");
            }
            // Pfam-B always uses the one file Pfam-B.gz; the seed option affects only the Pfam-A
            // file name and the progress split.
            PfamRetrieval retrievalB = new PfamRetrieval(pfamB.toArray(new Object[0]), PfamFields.accession, Condition.BEGINS_WITH, "Pfam-B.gz", progressListener);
            retrievalB.run();
            ret.addAll(retrievalB.getReferences());
        }
        return ret;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(PfamSequenceDocument.class, 1, 1)
        };
    }
}
