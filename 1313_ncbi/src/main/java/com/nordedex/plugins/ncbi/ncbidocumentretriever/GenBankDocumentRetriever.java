/*
 * Downloads one GenBank record per id, converts it to XML and imports it as documents, renamed
 * with a custom name from the caller when one is given. loadDocument opens the record URL, asking
 * urlStreamProvider first when it is set. It parses the stream with GenBankXmlConverter, retrying
 * while parsing yields nothing, writes the element to a temp file and imports that file with
 * GenBankXmlImporter. Each imported document is renamed and passed to the superclass's add
 * methods. retrieve starts a RetrievalTask over every id in idToResultCount and passes this object
 * as the sink, so ids named in the given URNs are skipped.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.fileimportexport.genbank.GenBankXmlConverter;
import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.blast.ncbiblast.parsing.BlastResultHandler;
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

public class GenBankDocumentRetriever extends com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2 {
    /**
     * The same callback given to super, kept so loadDocument can post the "Building document"
     * message.
     */
    private final RetrieveCallback callback2;
    /**
     * Its keys are the ids that retrieve fetches. Each value is passed to the converter as that
     * record's expected length.
     */
    private final Map<String, Integer> idToResultCount;
    /**
     * Ids without an entry keep the name the importer gave them.
     */
    private final Map<String, String> idToName;

    public GenBankDocumentRetriever(RetrieveCallback callback, Map<String, Integer> idToResultCount,
                                    Map<String, String> idToName) {
        super(callback);
        callback2 = callback;
        this.idToResultCount = idToResultCount;
        this.idToName = idToName;
    }

    @Override
    protected BlastResultHandler createFetchTask(IdBatch batch) {
        return null;
    }

    private void nameDocument(PluginDocument doc) {
        addRetrievedDocument(doc);
    }

    private void nameAnnotatedDocument(AnnotatedPluginDocument apd) {
        // The accession field value is the key used when adding the annotated document.
        String upToLastDot = (String)apd.getFieldValue(DocumentField.ACCESSION_FIELD);
        addRetrievedAnnotatedDocument(apd, upToLastDot);
    }

    // Optional stream source consulted before the URL is opened directly
    public static StringStreamProvider urlStreamProvider = null;

    @Override
    protected void loadDocument(String id, URL docUrl, DocumentRetriever2.OffsetProgress callback) throws DocumentImportException, IOException {
        // Counts attempts. The loop stops once an element is parsed or after the fifth attempt.
        int tries = 0;
        Element element = null;
        // retry up to five times while nothing could be parsed
        while(element == null && tries < 5) {
            if(tries > 0) {
                DebugLog.debug("Attempt " + tries + ": " + "Downloading document from URL: " + docUrl.toString());
            }else {
                DebugLog.debug("Downloading document from URL: " + docUrl.toString());
            }

            InputStream is = null;
            // A provider that returns null falls back to opening the URL directly.
            if(urlStreamProvider != null) {
                is = urlStreamProvider.openStream(docUrl);
            }
            if(is == null) {
                is = docUrl.openStream();
            }
            // ProgressInputStream reports the bytes read to the retrieval callback.
            element = parseElement(new BufferedReader(new InputStreamReader(new ProgressInputStream(callback,
                    is, 0L))), idToResultCount.get(id));
            tries++;
        }
        if(element == null) {
            // If nothing was parsed because the user cancelled, the method returns quietly instead
            // of raising an error.
            if(callback.isCanceled()) {
                return;
            }
            throw new DocumentImportException("The document for id: " + id + " could not be retrieved successfully." +
                    "\nThe service at NCBI returned no data." +
                    "\nThis could be caused by a temporary error from NCBI, please try again later." +
                    "\nIf the problem persists, contact us using the <b>Support</b> button." +
                    "\n\nFull URL to the document that should have been downloaded:\n" + docUrl);
        }

        // The importer reads from a file, so the parsed element is written out as pretty-printed
        // XML first.
        File temp = FileUtilities.createTempFile("full", ".xml", true);

        org.jdom.output.XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        outputter.output(element, new FileOutputStream(temp));

        callback2.setMessage("Building document");
        GenBankXmlImporter importer = new GenBankXmlImporter();
        // Both addDocument overloads rename the document for this id and then hand it on. Neither
        // returns a document to the importer.
        importer.importFile(temp, new DocumentFileImporter.ImportCallback() {
            public AnnotatedPluginDocument addDocument(PluginDocument pluginDocument) {
                GenBankDocumentRetriever.this.renameDocument(pluginDocument, id);
                nameDocument(pluginDocument);
                return null;
            }

            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument annotatedPluginDocument) {
                GenBankDocumentRetriever.this.renameDocument(annotatedPluginDocument, id);
                nameAnnotatedDocument(annotatedPluginDocument);
                return null;
            }
        }, ProgressListener.EMPTY, "INSD");

    }

    private void renameDocument(Object doc, String id) {
        // Without a custom name the document is left untouched.
        String customName = idToName.get(id);
        if(customName != null) {
            if(doc instanceof AnnotatedPluginDocument) {
                AnnotatedPluginDocument apd = (AnnotatedPluginDocument) doc;
                String oldName = apd.getName();
                String newName = combineName(customName, oldName);
                // setName is only called when the combined name differs from the current one.
                if(!newName.equals(oldName)) {
                    apd.setName(newName);
                }
            } else if(doc instanceof PluginDocument) {
                PluginDocument pluginDoc = (PluginDocument) doc;
                // only a DefaultSequenceDocument can be renamed here
                if(pluginDoc instanceof DefaultSequenceDocument) {
                    DefaultSequenceDocument seqDoc = (DefaultSequenceDocument) pluginDoc;
                    String oldName = pluginDoc.getName();
                    String newName = combineName(customName, oldName);
                    if(!newName.equals(oldName)) {
                        seqDoc.setName(newName);
                    }
                } else {
                    DebugLog.warn("Warning! document of type " + pluginDoc.getClass() + " was added, it wasn't a DefaultSequenceDocument and couldn't be renamed!");
                }
            } else {
                // This assertion only fires with assertions enabled; otherwise other object types
                // are ignored.
                assert false : "this method got passed in a non-APD non-PluginDocument. Should not happen.";
            }
        }
    }

    private static String combineName(String customName, String oldName) {
        // For example, custom "MyGene" and old "NM_1" give "MyGene (NM_1)". If the two names are
        // equal, the name stays "MyGene".
        return customName.equals(oldName) ? customName : customName + " (" + oldName + ")";
    }

    @Override
    protected String toUrlString(String id) {
        // Builds the URL for a batch holding only this id, using the fixed settings passed to
        // UrlBuilder.
        return new UrlBuilder(false, "nucleotide", "gbwithparts", "text")
                .buildUrl(-1L, new IdBatch(Collections.singletonList(id)));
    }

    private Element parseElement(BufferedReader reader, int length) throws DocumentImportException, IOException {
        try {
            return new GenBankXmlConverter(false).convert(reader, ProgressListener.EMPTY, length, null, false);
        } catch (DocumentImportException e) {
            // The new exception keeps the original message and carries the original exception as
            // its cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public void retrieve(URN[] urns) throws DatabaseServiceException {
        // The gatherer works on a copy of the key set, so markRetrieved cannot change
        // idToResultCount.
        new RetrievalTask(new ListIdGatherer(new ArrayList<String>(idToResultCount.keySet())),
                this, urns).execute();
    }
}
