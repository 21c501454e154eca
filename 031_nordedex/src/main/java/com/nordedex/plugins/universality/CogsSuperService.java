/*
 * Registers the COGs database service and its sequence search child service. It answers whether
 * setup is done, builds setup options and applies them. One static setup helper backs every set of
 * setup options and is also called at shutdown. applySetupOptions only accepts
 * FileDatabaseSetupOptions.
 */
package com.nordedex.plugins.universality;

import com.nordedex.geneious.plugins.filedatabase.filesetup.options.FileDatabaseSetupOptions;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.SequenceDatabaseSuperService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.universality.cogssetup.CogsSetupOptions;
import com.nordedex.plugins.universality.cogssetup.f;

import jebl.util.ProgressListener;

class CogsSuperService extends SequenceDatabaseSuperService {
    private CogsSequenceSearchService searchService = new CogsSequenceSearchService();

    @Override
    protected void initialize(GeneiousServiceListener listener) {
        super.initialize(listener);
        // The search service is registered as a child only after the superclass has finished
        // initializing.
        listener.childServiceAdded(searchService);
    }

    public String getUniqueID() {
        return "COGs BLAST";
    }

    public String getName() {
        return "COGs";
    }

    public String getDescription() {
        return c.a();
    }

    public String getHelp() {
        return null;
    }

    public Icons getIcons() {
        return null;
    }

    /**
     * This helper is static, so every instance and every setup options object built below share
     * it.
     */
    static f setupHelper = new f();

    public boolean isSetUp() {
        return c.a_2();
    }

    protected void _shutdown() {
        setupHelper.c();
    }

    public Options getSetupOptions() {
        // A new options object is made on each call, but each one wraps the same shared helper.
        return new CogsSetupOptions(setupHelper);
    }

    public void applySetupOptions(Options options, ProgressListener progressListener) throws DatabaseServiceException {
        // Other option types are rejected with IllegalArgumentException rather than ignored, and
        // only the matching type returns normally after applying its options with the progress
        // listener.
        if(options instanceof FileDatabaseSetupOptions) {
            ((FileDatabaseSetupOptions)options).applyOptions(progressListener);
            return;
        }
        throw new IllegalArgumentException("Options must be an instanceof FileDatabaseSetupOptions");
    }
}
