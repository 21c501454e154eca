package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastService;

import java.util.List;

/**
 * A BlastService that performs Local Blast.
 */
class LocalBlastService extends BlastService {

    @Override
    public String getHelp() {
        // The help text is HTML, so names and descriptions are inserted unescaped into markup.
        String text = "The <b>"+program.programName+"</b> service "+program.description+"<br><br>\n" +
                      "Like all local blast services, "+program.programName+" allows you to submit a sequence to a local BLAST database.<br><br>\n";
        text += "<h2>Available databases</h2>";
        // One entry per database this program was given, in list order; an empty list leaves only
        // the heading.
        for (BlastDatabase database : databases) {
            text += "<b>"+database.niceName+"</b>: "+database.description+"<br><br>\n";
        }
        return text;
    }

    /**
     * No LocalBlastServices will be displayed to anyone who does not have the pro key.
     *
     * @return true, indicating that this service is available only to pro version users.
     */
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getUniqueID() {
        // Program names and database names share ID_PREFIX, so a database named like a program
        // would give an equal ID.
        return LocalBlastSequenceSearchService.ID_PREFIX + program.programName;
    }

    public LocalBlastService(BlastProgram program, List<BlastDatabase> databases, BlastImplementation implementation) {
        super(program, databases, implementation);
    }
}
