/*
 * Turns NCBI Gene search results into summary documents and, on full retrieval, builds detailed
 * gene documents that carry the nucleotide sequence and annotations. createFullRetriever fetches
 * the gene records by uid, and for each parsed record fetchFullSequence runs a second "nuccore"
 * retrieval over the gene's base range. After that, copyMissingFields and the summary's name and
 * description are laid over the detailed record. One GeneCallback is shared by the outer retriever
 * and every inner one, and it sums their downloaded bytes so the user sees a single combined
 * progress figure.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangedIdGatherer;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RetrievalTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.jdom.Element;

/**
 * Gene-database service: it picks the summary document type per search hit, builds the two-stage
 * full retriever, and matches summaries to the detailed documents that replace them.
 */
class NCBIGeneService extends NCBISummaryService {
    public NCBIGeneService(String databaseName) {
        super(databaseName);
    }

    @Override
    protected PluginDocument toDocument(Element searchResult) {
        // a Status of "2" marks a discontinued gene
        if("2".equals(DiscontinuedGeneSummaryDocument.getItemText(searchResult, "Status"))) {
            return new DiscontinuedGeneSummaryDocument(searchResult);
        }
        else {
            return new GeneSummaryDocument(searchResult);
        }
    }

    @Override
    protected EutilsRetriever createFullRetriever(final RetrieveCallback callback, AnnotatedPluginDocument[] documents, String dbName) {
        // Holds the retriever so that the callback, built before the retriever exists, can pass it
        // to reportProgress as its key; it is set before the method returns.
        final AtomicReference<DocumentRetriever> retriever = new AtomicReference<DocumentRetriever>();
        final GeneCallback geneCallback = new GeneCallback(callback);
        // Forwards everything to geneCallback; status reports keep the total document count and
        // this retriever's byte count, and drop the time and total-byte estimates as -1.
        RetrieveCallback internalCallback = new RetrieveCallback() {
            @Override
            protected boolean _isCanceled() {
                return geneCallback.isCanceled();
            }
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                geneCallback.add(document, searchResultProperties);
            }
            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                geneCallback.add(document, searchResultProperties);
            }
            @Override
            public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
                geneCallback.setPropertyFields(searchResultProperties, defaultSortingField);
            }
            @Override
            protected void _setStatus(String message, long totalNumberOfDocuments, boolean totalNumberIsApproximate, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                geneCallback.setTotalDocuments(totalNumberOfDocuments);
                geneCallback.reportProgress(retriever.get(), message, -1, totalNumberIsApproximate, -1, numberOfBytesDownloaded, -1);
            }
            public void issueWarning(String warning, String title) {
                super.issueWarning(warning, title);
            }
        };
        // Maps summary id to summary document so each detailed record can find its summary by uid;
        // non-gene documents are skipped and, with duplicate ids, the later document wins.
        final Map<String, GeneSummaryDocument> uidsToDocuments = new HashMap<String, GeneSummaryDocument>();
        for (AnnotatedPluginDocument annotatedPluginDocument : documents) {
            PluginDocument pluginDocument = annotatedPluginDocument.getDocumentOrNull();
            if(!(pluginDocument instanceof GeneSummaryDocument)) continue;
            GeneSummaryDocument document = (GeneSummaryDocument)pluginDocument;
            uidsToDocuments.put(document.getSummaryId(), document);
        }
        retriever.set(new IdListRetriever(internalCallback, dbName, false, null, "Entrezgene-Set/Entrezgene") {
            @Override
            public PluginDocument parseDocument(Element node) throws DatabaseServiceException, IOException {
                NucleotideGeneDocument detailedDoc = new NucleotideGeneDocument(node, -1);
                try {
                    GeneSummaryDocument summaryDocument = uidsToDocuments.get(detailedDoc.getUid());
                    fetchFullSequence(detailedDoc, geneCallback); //This will add in the actual sequence and annotations;
                    copyMissingFields(summaryDocument, detailedDoc); //Add in any fields that would have been displayed in the table in GeneSummaryDocument but weren't included in the NucleotideGeneDocument
                    String docName = summaryDocument.getName();
                    if(docName != null) {
                        // For example, a summary named "ABC1" for a discontinued gene yields the
                        // name "ABC1 (discontinued)"; otherwise the summary name is used
                        // unchanged.
                        detailedDoc.setName(docName + (detailedDoc.isDiscontinued() ? " (discontinued)" : ""));
                    }
                    String description = summaryDocument.getDescription();
                    if(description != null) {
                        detailedDoc.setDescription(description);
                    }
                    return detailedDoc;
                }
                catch (DatabaseServiceException e) {
                    // Logged, then rethrown so the retriever still sees the failure for this
                    // record.
                    DebugLog.error("Error fetching full sequence for " + detailedDoc.getName());
                    throw e;
                }
            }
        });
        // The value set above is an IdListRetriever; the cast narrows the DocumentRetriever
        // reference back to the declared return type.
        return (EutilsRetriever) retriever.get();
    }
    /**
     * Fills only the fields that are null on the detailed document, so values from the full record
     * win; a null value on the summary is copied as null.
     */
    private static void copyMissingFields(GeneSummaryDocument source, NucleotideGeneDocument target) {
        for (DocumentField field : source.getDisplayableFields()) {
            Object value = target.getFieldValue(field.getCode());
            if(value == null) {
                target.putFieldValue(field, source.getFieldValue(field.getCode()));
            }
        }
    }

    /**
     * A {@link RetrieveCallback} to provide to the {@link EutilsRetriever}s used by this Service.
     * Takes care of keeping track of the total bytes used by the underlying retrieves and reporting on that number 
     * rather than passing the progress reports from each individual request straight through to the user.
     * It keeps track of the bytes downloaded by storing the most recent progress report for each retriever that reports to it
     * and summing those values 
     *
     */
    static class GeneCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;

        /**
         * Latest cumulative byte count per retriever; each report replaces the previous entry
         * rather than adding to it, so repeated reports from one request are not double counted.
         */
        private final Map<DocumentRetriever, Long> bytesByRequest = new HashMap<DocumentRetriever, Long>();
        /**
         * Stays -1 until setTotalDocuments is called from the outer callback's status report;
         * reportProgress sends this value instead of its own document-count argument.
         */
        private long totalDocuments = -1;

        GeneCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            delegate.add(document, searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            delegate.add(document, searchResultProperties);
        }

        @Override
        public void setPropertyFields(List<DocumentField> searchResultProperties, DocumentField defaultSortingField) {
            delegate.setPropertyFields(searchResultProperties, defaultSortingField);
        }

        @Override
        protected void _setStatus(String message, long totalNumberOfDocuments, boolean totalNumberIsApproximate, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            // Progress must arrive through reportProgress with a retriever key, otherwise it could
            // not be summed per request.
            throw new UnsupportedOperationException("nothing should call RetrieveStatus.setStatus() on a GeneCallback.  Use the overloaded setStatus method instead.");
        }

        /**
         * Example: retriever A reports 500 then 800 bytes and B reports 300, so the map holds
         * A=800 and B=300 and the delegate receives 1100; the result is whatever the delegate's
         * setStatus returns.
         */
        boolean reportProgress(DocumentRetriever retriever, String message, long totalNumberOfDocuments, boolean totalNumberOfDocumentsIsApproximate, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            long totalDownloadedFromAllRequests = 0;
            Collection<Long> downloadedValuesForAllRequests;
            synchronized(bytesByRequest) {//for updating the values from all the requests  
                bytesByRequest.put(retriever, numberOfBytesDownloaded);
                //need to make a copy to allow sum-ing to happen outside the synchronized block 
                downloadedValuesForAllRequests = new ArrayList<Long>(bytesByRequest.values());
            }
            for(Long downloadedByRequest : downloadedValuesForAllRequests) {
                totalDownloadedFromAllRequests += downloadedByRequest;
            }
            return delegate.setStatus(message, totalDocuments, totalNumberOfDocumentsIsApproximate, -1, totalDownloadedFromAllRequests, -1);
        }

        void setTotalDocuments(long totalDocuments) {
            this.totalDocuments = totalDocuments;
        }

        @Override
        public void issueWarning(String warning, String title) {
            delegate.issueWarning(warning, title);
        }
    }

    /**
     *
     * @param toCopyDetailsInto the gene document that the full sequence and annotations are loaded into.
     * @param geneCallback The callback to use when reporting progress of any {@link EutilsRetriever}s used by this method.
     *                     The documents added to the callback will be ignored.
     * @throws DatabaseServiceException if there was a problem retrieving the full sequence and annotations from the NCBI.
     */
    private static void fetchFullSequence(final NucleotideGeneDocument toCopyDetailsInto, final GeneCallback geneCallback) throws DatabaseServiceException {
        // Either base can be -1, meaning no range; that case is rejected below before any request
        // is made.
        int startBase = toCopyDetailsInto.getStartBase();
        int endBase = toCopyDetailsInto.getEndBase();
        AccessionRecord ncbiDocument = toCopyDetailsInto.getAccessionRecord();
        BaseRange interval = new BaseRange(startBase, endBase);

        String contactUs = "if you think this is an error";
        String moreDetails = "contact us (using the Support button in the Geneious toolbar)";

        // Without an accession or a complete range there is nothing to fetch, so the gene is
        // reported as having no directly associated sequence, with a link to its NCBI web page.
        if(startBase == -1 || endBase == -1 || ncbiDocument == null) {
            String cause = ncbiDocument == null ? "had no accession to retrieve the full document from." : "had no range specified to retrieve the full document from.";
            throw new DatabaseServiceException("<html><b>Document " + toCopyDetailsInto.getName() + " (uid " + toCopyDetailsInto.getUid() + ") " + cause + "</b><br/><br/>This probably means that there is no sequence directly associated with this Gene record in the NCBI, but you may be able to access related sequences by viewing <a href=\"" + NCBIProperties.getWebsiteUrl() + "gene/?term=" + toCopyDetailsInto.getUid() + "\">" + toCopyDetailsInto.getUid() + "</a> on the NCBI website.<br/><br/>Please " + moreDetails + " " + contactUs + ".<html>", false);
        }

        // The accession record's definition serves as the id of the "nuccore" record to fetch.
        String uId = ncbiDocument.getDefinition();
        // Captures the XML of the document handed to the callback; still null after the task runs
        // means NCBI returned nothing.
        final AtomicReference<Element> outputXml = new AtomicReference<Element>();
        final AtomicReference<DocumentRetriever> retriever = new AtomicReference<DocumentRetriever>();
        // Stores the received GenBank document's XML, rejects any other type, and feeds status
        // into geneCallback under the inner retriever's key, so its bytes add to the outer total.
        RetrieveCallback ncbiCallback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                if(!(document instanceof AbstractGenbankDocument)) {
                    throw new IllegalArgumentException("Expected an AbstractGenbankDocument, got " + document.getClass());
                }
                outputXml.set(document.toXML());
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void _setStatus(String message, long totalNumberOfDocuments, boolean totalNumberIsApproximate, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                geneCallback.reportProgress(retriever.get(), message, -1, totalNumberIsApproximate, -1, numberOfBytesDownloaded, -1);
            }
        };

        //uses RangedIdGatherer for nice error handling in the case that the Nucleotide sequence could not be found.
        RangedIdGatherer idGatherer = RangedIdGatherer.forRanges(Collections.singletonList(uId), Collections.singletonList(interval));

        // Asks "nuccore" for the "gb" record; parseDocument loads each GBSeq node straight into
        // toCopyDetailsInto and returns that same object.
        retriever.set(new IdListRetriever(ncbiCallback, "nuccore", false, "gb", "GBSet/GBSeq") {
            @Override
            public PluginDocument parseDocument(Element node) throws DatabaseServiceException, IOException {
                try {
                    toCopyDetailsInto.fromXML(node);
                }
                catch (XMLSerializationException e) {
                   // XMLSerializationException is not a declared exception here, so it is wrapped
                   // unchecked.
                   throw new RuntimeException(e);
                }
                return toCopyDetailsInto;
            }
        });

        // No URNs are passed; the task is run only for its callback side effects.
        RetrievalTask task = new RetrievalTask(idGatherer, retriever.get(), new URN[0]);

        task.execute(); //we don't actually want the task to do anything with the documents, we just want the callback to populate toCopyDetailsInto with the full document

        if(outputXml.get() == null) {
            throw new DatabaseServiceException("<html><b>NCBI returned no results for accession " + uId + "</b><br/><br/>You can try again later or "+moreDetails+" if the problem persists.</html>", true);
        }
        try {
            // Loads the captured XML into toCopyDetailsInto, so it ends up holding the state of
            // the document the callback received.
            toCopyDetailsInto.fromXML(outputXml.get());
        }
        catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean isSameSummary(PluginDocument pluginDocument, PluginDocument kept) {
        // True only for a gene summary paired with a detailed gene document whose uid equals the
        // summary id, for example summary id "672" against uid "672".
        return pluginDocument instanceof GeneSummaryDocument && kept instanceof NucleotideGeneDocument &&
                ((GeneSummaryDocument)pluginDocument).getSummaryId().equals(((NucleotideGeneDocument)kept).getUid());
    }
}
