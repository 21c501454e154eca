package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ListIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.jdom.Element;

public abstract class NCBISummaryService extends NCBIDatabaseService {

    /**
     * Kept for getUniqueID; the same name is also passed to the superclass.
     */
    private final String serviceName;

    public NCBISummaryService(String serviceName) {
        super(serviceName);
        this.serviceName = serviceName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_nucleotide.png");
    }

    public void retrieve(Query queryXml, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        //use an esearchGatherer to get a list of IDs that matches the queried
        IdGatherer gatherer = createQueryRetriever(queryXml);
        List<String> idPaths = new ArrayList<String>();
        // Covers both the DocumentSummarySet and the DocSum layouts of an eSummary result, and the
        // retriever is handed both paths.
        idPaths.add("eSummaryResult/DocumentSummarySet/DocumentSummary");
        idPaths.add("eSummaryResult/DocSum");

        IdListRetriever retriever = createRetriever(callback, idPaths);
        //now run the retrieval task, which will take the ids and get the retriever to get the XML
        //documents corresponding to each of those.
        RetrievalTask task = new RetrievalTask(gatherer, retriever, urnsToExclude);
        task.execute();
    }

    protected IdListRetriever createRetriever(RetrieveCallback callback, List<String> idPaths) {
        return new IdListRetriever(callback, getCode(), true, null, idPaths) {
            public PluginDocument parseDocument(Element element) {
                return toDocument(element);
            }
        };
    }

    protected IdGatherer createQueryRetriever(Query queryXml) {
        return new EsearchIdGatherer(queryXml, getCode());
    }

    protected abstract PluginDocument toDocument(Element element);

    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnsToExclude) throws DatabaseServiceException {
        createBatchRetriever(documents, callback).execute();
    }

    private RetrievalTask createBatchRetriever(AnnotatedPluginDocument[] documents, RetrieveCallback callback) throws DatabaseServiceException {
        List<String> fullIds = new ArrayList<String>();
        List<AnnotatedPluginDocument> missingFullDocuments = new ArrayList<AnnotatedPluginDocument>();
        Set<String> badClasses = new HashSet<String>();
        // getDocumentOrThrow aborts the whole batch with a DatabaseServiceException if any
        // document cannot be loaded. Documents that are not NCBISummaryDocument instances are
        // skipped.
        for (AnnotatedPluginDocument document : documents) {
            PluginDocument summary = document.getDocumentOrThrow(DatabaseServiceException.class);
            if(!(summary instanceof NCBISummaryDocument)) {
                badClasses.add(summary.getClass().getSimpleName());
                continue;
            }
            String fullId = ((NCBISummaryDocument) summary).getFullDocumentId();
            // A null full ID means there is no linked full record, so the document goes to the
            // task in a separate list instead of being requested.
            if(fullId == null) {
                missingFullDocuments.add(document);
            }
            else {
                fullIds.add(fullId);
            }
        }
        EutilsRetriever fullRetriever = createFullRetriever(callback, documents, getCode());
        ListIdGatherer gatherer = new ListIdGatherer(fullIds) {
            @Override
            protected int batchSize() {
                // A batch size of 1 makes each full ID its own fetch request.
                return 1;
            }
        };
        // No URNs are excluded here, and the documents without a full ID travel with the task.
        return new RetrievalTask(gatherer, fullRetriever, new URN[0], missingFullDocuments);
    }

    public static void reportMissingDocuments(List<AnnotatedPluginDocument> missingFullDocuments) throws DatabaseServiceException {
        // An empty list returns without error. Otherwise each entry becomes one HTML line with its
        // name and summary ID, for example "Foo (Summary ID X.1)<br/>", and a single exception is
        // thrown for all of them. The cast requires every entry to hold an NCBISummaryDocument,
        // and createBatchRetriever only collects such documents.
        if(!missingFullDocuments.isEmpty()) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("<html><b>Some full documents could not be downloaded, because the linked document is obsolete or has been removed from NCBI:</b><br/><br/>");
            for (AnnotatedPluginDocument missingFullDocument : missingFullDocuments) {
                NCBISummaryDocument missingSummary = (NCBISummaryDocument) missingFullDocument.getDocumentOrThrow(DatabaseServiceException.class);
                errorBuilder.append(missingFullDocument.getName()).append(" (Summary ID ").append(missingSummary.getSummaryId()).append(")<br/>");
            }
            errorBuilder.append("<br/></html>");
            throw new DatabaseServiceException(errorBuilder.toString(), false);

        }
    }

    protected abstract EutilsRetriever createFullRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] documents, String dbCode);

    /**
     * Returns the index of the first entry in allSummaries that isSameSummary accepts, or -1 when
     * docToCheck cannot be loaded or nothing matches. Entries that fail to load are passed in as
     * null, which is why the first parameter is nullable.
     */
    public int locateSummaryDocument(AnnotatedPluginDocument docToCheck, AnnotatedPluginDocument[] allSummaries) {
        PluginDocument summaryToCheck = docToCheck.getDocumentOrNull();
        if(summaryToCheck == null) {
            return -1;
        }
        for (int i = 0; i < allSummaries.length; i++) {
            PluginDocument summary = allSummaries[i].getDocumentOrNull();
            if(isSameSummary(summary, summaryToCheck)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param toClassify Does this summary match that summary?
     * @param summary The summary to check for matching
     * @return whether the two documents represent the same sequence
     */
    protected abstract boolean isSameSummary(@Nullable PluginDocument toClassify, PluginDocument summary);

    /**
     * Returns "NCBI_" followed by the service name given to the constructor.
     */
    public String getUniqueID() {
        return "NCBI_" + serviceName;
    }
}
