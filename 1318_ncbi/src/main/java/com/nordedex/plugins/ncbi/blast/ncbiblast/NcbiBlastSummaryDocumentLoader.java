/*
 * Turns a BLAST result request into hit documents, choosing between two XML handlers by query. A
 * lone query whose sequence string passes looksLikeGi goes through a summary importer. Anything
 * else goes to a disk-sorting handler that builds NcbiBlastHitDocument objects, optionally fetches
 * each full hit, and watches Iteration_message elements for NCBI error reports. retrieveHits first
 * probes non-default http(s) servers for an error page, then asks the subclass for a parser and
 * request id and feeds the handler's element paths through it. Errors found mid-parse travel as an
 * unchecked exception, which retrieve turns into a DatabaseServiceException.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.CollectionHelper;
import com.nordedex.geneious.plugins.RetrievalContext;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.NcbiServerDelay;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;
import com.nordedex.plugins.ncbi.blast.BlastDocumentLoader;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.DiskSortingBlastHitHandler;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.SummaryHitImporter;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.XmlResponseParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Retrieves full hit documents from NCBI Blast servers and converts the XML to AbstractBlastHitDocuments.
 *
 */
public abstract class NcbiBlastSummaryDocumentLoader extends BlastDocumentLoader {

    /**
     * Passed to each NcbiBlastHitDocument and SummaryHitImporter this loader creates.
     */
    private final BlastProgram program;

    public NcbiBlastSummaryDocumentLoader(BlastProgram program) {
        super(3, "downloading hits");
        this.program = program;
    }

    @Override
    public String getConnectionFailedMessage(String initialResponse) {
        return "Failed to connect to NCBI server";
    }

    /**
     * True when the text has at most 15 characters and at least one digit, '.' or '_'; one such
     * character is enough. So "ACG1" passes, "ACGT" fails, and null fails.
     */
    public static boolean looksLikeGi(String searchText) {
        if (searchText != null && searchText.length() <= 15){
            String validChars = "0123456789._";
            for (char c : searchText.toCharArray()){
                if (validChars.indexOf(c) >= 0){
                    return true;
                }
            }
        }          

        return false;
    }

    /**
     * A single query whose sequence string passes looksLikeGi takes the summary import path.
     * Several queries, or one longer sequence, go to the anonymous handler, whose progress
     * listener is ProgressListener.EMPTY.
     */
    public DiskSortingBlastHitHandler createLoader(RetrieveCallback callback, int totalAnnotations, SequenceSelectionWithDocuments queriesSelection, String database, int hitLimit, boolean extract, boolean removeQueryHit) throws DatabaseServiceException {
        final List<SequenceDocument> queries = queriesSelection.getSequences();
        if(queries.size() == 1 && isShortSequence(queries.get(0))) {
            return new ImportedHitLoader(callback, queriesSelection, database, hitLimit, totalAnnotations, removeQueryHit);
        } else {
            return new DiskSortingBlastHitHandler(callback, queriesSelection, ProgressListener.EMPTY, totalAnnotations, hitLimit, "Download", removeQueryHit) {

                // One retriever is shared by every hit this handler creates, and it is used only
                // when extract is set.
                HitDocumentRetrieveCallback hitSaver = new HitDocumentRetrieveCallback();

                @Override
                protected AbstractBlastHitDocument createSelectedDocument(Element element, int index, int count, SequenceSelectionWithDocuments queries, SequenceDocument query) throws HitRetrievalException {
                    NcbiBlastHitDocument nextHit = new NcbiBlastHitDocument(element, queries, query, database, index, NcbiBlastSummaryDocumentLoader.this.program, count);
                    if(extract) {
                        hitSaver.retrieve(nextHit);
                    }
                    return nextHit;
                }

                @Override
                public List<String> getElementPaths() {
                    // Iteration_message is watched in three layouts: under a BlastOutput2 root,
                    // the same path under a BlastXML2 root, and the older BlastOutput iteration
                    // form. The error path is combined with the superclass paths before the other
                    // two are added.
                    final String errorElement = "BlastOutput2/report/Report/results/Results/search/Search/Iteration_message";
                    List<String> elements = CollectionHelper.combine(errorElement, super.getElementPaths());
                    elements.add("BlastXML2/" + errorElement);
                    elements.add("BlastOutput/BlastOutput_iterations/Iteration/Iteration_message");
                    return elements;
                }

                @Override
                public void handleElement(Element nextChild) {
                    super.handleElement(nextChild);
                    if ("Iteration_message".equals(nextChild.getName())) {
                        String content = nextChild.getText();
                        // Both checks must pass, and the message is whatever follows the first
                        // "Error:". For example, "Error: CPU usage limit was exceeded" yields "
                        // CPU usage limit was exceeded", which triggers the exception below.
                        if (content.contains(errorPrefix) && content.contains("Error")) {
                            int errorIndex = content.indexOf(errorPrefix);
                            String errorMessage = content.substring(errorIndex + errorPrefix.length());
                            if (errorMessage.contains("CPU usage limit was exceeded")) {
                                // Unchecked because handleElement declares no checked exceptions;
                                // retrieve catches it and converts it.
                                throw new ExceptionFromMessage("NCBI could not complete this search because the results were too big.  Try a more specific search.");
                            } else {
                                assert false : "Oh look, some error from NCBI.  Deal with it appropriately.  More appropriately than the dialog that pops up in production.\n" +
                                        "The error message was: " + errorMessage;
                                // Other NCBI errors do not stop parsing. The user is warned with
                                // the name of the query at currentIteration, and handleElement
                                // returns normally.
                                Dialogs.showMessageDialog(
                                        "NCBI reported the following error for the query " + selection.getSequences().get(currentIteration).getName()
                                                + ":\n\n" + errorMessage, "BLAST Error",
                                        null, Dialogs.DialogIcon.WARNING
                                );
                            }
                        }
                    }
                }
            };
        }

    }

