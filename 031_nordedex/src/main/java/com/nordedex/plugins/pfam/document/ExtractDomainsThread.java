/*
 * Background job that turns the chosen domain matches into Pfam accession searches and adds the
 * documents it finds to the program. It splits the accessions into a Pfam-A list (prefix PF) and a
 * Pfam-B list, then runs one SearchOperation per non-empty list against that list's own file. Both
 * searches report through one weighted CompositeProgressListener tied to a ProgressFrame, and a
 * search's results are kept only when runWithProgress returns true.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.domain.DomainMatch;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.SearchOperation;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;

class ExtractDomainsThread extends Thread {

    final ExtractDomainsAction action;

    ExtractDomainsThread(ExtractDomainsAction action, String label) {
        super(label);
        this.action = action;
    }

    @Override
    public void run() {
        List pfamA = new ArrayList();
        List pfamB = new ArrayList();

        List selectedEntries = action.selectedEntries;
        if (selectedEntries.size() == 0) {
            //no domains were explicitly selected - so load them all
            selectedEntries = action.document.getDomainEntries();
        }

        for (Object obj : selectedEntries) {
            // Every entry must be both a DomainMatch and a PfamDomainEntry, or one of these casts
            // throws ClassCastException.
            DomainMatch match = (DomainMatch)obj;
            String acc = action.document.stripVersion(((PfamDomainEntry)match).getAccession());
            // Any accession that does not start with PF, whatever its prefix, goes to the Pfam-B
            // search.
            if (acc.startsWith("PF")) {
                pfamA.add(acc);
            } else {
                pfamB.add(acc);
            }
        }

        //each Pfam-B accession is weighted five times as heavily as a Pfam-A accession in the progress
        ProgressFrame frame = new ProgressFrame("Searching", "Searching Pfam database");
        // For 4 Pfam-A and 2 Pfam-B accessions the weights are {4, 10}, so the first subtask fills
        // 4/14 of the bar.
        double[] tasks = new double[] {pfamA.size(), pfamB.size()*5};
        CompositeProgressListener listener = new CompositeProgressListener(frame, tasks);

        listener.beginSubtask("Searching for Pfam-A domains");
        List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();

        if (pfamA.size() !=0) {
            SearchOperation search = new SearchOperation(pfamA.toArray(), PfamFields.accessionNumber, Condition.BEGINS_WITH, "Pfam-A.seed.gz", listener);
            if (PfamSequenceDocument.runWithProgress(search, frame)) {
                results.addAll(search.getResults());
            }
        }
        // This is called even when pfamA was empty, so the listener always advances to the second
        // weighted subtask in order.
        listener.beginSubtask("Searching for Pfam-B domains");
        if (pfamB.size() !=0) {
            SearchOperation search = new SearchOperation(pfamB.toArray(), PfamFields.accessionNumber, Condition.BEGINS_WITH, "Pfam-B.gz", listener);
            if (PfamSequenceDocument.runWithProgress(search, frame)) {
                results.addAll(search.getResults());
            }
        }

        DocumentUtilities.addGeneratedDocuments(results, true);

        listener.setComplete();
    }

}
