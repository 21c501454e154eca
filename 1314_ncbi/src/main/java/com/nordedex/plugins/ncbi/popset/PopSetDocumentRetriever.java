/*
 * Fetches GenBank records through DocumentRetriever using a fetcher whose callback buffers the
 * parsed nucleotide sequences instead of passing them on. Each time a GBSet element closes, the
 * buffered sequences become one PopSetDocument, which takes its name, description and creation
 * date from a matching summary document and is then handed to the outer callback. Summaries are
 * indexed by name once, at construction, and looked up per GBSet by the first sequence's popset
 * id.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.plugins.RetrievalProgress;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import unnamed.GenBankAccessionFetcher;
import unnamed.SequenceRetrievalStrategy;

/**
 * Uses the basic DocumentRetriever with a custom SequenceRetrievalStrategy. Sequences are grouped into a PopSet
 * document when the top level GBSet tag ends.
 */
public class PopSetDocumentRetriever extends DocumentRetriever {

    /**
     * Keyed by summary name, which for PopSetSummaryDocument is its id, so it can be matched
     * against a sequence's popset id.
     */
    private final Map<String, PopSetSummaryDocument> summaryDocuments;
    private final RetrieveCallback callback;

    PopSetDocumentRetriever(AnnotatedPluginDocument[] summaryDocuments, RetrieveCallback callback, String dbName, String whichName) {
        super(callback, dbName, false, whichName, -1);
        this.callback = callback;
        this.summaryDocuments = createSummaryMap(summaryDocuments);
    }

    /**
     * Entries whose document cannot be loaded are skipped; a later summary with the same name
     * replaces an earlier one, and a non-popset document makes the cast throw ClassCastException.
     */
    private Map<String, PopSetSummaryDocument> createSummaryMap(AnnotatedPluginDocument[] summaryDocuments) {
        Map<String, PopSetSummaryDocument> summaries = new HashMap<String, PopSetSummaryDocument>();
        for (AnnotatedPluginDocument summary : summaryDocuments) {
            PopSetSummaryDocument document = (PopSetSummaryDocument) summary.getDocumentOrNull();
            if(document != null) {
                summaries.put(document.getName(), document);
            }
        }
        return summaries;
    }

    @Override
    protected SequenceRetrievalStrategy createSequenceRetrievalStrategy(RetrievalOptions retrievalStrategyType) {
        // Buffer shared by the callback and the fetcher: the callback fills it per record and the
        // GBSet end handler drains it.
        final List<NucleotideSequenceDocument> documents = new ArrayList<NucleotideSequenceDocument>();
        RetrieveCallback splitCallback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                documents.add((NucleotideSequenceDocument)document);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                // Unwraps an annotated document (crashing if it cannot be loaded) so it is
                // buffered the same way as a plain one.
                _add(document.getDocumentOrCrash(), properties);
            }
        };
        return new GenBankAccessionFetcher("GB", splitCallback, Collections.emptyList()) {
            @Override
            public void endElement(String string, String localName, String string1) throws SAXException {
                super.endElement(string, localName, string1);
                if("GBSet".equals(localName)) {
                    // A GBSet with no parsed sequences produces no popset.
                    if(!documents.isEmpty()) {
                        //group saved sequences into the PopSet document
                        PopSetDocument popset = new PopSetDocument(documents);
                        applySummaryMetadata(popset, documents);
                        documents.clear();
                        callback.add(popset, null);
                    }
                }
            }
        };
    }

    /**
     * Looks up the summary by the first sequence's popset id and falls back to the only summary
     * when exactly one exists. Without a match the default name stays, and a missing or
     * unparseable summary date becomes the current time.
     */
    private void applySummaryMetadata(PopSetDocument popset, List<NucleotideSequenceDocument> documents) {
        Date creationDate = null;
        PopSetSummaryDocument summaryDoc = summaryDocuments.get(((GenBankSequenceDocument) documents.get(0)).getPopSetId());
        if (summaryDoc == null && summaryDocuments.size() == 1) {
            summaryDoc = summaryDocuments.values().iterator().next();
        }
        if (summaryDoc != null) {
            popset.setName(summaryDoc.getName());
            popset.setDescription(summaryDoc.getDescription());
            creationDate = summaryDoc.getCreationDate();
        }
        if (creationDate == null) {
            creationDate = new Date();
        }
        popset.setCreationDate(creationDate);
    }

    @Override
    protected void retrieve(String uidString, final RetrievalProgress progress, SequenceRetrievalStrategy sequenceRetrievalStrategy) throws IOException, JDOMException, DatabaseServiceException {
        super.retrieve(uidString, progress, sequenceRetrievalStrategy);
    }

    @Override
    protected void cleanUp() {

    }


}
