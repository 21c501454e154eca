/*
 * Fetches each GenBank nucleotide record by id as flat text and converts it to a GenBank XML
 * element. It writes that element to a temporary file and imports it, renaming the resulting
 * documents before handing them to the base retriever. The UrlDocumentRetriever task calls
 * buildUrl and downloadInto once per id. retrieveByUrns starts a DocumentFetchJob over every id in
 * idToVersion, so that map decides what is fetched. idToName supplies the preferred names; ids
 * without an entry keep the importer's names.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.ProgressTrackingInputStream;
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
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;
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

    /**
     * The same callback the superclass holds, kept here to post status messages.
     */
    private final RetrieveCallback callback2;
    private final Map<String, Integer> idToVersion;
    private final Map<String, String> idToName;

    public GenBankDocumentRetriever(RetrieveCallback callback, Map<String, Integer> idToVersion, Map<String, String> idToName) {
        super(callback);
        this.callback2 = callback;
        this.idToVersion = idToVersion;
        this.idToName = idToName;
    }

    /**
     * The tasks built by UrlDocumentRetriever ignore the retrieval step, so none is created.
     */
    @Override
    protected RetrievalStep createRequest(FetchRequest request) {
        return null;
    }

    @Override
    protected void downloadInto(String id, URL url, ProgressTracker progress) throws DocumentImportException, IOException {
        // Retry the download up to 5 times while no document could be parsed
        int attempt = 0;
        // Stays null until a download parses; a null result from parseXml causes another try, up
        // to 5 in all.
        Element docElement = null;
        while(docElement == null && attempt < 5){
            Logs.info((attempt > 0 ? "Attempt " + attempt + ": " : "") + "Downloading document from URL: " + url.toString());
            InputStream remoteInputStream = null;
            // An alternate downloader, when one is installed and returns a stream, takes
            // precedence over UrlStreamOpener.
            AlternateDownloader downloader = AlternateDownloader.getInstance();
            if (downloader != null) {
                remoteInputStream = downloader.openStream(url);
            }
            if (remoteInputStream == null) {

                remoteInputStream = UrlStreamOpener.open(url,progress,0);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(new ProgressTrackingInputStream(progress, remoteInputStream, 0)));
            // idToVersion.get(id) is unboxed to int, so every id downloaded here must have an
            // entry in idToVersion.
            docElement = parseXml(reader, idToVersion.get(id));
            attempt++;
        }
        // After five empty results the method returns quietly if progress was cancelled; otherwise
        // it fails this id with a message that includes the URL.
        if(docElement == null){
            if (progress.isCancelled()){
                return;
            }else{
                throw new DocumentImportException("The document for id: " + id + " could not be retrieved successfully.\n" +
                        "The service at NCBI returned no data.\n" +
                        "This could be caused by a temporary error from NCBI, please try again later.\n" +
                        "If the problem persists, contact us using the <b>Support</b> button.\n\n" +
                        "Full URL to the document that should have been downloaded:\n" + url);
            }
        }

        // The parsed element is written as pretty-printed XML so that GenBankXmlImporter can read
        // it from a file.
        File file = FileUtilities.createTempFile("full", ".xml", true);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        outputter.output(docElement, new FileOutputStream(file));

        callback2.setMessage("Building document");
        // Each imported document is renamed and then goes through the base class's registration;
        // both callbacks return null, so the importer gets no document back.
        new GenBankXmlImporter().importDocuments(file, new DocumentFileImporter.ImportCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(PluginDocument document) {
                renameDocument(document, id);
                addRetrievedDocument(document);
                return null;
            }

            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument apd) {
                renameDocument(apd, id);
                addAnnotatedDocument(apd);
                return null;
            }
        }, ProgressListener.EMPTY, "INSD");
    }

    /**
     * Only annotated documents and DefaultSequenceDocument instances can be renamed; other plugin
     * documents are logged and left as they are.
     */
    private void renameDocument(Object o, String id) {
        String preferredName = idToName.get(id);
        if (preferredName != null) {
            if (o instanceof AnnotatedPluginDocument) {
                String currentName = ((AnnotatedPluginDocument) o).getName();
                String newName = appendSuffix(preferredName, currentName);
                if (!newName.equals(currentName)) {
                    ((AnnotatedPluginDocument) o).setName(newName);
                }
            } else if (o instanceof PluginDocument) {
                if (o instanceof DefaultSequenceDocument) {
                    String currentName = ((PluginDocument) o).getName();
                    String newName = appendSuffix(preferredName, currentName);
                    if (!newName.equals(currentName)) {
                        ((DefaultSequenceDocument) o).setName(newName);
                    }
                } else {
                    Logs.warning("Warning! document of type " + o.getClass() + " was added, it wasn't a DefaultSequenceDocument and couldn't be renamed!");
                }
            } else {
                assert false: "this method got passed in a non-APD non-PluginDocument. Should not happen.";
            }
        }
    }

    /**
     * Keeps the preferred name alone when it equals the current name, otherwise adds the current
     * name in parentheses: preferred Gene1 with current AB000001 gives Gene1 (AB000001).
     */
    private static String appendSuffix(String preferredName, String currentName) {
        return !preferredName.equals(currentName) ?
                preferredName + " (" + currentName + ")" :
                preferredName;
    }

    @Override
    protected String buildUrl(String id) {
        // Builds a one-id URL for the nucleotide database with the gbwithparts and text arguments,
        // passing -1 as the record limit.
        return new SearchUrlBuilder(false, "nucleotide", "gbwithparts", "text").build(-1, new FetchRequest(Collections.singletonList(id)));
    }

    /**
     * Parses the flat file into an XML element for the expected version; an import failure is
     * rethrown as a new DocumentImportException with the same message and the original as its
     * cause.
     */
    private Element parseXml(BufferedReader reader, int version) throws DocumentImportException, IOException {
        try {
            return new com.nordedex.fileimportexport.genbank.GenBankReader(false).readElement(reader, ProgressListener.EMPTY, version, null, false);
        } catch (DocumentImportException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }
    /**
     * Fetches every id in idToVersion through a job run on this retriever; the urns argument is
     * passed on to DocumentFetchJob.
     */
    public void retrieveByUrns(URN[] urns) throws DatabaseServiceException {
        new DocumentFetchJob(new IdSetRequest(new ArrayList<String>(idToVersion.keySet())), this, urns).run();
    }
}