    /**
     * Converts the unchecked ExceptionFromMessage raised during element handling into a
     * DatabaseServiceException that carries the same user-facing message.
     */
    @Override
    public void retrieve(AbstractBlastXmlHandler handler, String url, RetrieveCallback callback) throws DatabaseServiceException {
        try {
            super.retrieve(handler, url, callback);
        }
        catch(ExceptionFromMessage ex) {
            throw new DatabaseServiceException(ex, ex.getMessage(), false);
        }
    }

    //need to pass the message back up
    static class ExceptionFromMessage extends RuntimeException {
        ExceptionFromMessage(String message) {
            super(message);
        }
    }

    /**
     * A null document never takes the summary import path.
     */
    private static boolean isShortSequence(SequenceDocument sequence) {
        if(sequence == null) {
            return false;
        }
        String sequenceString = sequence.getSequenceString();
        return looksLikeGi(sequenceString);
    }

    /**
     * Hands element paths, element handling and hit creation to a SummaryHitImporter, which
     * receives the callback both as its retrieve callback and as its progress listener.
     */
    private class ImportedHitLoader extends DiskSortingBlastHitHandler {
        private final SummaryHitImporter importer;

        public ImportedHitLoader(RetrieveCallback callback, SequenceSelectionWithDocuments queriesSelection, String database, int hitLimit, int totalAnnotations, boolean removeQueryHit) throws DatabaseServiceException {
            super(callback, queriesSelection, callback, hitLimit, totalAnnotations, "Download", removeQueryHit);
            importer = new SummaryHitImporter(callback, callback, database, NcbiBlastSummaryDocumentLoader.this.program);
        }

        @Override
        public List<String> getElementPaths() {
            return importer.getElementPaths();
        }

        @Override
        public void handleElement(Element nextChild) {
            importer.handleElement(nextChild);
        }

        @Override
        protected AbstractBlastHitDocument createSelectedDocument(Element element, int index, int count, SequenceSelectionWithDocuments queries, SequenceDocument query) throws HitRetrievalException {
            return importer.createHitDocument(element, 0, index, count);
        }
    }

    /**
     * Checks the server for an error page first, then builds a fresh parser for this URL and
     * fetches the handler's element paths under the subclass's request id.
     */
    @Override
    protected void retrieveHits(RetrievalContext context, AbstractBlastXmlHandler handler, String url, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException {
        try {
            checkServerError(url);
            XmlResponseParser xmlResponseParser = createRetriever(context, url);

            xmlResponseParser.fetchElement(getRequestId(url), handler.getElementPaths(), handler, context);
        } catch (JDOMException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        } catch(DatabaseServiceException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        } catch(IndexOutOfBoundsException e) {
            throw new RuntimeException("Index out of bounds for "+url, e);
        }
    }

    /**
     * Only works upon non-default servers and http or https URLs
     *
     * @param url the url to get the error from
     * @throws IOException anything goes wrong with connecting to NCBI
     * @throws DatabaseServiceException when the error is detected
     */
    private void checkServerError(String url) throws IOException, DatabaseServiceException {
        // "Default" means the URL merely contains defaultLocation as a substring; such URLs and
        // any non-http(s) URL are not probed.
        if(url.contains(NcbiBlastServices.getDefaultLocation()) || !(url.startsWith("http:") || url.startsWith("https:"))) {
            return;
        }
        // Opens a request to the URL separate from the parser that retrieveHits creates
        // afterwards.
        URLConnection conn = NcbiServerDelay.openConnectionWithDelay(new URL(url));
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        try {
            String firstLine = br.readLine();
            // The page counts as an error only when its first line contains "Error". The second
            // line is read only to skip it, and the third carries the message.
            if(firstLine == null || !firstLine.contains("Error")) {
                return;
            }
            String secondLine = br.readLine();
            if(secondLine == null) {
                return;
            }
            String errorMessage = br.readLine();
            if(errorMessage != null) {
                // Strips HTML tags with a non-greedy pattern, so "<b>Bad</b> request" becomes "Bad
                // request".
                errorMessage = errorMessage.replaceAll("<.*?>", "");
                // The server's invalid-combination text is replaced by that text plus a hint that
                // the database may not exist on the server.
                if(errorMessage.startsWith(invalidCombinationMessage)) {
                    errorMessage = invalidCombinationMessage + "\n\nThis probably means you BLASTed a database that does not exist on the server.";
                }
                throw new DatabaseServiceException(errorMessage, false);
            }
        } finally {
            // Runs even when the exception above is thrown, so the connection's stream is closed
            // on every path.
            br.close();
        }

    }

    private final String iterationMessageElement = "Iteration_message";
    private final String errorPrefix = "Error:";
    /**
     * Matched as a prefix of the tag-stripped third line, so the text must equal the server's
     * wording exactly.
     */
    private static final String invalidCombinationMessage = "The combination of database and program, that you provided in your message is invalid or not acceptable by BLAST search system.";


    /**
     * Supplies the request id that fetchElement uses for the given URL.
     */
    protected abstract String getRequestId(String url);

    /**
     * Called once per retrieveHits call, after checkServerError returns, to build the parser that
     * reads the handler's element paths.
     */
    protected abstract XmlResponseParser createRetriever(RetrievalContext context, String url) throws IOException;
}
