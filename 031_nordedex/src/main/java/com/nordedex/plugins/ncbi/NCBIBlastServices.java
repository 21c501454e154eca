/*
 * Builds the BLAST service tree from a fixed catalogue of static BlastDatabase entries, each
 * flagged for protein and/or nucleotide use. The constructor loads the catalogue into the
 * inherited databases list and takes the program list. addChildServices then creates one child
 * service per program, holding only the databases that suit it, and reports each removal and
 * addition to the listener. The Swing panel is created lazily and shared. A new base URL goes
 * through that panel once it exists, or straight to NCBIBlast before then, while storeBlastUrl
 * writes the URL into the preference given at construction.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.plugin.GeneiousPreferences;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.utilities.Utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

public class NCBIBlastServices extends BlastServices {
    private NCBIBlastPanel blastPanel;
    private GeneiousPreferences.GeneiousStringPreference blastUrlPreference;

    public static BlastDatabase nr = new BlastDatabase("nr", "nr", true, true,
            "All GenBank + RefSeq Nucleotides + EMBL + DDBJ + PDB sequences (excluding " +
                    "HTGS0,1,2, EST, GSS, STS, PAT, WGS). No longer \"non-redundant\"");
    public static BlastDatabase month = new BlastDatabase("Month", "month", true, true,
            "All new or revised GenBank CDS translation+PDB+SwissProt+PIR+PRF released in the last 30 days.");
    public static BlastDatabase swissprot = new BlastDatabase("SwissProt", "swissprot", true, false,
            "Last major release of the SWISS-PROT protein sequence database (no updates).");
    public static BlastDatabase refseq_protein = new BlastDatabase("refseq_protein (Reference Sequence)",
            "refseq_protein", true, false, "RefSeq protein sequences from NCBI's Reference Sequence Project.");
    public static BlastDatabase env_nr = new BlastDatabase("env_nr", "env_nr", true, false,
            "Protein sequences from environmental samples.");
    public static BlastDatabase pdb = new BlastDatabase("pdb (Structure)", "pdb", true, true,
            "Sequences derived from the 3-dimensional structure from Brookhaven Protein Data Bank.");
    public static BlastDatabase pat = new BlastDatabase("pat (Patent division)", "pat", true, true,
            "Proteins and nucleotides from the Patent division of GenPept.");
    public static BlastDatabase refseq_genomic = new BlastDatabase("genome",
            "refseq_genomic", false, true,  "nucleotide genome");
    public static BlastDatabase refseq_rna = new BlastDatabase("refseq_rna",
            "refseq_rna", false, true, "RNA entries from NCBI's Reference Sequence project");
    public static BlastDatabase est = new BlastDatabase("est (Expressed sequence tags)", "est", false, true,
            "Database of GenBank + EMBL + DDBJ sequences from EST Divisions");
    public static BlastDatabase est_human = new BlastDatabase("est_human", "est_human", false, true, "Human subset of est");
    public static BlastDatabase est_mouse = new BlastDatabase("est_mouse", "est_mouse", false, true, "Mouse subset of est");
    public static BlastDatabase est_others = new BlastDatabase("est_others", "est_others", false, true, "Non-Mouse, non-Human subset of est");
    public static BlastDatabase gss = new BlastDatabase("gss (Genome survey sequence)", "gss", false, true, "Genome Survey Sequence, includes single-pass genomic data, exon-trapped sequences, and Alu PCR sequences");
    public static BlastDatabase htgs = new BlastDatabase("htgs", "htgs", false, true, "Unfinished High Throughput Genomic Sequences: phases 0, 1 and 2 (finished, phase 3 HTG sequences are in nr)");
    public static BlastDatabase dbsts = new BlastDatabase("dbsts", "dbsts", false, true, "Database of GenBank+EMBL+DDBJ sequences from STS Divisions");
    public static BlastDatabase chromosome = new BlastDatabase("chromosome", "chromosome", false, true, "A database with complete genomes and chromosomes from the NCBI Reference Sequence project");
    public static BlastDatabase wgs = new BlastDatabase("wgs (Whole genome shotgun)", "wgs", false, true, "A database for whole genome shotgun sequence entries");
    public static BlastDatabase env_nt = new BlastDatabase("env_nt (Environmental sequences)", "env_nt", false, true, "Nucleotide sequences from environmental samples, including those from Sargasso Sea and Mine Drainage projects");
    public static BlastDatabase cogs = new BlastDatabase("cogs (clusters of orthologues)", "myva", true, false, "Nucleotide sequences from environmental samples, including those from Sargasso Sea and Mine Drainage projects");

    /**
     * createDatabases and the programs assignment must both run here, because addChildServices
     * iterates programs and databases and would build no services if either were empty.
     */
    public NCBIBlastServices(GeneiousPreferences.GeneiousStringPreference service_url) {
        super();
        blastUrlPreference = service_url;
        createDatabases();
        programs = BlastProgram.getAllPrograms();
    }

    /**
     * Both flags are ignored, so the label is always the same as getName, "BLAST".
     */
    public String getServiceTreeLabel(boolean isCurrentlySelected, boolean isSearchResults) {
        return getName();
    }

    @Override
    public void addChildServices() {
        // Every old child is reported removed before the list is cleared, so a repeated call
        // replaces the tree instead of leaving stale children beside the new ones.
        for (BlastService blastService : services) {
            listener.childServiceRemoved(blastService);
        }
        services.clear();
        // The rebuild is handed to Utils.invokeLaterReal rather than run inline, so callers should
        // not expect services to be filled as soon as this method returns.
        Utils.invokeLaterReal(new Runnable() {
            public void run() {
                for (BlastProgram program : programs) {
                    List<BlastDatabase> dbs = new ArrayList<BlastDatabase>();
                    for (BlastDatabase db : databases) {
                        // Protein programs get the databases with isProtein set, and other
                        // programs get those with isNucleotide set. A database with both flags
                        // therefore appears under both kinds of program, and one with neither flag
                        // is offered to none.
                        if ((program.isProteinDatabase && db.isProtein) || (!program.isProteinDatabase && db.isNucleotide)) {
                            dbs.add(db);
                        }
                    }
                    BlastService service = createProgramService(program, dbs);
                    services.add(service);
                    listener.childServiceAdded(service);
                }
            }
        });
    }

    @Override
    public String getName() {
        return "BLAST";
    }

    @Override
    public String getDescription() {
        return "The NCBI BLAST databases";
    }

    public String getHelp() {
        return "NCBI Blast allows you to perform BLAST searches against several NCBI databases. <br><br> " +
                "Select the desired program in the Services panel, then select the BLAST database to be used and enter a " +
                "query sequence, accession number or gi number.<br><br>The BLAST (Basic Local Alignment Search Tool) family of " +
                "programs searches similar sequences in a database by identifying regions of high similarity, i.e. high-scoring " +
                "local alignments, between the query sequence and sequences from the database. " +
                "<br><br>BLAST was developed by the National Center for Biotechnology Information (NCBI)";
    }

    public String getUniqueID() {
        return "NCBI_BLAST";
    }

    public Icons getIcons() {
        return NCBIPlugin.getNCBIIcons();
    }

    public BlastService createProgramService(BlastProgram program, List databases) {
        return new NCBIBlastService(program, databases);
    }

    @Override
    public void createDatabases() {
        // Clearing first keeps a second call from adding each database twice. The order of the
        // adds below sets the order of databases and of every filtered list built from it.
        databases.clear();
        databases.add(nr);
        databases.add(month);
        databases.add(refseq_protein);
        databases.add(swissprot);
        databases.add(env_nr);
        databases.add(pdb);
        databases.add(pat);
        databases.add(refseq_genomic);
        databases.add(est);
        databases.add(est_human);
        databases.add(est_mouse);
        databases.add(est_others);
        databases.add(gss);
        databases.add(htgs);
        databases.add(dbsts);
        databases.add(chromosome);
        databases.add(wgs);
        databases.add(env_nt);
    }

    public JPanel getPanel() {
        // ensurePanel runs first so that the shared panel exists before it is returned.
        ensurePanel();
        return blastPanel;
    }

    // Creates the panel on the Swing thread the first time it is needed.
    private synchronized void ensurePanel() {
        // Because the method is synchronized, two callers cannot both pass this null check and
        // build two panels.
        if(blastPanel == null){
            Utils.invokeNowOrWait(new Runnable(){
                public void run() {
                    blastPanel = new NCBIBlastPanel(NCBIBlastServices.this);
                }
            });

        }
    }

    /**
     * This only writes to the preference. It does not change the URL in use, which is what
     * setBlastUrl does.
     */
    public void storeBlastUrl(String urlString){
        blastUrlPreference.setCurrentValue(urlString);
    }

    /**
     * Sets the BLAST base URL, through the panel once it exists.
     *
     * @param baseURL the base URL of the BLAST service
     */
    public synchronized void setBlastUrl(String baseURL){
        if(blastPanel != null){
            // The URL is written into the panel's text first and then applied, so the panel's text
            // and the active URL stay the same.
            blastPanel.setUrlText(baseURL);
            blastPanel.applyUrl();
        }else{
            // With no panel yet, the URL is set on NCBIBlast directly.
            NCBIBlast.setBaseUrl(baseURL);
        }
    }
}
