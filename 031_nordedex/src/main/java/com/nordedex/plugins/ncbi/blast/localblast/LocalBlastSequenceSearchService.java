/*
 * Offers one local BLAST database as a sequence search; the constructor hands the database, the
 * permitted programs and the program interface unchanged to BlastSequenceSearchService.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSequenceSearchService;
import com.nordedex.plugins.ncbi.blast.a;
import com.nordedex.plugins.ncbi.blast.b;

import java.util.List;

public class LocalBlastSequenceSearchService extends BlastSequenceSearchService {

    private a searchHelper = new k();

    public LocalBlastSequenceSearchService(BlastDatabase database, List<BlastProgram> allowedPrograms, b programInterface) {
        super(database, allowedPrograms, programInterface);
    }

    @Override
    public String getUniqueID() {
        // Uses the database name, so each local database gets its own ID.
        return "localblast_" + a.databaseName;
    }
}
