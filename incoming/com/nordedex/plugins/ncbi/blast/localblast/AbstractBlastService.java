package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;

import java.util.Map;

/**
 * A place BLAST searches run (a local installation, a server): runs searches for the service that owns it,
 * retrieves full documents for hits, and resumes searches that were interrupted.
 */
public abstract class AbstractBlastService {
    private final GeneiousService service;

    protected AbstractBlastService(GeneiousService service) {
        this.service = service;
    }

    /** @return the service this runs searches for */
    public GeneiousService getService() {
        return service;
    }

    /**
     * Runs a search and adds its hits to the callback.
     *
     * @param searchOptions BLAST parameters by name
     */
    public abstract void search(SequenceSelectionWithDocuments querySelection, Map<String, String> searchOptions, BlastDatabase blastDatabase,
                                BlastProgram blastProgram, RetrieveCallback callback, int numHitsToReturn, int wordSize,
                                boolean geneticCode, boolean entrezQuery, boolean isProtein) throws DatabaseServiceException;

    /** Retrieves the full documents of hits of an earlier search. */
    public abstract void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] queryDocuments, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException;

    /** @return the prefix of ids made by this service */
    public abstract String getPrefix();

    /** Continues a search from the identifier it gave when it was interrupted. */
    public abstract void resumeSearch(String searchResumptionIdentifier, RetrieveCallback callback) throws DatabaseServiceException;
}
