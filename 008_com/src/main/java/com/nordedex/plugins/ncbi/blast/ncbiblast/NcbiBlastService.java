/*
 * Describes one NCBI BLAST program and builds its HTML help text, which lists each database with
 * its description. Its ID comes from the program name.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastImplementation;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastService;

import java.util.List;

public class NcbiBlastService extends BlastService {
    @SuppressWarnings({"UnusedDeclaration"})
    public NcbiBlastService(BlastProgram program, List<BlastDatabase> databases, BlastImplementation implementation) {
        super(program, databases, implementation);
    }

    //todo: figure out if this should be abstracted into BlastService
    @Override
    public String getHelp() {
        // The help is HTML; the database entries are appended in list order after the heading.
        String help = "The <b>" + program.programName + "</b> service " + program.description + "<br><br>\n";
        help += "Like all NCBI blast services, ";
        help += program.programName + " allows you to submit a sequence, accession or gi number to a database at NCBI.<br><br>\n";

        help += "<h2>Available databases</h2>";
        for(BlastDatabase database : databases) {
            help += "<b>" + database.niceName + "</b>: " + database.description + "<br><br>\n";
        }

        return help;
    }

    @Override
    public String getUniqueID() {
        // Keyed by program name, while the sequence-search service is keyed by database name; both
        // use the "NCBI_" prefix.
        return "NCBI_" + program.programName;
    }
}
