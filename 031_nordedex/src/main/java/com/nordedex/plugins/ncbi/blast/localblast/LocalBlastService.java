/*
 * Describes one local BLAST program as a Pro-only service, with help text that names the program
 * and lists every database it was given.
 */
package com.nordedex.plugins.ncbi.blast.localblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastService;
import com.nordedex.plugins.ncbi.blast.b;

import java.util.List;

class LocalBlastService extends BlastService {

    @Override
    public String getHelp() {
        // Builds HTML from the program's name and description, then appends one bold-titled
        // paragraph for each entry of a_4, in list order; with no databases, only the heading
        // follows.
        String result = "The <b>" + a_3.programName + "</b> service " + a_3.description + "<br><br>\n" +
            "Like all local blast services, " + a_3.programName + " allows you to " +
            "submit a sequence to a local BLAST database.<br><br>\n";
            result+=  "<h2>Available databases</h2>";
        for(BlastDatabase db : a_4) {
            result+= "<b>" + db.niceName + "</b>: " + db.description + "<br><br>\n";
        }
        return result;
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    public String getUniqueID() {
        // The ID depends only on the program name.
        return "localblast_" + a_3.programName;
    }

    public LocalBlastService(BlastProgram program, List<BlastDatabase> databases, b programInterface) {
        super(program, databases, programInterface);
    }
}
