/*
 * Turns NCBI Gene summary records into documents and, on retrieval, replaces selected gene
 * summaries with full sequence documents. createRetriever indexes the selected summaries by uid
 * and builds an XML record retriever over Entrezgene records. Each parsed record becomes a
 * NucleotideGeneDocument, which fetchFullDocument fills by running a nested nuccore GenBank
 * retrieval for its first reference and interval; summary fields, name and description are then
 * laid over it. Both the outer and the nested retrievals report progress through one
 * GeneRetrieveCallback, which sums the totals reported by each retriever before passing them to
 * the caller's callback. matchesDocument pairs a summary with the sequence document whose
 * accession equals its uid.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetrieveRunner;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.NcbiRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrieveJob;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlRecordRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

import unnamed.Logger;

class NCBIGeneService extends NCBISummaryService {

    public NCBIGeneService(String databaseName) {
        super(databaseName);
    }

    @Override
    protected PluginDocument createDocument(Element record) {
        // A record whose Status element is exactly "2" becomes a DiscontinuedGeneSummaryDocument;
        // any other value, or no value, gives a plain GeneSummaryDocument.
        String status = DiscontinuedGeneSummaryDocument.getElementValue(record, "Status");
        if("2".equals(status)) {
            return new DiscontinuedGeneSummaryDocument(record);
        }
        return new GeneSummaryDocument(record);
    }

    @Override
    protected DocumentRetriever createRetriever(final RetrieveCallback callback, AnnotatedPluginDocument[] urns, final String databaseName) {
        // The holder lets the proxy, which is built first, name the retriever created further down
        // as its key in the per-retriever totals.
        final AtomicReference<RetrieveJob> retrieverRef = new AtomicReference<RetrieveJob>();
        final GeneRetrieveCallback geneCallback = new GeneRetrieveCallback(callback);
        // Forwards everything to the gene callback, reporting status per retriever.
        RetrieveCallback callbackProxy = new RetrieveCallback() {
            protected boolean _isCanceled() {
                return geneCallback.isCanceled();
            }

            protected void _add(PluginDocument document, Map<String, Object> extraData) {
                geneCallback.add(document, extraData);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> extraData) {
                geneCallback.add(document, extraData);
            }

            public void setPropertyFields(List<DocumentField> fields, DocumentField advancedSearchField) {
                geneCallback.setPropertyFields(fields, advancedSearchField);
            }

            // The current count is stored as shared progress, while this retriever's total goes
            // into the summed totals; the other counts are replaced with -1.
            protected void _setStatus(String message, long current, boolean started, long finished, long total, long recordsTotal) {
                geneCallback.setProgress(current);
                geneCallback.updateStatus(retrieverRef.get(), message, -1, started, -1, total, -1);
            }

            @Override
            public void issueWarning(String warning, String warningTitle) {
                super.issueWarning(warning, warningTitle);
            }
        };

        // Selected documents are indexed by uid so that parseRecord can find the summary for each
        // returned record by its accession. Documents that are not loaded, or are not gene
        // summaries, are skipped, and a repeated uid keeps the last document.
        final Map<String, GeneSummaryDocument> documentsByUid = new HashMap<String, GeneSummaryDocument>();
        for(AnnotatedPluginDocument doc : urns) {
            PluginDocument pluginDocument = doc.getDocumentOrNull();
            if(pluginDocument instanceof GeneSummaryDocument) {
                GeneSummaryDocument geneSummary = (GeneSummaryDocument)pluginDocument;
                documentsByUid.put(geneSummary.getUid(), geneSummary);
            }
        }

        retrieverRef.set(new XmlRecordRetriever(callbackProxy, databaseName, false, null, "Entrezgene-Set/Entrezgene") {

            @Override
            public PluginDocument parseRecord(Element original) throws DatabaseServiceException, IOException {
                NucleotideGeneDocument sequenceDoc = new NucleotideGeneDocument(original, -1);
                try {
                    GeneSummaryDocument summary = documentsByUid.get(sequenceDoc.getAccession());
                    
                    // The full fetch runs before fields are copied, so summary values fill only
                    // the fields that are still empty afterwards.
                    fetchFullDocument(sequenceDoc, geneCallback);
                    copyMissingFields(summary, sequenceDoc);
                    String name = summary.getName();
                    if(name != null) {
                        // For example, a summary named "ABC1" on a discontinued record gives "ABC1
                        // (discontinued)".
                        sequenceDoc.setName(name + (sequenceDoc.isDiscontinued() ? " (discontinued)" : ""));
                    }
                    String description = summary.getDescription();
                    if(description != null) {
                        sequenceDoc.setDescription(description);
                    }
                    return sequenceDoc;
                } catch (DatabaseServiceException e) {
                    // The error is logged with the document name and then rethrown, so the
                    // retriever still sees the failure. Runtime exceptions from XML loading are
                    // not caught here.
                    Logger.error("Error fetching full sequence for " + sequenceDoc.getName());
                    throw e;
                }
            }
        });

        return (DocumentRetriever) retrieverRef.get();
    }

    /**
     * Values already on the sequence document take precedence. Only fields that return null there
     * receive the summary's value.
     */
    private static void copyMissingFields(GeneSummaryDocument summary, NucleotideGeneDocument sequenceDoc) {
        for(DocumentField field : summary.getDisplayableFields()) {
            if(sequenceDoc.getFieldValue(field.getCode()) == null) {
                sequenceDoc.putAdditionalField(field, summary.getFieldValue(field.getCode()));
            }
        }
    }

    /**
     * Wraps the caller's callback: cancel checks, adds, property fields and warnings are passed
     * straight through. Status reports have to go through updateStatus so that each retriever's
     * total can be tracked.
     */
    static class GeneRetrieveCallback extends RetrieveCallback {
        private final RetrieveCallback callback;
        /**
         * Holds the latest total reported by each retriever. The outer gene retriever and every
         * nested nuccore retriever get their own entry, so the combined total grows as nested
         * fetches start.
         */
        private final Map<RetrieveJob, Long> progressByRetriever = new HashMap<RetrieveJob, Long>();
        /**
         * Stays -1 until setProgress is called. Only the outer proxy sets it, so nested status
         * reports reuse the last outer count.
         */
        private long progress = -1;

        GeneRetrieveCallback(RetrieveCallback callback) {
            this.callback = callback;
        }

        protected boolean _isCanceled() {
            return callback.isCanceled();
        }

        protected void _add(PluginDocument document, Map<String, Object> extraData) {
            callback.add(document, extraData);
        }

        protected void _add(AnnotatedPluginDocument document, Map<String, Object> extraData) {
            callback.add(document, extraData);
        }

        public void setPropertyFields(List<DocumentField> fields, DocumentField advancedSearchField) {
            callback.setPropertyFields(fields, advancedSearchField);
        }

        protected void _setStatus(String message, long current, boolean started, long finished, long total, long recordsTotal) {
            // The plain status signature carries no retriever, so it cannot update the
            // per-retriever totals. Calling it fails loudly rather than reporting a wrong total.
            throw new UnsupportedOperationException("nothing should call RetrieveStatus.setStatus() on a GeneCallback.  Use the overloaded setStatus method instead.");
        }

        /**
         * Replaces this retriever's entry with its new total and then sums all entries. For
         * example, an outer total of 5 and one nested total of 1 report 6, and a later report of 5
         * from the outer retriever still gives 6. The return value is the wrapped callback's
         * setStatus result.
         */
        boolean updateStatus(RetrieveJob retriever, String message, long current, boolean started, long finished, long total, long recordsTotal) {
            long sequenceTotal = 0;
            Collection<Long> collection;
            synchronized (progressByRetriever) {
                progressByRetriever.put(retriever, total);
                // The snapshot is taken under the lock so that the sum can run outside it.
                collection = new ArrayList<Long>(progressByRetriever.values()); // must copy because access is not synchronized
            }
            for (Long l : collection) {
                sequenceTotal += l;
            }
            return callback.setStatus(message, progress, started, -1, sequenceTotal, -1);
        }

        void setProgress(long progress) {
            this.progress = progress;
        }

        @Override
        public void issueWarning(String warning, String warningTitle) {
            callback.issueWarning(warning, warningTitle);
        }
    }

    /**
     * Loads the full GenBank record for the document's first reference, limited to its first
     * interval, into the given document itself. The lookup fails with a DatabaseServiceException
     * when the reference or range is missing or NCBI returns nothing.
     */
    private static void fetchFullDocument(final NucleotideGeneDocument document, GeneRetrieveCallback callback) throws DatabaseServiceException {
        final int startInt = document.getFirstIntervalStart();
        final int end = document.getFirstIntervalEnd();
        final GeneCommentary firstRef = document.getFirstReference();
        final SequenceInterval firstSequenceInterval = new SequenceInterval(startInt, end);

        String consequence = "if you think this is an error";
        String supportMessage = "contact us (using the Support button in the Geneious toolbar)";

        // A value of -1 marks a missing start or end. When the reference is missing, that reason
        // is reported even if the range is missing too.
        if (startInt == -1 || end == -1 || firstRef == null) {
            String reason;
            if (firstRef == null) {
                reason = "had no accession to retrieve the full document from.";
            } else {
                reason = "had no range specified to retrieve the full document from.";
            }

            throw new DatabaseServiceException("<html><b>" + "Document " + document.getName() + " (uid " + document.getAccession() + ") " + reason + "</b>" + "<br/><br/>" + "This probably means that there is no sequence directly associated with this Gene record in the NCBI, but you may be able to access related sequences by viewing <a href=\"http://www.ncbi.nlm.nih.gov/gene/?term=" + document.getAccession() + "\">" + document.getAccession() + "</a> on the NCBI website." + "<br/><br/>Please " + supportMessage + " " + consequence + "." + "</html>", false);

        }

        final String firstAccession = firstRef.getAccession();

        // Final holders let the anonymous callback and retriever share the returned XML and the
        // retriever that is built after the callback.
        final AtomicReference<Element> xmlHolder = new AtomicReference<Element>();
        final AtomicReference<RetrieveJob> retrieverHolder = new AtomicReference<RetrieveJob>();

        RetrieveCallback proxyCallback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> extraData) {
                // The document that parseRecord returns arrives here. Its XML is captured for the
                // reload below, and any other type is rejected.
                if (document instanceof AbstractGenbankDocument) {
                    xmlHolder.set(document.toXML());
                } else {
                    throw new IllegalArgumentException("Expected an AbstractGenbankDocument, got " + document.getClass());
                }
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> extraData) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void _setStatus(String message, long current, boolean started, long finished, long total, long recordsTotal) {
                // Nested progress is filed under the nested retriever's own key, so it adds to the
                // outer total instead of overwriting it.
                callback.updateStatus(retrieverHolder.get(), message, -1, started, -1, total, -1);
            }
        };

        // The request asks for exactly one accession and one interval.
        final NcbiRequest request = NcbiRequest.create(Collections.singletonList(firstAccession), Collections.singletonList(firstSequenceInterval));

        retrieverHolder.set(new XmlRecordRetriever(proxyCallback, "nuccore", false, "gb", "GBSet/GBSeq") {
            @Override
            public PluginDocument parseRecord(Element element) throws DatabaseServiceException, IOException {
                try {
                    // The GBSeq element is loaded into the caller's document, and that same object
                    // is passed to the proxy's add.
                    document.fromXML(element);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
                return document;
                
            }
        });
        DocumentRetrieveRunner runner = new DocumentRetrieveRunner(request, retrieverHolder.get(), new URN[0]);
        // run() is called directly, and the XML holder is checked as soon as it returns.
        runner.run();

        // An empty holder means no record reached the proxy's add.
        if (xmlHolder.get() == null) {
            throw new DatabaseServiceException("<html>" +
                    "<b>NCBI returned no results for accession " + firstAccession + "</b>" +
                    "<br/><br/>" +
                    "You can try again later or " + supportMessage + " if the problem persists." +
                    "</html>",
                    true);
        }

        try {
            // The document is loaded again from the XML captured in the proxy's add.
            document.fromXML(xmlHolder.get());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }

    }

    @Override
    protected boolean matchesDocument(PluginDocument doc1, PluginDocument doc2) {
        // The order of the arguments matters: doc1 must be the summary and doc2 the sequence
        // document. The summary's uid is compared with the sequence's accession.
        return doc1 instanceof GeneSummaryDocument &&
                doc2 instanceof NucleotideGeneDocument &&
                ((GeneSummaryDocument)doc1).getUid().equals(((NucleotideGeneDocument)doc2).getAccession());
    }
}
