/*
 * Exposes a single BLAST database as a search service. It hands the database, the programs that
 * can run against it and the shared BLAST implementation to the base class, and adds its own ID
 * and extended options.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastExtendedOptionsManager;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;

import java.util.List;

/**
 * A SequenceSearchService that allows searching of a single BLAST database.
 */
public class LocalBlastSequenceSearchService extends BlastSequenceSearchService{

    static final String ID_PREFIX = "localblast_";

    public LocalBlastSequenceSearchService(BlastDatabase database, List<BlastProgram> programs, BlastImplementation implementation) {
        super(database, programs, implementation);
    }

    @Override
    public String getUniqueID() {
        // A database named nt gets the ID localblast_nt. LocalBlastServices.removeDatabase matches
        // names in this same form.
        return ID_PREFIX + database.databaseName;
    }

    private BlastExtendedOptionsManager extendedOptionsManager = new LocalBlastExtendedOptionsManager();
    protected BlastExtendedOptionsManager getExtendedOptionsManager() {
        return extendedOptionsManager;
    }

}
