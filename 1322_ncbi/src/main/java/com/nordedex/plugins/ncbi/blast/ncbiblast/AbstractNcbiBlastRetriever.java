/*
 * Base class for downloading NCBI BLAST results: it chooses how hits are parsed and fetches the
 * result XML for a request id. createHitRetriever switches to summary import when the selection
 * holds one sequence whose text looks like an identifier. Otherwise it uses a retriever that
 * builds NcbiBlastHitDocument objects, can collect them for BLAST alignment, and checks
 * Iteration_message elements for server errors. downloadResults first checks an http(s) request id
 * for an error page, then hands the URL and result handler to the retriever the subclass supplies.
 * Parse and service errors are dropped once the callback is canceled. ExceptionFromMessage is
 * unchecked so that it can leave handleElement, and retrieveHits turns it into a
 * DatabaseServiceException.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.ElementPaths;
import com.nordedex.geneious.plugins.PluginContext;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastDownloader;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastRequest;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.HitRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.BlastSummaryDownloader;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomHitResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class AbstractNcbiBlastRetriever extends BlastDownloader {
    private final BlastProgram program;
    private final String iterationMessageTag = "Iteration_message";
    private final String errorPrefix = "Error:";
    private static final String invalidCombinationMessage = "The combination of database and program, that you provided in your message is invalid or not acceptable by BLAST search system.";

    public AbstractNcbiBlastRetriever(BlastProgram program) {
        super(3, "downloading hits");
        this.program = program;
    }

    @Override
    public String getConnectionFailureMessage(String problem) {
        return "Failed to connect to NCBI server";
    }

    /**
     * True only for strings of at most 15 characters that contain a digit, a dot or an underscore.
     * For example "NM_000546.6" gives true, "ACGTACGT" gives false, and any 16-character string
     * gives false. Null and empty strings give false.
     */
    public static boolean looksLikeIdentifier(String text) {
        if(text == null || text.length() > 15) {
            return false;
        }
        String characters = "0123456789._";
        for(char c : text.toCharArray()) {
            if(characters.indexOf(c) >= 0) {
                return true;
            }
        }
        return false;
    }

    public HitRetriever createHitRetriever(RetrieveCallback callback, int hitStart, final SequenceSelectionWithDocuments documents, final String database, int hitLimit, final boolean isForBlastAlign) throws DatabaseServiceException {
        final List<? extends SequenceDocument> sequences = documents.getSequences();
        // Only a one-sequence selection can be treated as an identifier; with several sequences
        // the null here makes the check false.
        final SequenceDocument sequenceDocument = sequences.size() == 1 ? sequences.get(0) : null;
        boolean isIdentifierSequence = isIdentifierSequence(sequenceDocument);
        if(isIdentifierSequence) {
            return new AbstractNcbiBlastRetriever.SummaryImportRetriever(callback, documents, database, hitLimit, hitStart);
        } else {
            return new HitRetriever(callback, documents, ProgressListener.EMPTY, hitStart, hitLimit, "Download", false) {

                HitCollector hitCollector = new HitCollector();

                @Override
                protected AbstractBlastHitDocument createHitDocument(Element documentElement, int queryIndex, int hitIndex, SequenceSelectionWithDocuments selection, SequenceDocument query) throws HitRetrievalException {
                    NcbiBlastHitDocument ncbiBlastHit = new NcbiBlastHitDocument(documentElement, selection, query, database, queryIndex, program, hitIndex);
                    // Hits are collected only for BLAST alignment; every hit is still returned to
                    // the caller.
                    if(isForBlastAlign) {
                        hitCollector.add(ncbiBlastHit);
                    }
                    return ncbiBlastHit;
                }

                @Override
                public List<String> getElementPaths() {
                    // Adds the Iteration_message path to the parent's paths so that those elements
                    // also reach handleElement.
                    List<String> paths = ElementPaths.combine("BlastOutput/BlastOutput_iterations/Iteration/" + iterationMessageTag, super.getElementPaths());
                    return paths;
                }

                @Override
                public void handleElement(Element element) {
                    // The parent handles the element first, so normal hit processing is not
                    // skipped when an error message is found.
                    super.handleElement(element);
                    if(iterationMessageTag.equals(element.getName())) {
                        String text = element.getText();
                        if(text.contains(errorPrefix) && text.contains("Error")) {
                            // Keeps the text after the first "Error:", so "Error: CPU usage limit
                            // was exceeded" gives " CPU usage limit was exceeded".
                            String errorMessage = text.substring(text.indexOf(errorPrefix) + errorPrefix.length());
                            // Only this error stops the download, through an exception that
                            // retrieveHits converts. Other errors show a warning dialog for the
                            // current query, and parsing goes on.
                            if(errorMessage.contains("CPU usage limit was exceeded")) {
                                throw new ExceptionFromMessage("NCBI could not complete this search because the results were too big.  Try a more specific search.");
                            }
                            // With Java assertions enabled, this throws an AssertionError before
                            // the dialog is shown.
                            assert false : "Oh look, some error from NCBI.  Deal with it appropriately.  More appropriately than the dialog that pops up in production.\n" +
                                    "The error message was: " + errorMessage;
                            Dialogs.showMessageDialog("NCBI reported the following error for the query " + documents.getSequences().get(currentQueryIndex).getName() + ":\n\n" + errorMessage, "BLAST Error",
                                    null, Dialogs.DialogIcon.WARNING);
                        }
                    }
                }
            };
        }
    }
    
    @Override
    public void retrieveHits(BlastRequest request, final int prevRetrieved, String rid, final RetrieveCallback callback) throws DatabaseServiceException {
        try {
            super.retrieveHits(request, prevRetrieved, rid, callback);
        }
        catch (ExceptionFromMessage e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    static class ExceptionFromMessage extends RuntimeException {
        ExceptionFromMessage(String s) {
            super(s);
        }
    }

    private static boolean isIdentifierSequence(SequenceDocument sequenceDocument) {
        if (sequenceDocument == null) return false;
        String sequence = sequenceDocument.getSequenceString();
        return looksLikeIdentifier(sequence);
    }

    /**
     * Sends element paths, element handling and hit creation to a BlastSummaryDownloader, for a
     * query given as an identifier rather than a sequence.
     */
    private class SummaryImportRetriever extends HitRetriever {
        private final BlastSummaryDownloader downloader;

        public SummaryImportRetriever(RetrieveCallback callback, SequenceSelectionWithDocuments documents, String database, int hitLimit, int hitStart) throws DatabaseServiceException {
            // The callback is passed both as the callback and in the progress-listener position.
            super(callback, documents, callback, hitLimit, hitStart, "Download", false);
            downloader = new BlastSummaryDownloader(callback, callback, database, program);
        }

        @Override
        public List<String> getElementPaths() {
            return downloader.getElementPaths();
        }

        @Override
        public void handleElement(Element element) {
            downloader.handleElement(element);
        }

        @Override
        protected AbstractBlastHitDocument createHitDocument(Element documentElement, int documentIndex, int hitIndex, SequenceSelectionWithDocuments selection, SequenceDocument query) throws HitRetrievalException {
            return downloader.createHitDocument(documentElement, 0, documentIndex, hitIndex);
        }
    }

    @Override
    protected void downloadResults(PluginContext pluginContext, BlastRequest request, String rid, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException {
        try {
            // Checked before parsing, so an error page from the server becomes a readable
            // exception rather than an XML parse failure.
            checkForServerError(rid);
            JdomHitResult resultJdom = createResultRetriever(pluginContext, rid);
            resultJdom.retrieve(makeRequestUrl(rid), request.getResultHandler(), request, pluginContext);
        } catch (JDOMException e) {
            // Once the search is canceled, parse errors are dropped so the cancel ends quietly.
            if(!callback.isCanceled()) {
                throw e;
            }
        } catch(DatabaseServiceException e) {
            if(!callback.isCanceled()) {
                throw e;
            }
        } catch (IndexOutOfBoundsException e) {
            // Rethrown with the request id attached so the failing result can be identified.
            throw new RuntimeException("Index out of bounds for " + rid, e);
        }
    }

    private void checkForServerError(String rid) throws IOException, DatabaseServiceException {
        // Runs only against the default server and only when the request id is itself an http or
        // https URL; in all other cases it does nothing.
        if(NcbiBlastServices.isCustomServer() || !(rid.startsWith("http:") || rid.startsWith("https:"))) {
            return;
        }
        URL resultUrl = new URL(rid);
        BufferedReader reader = new BufferedReader(new InputStreamReader(resultUrl.openConnection().getInputStream()));
        try {
            String firstLine = reader.readLine();
            // An error page is recognised by "Error" on its first line, and the message is taken
            // from the third line. If the page has fewer lines, no exception is thrown.
            if(firstLine != null && firstLine.contains("Error")) {
                String secondLine = reader.readLine();
                if(secondLine != null) {
                    String thirdLine = reader.readLine();
                    if(thirdLine != null) {
                        // The non-greedy pattern strips each tag on its own, so "<p>Bad
                        // <b>x</b></p>" becomes "Bad x".
                        thirdLine = thirdLine.replaceAll("<.*?>", "");
                        // This known server message gets an added hint about a database missing
                        // from the server.
                        if(thirdLine.startsWith(invalidCombinationMessage)) {
                            thirdLine = invalidCombinationMessage + "\n\nThis probably means you BLASTed a database that does not exist on the server.";
                        }
                        throw new DatabaseServiceException(thirdLine, false);
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Builds the result URL for a request id; downloadResults passes it to the result retriever.
     */
    protected abstract String makeRequestUrl(String rid);

    /**
     * Supplies the object that fetches and parses the result XML for the request id.
     */
    protected abstract JdomHitResult createResultRetriever(PluginContext pluginContext, String rid) throws IOException;
}
