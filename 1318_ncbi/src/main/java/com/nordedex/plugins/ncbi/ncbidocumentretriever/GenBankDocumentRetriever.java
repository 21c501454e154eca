/*
 * Downloads GenBank records one accession at a time and turns them into documents. buildUrl makes
 * an efetch URL for a single nucleotide id in flat-file text form. retrieve fetches that URL and
 * parses the flat file into an XML element with GenBankFlatFileParser, trying up to five times
 * while no element comes back. It then writes the element to a temporary XML file and imports it
 * with GenBankXmlImporter. Each imported document may be renamed from documentNameFormats before
 * it is passed to the inherited add methods. retrieve(URN[]) drives every id in idCounts through
 * DocumentBatchRetriever, with this object as the retriever.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.fileimportexport.genbank.GenBankFlatFileParser;
import com.nordedex.geneious.common.logging.BlastLogger;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GenBankDocumentRetriever extends UrlDocumentRetriever {

    private final RetrieveCallback retrieveCallback;
    /**
     * Holds the expected element count for each accession. Every accession given to retrieve needs
     * an entry, because the value is unboxed to an int for the parser. The key set is also the id
     * list used by retrieve(URN[]).
     */
    private final Map<String, Integer> idCounts;
    /**
     * Holds a name template for each accession. Ids without an entry keep the name the importer
     * gives them.
     */
    private final Map<String, String> documentNameFormats;

    /**
     * @param idCounts  a map from Id to count expected.  Used for determining the number of expected elements
     * @param documentNameFormats Maps ids to document names.
     *                            Pass in an empty map if you don't have this kind of information.
     */
    public GenBankDocumentRetriever(RetrieveCallback retrieveCallback, Map<String, Integer> idCounts, Map<String, String> documentNameFormats) {
        super(retrieveCallback);
        this.retrieveCallback = retrieveCallback;
        this.idCounts = idCounts;
        this.documentNameFormats = documentNameFormats;
    }

    @Override
    protected ElementTextHandler createTask(FetchRequest request) {
        // No element handler is supplied; records are read by retrieve below.
        return null;
    }

    @Override
    protected void retrieve(final String accession, URL url, OffsetProgressMonitor monitor) throws DocumentImportException, IOException {
        int attempt = 0;
        Element fullSequenceNode = null;
        // Repeats while the parser yields no element, for at most five attempts. The log prefix
        // "Attempt n" appears from the second attempt on.
        while (fullSequenceNode == null && attempt < 5) {
            BlastLogger.info((attempt > 0 ? "Attempt " + attempt + ": " : "") + "Downloading document from URL: " + url.toString());
            InputStream inputStream = null;
            EsearchResponseStub stub = EsearchResponseStub.getInstance();
            // When a stub instance exists and returns a stream for this URL, no network request is
            // made. Otherwise the URL goes through NcbiUrlFetcher, which has its own retries.
            if (stub != null) {
                inputStream = stub.openStream(url);
            }
            if (inputStream == null) {
                inputStream = NcbiUrlFetcher.fetch(url, monitor, 0);
            }
            fullSequenceNode = parseXml(new BufferedReader(new InputStreamReader(new ProgressInputStream(monitor, inputStream, 0L))), idCounts.get(accession));
            attempt++;
        }

        if (fullSequenceNode == null) {
            // A null result after cancellation ends quietly instead of being reported as a failed
            // download.
            if (monitor.isCanceled()) {
                return;
            }
            throw new DocumentImportException("The document for id: " + accession + " could not be retrieved successfully.\n" +
                "The service at NCBI returned no data.\n" +
                "This could be caused by a temporary error from NCBI, please try again later.\n" +
                "If the problem persists, contact us using the <b>Support</b> button.\n\n" +
                "Full URL to the document that should have been downloaded:\n" + url);
        }
        // The importer reads from a file, so the parsed element is first written out as
        // pretty-printed XML.
        File file = FileUtilities.createTempFile("full", ".xml", true);
        Format format1 = Format.getPrettyFormat();
        XMLOutputter outputter = new XMLOutputter(format1);
        outputter.output(fullSequenceNode, new FileOutputStream(file));

        retrieveCallback.setMessage("Building document");
        // Both overloads rename the document, hand it to the inherited add method and return null.
        new GenBankXmlImporter().importWithDocType(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                applyNameFormat(document, accession);
                addPluginDocument(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(final AnnotatedPluginDocument document) {
                applyNameFormat(document, accession);
                addAnnotatedDocument(document);
                return null;
            }
        }, ProgressListener.EMPTY, "INSD");
    }
    /**
     * Renames only when a format exists for the id. Annotated documents and
     * DefaultSequenceDocument instances are renamed, while any other plugin document is logged and
     * left unchanged.
     */
    private void applyNameFormat(Object documentRes, String id) {
        String nameFormat = documentNameFormats.get(id);
        if(nameFormat != null) {
            if(documentRes instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument document = (AnnotatedPluginDocument) documentRes;
                String currentName = document.getName();
                String newName = formatName(nameFormat, currentName);
                // setName is skipped when the formatted name equals the current one.
                if(!newName.equals(currentName)) {
                    document.setName(newName);
                }
            }
            else if(documentRes instanceof PluginDocument) {
                PluginDocument document = (PluginDocument) documentRes;
                if(document instanceof DefaultSequenceDocument) {
                    String currentName = document.getName();
                    String newName = formatName(nameFormat, currentName);
                    if(!newName.equals(currentName)) {
                        ((DefaultSequenceDocument)document).setName(newName);
                    }
                }
                else {
                    BlastLogger.error("Warning! document of type " + document.getClass() + " was added, it wasn't a DefaultSequenceDocument and couldn't be renamed!");
                }
            }
            else {
                assert false : "this method got passed in a non-APD non-PluginDocument. Should not happen.";
            }
        }
    }

    /**
     * Example: format "Human" with current name "NM_1" gives "Human (NM_1)". When the current name
     * is already "Human", the result stays "Human".
     */
    private static String formatName(String nameFormat, String currentName) {
        if (!nameFormat.equals(currentName)) {
            return nameFormat + " (" + currentName + ")";
        }
        return nameFormat;
    }

    @Override
    protected String buildUrl(String id) {
        // Asks EfetchQuery for a one-id request using "nucleotide", "gbwithparts" and "text".
        String request = new EfetchQuery(false, "nucleotide", "gbwithparts", "text").createUrl(-1L, new FetchRequest(Collections.singletonList(id)));
        return request;
    }

    private Element parseXml(final BufferedReader bufferedReader, int expectedCount) throws DocumentImportException, IOException {
        try {
            // Re-wraps the parser's exception with the same message and keeps the original as its
            // cause.
            return new GenBankFlatFileParser(false).parse(bufferedReader, ProgressListener.EMPTY, expectedCount, null, false);
        } catch (DocumentImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
    
    public void retrieve(URN[] urns) throws DatabaseServiceException {
        // Uses the idCounts keys as the id list, so only ids that have an expected count are
        // downloaded.
        new DocumentBatchRetriever(new IdListSource(new ArrayList<String>(idCounts.keySet())), this, urns).download();
    }
}
