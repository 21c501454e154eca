/*
 * Fetches full popset records and turns each GBSet element into one PopSetDocument. The handler
 * from createElementHandler is a GenBankDocumentBuilder whose private callback only collects
 * parsed sequences. When a GBSet closes, it builds the popset, copies the description and date
 * from the summary indexed by the first sequence's gid, and passes it to the outer callback.
 * Summaries are indexed once in the constructor and only read afterwards.
 */
package com.nordedex.plugins.ncbi.popset;

import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.plugins.ncbi.blast.ncbiblast.fullblastdocumentretrieval.NcbiFilteredSaxHandler;
import com.nordedex.plugins.ncbi.documents.GenBankNucleotideSequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdBatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.xml.sax.SAXException;

import unnamed.GenBankDocumentBuilder;

public class PopSetDocumentRetriever extends DocumentFetcher {

    /**
     * Keyed by summary name, which is matched against the gid of each popset's first sequence.
     */
    private final Map<String, PopSetSummaryDocument> summariesByGid;

    private final RetrieveCallback callback;


    PopSetDocumentRetriever(AnnotatedPluginDocument[] summaries, RetrieveCallback callback, String databaseName , String email) {
        super(callback, databaseName, false, email, -1);
        this.callback = callback;
        this.summariesByGid = indexSummaries(summaries);
    }

    /**
     * Summaries whose document is not loaded are skipped; if two share a name, the later one wins.
     */
    private Map<String, PopSetSummaryDocument> indexSummaries(AnnotatedPluginDocument[] summaries) {
        Map<String, PopSetSummaryDocument> summariesByGid = new HashMap<String, PopSetSummaryDocument>();
        for(AnnotatedPluginDocument annotatedSummary : summaries) {
            PopSetSummaryDocument summary = (PopSetSummaryDocument)annotatedSummary.getDocumentOrNull();
            if(summary != null) {
                summariesByGid.put(summary.getName(), summary);
            }
        }
        return summariesByGid;
    }

    @Override
    protected NcbiFilteredSaxHandler createElementHandler(RetrieveCallback callback2, IdBatch ids ) {
        final List<NucleotideSequenceDocument> sequences = new ArrayList<NucleotideSequenceDocument>();
        return new GenBankDocumentBuilder("GB", new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                // Any document that is not a GenBankNucleotideSequence fails this cast.
                sequences.add((GenBankNucleotideSequence) document);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                throw new UnsupportedOperationException("Should only add PluginDocuments");
            }
        }) {
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);

                if("GBSet".equals(localName)) {
                    // The popset copies the list, so clearing it afterwards is safe; attachSummary
                    // must run before the clear because it reads the first sequence.
                    PopSetDocument popset =  new PopSetDocument(sequences);
                    PopSetDocumentRetriever.this.attachSummary(popset, sequences);
                    sequences.clear();
                    // The popset is reported with null properties.
                    PopSetDocumentRetriever.this.callback.add(popset, null);
                }
            }
        };
    }

    /**
     * Without a matching summary, the description stays equal to the name and the creation date
     * stays null.
     */
    private void attachSummary(PopSetDocument popset, List<NucleotideSequenceDocument> sequences) {
        String name = ((GenBankSequenceDocument) sequences.get(0)).getGid();
        PopSetSummaryDocument summary = summariesByGid.get(name);
        if(summary != null) {
            popset.setDescription(summary.getDescription());
            Date creationDate = summary.getCreationDate();
            // A summary with no date gets the current time, so toXML has a date to write.
            if(creationDate == null) {
                creationDate = new Date();
            }
            popset.setCreationDate(creationDate);
        }
    }

    @Override
    protected void retrieveElements(String fullDocumentsUrlString, RangeProgressListener progress,
                                    final NcbiFilteredSaxHandler handler) throws IOException, JDOMException, DatabaseServiceException {
        super.retrieveElements(fullDocumentsUrlString, progress, handler);
    }

    @Override
    protected void incrementProgressDueToAddedDocument() {
        // no progress step per added document
    }
}
