/*
 * Turns fetched GenBank XML into PopSetDocuments. Summaries are indexed by name at construction.
 * Each fetch task parses records with a GenBankXmlHandler whose callback only collects sequences
 * into a list shared with the handler. When a GBSet element closes, the collected sequences become
 * one popset, which is named and dated from a matching summary and handed to the outer callback.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.parsing.XmlResultHandler;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.parsing.GenBankXmlHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.xml.sax.SAXException;

public class PopSetDocumentBuilder extends EutilsRetriever {
    private final RetrieveCallback callback;
    private final Map<String, PopSetSummaryDocument> summariesByName;

    PopSetDocumentBuilder(AnnotatedPluginDocument[] descriptions, RetrieveCallback callback, String database, String docType) {
        super(callback, database, false, docType, -1);
        this.callback = callback;

        this.summariesByName = indexSummaries(descriptions);
    }

    /**
     * Summaries not loaded in memory are skipped, and a duplicate name keeps the last one; a
     * description that is not a PopSetSummaryDocument throws ClassCastException.
     */
    private Map<String, PopSetSummaryDocument> indexSummaries(AnnotatedPluginDocument[] descriptions) {
        Map<String, PopSetSummaryDocument> result = new HashMap<String, PopSetSummaryDocument>();
        for (AnnotatedPluginDocument description : descriptions) {
            PopSetSummaryDocument document = (PopSetSummaryDocument) description.getDocumentOrNull();
            if (document != null) {
                result.put(document.getName(), document);
            }
        }
        return result;
    }

    @Override
    protected XmlResultHandler createFetchTask(final IdBatch idBatch) {
        // Shared by the collector and the handler of this task, and refilled for each GBSet.
        final List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();

        // Only gathers sequences; annotated documents are unwrapped to their plugin document
        // first.
        RetrieveCallback collector = new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                sequences.add((NucleotideSequenceDocument) document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                _add(document.getDocumentOrCrash(), searchResultProperties);
            }
        };
        return new GenBankXmlHandler("GB", collector, Collections.emptyList()) {

            public void endElement(String uri, String localName, String name) throws SAXException {
                super.endElement(uri, localName, name);
                // An empty set emits nothing. After the popset is built the list is cleared; the
                // popset holds its own copy, so clearing only readies the list for the next set.
                if ("GBSet".equals(localName) && !sequences.isEmpty()) {
                    PopSetDocument popset = new PopSetDocument(sequences);
                    applySummary(popset, sequences);
                    sequences.clear();
                    PopSetDocumentBuilder.this.callback.add(popset, null);
                }
            }
        };
    }

    /**
     * Looks the summary up by the first sequence's popset id and, with no match and exactly one
     * summary, uses that one. For summaries {"123"} and popset id "456", "123" is used; with two
     * summaries and no match, the computed default name and description stay. The creation date
     * falls back to the current time.
     */
    private void applySummary(PopSetDocument popset, List<NucleotideSequenceDocument> sequences) {
        PopSetSummaryDocument summary = summariesByName.get(((GenBankSequenceDocument) sequences.get(0)).getPopSetId());
        if (summary == null && summariesByName.size() == 1) {
            summary = summariesByName.values().iterator().next();
        }
        Date creationDate = null;
        if (summary != null) {
            popset.setName(summary.getName());
            popset.setDescription(summary.getDescription());
            creationDate = summary.getCreationDate();
        }
        if (creationDate == null) {
            creationDate = new Date();
        }
        popset.setCreationDate(creationDate);
    }

    @Override
    protected void fetchUrl(String fetchString, RangeProgressListener reportCallback, XmlResultHandler task) throws IOException, JDOMException, DatabaseServiceException {
        super.fetchUrl(fetchString, reportCallback, task);
    }

    /**
     * Empty, so this retriever reports no progress of its own.
     */
    @Override
    protected void updateProgress() {
    }
}
