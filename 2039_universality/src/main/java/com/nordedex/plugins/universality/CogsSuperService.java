/*
 * Exposes the COGs database as a sequence database super-service. It registers a COGs search
 * service as its child, reports readiness through CogsDatabase, and routes setup and shutdown to
 * one file-database object shared through a static field.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.universality.cogssetup.CogsFileDatabase;
import com.nordedex.plugins.universality.cogssetup.CogsSetupOptions;

import jebl.util.ProgressListener;

class CogsSuperService extends SequenceDatabaseSuperService {

    private CogsSequenceSearchService sequenceSearchService = new CogsSequenceSearchService();

    protected void initialize(GeneiousServiceListener geneiousServiceListener) {
        super.initialize(geneiousServiceListener);
        geneiousServiceListener.childServiceAdded(sequenceSearchService);
    }

    public String getUniqueID() {
        return "COGs BLAST";
    }

    public String getName() {
        return "COGs";
    }

    public String getDescription() {
        return CogsDatabase.getDescription();
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * Created once when the class loads and shared by every instance and by
     * CogsDatabase.isDatabaseReady(), so shutting it down affects all of them.
     */
    static CogsFileDatabase cogsSetup;

    static{
        cogsSetup = new CogsFileDatabase();
    }

    public boolean isSetUp() {
        return CogsDatabase.isDatabaseReady();
    }

    protected void _shutdown() {
        cogsSetup.shutdown();
    }

    public Options getSetupOptions() {
        // Each call returns fresh options bound to the shared cogsSetup.
        return new CogsSetupOptions(cogsSetup);
    }

    public void applySetupOptions(Options setupOptions, ProgressListener progressListener) throws DatabaseServiceException {
        // Only FileDatabaseSetupOptions can be applied; any other type, including null, throws
        // IllegalArgumentException.
        if(setupOptions instanceof FileDatabaseSetupOptions) {
            ((FileDatabaseSetupOptions)setupOptions).applyOptions(progressListener);
        }
        else {
            throw new IllegalArgumentException("Options must be an instanceof FileDatabaseSetupOptions");
        }
    }
}
