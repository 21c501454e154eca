/*
 * Background job that collects the accessions of the chosen domains, or of all domains when none
 * were chosen. It runs one domain-architecture query over swisspfam.gz, showing progress in a
 * ProgressFrame. It then adds the matches to the program after dropping the entry for the
 * document's own accession.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.domain.DomainMatch;
import com.nordedex.plugins.pfam.pfamservices.swisspfam.DomainArchitectureQuery;
import com.nordedex.plugins.pfam.utilities.SearchOperation;

import java.util.ArrayList;
import java.util.List;

class FindSimilarThread extends Thread {

    final FindSimilarAction action;

    FindSimilarThread(FindSimilarAction action, String label) {
        super(label);
        this.action = action;
    }

    @Override
    public void run() {
        List accessions = new ArrayList();

        List selectedEntries = action.selectedEntries;
        if (selectedEntries.size() == 0) {
            //no domains were explicitly selected - so load them all
            selectedEntries = action.document.getDomainEntries();
        }

        for (Object obj : selectedEntries) {
            DomainMatch match = (DomainMatch)obj;
            accessions.add(action.document.stripVersion(((PfamDomainEntry)match).getAccession()));
        }

        ProgressFrame frame = new ProgressFrame("Searching", "Searching Pfam database");
        DomainArchitectureQuery domainArchQuery = new DomainArchitectureQuery(accessions, false);
        SearchOperation search = new SearchOperation(domainArchQuery, "swisspfam.gz", frame);
        // If runWithProgress returns false, the thread ends here, adding no documents and leaving
        // the frame not marked complete.
        if (!PfamSequenceDocument.runWithProgress(search, frame)) {
            return;
        }
        frame.setComplete();
        List<AnnotatedPluginDocument> results = search.getResults();
        AnnotatedPluginDocument remove = null;
        // This drops the document's own record so it does not appear among its similar proteins;
        // each result must carry a non-null acc field, or equals throws NullPointerException.
        for (AnnotatedPluginDocument doc : results) {
            if (doc.getFieldValue("acc").equals(action.document.accession)) {
                remove = doc;
            }
        }
        if (remove != null) {
            results.remove(remove);
        }
        DocumentUtilities.addGeneratedDocuments(results, true);
    }

}
