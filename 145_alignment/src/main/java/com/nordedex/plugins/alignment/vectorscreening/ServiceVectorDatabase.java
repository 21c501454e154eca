/*
 * Adapts a DatabaseService into a VectorDatabase. The tooltip, display name and unique ID come
 * straight from the wrapped service. The database always reports itself as set up. BLAST readiness
 * is checked only when a search runs, and the search is then handed to VectorBlastSearch.runBlastn
 * along with the wrapped service.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.ncbi.blast.localblast.LocalBlastSetup;

import java.util.List;

import jebl.util.ProgressListener;

public class ServiceVectorDatabase implements VectorDatabase {
    /**
     * Supplies the description, names and ID, and is passed into every blastn search.
     */
    private final DatabaseService databaseService;

    public ServiceVectorDatabase(DatabaseService databaseService) {
        this.databaseService = databaseService;
    }

    @Override
    public String getTooltip() {
        return databaseService.getDescription();
    }

    @Override
    public String getUse() {
        return displayName();
    }

    @Override
    public boolean isSetUp() {
        // Always true; readiness is instead enforced each time runLocalBlastn is called.
        return true;
    }

    @Override
    public List<List<SequenceAnnotation>> runLocalBlastn(List<AnnotatedPluginDocument> queryDocuments, List<? extends SequenceDocument> querySequences, VectorScreeningOptions options, ProgressListener progress) throws DocumentOperationException, DatabaseServiceException {
        // This check throws DocumentOperationException with setup guidance when local BLAST is not
        // set up. The next check adds a second requirement: the Custom BLAST service must be
        // registered.
        BlastServices.getInstance().checkBlastSetUp();
        if (!(LocalBlastSetup.getInstance().isSetUp() && BlastServices.getInstance().getBlastService() != null)) {
            // The message suggests a disabled NCBI plugin as one reason the service lookup
            // returned null.
            throw new DatabaseServiceException(BlastServices.getInstance().getServiceName() + " service not found.  Perhaps the NCBI plugin is disabled?", false);
        }
        return VectorBlastSearch.runBlastn(databaseService, queryDocuments, querySequences, options, progress);
    }

    @Override
    public String displayName() {
        return databaseService.getName();
    }

    @Override
    public String getName() {
        // The unique ID, not the human-readable name, serves as the database's name; displayName
        // and getUse give the readable name.
        return databaseService.getUniqueID();
    }
}
