/*
 * Turns fetched GenBank XML into popset documents. The parser from createParser collects each
 * sequence parsed inside a GBSet element. When that element closes, it wraps those sequences in
 * one PopSetDocument and hands it to the caller's callback if shouldAdd accepts it. Name,
 * description and creation date come from the PopSetSummaryDocument inputs, which are indexed by
 * name when the fetcher is built. A summary is matched first by the set's first accession, then by
 * being the only summary, then by the request's first id.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.DispatchingStreamParsingCallback;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.documents.elements.GenBankSequenceBuilder;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlDocumentRetriever;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

public class PopSetFetcher extends XmlDocumentRetriever {

    /**
     * Keyed by summary name; filled once in the constructor and only read afterwards.
     */
    private final Map<String, PopSetSummaryDocument> summaries;
    private final RetrieveCallback retrieveCallback;

    PopSetFetcher(AnnotatedPluginDocument[] documents, RetrieveCallback retrieveCallback, final String database, String format) {
        super(retrieveCallback, database, false, format, -1L);
        this.retrieveCallback = retrieveCallback;
        this.summaries = indexSummaries(documents);
    }

    /** Summaries indexed by their name */
    private Map<String, PopSetSummaryDocument> indexSummaries(AnnotatedPluginDocument[] documents) {
        Map<String, PopSetSummaryDocument> summaries = new HashMap<String, PopSetSummaryDocument>();
        for(AnnotatedPluginDocument apd : documents) {
            // Each input's document must be a PopSetSummaryDocument or the cast throws; null
            // documents are skipped, and a later summary with an already-seen name replaces the
            // earlier one.
            PopSetSummaryDocument summary = (PopSetSummaryDocument) apd.getDocumentOrNull();
            if(summary != null) {
                summaries.put(summary.getName(), summary);
            }
        }
        return summaries;
    }

    @Override
    protected void onComplete() {

    }

    @Override
    protected DispatchingStreamParsingCallback createParser(final FetchRequest fetchRequest) {
        //We need a retrieve callback to parse the individual GenBankSequenceDocuments from the XML

        final List<NucleotideSequenceDocument> results = new ArrayList<NucleotideSequenceDocument>();

        // Local callback that captures parsed sequences into results instead of passing them to
        // the caller, so they can be grouped per GBSet.
        RetrieveCallback retrieveCallback = new RetrieveCallback() {

            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                results.add((NucleotideSequenceDocument)document);
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                // Unwraps the annotated document and routes it through the PluginDocument
                // overload, so both paths end in results.
                _add(document.getDocumentOrCrash(), searchResultProperties);
            }


        };
        return new GenBankSequenceBuilder("GB", retrieveCallback, Collections.<String>emptyList()) {

            @Override
            public void endElement(final String uri, final String localName, final String qName) throws SAXException {
                super.endElement(uri, localName, qName);

                // The end of a GBSet marks one complete popset; a set that produced no sequences
                // yields no document.
                if("GBSet".equals(localName)) {
                    if(!results.isEmpty()) {
                        final PopSetDocument document = new PopSetDocument(results);
                        assignPopSetDetails(document, results, fetchRequest);
                        // Cleared after the document is built, so the next GBSet starts from an
                        // empty list.
                        results.clear();

                        if(PopSetFetcher.this.shouldAdd(document)){
                            PopSetFetcher.this.retrieveCallback.add(document, null);
                        }
                    }

                }
            }
        };
    }

    private void assignPopSetDetails(PopSetDocument document, List<NucleotideSequenceDocument> sequences, FetchRequest fetchRequest) {
        // sequences is non-empty here because the caller checks; the first sequence must be a
        // GenBankSequenceDocument, and its accession or gid is tried as a summary name.
        PopSetSummaryDocument summary = summaries.get(((GenBankSequenceDocument)sequences.get(0)).getAccessionOrGid());
        // Fallback order: with summaries {A} and no accession match, A is used; with {A, B} and
        // request ids [B], B is used; otherwise no summary applies.
        if(summary == null && summaries.size() == 1) {
            summary = summaries.values().iterator().next();
        }
        else if(summary == null && !fetchRequest.getIds().isEmpty()) {
            assert(fetchRequest.getIds().size() == 1) : "PopSetFetcher ran with more than 1 ids, how's this possible?";
            summary = summaries.get(fetchRequest.getIds().get(0));
        }
        Date createdDate = null;
        if(summary != null) {
            //todo: should we check "Wildcard" equality of summary descriptor with document.name?
            document.setName(summary.getName());
            document.setDescription(summary.getDescription());
            createdDate = summary.getCreationDate();
        }
        // With no matching summary, or one without a creation date, the current time is used.
        if(createdDate == null) {
            createdDate = new Date();
        }
        document.setCreationDate(createdDate);
    }
}
