/*
 * Fetches GenBank XML records for population sets and groups the parsed sequences into one
 * PopSetDocument per GBSet element. The constructor indexes the summary documents it is given.
 * Each handler made by createXmlHandler has two parts that share one list: an inner callback that
 * collects every parsed nucleotide sequence, and an endElement override that turns the list into a
 * PopSetDocument when a GBSet closes. That document gets its name, description and date from a
 * matching summary and is passed to the retriever's own callback.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.plugins.ProgressTracker;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import unnamed.GenBankXmlHandler;
import unnamed.XmlElementHandler;

public class PopSetDocumentRetriever extends EutilsRetriever {
    /**
     * Keyed by summary name, while attachSummaryInfo looks up by the first sequence's pop set id,
     * so a summary only matches when its name equals that id.
     */
    private final Map<String, PopSetSummaryDocument> summaries;
    private final RetrieveCallback callback;

    PopSetDocumentRetriever(AnnotatedPluginDocument[] documents, RetrieveCallback callback, String dbName, String returntype) {
        super(callback, dbName, false, returntype, -1);
        // Kept separately because finished sets are reported here, not through the per-sequence
        // callback built in createXmlHandler.
        this.callback = callback;
        summaries = indexSummaries(documents);
    }

    /**
     * Documents whose content is not loaded are skipped, and a later summary with the same name
     * replaces an earlier one; a non-summary document fails the cast with ClassCastException.
     */
    private Map<String, PopSetSummaryDocument> indexSummaries(AnnotatedPluginDocument[] documents) {
        Map<String, PopSetSummaryDocument> summaryList = new HashMap<String, PopSetSummaryDocument>();

        for (AnnotatedPluginDocument document : documents) {
            PopSetSummaryDocument summary = (PopSetSummaryDocument) document.getDocumentOrNull();
            if (summary != null) {
                summaryList.put(summary.getName(), summary);
            }
        }
        return summaryList;
    }

    @Override
    protected XmlElementHandler createXmlHandler(RetrieveCallback callback, FetchBatch batch) {
        // Filled by the inner callback and drained by endElement, so sequences between two GBSet
        // closings end up in the same set.
        final List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>();
        RetrieveCallback retrieveCallback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                // Only annotated documents are expected here; a plain PluginDocument fails at once
                // rather than being dropped.
                throw new UnsupportedOperationException("Should only add AnnotatedPluginDocuments");
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                // A document that is not a NucleotideSequenceDocument fails this cast.
                documents.add((NucleotideSequenceDocument)document.getDocumentOrCrash());
            }
        };
        return new GenBankXmlHandler("GB", retrieveCallback) {
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // The base handler runs first, so the set is built only after it has processed
                // this closing tag.
                super.endElement(uri, localName, qName);
                if ("GBSet".equals(localName)) {
                    // A GBSet that yielded no sequences produces no PopSetDocument.
                    if (!documents.isEmpty()) {
                        PopSetDocument popset = new PopSetDocument(documents);
                        attachSummaryInfo(popset, documents);
                        // Clearing here gives the next GBSet an empty list to fill.
                        documents.clear();
                        PopSetDocumentRetriever.this.callback.add(popset, null);
                    }
                }
            }
        };
    }

    private void attachSummaryInfo(PopSetDocument popset, List<NucleotideSequenceDocument> documents) {
        // Example: with one summary named "123" and a first sequence whose pop set id is "456",
        // the lookup misses and the single summary is used; with two or more summaries a miss
        // leaves the set unnamed.
        PopSetSummaryDocument summary = summaries.get(((GenBankSequenceDocument) documents.get(0)).getPopSetId());
        if (summary == null && summaries.size() == 1) {
            // no summary matches by id, so use the only one available
            summary = summaries.values().iterator().next();
        }
        Date date = null;
        if (summary != null) {
            popset.setName(summary.getName());
            popset.setDescription(summary.getDescription());
            date = summary.getCreationDate();
        }
        // With no summary, or a summary without a creation date, the current time is used, so
        // every popset gets a date.
        if (date == null) {
            date = new Date();
        }
        popset.setCreationDate(date);

    }


    @Override
    protected void fetchInto(String urlPrefix, ProgressTracker progress, XmlElementHandler xmlHandler) throws IOException, JDOMException, DatabaseServiceException {
        super.fetchInto(urlPrefix, progress, xmlHandler);
    }

    @Override
    protected void onRetrieveComplete() {

    }
}
