/*
 * Provides an NCBI gene search service that returns summary documents. On full retrieval it turns
 * each fetched gene record into a NucleotideGeneDocument enriched with its genomic sequence.
 * Summaries are indexed by ID first, so each parsed gene record is matched to its summary for the
 * genome accession, name and displayable fields. For each gene with known coordinates, a nested
 * range fetch over the "nucleotide" database runs inside the outer parse and reloads the document
 * from the fetched record. Progress from the outer fetcher and each nested fetcher is kept per
 * source in GeneCallback and summed before being forwarded.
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
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever2;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdRangeRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

class NCBIGeneService extends NCBISummaryService {
    public NCBIGeneService(String name) {
        super(name);
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    @Override
    protected PluginDocument documentFromSummary(Element gbSet, int databaseSummaryId) {
        String status = DiscontinuedGeneSummaryDocument.getChildText(gbSet, "Status");
        // A Status child equal to "2" selects the discontinued summary type; any other value,
        // including a missing one, gives a regular GeneSummaryDocument carrying the summary ID.
        if("2".equals(status)) {
            return new DiscontinuedGeneSummaryDocument(gbSet);
        }
        return new GeneSummaryDocument(gbSet, databaseSummaryId);
    }

    @Override
    protected DocumentFetcher createFullDocumentRetriever(RetrieveCallback callback, final AnnotatedPluginDocument[] annotatedDocuments, final String databaseName) {
        // Holds the outer fetcher so the wrapper callback, built before it, can name it as a
        // progress source; it is null until set just before returning.
        final AtomicReference<DocumentFetcher> lastRetriever = new AtomicReference<DocumentFetcher>();
        final GeneCallback geneCallback = new GeneCallback(callback);

        // Wrapper given to the outer fetcher; every call goes to geneCallback, and status is
        // routed into its per-source sums because GeneCallback's own _setStatus throws.
        RetrieveCallback callback1 = new RetrieveCallback() {
            protected boolean _isCanceled() {
                return geneCallback.isCanceled();
            }

            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                geneCallback.add(document, searchResultProperties);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                geneCallback.add(document, searchResultProperties);
            }

            public void setPropertyFields(List<DocumentField> fieldsAddedToDatabase, DocumentField linkField) {
                geneCallback.setPropertyFields(fieldsAddedToDatabase, linkField);
            }

            protected void _setStatus(String message, long finishedGroups, boolean hasSubdivisions, long currentProgress, long totalProgress, long total) {
                // finishedGroups becomes the group index sent with every later merged update,
                // including updates from nested sequence fetches.
                geneCallback.setBaseProgress(finishedGroups);
                // Only totalProgress is recorded for this source; the other counts are sent as -1.
                geneCallback.reportProgress(lastRetriever.get(), message, -1, hasSubdivisions, -1, totalProgress, -1);
            }

            public void issueWarning(String message, String description) {
                super.issueWarning(message, description);
            }
        };

        // Maps gene ID to summary; only loaded GeneSummaryDocument entries are indexed, and a
        // duplicate ID keeps the last one.
        final Map<String, GeneSummaryDocument> documentsById = new HashMap<String, GeneSummaryDocument>();
        for(AnnotatedPluginDocument annD : annotatedDocuments) {
            PluginDocument document;
            if((document = annD.getDocumentOrNull()) instanceof GeneSummaryDocument) {
                GeneSummaryDocument geneSummaryDocument = (GeneSummaryDocument) document;
                String id = geneSummaryDocument.getId();
                documentsById.put(id, geneSummaryDocument);
            }
        }
        DocumentFetcher retriever = new ElementDocumentRetriever(
                callback1,
                databaseName,
                false,
                null,
                "Entrezgene-Set/Entrezgene"
        ) {
            @Override
            public PluginDocument parseElement(Element entrezgeneElement) throws DatabaseServiceException, IOException {
                // The full document is built with -1 as its summary ID.
                NucleotideGeneDocument doc = new NucleotideGeneDocument(entrezgeneElement, -1);
                String id = doc.getId();
                try {
                    GeneSummaryDocument summaryDocument = documentsById.get(id);
                    // Runs a nested, blocking fetch of the gene's genomic range before this parse
                    // returns, so the returned document already carries the sequence when one was
                    // found.
                    fetchFullSequence(doc, geneCallback, summaryDocument.getVersionedGenomeAccession());
                    copyDisplayableFields(summaryDocument, doc);
                    String gene = summaryDocument.getName();
                    if(gene != null) {
                        doc.setName(gene);
                    }
                } catch (DatabaseServiceException e) {
                    // On a failed sequence fetch the warning is logged and the document is still
                    // returned, without the copied fields or summary name, since those steps come
                    // after the failing call.
                    Logs.warning("Error fetching full sequence for " + doc.getName());
                }

                return doc;
            }
        };
        // Set after construction because the callback above reads it only when status arrives
        // during retrieval.
        lastRetriever.set(retriever);
        return retriever;
    }

    /**
     * Fills only fields that have no value on the destination, so values parsed from the full
     * record are kept over summary values.
     */
    private static void copyDisplayableFields(GeneSummaryDocument source, NucleotideGeneDocument destination) {
        DocumentField[] fields = source.getDisplayableFields();
        for(DocumentField field : fields) {
            Object oldValue = destination.getFieldValue(field.getCode());
            if(oldValue != null) {
                continue;
            }
            destination.addFieldValue(field, source.getFieldValue(field.getCode()));
        }
    }

    /**
     * Merges progress from several sources into one status stream on the delegate; documents,
     * warnings, cancellation and property fields pass straight through.
     */
    static class GeneCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        /**
         * Latest totalProgress per source, summed on every report; guarded by synchronizing on the
         * map itself.
         */
        private final Map<DocumentSource, Long> progressByRetriever = new HashMap<DocumentSource, Long>();
        /**
         * Group index forwarded as finishedGroups; it is -1 until setBaseProgress is called.
         */
        private long baseProgress = -1;

        GeneCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            delegate.add(document, searchResultProperties);
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            delegate.add(document, searchResultProperties);
        }

        public void setPropertyFields(java.util.List<DocumentField> fieldsAddedToDatabase, DocumentField linkField) {
            delegate.setPropertyFields(fieldsAddedToDatabase, linkField);
        }

        protected void _setStatus(String message, long finishedGroups, boolean hasSubdivisions, long currentProgress, long totalProgress, long total) {
            // Plain setStatus is rejected, so every update must go through reportProgress with a
            // source key.
            throw new UnsupportedOperationException("nothing should call RetrieveStatus.setStatus() on a GeneCallback.  Use the overloaded setStatus method instead.");
        }

        /**
         * Records this source's latest total and forwards the sum over all sources, so sources at
         * 30 and 45 report 75. The values are copied under the lock, so the sum is taken outside
         * it. The delegate's setStatus result is returned.
         */
        boolean reportProgress(DocumentSource source, String message, long groupIndex, boolean hasSubdivisions, long currentProgress, long totalProgress, long total) {
            Collection<Long> values;
            synchronized(progressByRetriever) {
                progressByRetriever.put(source, totalProgress);
                values = new ArrayList<Long>(progressByRetriever.values());
            }
            long sum = 0;
            for(Long value : values) {
                sum += value;
            }
            return delegate.setStatus(message, baseProgress, hasSubdivisions, -1, sum, -1);
        }

        void setBaseProgress(long baseProgress) {
            this.baseProgress = baseProgress;
        }

        @Override
        public void issueWarning(String message, String description) {
            delegate.issueWarning(message, description);
        }
    }

    /**
     * Reloads annotationsOnlyDoc from the GenBank record of its genomic range; nothing is fetched
     * when the accession is null or either coordinate is -1.
     */
    private static void fetchFullSequence(final NucleotideGeneDocument annotationsOnlyDoc, GeneCallback callback, String versionedGenomicAccession) throws DatabaseServiceException {
        int from = annotationsOnlyDoc.getFrom();
        int to = annotationsOnlyDoc.getTo();
        if(versionedGenomicAccession == null || from == -1 || to == -1) {
            return;
        }
        final IntRange intRange = new IntRange(from, to);
        // Receives the XML of the last document the nested fetcher adds; it stays null if nothing
        // is added.
        final AtomicReference<Element> xml = new AtomicReference<Element>();
        // Lets the callback name the nested fetcher as its progress source, since the callback
        // must exist before the fetcher that uses it.
        final AtomicReference<DocumentSource> ref = new AtomicReference<DocumentSource>();
        RetrieveCallback rc = new RetrieveCallback() {
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                // Only AbstractGenbankDocument results are accepted; anything else throws
                // IllegalArgumentException.
                if(!(document instanceof AbstractGenbankDocument)) {
                    throw new IllegalArgumentException("Expected an AbstractGenbankDocument, got " + document.getClass());
                }
                xml.set(document.toXML());
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException();
            }

            protected void _setStatus(String message, long finishedGroups, boolean hasSubdivisions, long currentProgress, long totalProgress, long total) {
                // Reports under the nested fetcher's key, so its progress is summed with the outer
                // fetcher's in the shared GeneCallback.
                callback.reportProgress(ref.get(), message, -1, hasSubdivisions, -1, totalProgress, -1);
            }
        };

        // One accession paired with one range; each double-brace list is an anonymous ArrayList
        // subclass holding a single element.
        IdRangeRetriever retriever = IdRangeRetriever.fromRanges(
                new ArrayList<String>(){{
                    add(versionedGenomicAccession);
                }},
                new ArrayList<IntRange>(){{
                    add(intRange);
                }}
        );
        ref.set(
                new ElementDocumentRetriever(
                        rc,
                        "nucleotide",
                        false,
                        "gb",
                        "GBSet/GBSeq"
                ) {
                    @Override
                    public PluginDocument parseElement(Element geneElement) throws DatabaseServiceException, IOException {
                        try {
                            // Loads the record straight into annotationsOnlyDoc and returns that
                            // same object, whose XML the callback then captures.
                            annotationsOnlyDoc.fromXML(geneElement);
                        } catch (XMLSerializationException e) {
                            throw new RuntimeException(e);
                        }
                        return annotationsOnlyDoc;
                    }
                }
        );
        // Blocks until the nested retrieval finishes; the XML captured by then is used below.
        new DocumentRetriever2(retriever, ref.get(), new URN[0]).retrieve();
        if(xml.get() == null) {
            return;
        }
        try {
            // Loads the captured XML into the document once more after retrieval has ended.
            annotationsOnlyDoc.fromXML(xml.get());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean isSameDocument(PluginDocument pd1, PluginDocument pd2) {
        // A match needs a summary first and a full gene document second, in that order; the
        // reverse order returns false. Otherwise the two match on equal gene IDs.
        if(!(pd1 instanceof GeneSummaryDocument) || !(pd2 instanceof NucleotideGeneDocument)) {
            return false;
        }
        GeneSummaryDocument gsd = (GeneSummaryDocument) pd1;
        String id1 = gsd.getId();
        String id2 = ((NucleotideGeneDocument) pd2).getId();
        return id1.equals(id2);
    }

}
