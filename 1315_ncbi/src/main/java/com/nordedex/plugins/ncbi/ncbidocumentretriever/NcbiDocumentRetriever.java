/*
 * Downloads full GenBank records one id at a time and turns them into documents. retrieveUrns runs
 * a BatchRetriever over the ids in idToCount, with this object as the callback. buildUrl and
 * fetchDocument are the per-id steps this class supplies to UrlDocumentRetriever. fetchDocument
 * parses the text record into a JDOM element with GenBankParser, writes it as pretty-printed XML
 * to a temp file and imports it with GenBankXmlImporter. Each imported document is renamed by its
 * id's name template before it is reported.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.XmlElementHandler;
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

public class NcbiDocumentRetriever extends UrlDocumentRetriever {
    private final RetrieveCallback callback;

    /**
     * Keys are the ids to retrieve; each value is passed to the parser as the sequence total for
     * that id, so every fetched id needs an entry for the int unboxing to work.
     */
    private final Map<String, Integer> idToCount;
    /**
     * Optional per-id name template; ids without one keep the imported name.
     */
    private final Map<String, String> nameTemplates;


    public NcbiDocumentRetriever(RetrieveCallback callback, Map<String, Integer> idToCount, Map<String, String> nameTemplates) {
        super(callback);
        this.callback = callback;
        this.idToCount = idToCount;
        this.nameTemplates = nameTemplates;
    }

    @Override
    protected XmlElementHandler createResultReader(IdBatch batch) {
        return null;
    }

    @Override
    protected void fetchDocument(final String id, URL url, UrlDocumentRetriever.ProgressForwarder progressReporter) throws DocumentImportException, IOException {
        Element rootElement = null;
        // Up to five attempts, stopping at the first one that parses to a non-null element; a
        // thrown IOException or DocumentImportException leaves the method at once instead of
        // retrying.
        for(int attempt = 0; rootElement == null && attempt < 5; attempt++) {
            Logs.info((attempt > 0 ? "Attempt " + attempt + ": " : "") + "Downloading document from URL: " + url.toString());
            InputStream is = null;
            StreamProvider provider = StreamProvider.getInstance();
            // A StreamProvider instance that returns a stream takes the place of the network
            // download.
            if(provider != null) {
                is = provider.getStream(url);
            }
            if(is == null) {
                is = NcbiDownloader.openStream(url, progressReporter, 0);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(new com.nordedex.geneious.plugins.ProgressInputStream(progressReporter, is, 0L)));
            rootElement = parseElement(reader, idToCount.get(id));

        }
        // After five empty results, a canceled run returns quietly with no documents; otherwise
        // the user gets an error that includes the full URL.
        if(rootElement == null) {
            if(progressReporter.isCanceled()) {
                return;
            }
            throw new DocumentImportException("The document for id: " + id + " could not be retrieved successfully.\n" +
                    "The service at NCBI returned no data.\n" +
                    "This could be caused by a temporary error from NCBI, please try again later.\n" +
                    "If the problem persists, contact us using the <b>Support</b> button.\n\n" +
                    "Full URL to the document that should have been downloaded:\n" +
                    url
            );
        }
        // The parsed record is written back out as XML because the importer below is given a file.
        File tempFile = FileUtilities.createTempFile("full", ".xml", true);
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        out.output(rootElement, new FileOutputStream(tempFile));
        callback.setMessage("Building document");
        GenBankXmlImporter importer = new GenBankXmlImporter();
        // Both callback forms rename and then report the document; returning null hands no
        // annotated document back to the importer.
        importer.importDocuments(tempFile, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document){
                applyNameTemplate(document, id);
                reportDocument(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document){
                applyNameTemplate(document, id);
                reportDocument(document);
                return null;
            }
        }, ProgressListener.EMPTY, "INSD");
    }

    /**
     * Renames only annotated documents and DefaultSequenceDocument instances; any other
     * PluginDocument keeps its name and a warning is logged. setName is skipped when the formatted
     * name equals the current one.
     */
    private void applyNameTemplate(Object document, String id) {
        String nameTemplate = nameTemplates.get(id);
        if(nameTemplate == null) {
            return;
        }
        if(document instanceof AnnotatedPluginDocument) {
            String name = ((AnnotatedPluginDocument)document).getName();
            String newName = formatName(nameTemplate, name);
            if(!newName.equals(name)) {
                ((AnnotatedPluginDocument) document).setName(newName);
            }
        }
        else if(document instanceof PluginDocument) {
            PluginDocument d = (PluginDocument)document;
            if(d instanceof DefaultSequenceDocument) {
                String name = d.getName();
                String newName = formatName(nameTemplate, name);
                if(!newName.equals(name)) {
                    ((DefaultSequenceDocument)d).setName(newName);
                }
            }
            else {
                Logs.warning("Warning! document of type " + d.getClass() + " was added, it wasn't a DefaultSequenceDocument and couldn't be renamed!");
            }
        }
        else {
            assert false : "this method got passed in a non-APD non-PluginDocument. Should not happen.";
        }
    }

    /**
     * Adds the current name in brackets after the template unless the two are equal: template
     * "Sample" with name "AB123" gives "Sample (AB123)", while template "AB123" with name "AB123"
     * stays "AB123".
     */
    private static String formatName(String newName, String name) {
        if (!newName.equals(name)) {
            newName = newName + " (" + name + ")";
        }
        return newName;
    }

    @Override
    protected String buildUrl(String id) {
        // Requests one id from the nucleotide database in gbwithparts format as text, the form the
        // GenBank text parser in fetchDocument reads.
        return new FetchUrlBuilder(false, "nucleotide", "gbwithparts","text").build(-1L, new IdBatch(Collections.singletonList(id)));
    }

    /**
     * Rewraps a parse failure in a new DocumentImportException with the same message and keeps the
     * original as its cause.
     */
    private Element parseElement(BufferedReader reader, int totalSequences) throws DocumentImportException, IOException {
        try {
            Element rootElement = new com.nordedex.fileimportexport.genbank.GenBankParser(false).parse(reader, ProgressListener.EMPTY, totalSequences, null, false);
            return rootElement;
        } catch (DocumentImportException unhandledResponse) {
            throw new DocumentImportException(unhandledResponse.getMessage(), unhandledResponse);
        }
    }

    public void retrieveUrns(URN[] urns) throws DatabaseServiceException {
        // The URNs are passed to BatchRetriever, which marks them downloaded on the id list source
        // before retrieval starts.
        new BatchRetriever(new IdListBatchSource(new ArrayList<>(idToCount.keySet())), this, urns).retrieve();
    }
}
