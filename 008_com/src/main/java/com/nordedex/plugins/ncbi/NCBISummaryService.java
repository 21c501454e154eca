/*
 * Provides a shared base for NCBI database services whose search results arrive as summary
 * records, with full records fetched in a second step. A query search wraps the query for the
 * named database and hands each eSummaryResult/DocSum element to the subclass's
 * documentFromSummary, together with any sequence size limit, while DocumentRetriever2 drives the
 * download. Retrieving full documents collects the id and maximum download length from each
 * selected summary document, then runs the subclass's fetcher over those ids. Subclasses also
 * decide when two documents count as the same, and locateSummaryDocument relies on that to find a
 * summary in a list.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DatabaseQuery;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdRangeRetriever;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jdom.Element;

public abstract class NCBISummaryService extends NCBIDatabaseService {

    /**
     * Kept here as well as passed to the superclass, so the query, the retrievers and the unique
     * id all use the same database name.
     */
    private final String databaseName;

    public NCBISummaryService(String databaseName) {
        super(databaseName);
        this.databaseName = databaseName;
        // Sets the inherited sequenceSizeOptionEnabled flag to false for every summary service,
        // after the superclass constructor has run.
        this.sequenceSizeOptionEnabled = false;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_nucleotide.png");
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToRecord) throws DatabaseServiceException {
        final int sizeLimit;
        // The limitSequenceSize option may be absent, empty or a number. Absent and empty both
        // give -1. Any other text must parse as an int, or Integer.parseInt throws
        // NumberFormatException; for example, an option value of 5000 gives sizeLimit 5000.
        Object sequenceSizeLimit = query.getExtendedOptionValue("limitSequenceSize");
        if(sequenceSizeLimit != null && !sequenceSizeLimit.equals("")) {
            sizeLimit = Integer.parseInt(sequenceSizeLimit.toString());
        }

        else {
            sizeLimit = -1;
        }
        DatabaseQuery ncbiQuery = new DatabaseQuery(query, databaseName);
        // Each element matched by the eSummaryResult/DocSum path is turned into a document by the
        // subclass, which receives the same sizeLimit for every element of this search.
        ElementDocumentRetriever retriever = new ElementDocumentRetriever(callback, databaseName, true, null, "eSummaryResult/DocSum") {

            @Override
            public PluginDocument parseElement(Element element) {
                return NCBISummaryService.this.documentFromSummary(element, sizeLimit);
            }
        };
        DocumentRetriever2 retrievalTaskHandler = new DocumentRetriever2(ncbiQuery, retriever, urnsToRecord);

        retrievalTaskHandler.retrieve();
    }

    protected abstract PluginDocument documentFromSummary(Element element, int sizeLimit);

    @Override
    public void retrieve(AnnotatedPluginDocument[] annotatedDocuments,
                         RetrieveCallback callback, URN[] urnsToRecord)
            throws DatabaseServiceException {
        DocumentRetriever2 retrieverTaskHandler = createRetriever(annotatedDocuments, callback);
        retrieverTaskHandler.retrieve();
    }

    /**
     * Builds parallel lists in which ids.get(i) and maxLengths.get(i) come from the same summary
     * document. Documents of other classes are skipped, and only their simple class names are kept
     * for the error message. With no summary document at all it throws IllegalStateException
     * rather than starting an empty download.
     */
    private DocumentRetriever2 createRetriever(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback) {
        List<Object> ids = new ArrayList<Object>();
        List<Integer> maxLengths = new ArrayList<Integer>();
        Set<String> wrongClassNames = new HashSet<String>();//Classes that we didn't understand
        for (AnnotatedPluginDocument annotatedDocument : annotatedDocuments) {
            PluginDocument document = annotatedDocument.getDocumentOrNull();
            if (!(document instanceof NCBISummaryDocument)) {
                wrongClassNames.add(document.getClass().getSimpleName());
            } else {
                NCBISummaryDocument summary = (NCBISummaryDocument) document;
                ids.add(summary.getIdForRetrievingFullDocument());
                maxLengths.add(summary.getMaxSequenceLengthToDownload());
            }
        }
        if (ids.size() == 0) {
            throw new IllegalStateException("No NCBISummaryDocuments selected, just " + StringUtilities.humanJoin(wrongClassNames));
        }
        DocumentFetcher fetcher = createFullDocumentRetriever(callback, annotatedDocuments, databaseName);
        IdRangeRetriever idRetriever = IdRangeRetriever.fromIds(ids, maxLengths);
        // The full-document download is given an empty URN array, so urnsToRecord from the caller
        // is not passed on along this path.
        return new DocumentRetriever2(idRetriever, fetcher, new URN[0]);
    }

    protected abstract DocumentFetcher createFullDocumentRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] annotatedDocuments, String name);

    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument[] referenceList) {
        PluginDocument doc = document.getDocumentOrNull();
        if (doc == null) {
            return -1;
        }
        for (int i = 0; i < referenceList.length; i++) {
            if (isSameDocument(referenceList[i].getDocumentOrNull(), doc)) {
                return i;
            }
        }
        return -1;
    }

    protected abstract boolean isSameDocument(PluginDocument document1, PluginDocument document2);

    @Override
    public String getUniqueID() {
        // Produces ids of the form NCBI_ followed by the database name, so services built for
        // different databases get distinct ids.
        return "NCBI_" + databaseName;
    }
}
