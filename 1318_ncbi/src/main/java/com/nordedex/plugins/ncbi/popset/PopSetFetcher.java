/*
 * A retriever that runs popset fetch requests. Each response is parsed by a GenBankRecordHandler
 * that collects the sequences into a list owned by that task. When each GBSet element closes, the
 * collected sequences become a PopSetDocument. That document takes its name, description and date
 * from a matching summary document supplied at construction, and it is passed to the callback only
 * if shouldAdd accepts it. Progress updates are switched off.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.importer.GenBankRecordHandler;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Fetches popset records and builds a {@link PopSetDocument} for each of them.
 */
public class PopSetFetcher extends AbstractNcbiRetriever {
    /**
     * Summary documents keyed by their name, built once from the constructor input and then only
     * read.
     */
    private final Map<String, PopSetSummaryDocument> summariesByName;
    /**
     * PopSetDocuments go straight to this callback, while the individual sequences go to the local
     * recipient in createTask.
     */
    private final RetrieveCallback callback3;

    PopSetFetcher(AnnotatedPluginDocument popsetDownloadDoc[], RetrieveCallback callback, String estimatedCountQuery, String db) {
        super(callback, estimatedCountQuery, false, db, -1L);
        callback3 = callback;
        summariesByName = indexSummaries(popsetDownloadDoc);
    }

    /**
     * Entries whose getDocumentOrNull returns null are skipped. Any other entry must be a
     * PopSetSummaryDocument or the cast fails. When two summaries share a name, the later one
     * wins.
     */
    private Map<String, PopSetSummaryDocument> indexSummaries(AnnotatedPluginDocument[] popsetSummaryDocs) {
        Map<String, PopSetSummaryDocument> map = new HashMap<String, PopSetSummaryDocument>();
        for(AnnotatedPluginDocument pdoc : popsetSummaryDocs) {
            PopSetSummaryDocument doc = (PopSetSummaryDocument) pdoc.getDocumentOrNull();
            if(doc != null)
                map.put(doc.getName(), doc);
        }
        return map;
    }

    @Override
    protected void updateProgress() {
        // Do nothing
    }

    @Override
    protected ElementTextHandler createTask(final FetchRequest request) {
        // Both the recipient and the handler below use this list. It is cleared after each GBSet,
        // so one response holding several sets yields several documents.
        final List<NucleotideSequenceDocument> results = new ArrayList<NucleotideSequenceDocument>();

        // The recipient stores the parsed sequences here instead of forwarding them to the real
        // callback; annotated documents are unwrapped first.
        RetrieveCallback documentRecipient = new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                results.add((NucleotideSequenceDocument)document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                _add(document.getDocumentOrCrash(), searchResultProperties);
            }
        };

        return new GenBankRecordHandler("GB", documentRecipient, Collections.emptyList()) {
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                // super runs first, so the record that just ended is already in results before the
                // GBSet check.
                super.endElement(uri, localName, qName);
                // A GBSet with no sequences produces no document.
                if("GBSet".equals(localName) && !results.isEmpty()) {
                    PopSetDocument doc = new PopSetDocument(results);
                    populateSummary(doc, results, request);
                    // Clearing the list is safe because the PopSetDocument constructor copied the
                    // sequences into its own list.
                    results.clear();
                    if(shouldAdd(doc)) {
                        callback3.add(doc, null);
                    }
                }
            }
        };
    }

    /**
     * The summary is looked up by the first sequence's accession. If that fails and exactly one
     * summary exists, that one is used. Otherwise the first requested id is looked up. For
     * example, with summaries {"X"} and accession "A", summary "X" is used. With summaries
     * {"X","Y"} and request ids ["Y"], "Y" is used.
     */
    private void populateSummary(PopSetDocument doc, List<NucleotideSequenceDocument> results, FetchRequest request) {
        final GenBankSequenceDocument firstDoc = (GenBankSequenceDocument) results.get(0);
        final String accession = firstDoc.getAccession();

        // Try to find the accession of the first sequence in the summaries.
        // Failing this, use the only summary if there is just one, otherwise the summary for the requested id.
        PopSetSummaryDocument summary = summariesByName.get(accession);
        if(summary == null && summariesByName.size() == 1) {
            summary = summariesByName.values().iterator().next();
        }
        else if (summary == null && !request.getIds().isEmpty()) {
            // The assertion is checked only when assertions are enabled.
            assert request.getIds().size() == 1 : "PopSetFetcher ran with more than 1 ids, how's this possible?";
            summary = summariesByName.get(request.getIds().get(0));
        }

        // With no summary, or a summary without a date, the creation date falls back to the
        // current time.
        Date createdDate = null;
        if(summary !=null) {
            doc.setName(summary.getName());
            doc.setDescription(summary.getDescription());
            createdDate = summary.getCreationDate();
        }
        if(createdDate == null) {
            createdDate = new Date();
        }
        doc.setCreationDate(createdDate);
    }
}
