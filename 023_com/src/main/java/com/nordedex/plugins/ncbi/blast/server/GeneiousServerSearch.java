/*
 * Runs BLAST searches and full-document retrievals as jobs on a Geneious Server and feeds the
 * results into a RetrieveCallback. The input documents are exported to a temporary Geneious-format
 * file and sent with their URNs and revisions, and the server returns an integer job id. A
 * CompletionTrackingListener is then registered with the server service under that id. The calling
 * thread checks once a second until progress reaches exactly 1.0 or the user cancels, then imports
 * the results into a hidden folder and hands them to the callback. For searches, the job id and
 * query selection are packed into an XML resume identifier, which resumeSearch parses to collect
 * an earlier job's results without resubmitting.
 */
package com.nordedex.plugins.ncbi.blast.server;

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
import com.nordedex.plugins.ncbi.blast.localblast.DatabaseSearchBase;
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

public class GeneiousServerSearch extends DatabaseSearchBase {

    protected GeneiousServerSearch(GeneiousService service, GeneiousServerBlast blastPort, GeneiousServerService serverService) {
        super(service);
        this.blastPort = blastPort;
        this.serverService = serverService;
    }

    private GeneiousServerService serverService;
    private GeneiousServerBlast blastPort;


    /**
     * Sends the exported documents, the streamed selection XML and the flattened original-URN map
     * along with the BLAST settings. The resume identifier is given to the callback before the
     * blocking wait, so a search interrupted while waiting can later be resumed.
     */
    @Override
    public void searchDatabase(SequenceSelectionWithDocuments selection, Map<String, String> originalDocumentURNs, BlastDatabase database, BlastProgram program, RetrieveCallback callback, int wordSize, int reward, boolean isGapped, boolean isLowComplexityFiltered, boolean getFullSequences) throws DatabaseServiceException {
        ExportedDocumentsData exportedDocuments = exportDocuments(selection.getDocuments());

        DataHandler exportedSequences = serializeSelection(selection);

        List<StringToStringEntry> originalUrns = new ArrayList<StringToStringEntry>();
        // The SOAP stub takes a list of key and value entries rather than a map; for example, a
        // map with one entry "a" to "b" becomes one entry with key "a" and value "b".
        for (Map.Entry<String, String> entry : originalDocumentURNs.entrySet()) {
            StringToStringEntry urnAssociation = new StringToStringEntry();
            urnAssociation.setKey(entry.getKey());
            urnAssociation.setValue(entry.getValue());
            originalUrns.add(urnAssociation);
        }

        try {
            int id = blastPort.submitBlastJob(Geneious.getVersion(), getPluginVersion(), exportedDocuments, exportedSequences, originalUrns, database.databaseName,
                    program.programName, wordSize, reward, isGapped, isLowComplexityFiltered, getFullSequences);
            // The result fields are set before any result document is added.
            callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
            callback.setSearchResumptionIdentifier(buildJobIdentifier(id, selection));

            retrieveSearchResults(id, selection, callback);
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionTranslator.translate(e);
        } catch (SOAPFaultException e) {
            // A SOAP fault's message comes from toDatabaseException, which prefers a runtime
            // cause's message.
            throw toDatabaseException(e);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Converts the sequence selection to an XML element once and wraps it in a read-only
     * DataSource. Each call to getInputStream returns a fresh ElementInputStream over that same
     * element, so the DataHandler can be read more than once. getOutputStream returns null, so
     * nothing can be written to it.
     */
    private DataHandler serializeSelection(SequenceSelectionWithDocuments selection) {
        final Element selectionXML = XMLSerializer.classToXML("sequenceSelection", selection.getSequenceSelection());

        final DataSource ds = new DataSource() {
            public InputStream getInputStream() throws IOException {
                return new ElementInputStream(selectionXML, new XMLOutputter());
            }

            public OutputStream getOutputStream() throws IOException {
                return null;
            }

            public String getContentType() {
                return "application/octet-stream";
            }

            public String getName() {
                return "DataHandler for selection";
            }
        };
        return new DataHandler(ds);
    }

    /**
     * Writes every document to one temporary .geneious file. For each document it then records the
     * URN string and revision number, in list order, so the server can match the exported copies
     * to their sources. Besides this class, the super service's addDatabase also calls it, which
     * is why it is static and package-visible.
     */
    static ExportedDocumentsData exportDocuments(List<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        ExportedDocumentsData exportedDocuments = new ExportedDocumentsData();
        try {
            File temp = FileUtilities.createTempFile("tmp", ".geneious", true);
            PluginUtilities.exportDocumentsInGeneiousFormat(temp, true, documents.toArray(new AnnotatedPluginDocument[documents.size()]));
            exportedDocuments.setExportedFile(new DataHandler(new FileDataSource(temp)));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to export input documents to a file", false);
        }

        // Entries are added to the list that the getter returns; no list is set on the stub.
        List<UrnAndRevision> documentDetails = exportedDocuments.getDocumentDetails();
        for (AnnotatedPluginDocument document : documents) {
            UrnAndRevision revision = new UrnAndRevision();
            revision.setUrnString(document.getURN().toString());
            revision.setRevision(document.getRevisionNumber());
            documentDetails.add(revision);
        }

        return exportedDocuments;
    }

    /**
     * Packs the job id and the serialized query selection into one XML string; for example, job 42
     * gives a "job" element with id="42" wrapping a "queryDocument" element. parseResumeIdentifier
     * reads the same layout.
     */
    private String buildJobIdentifier(int id, SequenceSelectionWithDocuments selection) {
        Element idAndDocuments = new Element("job");
        idAndDocuments.setAttribute("id", id + "");
        idAndDocuments.addContent(XMLSerializer.classToXML("queryDocument", selection));
        return new XMLOutputter().outputString(idAndDocuments);
    }

    /**
     * Rebuilds the job id and selection from a buildJobIdentifier string. A malformed document
     * becomes a DatabaseServiceException. A missing or non-numeric id attribute makes
     * Integer.parseInt throw NumberFormatException, which is not caught here.
     */
    private ResumeState parseResumeIdentifier(String identifier) throws DatabaseServiceException {
        Element root;
        try {
            root = new FastSaxBuilder().build(new StringReader(identifier)).getRootElement();
        } catch (JDOMException e) {
            throw new DatabaseServiceException(e, "Search could not be resumed because identifier was not well formed", false);
        } catch (IOException e) {
            // Reading from a StringReader should not raise IOException, so it is treated as an
            // illegal state rather than a service error.
            throw new IllegalStateException("Failed to read from StringReader");
        }
        int id = Integer.parseInt(root.getAttributeValue("id"));
        try {
            List children = root.getChildren("queryDocument");
            if(children.isEmpty()) {
                throw new DatabaseServiceException("Unable to resume search.  Not enough detail was saved to resume from.", false);
            }
            // The assertion is checked only with assertions enabled; otherwise only the first
            // queryDocument child is used.
            assert children.size() == 1;
            SequenceSelectionWithDocuments document = XMLSerializer.classFromXML((Element)children.get(0), SequenceSelectionWithDocuments.class);
            return new ResumeState(id, document);
        } catch (XMLSerializationException e) {
            throw new DatabaseServiceException(e, "Could not resume search: " + e.getMessage(), false);
        }
    }

    /**
     * Pairs a job id with the selection needed to group its results by query.
     */
    private static class ResumeState {
        private ResumeState(int jobId, SequenceSelectionWithDocuments selectionWithDocuments) {
            this.jobId = jobId;
            this.documents = selectionWithDocuments;
        }
        int jobId;
        SequenceSelectionWithDocuments documents;
    }

    /**
     * Waits for the job, imports its results, groups them by the query-index field, and adds them
     * to the callback in query order 0 to n-1. For example, with 2 queries and results indexed 1,
     * 0, 1, the index-0 document comes first, then both index-1 documents. Results with a null
     * index or one outside the range are never added.
     */
    private void retrieveSearchResults(int id, SequenceSelectionWithDocuments selection, RetrieveCallback callback) throws DocumentOperationException, DatabaseServiceException {
        CompletionTrackingListener progress = new CompletionTrackingListener(callback);
        // The server service keys progress by the job id as a string.
        serverService.addProgressListener(id + "", progress);

        // Poll until either the user cancels or the operation is complete
        while (!progress.isCanceled() && !progress.done) {
            // Cancelling only ends the wait; the import below still runs.
            ThreadUtilities.sleep(1000);
        }

        // Results are imported into the hidden folder obtained with this class's name.
        WritableDatabaseService temp = com.nordedex.geneious.common.privateapi.a.a().getHiddenFolder(getClass().getName(), false);
        List<AnnotatedPluginDocument> documents = serverService.importResults(temp, id + "");

        Map<Integer, List<AnnotatedPluginDocument>> documentsByQueryIndex = new HashMap<Integer, List<AnnotatedPluginDocument>>();
        for (AnnotatedPluginDocument document : documents) {
            // The field is cast to Integer, so a value of any other type throws
            // ClassCastException.
            Integer index = (Integer)document.getFieldValue(HeadlessGeneiousBlastService.QUERY_INDEX_FIELD);
            List<AnnotatedPluginDocument> docsForIndex = documentsByQueryIndex.get(index);
            if(docsForIndex == null) {
                docsForIndex = new ArrayList<AnnotatedPluginDocument>();
                documentsByQueryIndex.put(index, docsForIndex);
            }
            docsForIndex.add(document);
        }

        boolean isFirst = true;
        int i = 0;
        // Runs once per query sequence, including queries with no results. Before every query but
        // the first, the fields are set on the callback again.
        for (int length = selection.getSequences().size(); i < length; i++) {
            if(isFirst) {
                isFirst = false;
            }
            else {
                callback.setPropertyFields(getSearchResultFields(), getDefaultSortingField());
            }

            List<AnnotatedPluginDocument> forIndex = documentsByQueryIndex.get(i);
            if(forIndex != null) {
                for (AnnotatedPluginDocument document : forIndex) {
                    callback.add(document, Collections.<String, Object>emptyMap());
                }
            }
        }
    }

    /**
     * Uses a RuntimeException cause for the message and cause when there is one, and otherwise the
     * fault itself; for example, a fault wrapping IllegalArgumentException("bad") yields the
     * message "bad".
     */
    private static DatabaseServiceException toDatabaseException(SOAPFaultException e) {
        Throwable causeForMessage;
        if(e.getCause() != null && e.getCause() instanceof RuntimeException) {
            causeForMessage = e.getCause();
        }
        else {
            causeForMessage = e;
        }
        return new DatabaseServiceException(causeForMessage, causeForMessage.getMessage(), false);
    }

    /**
     * Repeats exportDocuments' steps for an array. It sends the requested URNs as strings, waits
     * for the job the same way as a search, and adds every imported document in import order
     * without grouping. No resume identifier is set for these jobs.
     */
    @Override
    public void retrieveDocuments(BlastProgram blastProgram, AnnotatedPluginDocument[] sequences, RetrieveCallback resultCallback, URN[] urnsToRetrieve) throws DatabaseServiceException {
        ExportedDocumentsData exportedDocuments = new ExportedDocumentsData();
        try {
            File temp = FileUtilities.createTempFile("tmp", ".geneious", true);
            PluginUtilities.exportDocumentsInGeneiousFormat(temp, true, sequences);
            exportedDocuments.setExportedFile(new DataHandler(new FileDataSource(temp)));
        } catch (IOException e) {
            throw new DatabaseServiceException(e, "Failed to export input documents to a file", false);
        }

        List<UrnAndRevision> documentDetails = exportedDocuments.getDocumentDetails();
        for (AnnotatedPluginDocument document : sequences) {
            UrnAndRevision revision = new UrnAndRevision();
            revision.setUrnString(document.getURN().toString());
            revision.setRevision(document.getRevisionNumber());
            documentDetails.add(revision);
        }

        List<String> urls = new ArrayList<String>();
        for (URN urn : urnsToRetrieve) {
            urls.add(urn.toString());
        }

        try {
            int id = blastPort.submitFullDocumentRetrievalJob(Geneious.getVersion(), getPluginVersion(),
                    blastProgram.programName, exportedDocuments, urls);

            CompletionTrackingListener progress = new CompletionTrackingListener(resultCallback);
            serverService.addProgressListener("" + id, progress);

            while (!progress.isCanceled() && !progress.done) {
                ThreadUtilities.sleep(1000);
            }

            WritableDatabaseService temp = com.nordedex.geneious.common.privateapi.a.a().getHiddenFolder(getClass().getName(), false);
            List<AnnotatedPluginDocument> documents = serverService.importResults(temp, "" + id);
            for (AnnotatedPluginDocument document : documents) {
                resultCallback.add(document, Collections.<String, Object>emptyMap());
            }
        } catch (RemoteDatabaseServiceException e) {
            throw RemoteExceptionTranslator.translate(e);
        } catch (SOAPFaultException e) {
            throw toDatabaseException(e);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Returns the version of the active plugin named "NCBI", falling back to the Geneious version.
     * If several plugins share that name, the last one in the list wins.
     */
    private static String getPluginVersion() {
        String currentNCBIVersion = Geneious.getVersion(); // fall back on Geneious version
        for (GeneiousPlugin plugin : PluginUtilities.getActiveGeneiousPlugins()) {
            if (plugin.getName().equals("NCBI")) {
                currentNCBIVersion = plugin.getVersion();
            }
        }
        return currentNCBIVersion;
    }

    /**
     * The super service strips this same prefix in removeDatabase to recover the server's database
     * name.
     */
    @Override
    public String getDatabasePrefix() {
        return "GeneiousServer_";
    }

    /**
     * Resumes by reading the saved job id and selection and collecting that job's results through
     * the usual path; nothing is submitted again.
     */
    @Override
    public void resumeSearch(String resumeIdentifier, RetrieveCallback resultCallback) throws DatabaseServiceException {
        try {
            ResumeState state = parseResumeIdentifier(resumeIdentifier);
            retrieveSearchResults(state.jobId, state.documents, resultCallback);
        } catch (DocumentOperationException e) {
            throw new DatabaseServiceException(e, e.getMessage(), false);
        }
    }

    /**
     * Forwards progress, messages and cancellation to the wrapped callback, and sets done when
     * progress is reported as complete; the polling loops read done to stop waiting.
     */
    private static class CompletionTrackingListener extends ProgressListener {
        private ProgressListener delegate;
        private boolean done = false;

        private CompletionTrackingListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double proportionProgress) {
            delegate.setProgress(proportionProgress);
            // Only an exact 1.0 counts as finished; a value such as 0.999 leaves the wait running.
            if(proportionProgress == 1.0) {
                done = true;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }
}
