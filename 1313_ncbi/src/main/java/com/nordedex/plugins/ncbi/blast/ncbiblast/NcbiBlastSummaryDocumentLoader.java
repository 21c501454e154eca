/*
 * Downloads a BLAST result file, feeds its XML to a results handler and turns NCBI error reports
 * into exceptions or warnings. createLoader builds the handler: a SummaryImporter handles a single
 * query whose residues look like an accession, and a per-query loader handles any other selection,
 * optionally annotating each hit and watching Iteration_message elements. doRetrieve first checks
 * a linked page for an NCBI error, then a subclass-supplied DocumentRetriever parses the file into
 * the handler. Errors found inside handleElement travel as ExceptionFromMessage and leave retrieve
 * as DatabaseServiceException.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.common.B;
import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.BlastSearchResults;
import com.nordedex.plugins.ncbi.blast.HitRetrievalException;
import com.nordedex.plugins.ncbi.blast.PerQueryBlastHitLoader;
import com.nordedex.plugins.ncbi.blast.RetryingRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport.SummaryImporter;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.DocumentRetriever;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;

public abstract class NcbiBlastSummaryDocumentLoader extends RetryingRetriever{

    private final BlastProgram blastProgram;

    public NcbiBlastSummaryDocumentLoader(BlastProgram blastProgram) {
        super(3, "downloading hits");
        this.blastProgram = blastProgram;
    }

    @Override
    public String formatErrorMessage(String message) {
        return "Failed to connect to NCBI server";
    }

    /**
     * Returns <code>true</code> if the string looks like an accession number.  Definitely not robust
     *
     * @param string the string to test
     * @return <code>true</code> if the string looks like an accession number
     */
    public static boolean looksLikeAccessionNumber(String string) {
        // Strings longer than 15 characters never qualify; otherwise one digit, dot or underscore
        // is enough, so "X1" returns true and "ACGT" returns false.
        if(string == null || string.length() > 15) {
            return false;
        }
        String digits = "0123456789._";
        char[] chars = string.toCharArray();
        for (char aChar : chars) {
            if (digits.indexOf(aChar) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Element name and text prefix that handleElement uses to spot an NCBI error report.
     */
    private final String iterationMessageElement = "Iteration_message";
    private final String errorPrefix = "Error:";
    public PerQueryBlastHitLoader createLoader(
            RetrieveCallback callback, final int maxHits, SequenceSelectionWithDocuments sequenceSelection,
            final String query, final int open, final boolean filterHits) throws DatabaseServiceException {
        List<? extends SequenceDocument> sequenceDocuments = sequenceSelection.getSequences();
        // The accession test looks at the residues of a lone query, not its name. Selections of
        // two or more sequences take the per-query path.
        if(sequenceDocuments.size() == 1 && isAccessionSequence(sequenceDocuments.get(0))){            
            return new ImportingHitLoader(callback, sequenceSelection, query, open, maxHits);
        }
        else {
            return new PerQueryBlastHitLoader(callback, sequenceSelection, ProgressListener.EMPTY, maxHits, open,
                    "Download", false){

                // One annotator per loader, so its warning deduplication covers every hit this
                // loader creates.
                HitDocumentAnnotator annotator = new HitDocumentAnnotator();

                @Override
                protected AbstractBlastHitDocument createHitDocument(final Element hitElement, int hitNumber,
                            int absoluteHitNumber, SequenceSelectionWithDocuments sequenceSelection,
                            SequenceDocument queryDocument) throws HitRetrievalException{

                    NcbiBlastHitDocument hitDocument = new NcbiBlastHitDocument(hitElement,
                            sequenceSelection, queryDocument, query, hitNumber, blastProgram, absoluteHitNumber);

                    // With filterHits set, each new hit is annotated and given its missing fields
                    // before it is returned. A failed lookup only warns, so the hit is still
                    // returned.
                    if(filterHits) {
                        annotator.retrieveFor(hitDocument);
                    }
                    return hitDocument;
                }

                @Override
                public List<String> getXmlPaths () {
                    // Iteration_message is requested under the BlastOutput2, BlastXML2 and older
                    // BlastOutput layouts so that handleElement gets error messages whichever
                    // layout the file uses.
                    List<String> xmlFields = B.a(
                            "BlastOutput2/report/Report/results/Results/search/Search/Iteration_message",
                            super.getXmlPaths());
                    xmlFields.add("BlastXML2/BlastOutput2/report/Report/results/Results/search/Search/Iteration_message");
                    xmlFields.add("BlastOutput/BlastOutput_iterations/Iteration/Iteration_message");
                    return xmlFields;
                }

                @Override
                public void handleElement(Element element) {
                    // The superclass handles the element first, so the error check below does not
                    // change normal hit processing.
                    super.handleElement(element);
                    if(iterationMessageElement.equals(element.getName())) {
                        String elementText = element.getText();
                        if(elementText.contains(errorPrefix) && elementText.contains("Error")){
                            // Takes the text after the first "Error:". For "Error: CPU usage limit
                            // was exceeded" this gives " CPU usage limit was exceeded", which
                            // takes the throwing branch.
                            String xmlMessage = elementText.substring(elementText.indexOf(errorPrefix) + errorPrefix.length());
                            if(xmlMessage.contains("CPU usage limit was exceeded")){
                                throw new ExceptionFromMessage(
                                "NCBI could not complete this search because the results were too big.  Try a more specific search." );
                            }
                            else {
                                // Other errors fail an assertion when assertions are enabled.
                                // Otherwise a dialog names the current query and processing
                                // continues.
                                assert false : "Oh look, some error from NCBI.  Deal with it appropriately.  More appropriately than the dialog that pops up in production.\n"
                                        + "The error message was: " + xmlMessage;
                                Dialogs.showMessageDialog("NCBI reported the following error for the query " +
                                        querySequences.getSequences().get(currentQueryIndex).getName()
                                        + ":\n\n" + xmlMessage, "BLAST Error", null, Dialogs.DialogIcon.WARNING);
                            }
                        }
                    }
                }
            };
        }
    }

    @Override
    public void retrieve(BlastSearchResults results, String filePath, RetrieveCallback callback) throws DatabaseServiceException {
        try{
            super.retrieve(results, filePath, callback);
        }
        catch (ExceptionFromMessage e){
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Unchecked so that errors found during element handling can escape handleElement and carry
     * the message text back to retrieve.
     */
    static class ExceptionFromMessage extends RuntimeException {
        ExceptionFromMessage(String message){
            super(message);
        }
    }

    @Override
    protected void doRetrieve(h geneiousProxy, BlastSearchResults results,
                              final String filePath, RetrieveCallback callback) throws IOException, JDOMException, DatabaseServiceException {
        try {
            // Runs before parsing, so an NCBI error page is reported with its own message instead
            // of reaching the XML parser.
            checkServerError(filePath);
            final DocumentRetriever retriever = createDocumentRetriever(geneiousProxy, filePath);

            retriever.retrieve(getTitle(filePath), results.getXmlPaths(), results, geneiousProxy);
        } catch (JDOMException ex) {
            // Parse and service errors are dropped once the callback is cancelled; otherwise they
            // propagate to the retrying superclass.
            if(!callback.isCanceled()) {
                throw ex;
            }
        } catch (DatabaseServiceException ex) {
            if(!callback.isCanceled()) {
                throw ex;
            }
        } catch (IndexOutOfBoundsException ex) {
            // include the path in the exception to help debugging
            throw new RuntimeException("Index out of bounds for " + filePath, ex);
        }
    }

    /**
     * Check if the file path is actually a link and throw an exception if the link shows an error from the ncbi site
     * instead.
     */
    private void checkServerError(final String filePath) throws IOException, DatabaseServiceException {
        // Does nothing for a known service location, or for paths that are not http or https URLs.
        if(NcbiBlastServices.isKnownLocation()){
            return;
        }
        if(filePath.startsWith("http:") || filePath.startsWith("https:")) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(filePath).openConnection().getInputStream()));
            try {
                String line;
                // A check starts only when the first line contains "Error". The second line is
                // skipped and the third is taken as the message, with tags stripped by a
                // non-greedy match, so "<b>Bad request</b>" becomes "Bad request". If there is no
                // third line, nothing is thrown.
                if((line = reader.readLine()) != null && line.contains("Error")) {
                    reader.readLine();
                    String errorLine = reader.readLine();
                    if(errorLine != null) {
                        errorLine = errorLine.replaceAll("<.*?>", "");
                        // A message starting with the invalid-combination text is replaced by that
                        // text plus a hint about a database missing on the server.
                        if(errorLine.startsWith(invalidQueryMessage)) {
                            errorLine = invalidQueryMessage + "\n\nThis probably means you BLASTed a database that does not exist on the server.";
                        }
                        throw new DatabaseServiceException(errorLine, false);
                    }
                }
            } finally {
                // Closed in finally so the stream is released whether or not an error was thrown.
                reader.close();
            }
        }
    }

    private static final String invalidQueryMessage = "The combination of database and program, that you provided in your message is invalid or not acceptable by BLAST search system.";

    /**
     * Supplies the title passed to the DocumentRetriever for a result location.
     */
    protected abstract String getTitle(String resultDocUrl);

    /**
     * A null document never counts as an accession.
     */
    private static boolean isAccessionSequence(SequenceDocument doc){
        if(doc == null){
            return false;
        }
        return looksLikeAccessionNumber(doc.getSequenceString());
    }

    protected abstract DocumentRetriever createDocumentRetriever(h geneiousProxy, String filePath) throws IOException;

    /**
     * Loader for a single accession-like query. It hands XML paths, element handling and hit
     * creation to one SummaryImporter.
     */
    private class ImportingHitLoader extends PerQueryBlastHitLoader{
        private final SummaryImporter importer;

        public ImportingHitLoader(RetrieveCallback callback, SequenceSelectionWithDocuments sequenceSelection, String query, int open, int maxHits) throws DatabaseServiceException {
            // The callback also fills the progress-listener position here, and the importer is
            // given it twice as well.
            super(callback, sequenceSelection, callback, open, maxHits, "Download", false);
            importer = new SummaryImporter(callback, callback, query, blastProgram);
        }

        @Override
        public List<String> getXmlPaths() {
            return importer.getXmlPaths();
        }

        @Override
        public void handleElement(Element hitElement) {
            importer.handleElement(hitElement);
        }

        @Override
        protected AbstractBlastHitDocument createHitDocument(Element hitElement, int hitNumber, int absoluteHitNumber, SequenceSelectionWithDocuments querySequences, SequenceDocument queryDocument) throws HitRetrievalException{
            return importer.createHitDocument(hitElement, 0, hitNumber, absoluteHitNumber);
        }

    }
}
