package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Fetches E-utilities summaries (or records) and makes a document of each record element with
 * {@link #createDocument(Element)}. Record elements are given by paths such as "eSummaryResult/DocSum"; they are
 * recognised by the last name of the path.
 */
public abstract class ESummaryRetriever extends AbstractNcbiRetriever {
    private final List<String> recordNames = new ArrayList<String>();

    public ESummaryRetriever(RetrieveCallback callback, String database, boolean useHistory, String queryKey, String recordPath) {
        this(callback, database, useHistory, queryKey, Collections.singletonList(recordPath));
    }

    public ESummaryRetriever(RetrieveCallback callback, String database, boolean useHistory, String queryKey, List<String> recordPaths) {
        super(callback, database, useHistory, queryKey);
        for (String path : recordPaths) {
            recordNames.add(path.substring(path.lastIndexOf('/') + 1));
        }
    }

    /** @return the document made from a record element, or null to skip the record */
    public abstract PluginDocument createDocument(Element record);

    @Override
    protected ElementTextHandler createTask(FetchRequest request) {
        return new ElementTextHandler(recordNames, getCallback()) {
            @Override
            public void handleRootElement(Element record) {
                PluginDocument document = createDocument(record);
                if (document != null) {
                    addDocument2(document);
                }
            }
        };
    }

    /** @return the number of ids fetched per request */
    protected int getBatchSize() {
        return IdSource.DEFAULT_STEP;
    }

    /** @return a new worker that downloads requests and passes the XML to the record handler */
    protected AbstractNcbiRetriever.RetrievingFetcher createResultHandler() {
        return newFetcher();
    }

    /** @return the worker used for each request */
    protected FetchWorker getResultHandler() {
        return createResultHandler();
    }

    @Override
    protected FetchWorker createFetcher() {
        return getResultHandler();
    }
}
