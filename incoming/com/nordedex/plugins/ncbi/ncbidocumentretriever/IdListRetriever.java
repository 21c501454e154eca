package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;

/**
 * Fetches NCBI records by id and makes a document of each record element (found at a given path, such as
 * "PubmedArticleSet/PubmedArticle") with {@link #parseDocument(Element)}.
 */
public abstract class IdListRetriever extends XmlDocumentRetriever {
    private final String recordPath;

    /**
     * @param database    the NCBI database
     * @param summaryMode whether summaries rather than full records are fetched
     * @param returnType  the E-utilities rettype, or null for the default
     * @param recordPath  path of the record elements from the root of the fetched XML
     */
    protected IdListRetriever(RetrieveCallback callback, String database, boolean summaryMode, String returnType, String recordPath) {
        super(callback, database, summaryMode, returnType);
        this.recordPath = recordPath;
    }

    /**
     * @return the document made from a record, or null if the record gives no document (or it is reported later
     *         with {@link #reportDocument(PluginDocument)})
     */
    public abstract PluginDocument parseDocument(Element record) throws DatabaseServiceException, IOException;

    /** Adds a document made from a record to the results. */
    protected void reportDocument(PluginDocument document) {
        addRetrievedDocument(document);
    }

    @Override
    protected RetrievalStep createRequest(FetchRequest request) {
        return new RetrievalStep() {
            @Override
            public List<String> getElementPaths() {
                return Collections.singletonList(recordPath);
            }

            @Override
            public void handleElement(Element record) {
                try {
                    PluginDocument document = parseDocument(record);
                    if (document != null) {
                        reportDocument(document);
                    }
                } catch (DatabaseServiceException e) {
                    serviceError = e;
                } catch (IOException e) {
                    ioError = e;
                }
            }
        };
    }

    /** Waits for the fetches to finish. @throws DatabaseServiceException if one failed */
    protected void joinTasks() throws DatabaseServiceException {
        runTasks();
    }

    /** Waits for the fetches to finish, ignoring failures. */
    protected void joinQuietly() {
        runTasksQuietly();
    }
}
