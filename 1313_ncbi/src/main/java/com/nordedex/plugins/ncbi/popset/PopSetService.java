/*
 * Searches, summarises and fetches popsets. retrieve runs a RetrievalTask that pairs an esearch id
 * gatherer with a PopSetSummaryRetriever, so results arrive as summaries. Full documents are built
 * later by a PopSetDocumentBuilder created from those summaries. isSameSummary then links a full
 * document back to its summary by name.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.plugins.ncbi.NCBISummaryService;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EsearchIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchResultParser;

import org.jdom.Element;

public class PopSetService extends NCBISummaryService {
    private final String format;
    private final String databaseName;

    public PopSetService(String databaseName, String format) {
        super(databaseName);
        this.databaseName = databaseName;
        this.format = format;
    }

    /**
     * Searches NCBI for documents matching the <tt>query</tt>
     *
     * @param query            the query being searched for
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if there was a problem retrieving data
     */
    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        IdGatherer gatherer = createRetriever(query);
        // Summaries go straight to the caller's callback.
        PopSetSummaryRetriever summaryRetriever = new PopSetSummaryRetriever(databaseName, format, callback);

        new RetrievalTask(gatherer, summaryRetriever, urnsToNotRetrieve).execute();
    }

    @Override
    protected PluginDocument toDocument(Element xml) {
        return new PopSetSummaryDocument(xml);
    }

    @Override
    protected EutilsRetriever createFullRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] descriptions, String database) {
        return new PopSetDocumentBuilder(descriptions, callback, database, format);
    }

    @Override
    protected boolean isSameSummary(PluginDocument descriptor, PluginDocument document) {
        // Matches only a full PopSetDocument against a non-null descriptor; the builder names
        // popsets from their summary, whose name is the summary id, so equal names link the two.
        if (document instanceof PopSetDocument && descriptor != null) {
            return descriptor.getName().equals(document.getName());
        }
        return false;
    }

    /**
     * Gathers ids one per batch, and its summary parser passes the hit count to this gatherer's
     * callback.
     */
    protected IdGatherer createRetriever(Query query) {
        return new EsearchIdGatherer(query, databaseName) {
            @Override
            protected int batchSize() {
                return 1;
            }

            @Override
            protected SearchResultParser createSummary() {
                return new PopSetProgressAdapter(this, callback);
            }
        };
    }
}
