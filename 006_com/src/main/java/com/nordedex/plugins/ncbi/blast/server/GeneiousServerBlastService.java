/*
 * Runs BLAST searches and full-document retrievals as jobs on a remote server through a generated
 * stub, and exposes them as a BLAST database service. Each entry point exports the query documents
 * to a temporary Geneious-format file along with their URNs and revisions. It then submits a job
 * to the stub and registers a ServerJobProgressListener under the returned job id. Once the
 * listener finishes waiting, it imports the result documents into a hidden folder and hands them
 * to the callback. A search stores a resumption identifier holding the job id and the serialized
 * query selection, so resumeSearch can rejoin that job without resubmitting it.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.privateApi.ElementInputStream;
import com.nordedex.geneious.privateApi.plugin.GeneiousServerService;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.geneious.publicapi.utilities.xml.FastSaxBuilder;
import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.localblast.HeadlessGeneiousBlastService;
import com.nordedex.plugins.ncbi.blast.localblast.AbstractBlastService;
import com.nordedex.plugins.ncbi.blast.server.stubs.ExportedDocumentsData;
import com.nordedex.plugins.ncbi.blast.server.stubs.GeneiousServerBlast;
import com.nordedex.plugins.ncbi.blast.server.stubs.RemoteDatabaseServiceException;
import com.nordedex.plugins.ncbi.blast.server.stubs.StringToStringEntry;
import com.nordedex.plugins.ncbi.blast.server.stubs.UrnAndRevision;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.xml.ws.soap.SOAPFaultException;

import jebl.util.ProgressListener;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class GeneiousServerBlastService extends AbstractBlastService{
    /**
     * Used both to register progress listeners for a job id and to import that job's finished
     * results; the job is started through serverBlast.
     */
    private GeneiousServerService serverService;
    private GeneiousServerBlast serverBlast;

    /**
     * Both collaborators are kept as given and used by every search, retrieval and resume call.
     */
    protected GeneiousServerBlastService(GeneiousService service, GeneiousServerBlast serverBlast, GeneiousServerService serverService) {
        super(service);
        this.serverBlast = serverBlast;
        this.serverService = serverService;
    }

    @Override
    public void search(SequenceSelectionWithDocuments querySelection, Map<String, String> searchOptions, BlastDatabase blastDatabase,
                       BlastProgram blastProgram, RetrieveCallback callback, int numHitsToReturn, int wordSize,
                       boolean geneticCode, boolean entrez_query, boolean isProtein) throws DatabaseServiceException {
        // Fails before any export or upload work if the server cannot accept a listener.
        pingServer();
        ExportedDocumentsData documentsData = buildDocumentsData(querySelection.getDocuments());
        DataHandler dataHandler = serializeSelection(querySelection);

        // Search options are flattened into key/value entries because the stub takes a list rather
        // than a map; iteration order follows the map's own order.
        List<StringToStringEntry> stringToStringEntryList = new ArrayList<StringToStringEntry>();
        for (Map.Entry<String, String> entry : searchOptions.entrySet()) {
            StringToStringEntry stringToStringEntry = new StringToStringEntry();
            stringToStringEntry.setKey(entry.getKey());
            stringToStringEntry.setValue(entry.getValue());
            stringToStringEntryList.add(stringToStringEntry);
        }
        int jobId;
        try {
            jobId = serverBlast.submitBlastJob(Geneious.getVersion(), getNcbiPluginVersion(), documentsData, dataHandler, stringToStringEntryList,
                    blastDatabase.databaseName, blastProgram.programName, numHitsToReturn, wordSize, geneticCode, entrez_query, isProtein);
            // The property fields and the resumption identifier are set on the callback before the
            // potentially long wait for results. A search interrupted during that wait can then be
            // resumed from the saved job id.
            callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
            callback.setSearchResumptionIdentifier(buildResumeIdentifier(jobId, querySelection));
            deliverSearchResults(jobId, querySelection, callback);
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionUtilities.toDatabaseServiceException(e);
        } catch (SOAPFaultException e) {
            throw wrapSoapFault(e);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Registers a no-op listener under an empty job id. If the server rejects it, the failure
     * surfaces as a canceled retrieval rather than as a database error.
     */
    private void pingServer() throws DatabaseServiceException {
        try {
            serverService.addProgressListener("", ProgressListener.EMPTY);
        } catch (DocumentOperationException e) {
            throw new DocumentRetrievalCanceledException();
        }
    }

    /**
     * The selection is turned into a JDOM element once. Each call to getInputStream then streams
     * that same element anew, so the handler can be read more than once.
     */
    private DataHandler serializeSelection(SequenceSelectionWithDocuments querySelection) {
        final Element element = XMLSerializer.classToXML("sequenceSelection", querySelection.getSequenceSelection());
        return new DataHandler(new DataSource() {
            public InputStream getInputStream() throws IOException {
                return new ElementInputStream(element, new XMLOutputter());
            }

            // No output stream is offered; the data source is only read from.
            public OutputStream getOutputStream() throws IOException {
                return null;
            }

            public String getContentType() {
                return "application/octet-stream";
            }

            public String getName() {
                return "DataHandler for selection";
            }
        });
    }

    /**
     * Produces the upload payload: one temporary file containing all the documents, plus a
     * URN/revision entry per document in the same order as the input list. An empty list still
     * produces a file and an empty detail list.
     */
    static ExportedDocumentsData buildDocumentsData(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        ExportedDocumentsData documentsData = new ExportedDocumentsData();
        try {
            File tmpFile = FileUtilities.createTempFile("tmp", ".geneious", true);
            PluginUtilities.exportDocumentsInGeneiousFormat(tmpFile, true,
                    documents.toArray(new AnnotatedPluginDocument[documents.size()]));
            documentsData.setExportedFile(new DataHandler(new FileDataSource(tmpFile)));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to export input documents to a file", false);
        }

        // The detail list is obtained from the data object and filled in place; nothing is set
        // back afterwards.
        List<UrnAndRevision> documentDetails = documentsData.getDocumentDetails();
        for (AnnotatedPluginDocument document : documents) {
            UrnAndRevision urnAndRevision = new UrnAndRevision();
            urnAndRevision.setUrnString(document.getURN().toString());
            urnAndRevision.setRevision(document.getRevisionNumber());
            documentDetails.add(urnAndRevision);
        }
        return documentsData;
    }

    /**
     * Produces XML of the form <job id="42"><queryDocument>…</queryDocument></job>, which
     * parseResumeIdentifier reads back.
     */
    private String buildResumeIdentifier(int jobId, SequenceSelectionWithDocuments documents) {
        Element rootElement = new Element("job");
        rootElement.setAttribute("id", jobId + "");
        rootElement.addContent(XMLSerializer.classToXML("queryDocument", documents));        
        return new XMLOutputter().outputString(rootElement);
    }

    /**
     * Reverses buildResumeIdentifier. Malformed XML and unserializable selections become
     * DatabaseServiceException. A missing or non-numeric id attribute makes Integer.parseInt throw
     * NumberFormatException instead.
     */
    private ResumptionState parseResumeIdentifier(String searchResumptionIdentifier) throws DatabaseServiceException {
        Element rootElement;
        try {
            rootElement = new FastSaxBuilder().build(new StringReader(searchResumptionIdentifier)).getRootElement();
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, "Search could not be resumed because identifier was not well formed", false);
        } catch (IOException e) {
            // Reading from an in-memory StringReader is not expected to fail, so this is reported
            // as an internal error rather than a database error.
            throw new IllegalStateException("Failed to read from StringReader");
        }
        int jobId = Integer.parseInt(rootElement.getAttributeValue("id"));
        try {
            List<Element> children = rootElement.getChildren("queryDocument");
            // An identifier that holds only a job id cannot be resumed, because the query
            // selection is needed to order the results by query.
            if (children.isEmpty()) {
                throw new DatabaseServiceException("Unable to resume search.  Not enough detail was saved to resume from.", false);
            }
            assert children.size() == 1;
            SequenceSelectionWithDocuments documents = XMLSerializer.classFromXML(
                    children.get(0), SequenceSelectionWithDocuments.class);
            return new ResumptionState(jobId, documents);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, "Could not resume search: " + e.getMessage(), false);
        }
    }

    /**
     * Holds the two values recovered from a resumption identifier so that resumeSearch can call
     * deliverSearchResults with them.
     */
    private static class ResumptionState {
        int jobId;
        SequenceSelectionWithDocuments documents;

        private ResumptionState(int jobId, SequenceSelectionWithDocuments documents) {
            this.jobId = jobId;
            this.documents = documents;
        }
    }

    /**
     * Waits for the job through its listener, then imports all results at once into the hidden
     * storage folder and groups them by the query index field. Groups are delivered for indexes 0
     * to numQueries-1 in order. A result whose index is null or outside that range is imported but
     * never passed to the callback.
     */
    private void deliverSearchResults(int jobId, SequenceSelectionWithDocuments querySelection, RetrieveCallback callback) throws DocumentOperationException, DatabaseServiceException {
        ServerJobProgressListener progressListener = new ServerJobProgressListener(callback);

        serverService.addProgressListener("" + jobId, progressListener);
        progressListener.waitForCompletion();
        WritableDatabaseService hiddenService = getStorageService();
        List<AnnotatedPluginDocument> results = serverService.importResults(hiddenService, "" + jobId);
        // Example: with 3 queries and results tagged with indexes 0, 0 and 2, the map becomes {0:
        // two docs, 2: one doc}, and query 1 delivers nothing.
        Map<Integer, List<AnnotatedPluginDocument>> hitIdToDocumentList = new HashMap<Integer, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument result : results) {
            Integer hitId = (Integer)result.getFieldValue(HeadlessGeneiousBlastService.QUERY_INDEX_FIELD);
            List<AnnotatedPluginDocument> listForId = hitIdToDocumentList.get(hitId);
            if (listForId == null) {
                listForId = new ArrayList<AnnotatedPluginDocument>();
                hitIdToDocumentList.put(hitId, listForId);
            }
            listForId.add(result);
        }
        // Property fields were already set by search, so they are repeated only before the second
        // and later queries. With 3 queries they are set twice here, before index 1 and before
        // index 2, even when a query has no hits.
        boolean firstDoc = true;
        for (int i=0, numQueries=querySelection.getSequences().size(); i < numQueries; i++) {
            if(firstDoc) {
                firstDoc = false;
            } else {
                callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
            }
            List<AnnotatedPluginDocument> documentsForThisQuery = hitIdToDocumentList.get(i);
            if (documentsForThisQuery != null) {
                for (AnnotatedPluginDocument hit : documentsForThisQuery) {
                    callback.add(hit, Collections.<String,Object>emptyMap());
                }
            }
        }
    }

    /**
     * Reports the underlying RuntimeException when the fault wraps one, so its message reaches the
     * user; otherwise the fault itself is wrapped. The instanceof check also rules out a null
     * cause.
     */
    private static DatabaseServiceException wrapSoapFault(SOAPFaultException e) {
        Throwable throwable = e.getCause() != null && e.getCause() instanceof RuntimeException ? e.getCause() : e;
        return new DatabaseServiceException(throwable, throwable.getMessage(), false);
    }


    @Override
    public void retrieveDocuments(BlastProgram program, AnnotatedPluginDocument[] queryDocuments, final RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        pingServer();
        // Builds the same payload as buildDocumentsData, but from an array of documents.
        ExportedDocumentsData documentsData = new ExportedDocumentsData();
        try {
            File tmpFile = FileUtilities.createTempFile("tmp", ".geneious", true);
            PluginUtilities.exportDocumentsInGeneiousFormat(tmpFile, true, queryDocuments);
            documentsData.setExportedFile(new DataHandler(new FileDataSource(tmpFile)));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to export input documents to a file", false);
        }

        List<UrnAndRevision> documentDetails = documentsData.getDocumentDetails();
        for (AnnotatedPluginDocument document : queryDocuments) {
                UrnAndRevision urnAndRevision = new UrnAndRevision();
                urnAndRevision.setUrnString(document.getURN().toString());
                urnAndRevision.setRevision(document.getRevisionNumber());
                documentDetails.add(urnAndRevision);
        }

        // URNs are sent as strings in the order given; an empty array submits a job with no URNs.
        List<String> urnStrings = new ArrayList<String>();
        for (URN urn : urns) {
            urnStrings.add(urn.toString());
        }

        int jobId;
        try {
            jobId = serverBlast.submitFullDocumentRetrievalJob(Geneious.getVersion(), getNcbiPluginVersion(), program.programName, documentsData, urnStrings);
            
            ServerJobProgressListener progressListener = new ServerJobProgressListener(callback);

            serverService.addProgressListener("" + jobId, progressListener);
            progressListener.waitForCompletion();
            WritableDatabaseService hiddenService = getStorageService();
            List<AnnotatedPluginDocument> results = serverService.importResults(hiddenService, "" + jobId);
            for (AnnotatedPluginDocument result : results) {
                callback.add(result, Collections.<String,Object>emptyMap());
            }
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionUtilities.toDatabaseServiceException(e);
        } catch (SOAPFaultException e) {
            throw wrapSoapFault(e);
        }
         catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Results are imported into a hidden folder named after this class. When the lookup fails
     * while the database service is shutting down, it waits 500 ms and tries again recursively.
     * Any other failure is rethrown.
     */
    private WritableDatabaseService getStorageService() throws DatabaseServiceException {
        WritableDatabaseService databaseService = com.nordedex.geneious.common.privateapi.a.a();

        try {
            return databaseService.getHiddenFolder(getClass().getName(), false);
        } catch (DatabaseServiceException e) {
            if (databaseService.hasShutdownOrStartedShuttingDown()) {
                ThreadUtilities.sleep(500);
                return getStorageService();
            }
            throw e;
        }
    }

    /**
     * Falls back to the Geneious version when no active plugin is named exactly "NCBI". If several
     * match, the last one in the list wins.
     */
    private static String getNcbiPluginVersion() {
        String ncbiPluginVersion = Geneious.getVersion();
        List<GeneiousPlugin> activeGeneiousPlugins = PluginUtilities.getActiveGeneiousPlugins();
        for (GeneiousPlugin plugin : activeGeneiousPlugins) {
            if (plugin.getName().equals("NCBI")) {
                ncbiPluginVersion = plugin.getVersion();
            }
        }
        return ncbiPluginVersion;
    }

    @Override
    public String getPrefix() {
        // Keeps this service's identifiers apart from those of other BLAST service
        // implementations.
        return "GeneiousServer_";
    }

    @Override
    public void resumeSearch(String searchResumptionIdentifier, RetrieveCallback callback) throws DatabaseServiceException {
        try {
            ResumptionState state = parseResumeIdentifier(searchResumptionIdentifier);
            deliverSearchResults(state.jobId, state.documents, callback);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }
}
