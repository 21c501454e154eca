/*
 * Describes one NCBI BLAST program together with its databases, producing HTML help, a new
 * NCBIBlast for each search, and the shared NCBI result retriever.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.JDomRetriever.AbstractJDomRetriever;

import java.util.List;

public class NCBIBlastService extends BlastService {

    public NCBIBlastService(BlastProgram program, List databases) {
        super(program, databases);
    }

    @Override
    public String getHelp() {
        String help = "The <b>" + program.name + "</b> service " + program.description + "<br><br>\n";
        help += "Like all NCBI blast services, " + program.name + " allows you to submit a sequence, accession or gi number to a database at NCBI.<br><br>\n";
        help += "<h2>Available databases</h2>";
        // One bold entry per database, showing its name and then its description.
        for (BlastDatabase database : (List<BlastDatabase>) databases) {
            help += "<b>" + database.name + "</b>: " + database.description + "<br><br>\n";
        }
        return help;
    }


    @Override
    public Blast getBlast() {
        // A new instance on each call, because NCBIBlast keeps per-search state such as the
        // request id and request URL.
        return new NCBIBlast();
    }

    @Override
    public AbstractJDomRetriever getRetriever() {
        return NCBIProperties.retriever;
    }

    @Override
    public String getUniqueID() {
        // Built from the program name, so each program gets its own ID.
        return "NCBI_"+program.name;
    }
}
