/*
 * Downloads and parses NCBI BLAST XML results, leaving the result location and the document
 * retriever to subclasses. downloadHits first probes http or https database URLs outside the NCBI
 * server for an error page, then hands the queries to the subclass retriever; parse or service
 * failures after the user cancels are dropped. createLoader chooses the parser: a single query
 * whose sequence string passes isVersionString goes to a summary importer, and any other selection
 * goes to a parser that builds NcbiBlastHitDocument hits and watches Iteration_message elements
 * for NCBI errors. Errors raised during parsing travel as the unchecked ExceptionFromMessage, and
 * retrieve turns them into DatabaseServiceException.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.A;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.NcbiServerDelay;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastHitDownloader;
import com.nordedex.plugins.ncbi.blast.BlastHitParser;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRequest;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryImporter;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.retrieval.DocumentRetriever;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class NcbiBlastSummaryDocumentLoader extends BlastHitDownloader {

    private final BlastProgram program;
    /**
     * Name of the per-iteration status element in which NCBI reports errors.
     */
    private final String iterationMessageTag = "Iteration_message";
    /**
     * Marker in that status text; everything after it becomes the error shown to the user.
     */
    private final String errorPrefix = "Error:";
    /**
     * Leading text of the NCBI error-page line that checkServerError expands with a hint.
     */
    private static final String INVALID_COMBINATION_ERROR = "The combination of database and program, that you provided in your message is invalid or not acceptable by BLAST search system.";

    public NcbiBlastSummaryDocumentLoader(BlastProgram program) {
        super(3, "downloading hits");
        this.program = program;
    }

    @Override
    public String getConnectionFailureMessage(String databaseName) {
        return "Failed to connect to NCBI server";
    }

    public static boolean isVersionString(String str) {

        // Null, or longer than 15 characters, is rejected. Otherwise the string passes as soon as
        // one character is a digit, dot or underscore, e.g. "ACGT" fails and "ACGT1" passes.
        if (str == null || str.length() > 15) {
            return false;
        } else {
            String validChars = "0123456789._";
            char[] chars = str.toCharArray();
            for (char c : chars) {
                if (validChars.indexOf(c) >= 0) {
                    return true;
                }
            }
            return false;
        }
    }

    public BlastHitParser createLoader(final RetrieveCallback callback, final int totalNumHits,
            final SequenceSelectionWithDocuments documents,
            final String resultPath, final int missingHitCount, final boolean importHits, final boolean appendProgramNameToDocumentName) throws DatabaseServiceException {
        List<SequenceDocument> sequences = documents.getSequences();
        // Only a single query with a passing sequence string uses the summary importer; empty or
        // multi-query selections take the general parser.
        if (sequences.size() == 1 && hasVersionedSequence(sequences.get(0))) {
            return new BlastSummaryHitLoader(callback, documents, resultPath, missingHitCount, totalNumHits, appendProgramNameToDocumentName);
        } else {
            return new BlastHitParser(callback, documents, ProgressListener.EMPTY, totalNumHits, missingHitCount, "Download", appendProgramNameToDocumentName) {

                // One collector per parser. A hit goes into it only when importHits is true, but
                // each hit document is returned either way.
                BlastHitCollector collector = new BlastHitCollector();

                @Override
                protected AbstractBlastHitDocument createHitDocument(Element Hit, int missingHitCount, int j, SequenceSelectionWithDocuments documents, SequenceDocument results) throws HitRetrievalException {
                    NcbiBlastHitDocument hitDocument = new NcbiBlastHitDocument(Hit, documents, results, resultPath,
                            missingHitCount, program, j);
                    if (importHits) {
                        collector.add(hitDocument);
                    }
                    return hitDocument;
                }

                @Override
                public List<String> getIterationPaths() {
                    // Iteration_message is registered under three layouts: the BlastOutput2
                    // report, the same layout under a BlastXML2 root, and the older
                    // BlastOutput_iterations. handleElement therefore sees error text in each
                    // format.
                    List<String> toRet = A.a("BlastOutput2/report/Report/results/Results/search/Search/" +
                            iterationMessageTag, super.getIterationPaths());
                    toRet.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/" + iterationMessageTag);
                    toRet.add("BlastOutput/BlastOutput_iterations/Iteration/" + iterationMessageTag);
                    return toRet;
                }

                @Override
                public void handleElement(Element element) {
                    // The superclass handles the element first, so normal hit parsing is
                    // unaffected by the error check.
                    super.handleElement(element);
                    String elementName = element.getName();
                    if (iterationMessageTag.equals(elementName)) {
                        String message = element.getText();
                        if(message.contains(errorPrefix) && message.contains("Error")) {
                            // Takes the text after the first "Error:". E.g. "Error: CPU usage
                            // limit was exceeded" gives " CPU usage limit was exceeded", which
                            // throws; any other error shows a warning naming the current query,
                            // and parsing continues.
                            String error = message.substring(message.indexOf(errorPrefix) + errorPrefix.length());
                            if(error.contains("CPU usage limit was exceeded")) {
                                throw new ExceptionFromMessage("NCBI could not complete this search because the results were too big.  Try a more specific search.");
                            }
                            assert false : "Oh look, some error from NCBI.  Deal with it appropriately.  More appropriately than the dialog that pops up in production.\n" +
                                    "The error message was: " + error;
                            Dialogs.showMessageDialog("NCBI reported the following error for the query " + sequenceSelection.getSequences().get(currentQueryIndex).getName() + ":\n\n" + error, "BLAST Error",
                                    null, Dialogs.DialogIcon.WARNING);
                        }
                    }
                }
            };
        }
    }

    @Override
    public void retrieve(BlastRequest request, String databaseName, RetrieveCallback callback) throws DatabaseServiceException {
        try {
            super.retrieve(request, databaseName, callback);
        }
        catch(ExceptionFromMessage e) {
            // ExceptionFromMessage is unchecked so it can escape handleElement, which declares no
            // checked exceptions; here it becomes the service's checked exception.
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    @SuppressWarnings({"serial"})
    static class ExceptionFromMessage extends RuntimeException {

        ExceptionFromMessage(String message) {
            super(message);
        }

    }

    /**
     * A null document counts as unversioned.
     */
    private static boolean hasVersionedSequence(SequenceDocument firstDoc) {
        return firstDoc != null && isVersionString(firstDoc.getSequenceString());
    }

    /**
     * Sends iteration paths, element handling and hit creation to BlastSummaryImporter instead of
     * the superclass logic; the callback fills two argument slots in both constructor calls.
     */
    private class BlastSummaryHitLoader extends BlastHitParser {

        private final BlastSummaryImporter importer;

        public BlastSummaryHitLoader(RetrieveCallback callback, SequenceSelectionWithDocuments documents,
                String resultPath, int missingHitCount, int totalNumHits, boolean appendProgramNameToDocumentName) throws DatabaseServiceException {
            super(callback, documents, callback, missingHitCount, totalNumHits, "Download", appendProgramNameToDocumentName);
            importer = new BlastSummaryImporter(callback, callback,
                    resultPath, program
            );
        }

        @Override
        public List<String> getIterationPaths() {
            return importer.getIterationPaths();
        }

        @Override
        public void handleElement(Element element) {
            importer.handleElement(element);
        }

        @Override
        protected AbstractBlastHitDocument createHitDocument(Element Hit, int missingHitCount, int j, SequenceSelectionWithDocuments sequenceSelectionWithDocuments, SequenceDocument results) throws HitRetrievalException {
            return importer.importHit(Hit, 0, missingHitCount, j);
        }
    }

    @Override
    protected void downloadHits(h context, BlastRequest request, String database, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException {
        try {
            checkServerError(database);
            DocumentRetriever di = createRetriever(context, database);
            di.retrieve(
                    getResultPath(database),
                    request.getQueries(),
                    request, context);
        }
        catch (JDOMException e) {
            // A failure after cancellation is dropped, so a cancelled download ends without an
            // error.
            if(!callback.isCanceled()) {
                throw e;
            }
        }
        catch (IndexOutOfBoundsException e) {
            // Rewrapped so the message carries the database name.
            throw new RuntimeException("Index out of bounds for " + database, e);
        } catch (DatabaseServiceException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        }
    }

    private void checkServerError(String database) throws IOException, DatabaseServiceException {
        // Probes only http or https database URLs that do not contain the NCBI server URL; all
        // other databases go straight to retrieval.
        if (!database.contains(NcbiBlastServices.getServerUrl()) && (database.startsWith("http:") || database.startsWith("https:"))) {
            URLConnection connection = NcbiServerDelay.openConnection(new URL(database));
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                String line = reader.readLine();
                // Reads the page as: first line contains Error, second line skipped, third line
                // holds the message. E.g. "<p>The combination of database and program...</p>" is
                // stripped of tags, matches INVALID_COMBINATION_ERROR and gets the hint appended.
                // If the page ends early, no exception is thrown.
                if(line != null && line.contains("Error")) {
                    if(reader.readLine() != null) { // skip a line
                        line = reader.readLine();
                        if(line != null) {
                            line = line.replaceAll("<.*?>", ""); // Strip HTML
                            if (line.startsWith(INVALID_COMBINATION_ERROR)) {
                                line = INVALID_COMBINATION_ERROR + "\n\n" +
                                        "This probably means you BLASTed a database that does not exist on the server.";
                            }
                            throw new DatabaseServiceException(line, false);
                        }
                    }
                }
            } finally {
                // Closed on every path, including the throw above.
                reader.close();
            }
        }
    }

    /**
     * Location the retriever is given for this database.
     */
    protected abstract String getResultPath(String database);

    /**
     * Builds the retriever that fetches results for this database within the given context.
     */
    protected abstract DocumentRetriever createRetriever(h context, String database) throws IOException;
}
