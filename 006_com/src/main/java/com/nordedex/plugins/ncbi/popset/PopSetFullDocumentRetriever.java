/*
 * Fetches full popset records from Entrez and turns each returned set element into a
 * PopSetDocument. It then enriches that document with the title and creation date from the summary
 * hit that has the same ID. The summaries are indexed by name once, in the constructor, and each
 * parsed item is matched against that index.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.plugins.ncbi.SequenceRange;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jdom.JDOMException;

public class PopSetFullDocumentRetriever extends EntrezFetchRetriever {

    private final Map<String, PopSetSummaryDocument> summaryDocuments;

    PopSetFullDocumentRetriever(AnnotatedPluginDocument[] hits, RetrieveCallback retrieveCallback, String toolName, String email) {
        super(retrieveCallback, toolName, false, "INSDSet", "INSDSet", email, -1L);
        this.summaryDocuments = mapSummaryDocuments(hits);
    }

    /**
     * Keys are the summary names, which PopSetSummaryDocument takes from its Gi value. Hits whose
     * document cannot be loaded are skipped. A later hit with the same name replaces an earlier
     * one.
     */
    private Map<String, PopSetSummaryDocument> mapSummaryDocuments(AnnotatedPluginDocument[] hits) {
        Map<String, PopSetSummaryDocument> map = new HashMap<String, PopSetSummaryDocument>();
        for (AnnotatedPluginDocument hit : hits) {
            PopSetSummaryDocument document = (PopSetSummaryDocument) hit.getDocumentOrNull();
            if (document != null) {
                map.put(document.getName(), document);
            }
        }
        return map;
    }

    @Override
    protected PluginDocument parseDocument(Element item) throws IOException, DatabaseServiceException {
        PopSetDocument document = new PopSetDocument(item);
        String gid = document.getGidOfFirstDocument();
        // The name is set to the first sequence's GID, and this GID is also the key looked up in
        // the summary map.
        document.setName(gid);
        PopSetSummaryDocument summaryDoc = summaryDocuments.get(gid);
        // With no matching summary, the description stays the GID and the creation date stays
        // null.
        if (summaryDoc != null) {
            document.setDescription(summaryDoc.getDescription());
            Date date = summaryDoc.getCreationDate();
            if (date == null) {
                // When the summary has no parsable create date, the current time is used instead,
                // so toXML has a date to write.
                date = new Date();
            }
            document.setCreationDate(date);
        }
        return document;
    }

    @Override
    protected Element requestXml(String database, List<String> gis, RangeProgressListener progress, SequenceRange range) throws IOException, JDOMException, DatabaseServiceException {
        // The response is passed through the inherited processElement before the base class parses
        // it.
        Element result = super.requestXml(database, gis, progress, range);
        processElement(result, null);
        return result;
    }
}
