/*
 * Gathers Pfam accessions from the action's selected domain entries, or from all of the document's
 * entries when none are selected, and looks them up on this separate thread. Accessions beginning
 * with "PF" are searched in the Pfam-A seed file and all others in the Pfam-B file, each search as
 * one weighted progress subtask. Documents from successful retrievals are gathered and then added
 * as generated documents.
 */
package com.nordedex.plugins.pfam.document;

import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.plugins.pfam.PfamDomainEntry;
import com.nordedex.plugins.pfam.domain.DomainEntry;
import com.nordedex.plugins.pfam.localpfam.PfamFields;
import com.nordedex.plugins.pfam.utilities.PfamDatabaseOperation;

import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;

class DomainExtractionThread extends Thread {

    final DomainExtractionAction action;

    DomainExtractionThread(DomainExtractionAction action, String name) {
        super(name);
        this.action = action;
    }

    /**
     * Run the thread.
     */
    @Override
    public void run() {

        List<String> pfam = new ArrayList<String>();
        List<String> pfamB = new ArrayList<String>();
        List<DomainEntry> entries = action.selectedEntries;

        // An empty selection means every domain entry of the document is searched.
        if (entries.size() == 0){
            entries = action.document.getDomainEntries();
        }

        for (DomainEntry pde : entries) {
            // Each entry must be a PfamDomainEntry or the cast throws; the accession goes through
            // dotless before the prefix test.
            String accession = action.document.dotless(((PfamDomainEntry) pde).getAccession());

            if (accession.startsWith("PF")) { // Pfam-A
                pfam.add(accession);
            } else {
                pfamB.add(accession);
            }
        }

        ProgressFrame progress = new ProgressFrame("Searching", "Searching Pfam database", 0, true);

        // Each Pfam-B accession counts five times as much toward progress; with 4 Pfam-A and 2
        // Pfam-B accessions the weights are 4 and 10.
        double[] weights = {pfam.size(), pfamB.size() * 5};

        CompositeProgressListener composite = new CompositeProgressListener(progress, weights);

        // Subtasks are begun in the same order as the weights, even when a list is empty, so each
        // search reports into its own share.
        composite.beginSubtask("Searching for Pfam-A domains");

        List<AnnotatedPluginDocument> docs = new ArrayList<AnnotatedPluginDocument>();

        if (pfam.size() != 0) {
            PfamDatabaseOperation pdo = new PfamDatabaseOperation(pfam.toArray(), PfamFields.accession, Condition.BEGINS_WITH, "Pfam-A.seed.gz", composite);
            // Results are kept only when the retrieval reports success.
            if (PfamSequenceDocument.doRetrieval(pdo, progress)) {
                docs.addAll(pdo.getDocuments());
            }
        }

        composite.beginSubtask("Searching for Pfam-B domains");

        if (pfamB.size() != 0) {
            PfamDatabaseOperation pdo = new PfamDatabaseOperation(pfamB.toArray(), PfamFields.accession, Condition.BEGINS_WITH, "Pfam-B.gz", composite);

            if (PfamSequenceDocument.doRetrieval(pdo, progress)) {
                docs.addAll(pdo.getDocuments());
            }
        }

        DocumentUtilities.addGeneratedDocuments(docs, true);

        // Progress is marked finished only after the documents have been added.
        composite.setComplete();
    }
}
