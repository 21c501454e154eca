/*
 * Describes one NCBI BLAST program as a service whose help text names the program and lists every
 * database it was given, and whose ID comes from the program name.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastService;
import com.nordedex.plugins.ncbi.blast.b;

import java.util.List;

public class NcbiBlastService extends BlastService {

    public NcbiBlastService(BlastProgram program, List<BlastDatabase> databases, b programInterface) {
        super(program, databases, programInterface);
    }

    @Override
    public String getHelp() {
        // Same layout as the local variant, but the text says a query may also be an accession or
        // gi number; each a_4 entry adds one paragraph, in list order.
        String result = "The <b>" + a_3.programName + "</b> service " + a_3.description + "<br><br>\n" +
            "Like all NCBI blast services, " + a_3.programName + " allows you to " +
            "submit a sequence, accession or gi number to a database at NCBI.<br><br>\n";
          result+=  "<h2>Available databases</h2>";
        for(BlastDatabase db : a_4) {
            result+= "<b>" + db.niceName + "</b>: " + db.description + "<br><br>\n";
        }
        return result;
    }

    @Override
    public String getUniqueID() {
        return "NCBI_" + a_3.programName;
    }
}
