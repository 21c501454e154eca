/*
 * Runs a BLAST program against a database in the user's local BLAST installation and turns the
 * hits into search results. The query form of retrieve cleans and checks the sequence, then runs
 * the search through a LocalBlast instance. It then streams each Hit element of the XML output
 * either as a BlastSummaryDocument or, when summary documents are off, as a GI that is later
 * fetched as a GenBank record. The pending-results form of retrieve turns chosen summary results
 * into full sequences read from the FASTA file under the LOCAL_LOCATION preference.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.plugins.JDomRetriever.AbstractJDomRetriever;
import com.nordedex.geneious.plugins.JDomRetriever.JDomRetrieverSaxHandler;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.DocumentRetrieverException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.prefs.Preferences;

import jebl.evolution.sequences.AminoAcids;
import jebl.evolution.sequences.Nucleotides;

import org.jdom.Element;
import org.jdom.JDOMException;

public class LocalBlastService extends BlastService {

    public LocalBlastService(BlastProgram program, List databases) {
        super(program, databases);
    }

    /**
     * Builds HTML help from the program's name and description, followed by one bold entry per
     * configured database.
     */
    public String getHelp() {
        String help = "The <b>" + program.name + "</b> service " + program.description + "<br><br>\n" +
                "Like all local blast services, " + program.name + " allows you to submit a sequence to a local BLAST database.<br><br>\n";

        help += "<h2>Available databases</h2>";
        for(BlastDatabase db : (List<BlastDatabase>)databases){
            help += "<b>" + db.name + "</b>: " + db.description + "<br><br>\n";
        }

        return help;
    }

    public boolean isProOnly() {
        return true;
    }

    /**
     * The ID depends only on the program, so a program named 'blastn' gives 'localblast_blastn'
     * whatever databases it has.
     */
    public String getUniqueID() {
        return "localblast_" + program.name;
    }

    public Blast getBlast() {
        return new LocalBlast();
    }

    public AbstractJDomRetriever getRetriever() {
        return NCBIProperties.jdomRetriever;
    }

    /**
     * Set only when a query starts with a number and a space, and never reset, so it keeps the
     * last value given across later queries on this instance.
     */
    private int maxResults = -1;

    /**
     * Returns ABORTED when confirmQuery is declined or runBlast returns false, and SUCCESS once
     * the output is parsed. I/O, XML and argument errors are wrapped in
     * DocumentRetrieverException.
     */
    public DatabaseService.RetrieveStatus retrieve(Query query, final RetrieveCallback callback, final URN[] pendingUrns) throws DocumentRetrieverException {
        // copy to final so the handler can access
        final BlastProgram finalProgram;
        finalProgram = program;
        final String databaseLocation;

        final String databaseName = finalProgram.name;

        boolean isInAdvancedQuery = false;
        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());

        String sequence;
        // Basic queries use the trimmed search text. Advanced term queries use their first value
        // untrimmed and set isInAdvancedQuery, which is passed on to
        // BlastExtendedOptions.createArguments.
        if (query instanceof BasicSearchQuery) {
            sequence = ((BasicSearchQuery) query).getSearchText().trim();
        } else if (query instanceof AdvancedSearchQueryTerm) {
            isInAdvancedQuery = true;
            sequence = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
        }

        // Gap characters are dropped, so 'AC-GT' is searched as 'ACGT'.
        StringBuilder sb = new StringBuilder();
        for (char c : sequence.toCharArray()) {
            if (c != '-') sb.append(c);
        }
        sequence = sb.toString();

        // Each character is looked up in the amino-acid alphabet for protein queries and in the
        // nucleotide alphabet otherwise. An unknown character aborts with an error. The first
        // ambiguous one raises a single warning and ends the scan, so characters after it go
        // unchecked.
        for (char c : sequence.toCharArray()) {
            if ((finalProgram.isProteinQuery && AminoAcids.getState(c) != null) || (!finalProgram.isProteinQuery && Nucleotides.getState(c) != null)) {
                if ((finalProgram.isProteinQuery && AminoAcids.getState(c).isAmbiguous()) || (!finalProgram.isProteinQuery && Nucleotides.getState(c).isAmbiguous())) {
                    callback.issueWarning("You have entered a query with ambiguities - this may cause the search to return no hits.\n\n" +
                            "Even though BLAST can take nucleotide queries with ambiguities, BLAST will treat the ambiguities in an accepted " +
                            "nucleotide query as mismatches.  In short queries, these ambiguous bases may break the query in such a way that " +
                            "no valid word is available for BLAST to index the query and identify initial word hits, thus preventing BLAST " +
                            "from finding any matches in the database.", "Ambiguous Query");
                    break;
                }
            } else {
                throw new DocumentRetrieverException("You have entered an invalid residue (" + c + ")", false);
            }
        }

        // A leading number before the first space sets maxResults and is cut off. For example, '50
        // ACGTAC' gives maxResults 50 and the query 'ACGTAC'.
        int firstSpace = sequence.indexOf(" ");
        if (firstSpace >= 0 && firstSpace < sequence.length()) {
            String prefix = sequence.substring(0, firstSpace);
            maxResults = Integer.parseInt(prefix);
            sequence = sequence.substring(firstSpace).trim();
        }

        if (!confirmQuery(sequence, finalProgram.isProteinQuery)) {
            return DatabaseService.RetrieveStatus.ABORTED;
        }

        final Blast blast = getBlast();
        final List argList = BlastExtendedOptions.createArguments(query, finalProgram, isInAdvancedQuery);

        // The target database is chosen by the 'blastDatabase' extended option. Its location goes
        // to runBlast and to each BlastSummaryDocument built below.
        BlastDatabase database = getDatabaseByName((String)(query.getExtendedOptionValue("blastDatabase")));
        if (database == null)
            throw new DocumentRetrieverException("The Database \"" + (String)(query.getExtendedOptionValue("blastDatabase")) + "\" cannot be found in your local blast.", false);
        databaseLocation = database.location;

        Logs.info((String)(query.getExtendedOptionValue("blastDatabase")) + " : " + "blastDatabase");

        // The program name is passed as the database name argument, alongside the chosen
        // database's location. A false return ends the search as ABORTED without parsing anything.
        if (!blast.runBlast(sequence, argList, databaseLocation, databaseName, callback)) {
            return DatabaseService.RetrieveStatus.ABORTED;
        }

        final List urls = new ArrayList();
        final List gids = new ArrayList();
        final HashMap gidElements = new HashMap();
        // This path selects every Hit element in the BLAST XML output, so the handler runs once
        // per hit.
        urls.add("BlastOutput/BlastOutput_iterations/Iteration/Iteration_hits/Hit");

        JDomRetrieverSaxHandler.ElementHandler handler = new JDomRetrieverSaxHandler.ElementHandler() {
            // Once the callback answers ABORT, this flag makes the handler ignore every remaining
            // hit while the parse runs on.
            private boolean done = false;

            public void handleElement(Element gi_info) {
                if (done)
                    return;

                if (useSummaryDocuments) {
                    Element accession = gi_info.getChild("Hit_accession");
                    Element description = gi_info.getChild("Hit_def");
                    // BLAST's placeholder for a missing definition line is blanked before the
                    // summary document is built.
                    if (description.getText().equals("No definition line found"))
                        description.setText("");
                    final BlastSummaryDocument doc = new BlastSummaryDocument(gi_info, finalProgram.resultIsProtein, databaseLocation);

                    HashMap values = new HashMap();
                    values.put(BlastSummaryDocument.evalueField.getCode(), doc.getEValue());
                    values.put(BlastSummaryDocument.rangeField.getCode(), doc.getRange());

                    // Each hit is added with its E-value and hit range as values for the property
                    // fields registered by setPropertyFields above.
                    RetrieveCallback.Action action = callback.add(doc, values);
                    if (action == RetrieveCallback.Action.ABORT) {
                        done = true;
                    }
                } else {
                    // Without summary documents, only the GI from Hit_id is used. GIs already in
                    // pendingUrns are skipped, and each new one is stored with its Hit element.
                    Element blastIDElement = gi_info.getChild("Hit_id");
                    String blastID = blastIDElement.getText();
                    String gid = BlastSummaryDocument.getGID(blastID);
                    if (!containsUrnElement(pendingUrns, gid)) {
                        gids.add(gid);
                        gidElements.put(gid, gi_info);
                    }
                }
            }
        };

        try {
            // Parse progress is forwarded to callback.setStatus. An UnsupportedOperationException
            // from it is ignored so that status reporting cannot fail the search. isCanceled
            // always answers false, so this listener never stops the parse.
            getRetriever().parse(blast.getOutputPath(), urls, handler, new RangeProgressListener() {
                public void setProgress(long subProgress, long total) {
                    try {
                        callback.setStatus("", -1, false, 0, subProgress, total);
                    } catch(UnsupportedOperationException e_) {}
                }

                public boolean isCanceled() {
                    return false;
                }

                public void finished() {}
            });

            if (!useSummaryDocuments) {
                // Fetches the collected GIs as GenBank records in INSDSeq form from the protein or
                // nucleotide database matching the program, and builds an amino-acid or nucleotide
                // document from each element.
                JDomDocumentRetriever r = new JDomDocumentRetriever(null, finalProgram.isProteinDatabase ? "protein" : "nucleotide", "gbc", "INSDSet", "INSDSeq", false, false, false) {
                    public PluginDocument createDocument(Element element, DelayedDocumentListener listener2) {
                        NucleotideGenbankDocument doc = new NucleotideGenbankDocument(element, -1);
                        String gid = doc.getGID();
                        if (finalProgram.isProteinDatabase)
                            return new AminoAcidGenbankDocument(element, null);
                        return new NucleotideGenbankDocument(element, null);
                    }
                };
                // The fetch runs only when at least one new GI was collected.
                if (gids.size() > 0) {
                    r.setPendingIds(gids);
                    r.retrieve(callback, new URN[0]);
                }

            }
        } catch (IOException e) {
            // I/O failures carry the blast object's own failure message, while JDOM parse failures
            // get a general message about input format.
            throw new DocumentRetrieverException(e, blast.getFailureMessage(), true);
        } catch (JDOMException e) {
            e.printStackTrace();
            Logs.info("jdom exception");
            throw new DocumentRetrieverException(e, "Custom Blast could not complete your search. Please check your input is correctly formatted and try again", false);
        } catch (IllegalArgumentException e) {
            throw new DocumentRetrieverException(e, e.getMessage(), false);
        }
        return DatabaseService.RetrieveStatus.SUCCESS;
    }


    /**
     * Reads full sequences for chosen summary results from the local FASTA file they were searched
     * against. Each match is added to the callback as a sequence document with a 'BLAST Hit'
     * annotation from the summary's start to its stop. An empty array returns FAILED at once.
     */
    public DatabaseService.RetrieveStatus retrieve(AnnotatedPluginDocument[] pendingResults, RetrieveCallback callback, URN[] pendingUrns) throws DocumentRetrieverException {
// the pending results should always contain but we just check for safety
        callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
        if (pendingResults.length == 0) return DatabaseService.RetrieveStatus.FAILED;
        // The database name comes from the first pending result only, so every pending result is
        // looked up in that one file.
        String fasta = (String) pendingResults[0].getDocument().getFieldValue("database");
        Logs.debug("" + program.name + " " + fasta);
        Preferences prefs = Preferences.userNodeForPackage(LocalBlast.class);
        String localLoc = prefs.get("LOCAL_LOCATION", "");
        // Spaces in the name become underscores and the extension follows the program. With
        // LOCAL_LOCATION '/blast', database 'my db' and a protein database, this opens
        // '/blast/data/my_db.aa'.
        String dbLocation = fasta.replaceAll(" ", "_");
        File fastaFile = new File(localLoc + File.separator + "data" + File.separator + dbLocation + (program.isProteinDatabase ? ".aa" : ".nt"));
        try {
            BufferedReader br = new BufferedReader(new FileReader(fastaFile));
            String line = br.readLine();
            int count = 0;
            while (line != null) {
                ++count;
                Logs.debug("sequence count: " + count);
                if (line.startsWith(">")) {

                    for (int i = 0; i < pendingResults.length; i++) {
                        // A header matches when the text after '>' equals the result's name and
                        // summary joined by one space, both trimmed, or equals the summary
                        // exactly. For example, '>gi123 kinase' matches name 'gi123' with summary
                        // 'kinase'.
                        if (line.substring(1, line.length()).trim().equals((pendingResults[i].getName() + " " + pendingResults[i].getSummary()).trim()) ||
                                line.substring(1, line.length()).equals(pendingResults[i].getSummary())) {
                            Logs.debug("found a match!");
                            String sequence = "";
                            line = "";
                            String temp = "";
                            // Every line up to the next header or end of file is concatenated, so
                            // wrapped FASTA lines join with no separators.
                            while ((line = br.readLine()) != null && !line.startsWith(">")) {
                                sequence += line;
                            }

                            BlastSummaryDocument doc = (BlastSummaryDocument) pendingResults[i].getDocument();

                            SequenceAnnotation annotation = new SequenceAnnotation("BLAST Hit", "BLAST Hit");
                            SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(doc.getStart(), doc.getStop());
                            annotation.getIntervals().add(annotationInterval);

                            HashMap values = new HashMap();
                            values.put(BlastSummaryDocument.evalueField.getCode(), doc.getEValue());
                            values.put(BlastSummaryDocument.rangeField.getCode(), doc.getRange());

                            DefaultSequenceDocument seq;
                            if (program.isProteinDatabase == true)
                                seq = new DefaultAminoAcidSequence(pendingResults[i].getName(), pendingResults[i].getSummary(), sequence, (pendingResults[i].creationDate()));
                            else seq = new DefaultNucleotideSequence(pendingResults[i].getName(), pendingResults[i].getSummary(), sequence, (pendingResults[i].creationDate()));
                            seq.addSequenceAnnotation(annotation);
                            callback.add(seq, values);
                            // After a match, line holds the next header, and the later comparisons
                            // and the outer loop continue from it. At end of file, the inner loop
                            // is left.
                            if (line != null && line.startsWith(">")) {
                                line = line;
                            } else if (line == null) {
                                line = null;
                                break;
                            }
                        } else {
                            line = br.readLine();
                        }
                    }
                } else {
                    line = br.readLine();
                }
            }
            br.close();
        } catch (FileNotFoundException e) {
            // A missing file is reported with its full absolute path.
            throw new DocumentRetrieverException("Could not find the database file: \n" + fastaFile.getAbsolutePath(), false);
        } catch (IOException e) {
            throw new DocumentRetrieverException(e, "Error reading database file: " + e.getMessage(), false);
        }
        return DatabaseService.RetrieveStatus.SUCCESS;
    }

    /**
     * Returns the index of the first document whose name or summary equals the pending result's,
     * or -1 if none does. Matching either field alone is enough.
     */
    public int locateSummaryDocument(AnnotatedPluginDocument pendingResult, AnnotatedPluginDocument[] allDocuments) {
        String name = pendingResult.getName();
        String summary = pendingResult.getSummary();
        for (int i = 0; i < allDocuments.length; i++) {
            if (allDocuments[i].getName().equals(name) || allDocuments[i].getSummary().equals(summary)) return i;
        }
        return -1;
    }

}
