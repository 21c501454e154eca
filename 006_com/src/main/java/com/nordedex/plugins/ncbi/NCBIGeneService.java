/*
 * Retrieves Entrez Gene records and adds sequence data from each gene's genome. Search results
 * become gene summary documents, or discontinued summaries when the record's Status is "2". For
 * full retrieval, createCallback builds a fetcher that parses Entrezgene records into nucleotide
 * gene documents, finds the matching summary among the documents passed in, and calls
 * fillFromGenome to fetch that gene's from–to range of the summary's versioned genome accession
 * from the genome database. Progress from the gene fetcher and from each nested genome fetch is
 * routed into one GeneProgressCallback, which keeps the latest byte count per fetcher and reports
 * their sum to the caller's callback.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeFetcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

class NCBIGeneService extends NCBISummaryService{

    public NCBIGeneService(String databaseName) {
        super(databaseName);
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    protected PluginDocument createDocument(Element nodeWrapper, int sizeLimit) {
        // A Status text of "2" selects the discontinued summary; any other value, including a
        // missing one, gives a normal gene summary.
        String status = DiscontinuedGeneSummaryDocument.getChildText(nodeWrapper, "Status");
        if ("2".equals(status)) {
            return new DiscontinuedGeneSummaryDocument(nodeWrapper);
        } else {
            return new GeneSummaryDocument(nodeWrapper, sizeLimit);
        }
    }

    @Override
    protected EntrezFetchRetriever createCallback(RetrieveCallback callback, AnnotatedPluginDocument[] dontFetch, String databaseName) {
        // Filled only after the fetcher is built at the end of this method, because the status
        // adapter below must exist before the fetcher; the adapter reads it when a status arrives.
        final AtomicReference<DocumentFetcher> fetcherRef = new AtomicReference<DocumentFetcher>();

        // One progress sink shared by the gene fetcher and every nested genome fetch started from
        // parseDocument.
        final GeneProgressCallback progress = new GeneProgressCallback(callback);

        // Adapter handed to the gene fetcher: adds, cancellation checks and property fields go
        // straight to progress, while status goes through reportStatus keyed by this fetcher.
        RetrieveCallback callback2 = new RetrieveCallback() {
            protected boolean _isCanceled() {
                return progress.isCanceled();
            }

            protected void _add(final PluginDocument document, Map<String, Object> properties) {
                progress.add(document, properties);
            }

            protected void _add(final AnnotatedPluginDocument document, Map<String, Object> properties) {
                progress.add(document, properties);
            }

            @Override
            public void setPropertyFields(List<DocumentField> propertyFields, DocumentField subQueryField) {
                progress.setPropertyFields(propertyFields, subQueryField);
            }

            protected void _setStatus(String documentName, long totalFragmentCount, boolean complete, long currentFragment, long bytesFetched, long totalBytesToFetch)
            {
                // The fragment total is stored on progress because reportStatus ignores the count
                // it is given and sends the stored total instead.
                progress.setTotal(totalFragmentCount);
                progress.reportStatus(fetcherRef.get(), documentName, -1, complete, -1, bytesFetched, -1);
            }

            @Override
            public void issueWarning(String message, String title) {
                super.issueWarning(message, title);
            }
        };

        // Already-fetched summaries indexed by gene ID, so each parsed gene record can find the
        // summary holding its genome accession and display name.
        final Map<String, GeneSummaryDocument> summaryDocuments = new HashMap<String, GeneSummaryDocument>();
        for(AnnotatedPluginDocument dontDocument : dontFetch) {
            PluginDocument document = dontDocument.getDocumentOrNull();
            if(document instanceof GeneSummaryDocument) {
                GeneSummaryDocument summaryDocument = (GeneSummaryDocument)document;
                summaryDocuments.put(summaryDocument.getId(), summaryDocument);
            }
        }
        final GeneProgressCallback progressCopy = progress;
        EntrezFetchRetriever retriever = new EntrezFetchRetriever(callback2, databaseName,  false, "Entrezgene-Set", "Entrezgene", null){
            @Override
            public PluginDocument parseDocument(Element element) {
                NucleotideGeneDocument document = new NucleotideGeneDocument(element, -1, true);
                try {
                    // Looked up by the ID parsed from the record; the summary supplies the genome
                    // accession and the name.
                    GeneSummaryDocument summary  = summaryDocuments.get(document.getId());
                    String genomeAccession = summary.getVersionedGenomeAccession();

                    // Loads the gene's genome range into the document; it returns without fetching
                    // when the accession or either coordinate is missing.
                    fillFromGenome(document, progressCopy, genomeAccession);

                    String name = summary.getName();
                    if(name != null) {
                        // The summary's name replaces the parsed name only when it is not null.
                        document.setName(name);
                    }
                } catch (DatabaseServiceException e) {
                    // A failed genome fetch only logs a warning, and the gene document is still
                    // returned without the genome data.
                    Logs.warning("Error fetching full sequence for "+document.getName());
                }
                return document;
            }
        };
        // Set after construction so the status adapter above reports under this fetcher's key.
        fetcherRef.set(retriever);
        return retriever;
    }

    /**
     * Merges progress from several fetchers into one status stream for the delegate, while passing
     * adds, cancellation checks, property fields and warnings through unchanged.
     */
    static class GeneProgressCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        /**
         * Latest byte count reported by each fetcher, updated while holding the map's own lock.
         */
        private final Map<DocumentFetcher, Long> progressByFragment = new HashMap<DocumentFetcher, Long>();
        /**
         * Fragment total sent to the delegate; -1 until setTotal is called.
         */
        private long total = -1;

        GeneProgressCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> properties) {
            delegate.add(document, properties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
            delegate.add(document, properties);
        }

        @Override
        public void setPropertyFields(List<DocumentField> propertyFields, DocumentField subQueryField) {
            delegate.setPropertyFields(propertyFields, subQueryField);
        }

        protected void _setStatus(String documentName, long totalFragmentCount, boolean complete, long currentFragment, long bytesFetched, long totalBytesToFetch)
        {
            // Status must go through reportStatus so it can be tied to a fetcher; the inherited
            // setStatus path is rejected outright.
            throw new UnsupportedOperationException("nothing should call RetrieveStatus.setStatus() on a GeneCallback.  Use the overloaded setStatus method instead.");
        }

        boolean reportStatus(DocumentFetcher fetcher, String documentName, long totalFragmentCount, boolean complete, long currentFragment, long bytesFetched, long totalBytesToFetch)
        {
            long sum = 0;
            Collection<Long> bytesAfterEachFragment;
            synchronized(progressByFragment) {
                // Replaces rather than adds, since each report carries that fetcher's running
                // total; for example, reports of 100 then 250 from the gene fetcher plus 400 from
                // one genome fetch sum to 650.
                progressByFragment.put(fetcher, bytesFetched);
                bytesAfterEachFragment = progressByFragment.values();
            }
            for(long count : bytesAfterEachFragment) {
                sum += count;
            }
            // The given fragment count and byte total are ignored; the stored total and the summed
            // bytes are sent, with -1 for the current fragment and for bytes to fetch.
            return delegate.setStatus(documentName, total, complete, -1, sum, -1);
        }
        void setTotal(long total) {
            this.total = total;
        }

        @Override
        public void issueWarning(String message, String title) {
            delegate.issueWarning(message, title);
        }
    }

    private static void fillFromGenome(final NucleotideGeneDocument geneDoc, GeneProgressCallback pollingCallback, String genomeFileName)  throws DatabaseServiceException {
        int from = geneDoc.getFrom();
        int to = geneDoc.getTo();
        // With no accession, or with either coordinate at -1, there is nothing to fetch and the
        // document is left as parsed.
        if(genomeFileName == null || from == -1 || to == -1) {
            return;
        }
        final SequenceRange range = new SequenceRange(from, to);
        final AtomicReference<Element> documentXml = new AtomicReference<Element>();
        final AtomicReference<DocumentFetcher> fetcherRef = new AtomicReference<DocumentFetcher>();
        // Collects the fetched record's XML and routes status to the shared progress under this
        // genome fetcher's key.
        RetrieveCallback callback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> properties) {
                if (document instanceof AbstractGenbankDocument) {
                   // Keeps the XML of the added document so geneDoc can be reloaded from it after
                   // retrieval.
                   documentXml.set(document.toXML());
                }
                else{
                    throw new IllegalArgumentException("Expected an AbstractGenbankDocument, got "+document.getClass());
                }
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                throw new UnsupportedOperationException();
            }
            @Override
            protected void _setStatus(String documentName, long totalFragmentCount, boolean complete, long currentFragment, long bytesFetched, long totalBytesToFetch)
            {
                DocumentFetcher fetcher = fetcherRef.get();
                pollingCallback.reportStatus(fetcher, documentName, -1, complete, -1, bytesFetched, -1);
            }
        };
        // A single-entry ID list and a single-entry range list, paired by index as
        // RangeFetcher.fromRanges takes them.
        RangeFetcher fetchRangesTask = RangeFetcher.fromRanges(new ArrayList<String>() {
            {
                add(genomeFileName);
            }}, new ArrayList<SequenceRange>() {
            {
                add(range);
            }});
        // Fetches GBSet and GBSeq records from the "genome" database; parsing loads each record
        // straight into geneDoc and returns geneDoc.
        EntrezFetchRetriever documentFetcher = new EntrezFetchRetriever(callback, "genome",  false, "GBSet", "GBSeq", null) {
            @Override
            public PluginDocument parseDocument(Element element) {
                try {
                    geneDoc.fromXML(element);
                } catch (XMLSerializationException e) {
                    // The checked serialization failure is rethrown unchecked because this
                    // parseDocument declares no checked exceptions.
                    throw new RuntimeException(e);
                }
                return geneDoc;
            }
        };
        // Must be set before retrieval starts so status reports carry this fetcher as their key.
        fetcherRef.set(documentFetcher);

        DocumentRetriever retriever = new DocumentRetriever(fetchRangesTask, fetcherRef.get(), new URN[0]);
        retriever.retrieve();
        Element element = documentXml.get();
        // Nothing is reloaded when no document was added.
        if(element != null) {
            try {
                geneDoc.fromXML(element);
            } catch (XMLSerializationException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    protected boolean isSameDocument(PluginDocument summaryDoc, PluginDocument geneDoc) {
        // A summary and a gene document count as the same when their IDs are equal; any other
        // pairing of types does not.
        return summaryDoc instanceof GeneSummaryDocument && geneDoc instanceof NucleotideGeneDocument &&
                ((GeneSummaryDocument)summaryDoc).getId().equals(((NucleotideGeneDocument)geneDoc).getId());
    }
}
