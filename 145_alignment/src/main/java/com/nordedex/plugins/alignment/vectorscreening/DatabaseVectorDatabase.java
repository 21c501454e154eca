/*
 * Wraps any BLAST DatabaseService as a VectorDatabase, so that databases other than the bundled
 * UniVec ones can be chosen for screening. Names and tooltip come straight from the wrapped
 * service, and screening hands that service to VectorTrimmer.trimVectors after the Custom BLAST
 * checks pass.
 */
package com.nordedex.plugins.alignment.vectorscreening;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.ncbi.blast.localblast.m;

import java.util.List;

import jebl.util.ProgressListener;

public class DatabaseVectorDatabase implements VectorDatabase {
    /**
     * getName returns this service's unique ID, which is the key
     * VectorDatabaseOptionValue.findByName matches; displayName returns its display name, which
     * listDatabases compares against the UniVec names.
     */
    private final DatabaseService databaseService;

    public DatabaseVectorDatabase(DatabaseService databaseService) {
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
        // Always true, so VectorDatabaseOptionValue never adds an "automatically added" note to
        // these entries.
        return true;  //will always be set up
    }

    @Override
    public List<List<SequenceAnnotation>> runLocalBlastn(List<AnnotatedPluginDocument> queries, List<? extends SequenceDocument> firstTrimmed, VectorScreeningOptions vectorScreeningOptions, ProgressListener progressListener) throws DocumentOperationException, DatabaseServiceException {
        // requireSetUp throws a DocumentOperationException first. The next check repeats m.a().a()
        // and adds the null-service test, which raises a DatabaseServiceException instead;
        // VectorAnnotationGenerator.runBlastn rewraps that exception.
        BlastServiceLocator.getInstance().requireSetUp();
        if (!m.a().a() || BlastServiceLocator.getInstance().getBlastService() == null) {
            throw new DatabaseServiceException(BlastServiceLocator.getInstance().getServiceName() + " service not found.  Perhaps the NCBI plugin is disabled?", false);
        }
        return VectorTrimmer.trimVectors(databaseService, queries, firstTrimmed, vectorScreeningOptions, progressListener);
    }

    @Override
    public String displayName() {
        return databaseService.getName();
    }

    @Override
    public String getName() {
        return databaseService.getUniqueID();
    }
}
