/*
 * Downloads GenBank records one gid at a time and turns them into documents. fetchGenBank builds
 * the efetch URL. retrieveDocument downloads the response and converts it to a JDOM element with
 * GenBankXmlConverter, making up to five attempts. It writes the element as pretty-printed XML to
 * a temp file and imports that file with GenBankXmlImporter using the "INSD" prefix. Imported
 * documents are renamed from gidToName, then go to addRetrievedDocument or straight to the
 * RetrieveCallback. retrieve runs a RetrieveTask over every gid key in gidToSeqIndex.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.fileimportexport.genbank.GenBankXmlConverter;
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
import com.nordedex.plugins.ncbi.importexport.genbankxmlimporter.GenBankXmlImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import unnamed.BlastDebugLogger;
import unnamed.RetrieveResult;

/**
 * Retrieves GenBank documents one id at a time and imports them through the GenBank XML importer.
 */
public class GenBankDocumentRetriever extends AbstractDocumentRetriever {

    private final RetrieveCallback callback;
    /**
     * Gives each gid the index passed to the converter. Every gid handed to retrieveDocument needs
     * an entry, because the value is unboxed to int.
     */
    private final Map<String, Integer> gidToSeqIndex;
    /**
     * Holds optional display names. A gid without an entry keeps the imported name.
     */
    private final Map<String, String> gidToName;

    public GenBankDocumentRetriever(RetrieveCallback callback, Map<String, Integer> gidToSeqIndex, Map<String, String> gidToName) {
        super(callback);
        this.callback = callback;
        this.gidToSeqIndex = gidToSeqIndex;
        this.gidToName = gidToName;
    }

    @Override
    protected RetrieveResult buildResult(RetrieveParams params) {
        return null;
    }

    private void addPluginDocument(PluginDocument doc) {
        addRetrievedDocument(doc);
    }

    @Override
    protected void retrieveDocument(String gid, URL url, RetrieveProgress progress) throws DocumentImportException, IOException {
        Element genBankDocument = null;
        int counter = 0;
        // Each attempt opens a fresh stream on the URL. The loop stops at the first non-null
        // element or after five attempts.
        while(genBankDocument == null && counter < 5) {
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(
                    new ProgressInputStream(progress, //to monitor progress
                            url.openStream(),
                            0L)));
            genBankDocument = parseGenBank(responseReader, gidToSeqIndex.get(gid));
            counter++;
        }
        // A null element after five attempts returns quietly when the user cancelled, and
        // otherwise throws with the full URL.
        if(genBankDocument == null) {
            if(progress.isCanceled()) {
                return;
            }
            throw new DocumentImportException(
                    "The document for gid: " + gid + " could not be retrieved successfully.\n" +
                    "The service at NCBI returned no data.\n" +
                    "This could be caused by a temporary error from NCBI, please try again later.\n" +
                    "If the problem persists, contact us using the <b>Support</b> button.\n\n" +
                    "Full URL to the document that should have been downloaded:\n" + url);
        }

        // Because this file sits in the temp directory, importWithDoctype passes false as the
        // first argument of SaxRetriever.parse.
        File tempFile = FileUtilities.createTempFile("full", ".xml", true);
        Format pretty = Format.getPrettyFormat();
        XMLOutputter xmlOutputter = new XMLOutputter(pretty);
        xmlOutputter.output(genBankDocument, new FileOutputStream(tempFile));

        //do the import
        callback.setMessage("Building document");
        // Passing "INSD" skips DOCTYPE detection for the written file. Import progress goes to
        // ProgressListener.EMPTY, so only the download reports progress.
        new GenBankXmlImporter().importWithDoctype(tempFile, new DocumentFileImporter.ImportCallback() {
                    @Override
                    public AnnotatedPluginDocument addDocument(PluginDocument document) {
                        // Plain documents are collected through addRetrievedDocument. Annotated
                        // ones go straight to the RetrieveCallback with an empty map. Both
                        // overloads return null.
                        renameDocument(document, gid);
                        addPluginDocument(document);
                        return null;
                    }

                    @Override
                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                        renameDocument(document, gid);
                        callback.add(document, Collections.<String, Object>emptyMap());
                        return null;
                    }
                }, ProgressListener.EMPTY, "INSD");
    }

    /**
     * Takes Object because it is called with both PluginDocument and AnnotatedPluginDocument.
     * Nothing is renamed when the gid has no name.
     */
    private void renameDocument(Object doc, String gid) {
        String name = gidToName.get(gid);
        if(name != null) {
            if(doc instanceof AnnotatedPluginDocument) {
                String currentName = ((AnnotatedPluginDocument)doc).getName();
                ((AnnotatedPluginDocument)doc).setName(nameWithSuffix(name, currentName));
            }
            else if(doc instanceof PluginDocument) {
                PluginDocument pluginDoc = (PluginDocument)doc;
                // Of the plain document types, only DefaultSequenceDocument is renamed here. Any
                // other type is logged and keeps its name.
                if(pluginDoc instanceof DefaultSequenceDocument) {
                    String currentName = pluginDoc.getName();
                    ((DefaultSequenceDocument)pluginDoc).setName(nameWithSuffix(name, currentName));
                }
                else {
                    BlastDebugLogger.warn("Warning! document of type " +
                                    pluginDoc.getClass() +
                                    " was added, it wasn't a DefaultSequenceDocument and couldn't be renamed!");
                }
            }
            else {
                assert false : "this method got passed in a non-APD non-PluginDocument. Should not happen.";
            }
        }
    }

    /**
     * Given name "seqA" and current name "ABC", it returns "seqA (ABC)". When the two are equal,
     * the name is returned once rather than repeated.
     */
    private static String nameWithSuffix(String suffix, String currentName) {
        if(!suffix.equals(currentName)) {
            return suffix + " (" + currentName + ")";
        }
        return suffix;
    }

    @Override
    protected String fetchGenBank(String gid) {
        // Builds an efetch URL for the "nucleotide" database with the "gbwithparts" format, for a
        // single gid.
        EFetchUrlBuilder settings = new EFetchUrlBuilder(false, "nucleotide", "gbwithparts");
        return settings.buildUrl(-1L, new RetrieveParams(Collections.singletonList(gid)));
    }

    private Element parseGenBank(BufferedReader responseReader, int seqIndex) throws DocumentImportException, IOException {
        GenBankXmlConverter xmlImporter = new GenBankXmlConverter(false);

        try {
            return xmlImporter.convert(responseReader, ProgressListener.EMPTY, seqIndex, null, false);
        } catch (DocumentImportException e) {
            // Rethrows with the same message and the original exception as the cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    public void retrieve(URN[] urns) throws DatabaseServiceException {
        // The gids are copied from the key set, so they are paged in that map's iteration order.
        new RetrieveTask(
                new IdListPager(new ArrayList<String>(gidToSeqIndex.keySet())),
                this,
                urns).execute();
    }
}
