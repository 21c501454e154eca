/*
 * Serves NCBI Gene search results. Each summary becomes a discontinued or regular gene summary
 * document depending on its status. Retrieving full records parses each Entrezgene element into a
 * gene document. For each gene it then downloads the linked nucleotide GenBank record over the
 * gene's range and loads it into that document. The matching summary's fields, name and
 * description fill in what the full record leaves empty. Progress from the gene retriever and
 * every nested nucleotide retriever goes through one GeneRetrieveCallback, which keeps the latest
 * byte count per retriever and reports their sum.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.privateApi.PrivateApiUtilities;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentFetchJob;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangedAccessionRequest;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.XmlDocumentRetriever;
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

class NCBIGeneService extends NCBISummaryService {

    public NCBIGeneService(String databaseName) {
        super(databaseName);
    }

    @Override
    protected PluginDocument createDocument(Element documentXml) {
        // Status "2" picks the discontinued variant; any other or missing status gives a regular
        // GeneSummaryDocument.
        return "2".equals(DiscontinuedGeneSummaryDocument.getElementValue(documentXml, "Status")) ? new DiscontinuedGeneSummaryDocument(documentXml) : new GeneSummaryDocument(documentXml);
    }

    @Override
    protected XmlDocumentRetriever createRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] resultsToRetrieve, String href) {
        // Lets the status adapter below, created before the retriever exists, report under that
        // retriever's key; it stays null until set at the end of this method.
        final AtomicReference<DocumentRetriever> retriever = new AtomicReference<DocumentRetriever>();
        final GeneRetrieveCallback geneCallback = new GeneRetrieveCallback(callback);

        // Forwards everything to geneCallback; status goes through reportStatus because
        // GeneRetrieveCallback rejects the inherited setStatus path.
        final RetrieveCallback myCallback = new RetrieveCallback() {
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
            public void setPropertyFields(List<DocumentField> fields, DocumentField descriptionField) {
                geneCallback.setPropertyFields(fields, descriptionField);
            }

            @Override
            protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximateNumber, long backgroundProcessingTimeMillis, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                // The document total is stored for every later report, and the elapsed-time and
                // total-byte arguments are replaced by -1.
                geneCallback.setTotalDocuments(totalNumberOfDocuments);
                geneCallback.reportStatus(retriever.get(), message, -1, approximateNumber, -1, numberOfBytesDownloaded, -1);
            }

            @Override
            public void issueWarning(String warningMessage, String warningTitle) {
                // Uses the base class behaviour rather than forwarding to geneCallback.
                super.issueWarning(warningMessage, warningTitle);
            }
        };
        // Indexes the summaries being retrieved by uid so each full record can find its summary;
        // other document types are ignored.
        final Map<String,GeneSummaryDocument> summariesByUid = new HashMap<String, GeneSummaryDocument>();
        for (AnnotatedPluginDocument resultToRetrieve : resultsToRetrieve) {
            PluginDocument document = resultToRetrieve.getDocumentOrNull();
            if(document instanceof GeneSummaryDocument) {
                summariesByUid.put(((GeneSummaryDocument)document).getUid(), (GeneSummaryDocument)document);
            }
        }

        XmlRecordRetriever xmlRetriever = new XmlRecordRetriever(myCallback, href, false, null, "Entrezgene-Set/Entrezgene") {
            @Override
            public PluginDocument createDocument(Element element) throws DatabaseServiceException, IOException {
                // Built from the Entrezgene element, then filled with the nucleotide record before
                // any summary fields are copied.
                NucleotideGeneDocument document = new NucleotideGeneDocument(element, -1);
                try {
                    GeneSummaryDocument summary = summariesByUid.get(document.getUid());
                    retrieveFullDocument(document, geneCallback);
                    // Must follow the full fetch so that only fields the full record left empty
                    // are taken from the summary.
                    copyMissingFields(summary, document);
                    String docName = summary.getName();
                    if(docName != null) {
                        // For example, summary name "ABC1" becomes "ABC1 (discontinued)" for a
                        // discontinued gene and stays "ABC1" otherwise.
                        document.setName(docName + (document.isDiscontinued() ? " (discontinued)" : ""));
                    }
                    String documentDescription = summary.getDescription();
                    if(documentDescription != null) {
                        document.setDescription(documentDescription);
                    }
                    return document;
                } catch (DatabaseServiceException e) {
                    // Logged and rethrown, so the failure still stops this retrieval.
                    Logs.warning("Error fetching full sequence for " + document.getName());
                    throw e;
                }
            }
        };
        xmlRetriever.setCheckDuplicates(false);
        // Set only now, so any status report made before this point is stored under a null key,
        // which HashMap accepts.
        retriever.set(xmlRetriever);
        return xmlRetriever;

    }

    /**
     * Copies a summary field only where the full document's value is null, so values from the full
     * record always win.
     */
    private static void copyMissingFields(GeneSummaryDocument summary, NucleotideGeneDocument document) {
        for(DocumentField field : summary.getDisplayableFields()) {
            if(document.getFieldValue(field.getCode()) == null) {
                document.setFieldValue(field, summary.getFieldValue(field.getCode()));
            }
        }
    }

    /**
     * Combines status from several retrievers into one running byte total; adds, property fields
     * and warnings pass straight to the delegate.
     */
    static class GeneRetrieveCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        /**
         * Latest byte count per retriever, guarded by synchronizing on the map itself.
         */
        private final Map<DocumentRetriever, Long> bytesByRequest = new HashMap<DocumentRetriever, Long>();
        /**
         * Stays -1 until setTotalDocuments is called, and is sent as the document total in every
         * report.
         */
        private long totalDocuments = -1;

        GeneRetrieveCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        @Override
        protected void _add(PluginDocument doc, Map<String, Object> searchResultProperties) {
            delegate.add(doc, searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
            delegate.add(doc, searchResultProperties);
        }

        @Override
        public void setPropertyFields(List<DocumentField> fieldsToDisplay, DocumentField defaultFieldToShow) {
            delegate.setPropertyFields(fieldsToDisplay, defaultFieldToShow);
        }

        @Override
        protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximateNumber, long backgroundProcessingTimeMillis, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            // Blocks the inherited status path so every update must name its retriever through
            // reportStatus.
            throw new UnsupportedOperationException("nothing should call RetrieveStatus.setStatus() on a GeneCallback.  Use the overloaded setStatus method instead.");
        }

        // Reports the bytes downloaded summed over all retrievers sharing this callback
        boolean reportStatus(DocumentRetriever status, String message, long backgroundProcessingTimeMillis, boolean isApproximateNumber, long separateBackgroundProcessingTimeMillis, long bytesDownloaded, long totalBytesToDownload) {
            Collection<Long> bytes;
            // Replaces this retriever's previous count and copies the values, so summing happens
            // outside the lock. For example, if the gene retriever last reported 4000 bytes and a
            // nucleotide retriever now reports 1500, the delegate receives 5500.
            synchronized (bytesByRequest) {
                bytesByRequest.put(status, bytesDownloaded);
                bytes = new ArrayList<Long>(bytesByRequest.values());
            }
            long total = 0;
            for(Long value : bytes) {
                total += value;
            }
            // The time arguments and totalBytesToDownload are ignored, and -1 is sent for both.
            return delegate.setStatus(message, totalDocuments, isApproximateNumber, -1, total, -1);
        }

        void setTotalDocuments(long totalDocuments) {
            this.totalDocuments = totalDocuments;
        }

        @Override
        public void issueWarning(String warningMessage, String warningTitle) {
            delegate.issueWarning(warningMessage, warningTitle);
        }
    }

    /**
     * Downloads the nucleotide GenBank record for the gene's accession over its start–end range
     * and loads it into the given document. It throws with an HTML message when the range or
     * accession is missing or when no record comes back.
     */
    private static void retrieveFullDocument(NucleotideGeneDocument nucleotideDocument, final GeneRetrieveCallback geneCallback) throws DatabaseServiceException {
        final int start = nucleotideDocument.getStart();
        final int end = nucleotideDocument.getEnd();
        final NucleotideReference nr = nucleotideDocument.getNucleotideReference();
        FetchMode fetchMode = new FetchMode(start, end);
        final String errorSuffix = "if you think this is an error";
        final String contact = "contact us (using " + PrivateApiUtilities.SUPPORT_BUTTON + ")";
        // Either bound at -1, or no nucleotide reference, leaves nothing to fetch. The message
        // reports the missing accession in preference to the missing range.
        if(start == -1 || end == -1 || nr == null) {
            String errorMessage;
            if(nr == null) {
                errorMessage = "had no accession to retrieve the full document from.";
            } else {
                errorMessage = "had no range specified to retrieve the full document from.";
            }
            throw new DatabaseServiceException(
                    "<html><b>Document " + nucleotideDocument.getName() + " (uid " + nucleotideDocument.getUid() + ") "
                            + errorMessage + "</b><br/><br/>" +
                            "This probably means that there is no sequence directly associated with this Gene record in the NCBI, but you may be able to access related sequences by viewing " +
                            "<a href=\"" + NCBIProperties.getNcbiLocation() + "gene/?term=" + nucleotideDocument.getUid() + "\">" + nucleotideDocument.getUid() + "</a> on the NCBI website.<br/><br/>" +
                            "Please " + contact + " " + errorSuffix + ".<html>", false
            );
        }
        final String accession = nr.getAccession();
        final AtomicReference<Element> fullDocument = new AtomicReference<Element>();
        final AtomicReference<DocumentRetriever> retriever = new AtomicReference<DocumentRetriever>();
        // Captures the fetched record as XML rather than keeping the document, and reports status
        // to the shared geneCallback under the nested retriever's key.
        RetrieveCallback callback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                if(document instanceof AbstractGenbankDocument) {
                    fullDocument.set(document.toXML());
                } else {
                    // Only AbstractGenbankDocument records are accepted; anything else aborts the
                    // fetch.
                    throw new IllegalArgumentException("Expected an AbstractGenbankDocument, got " + document.getClass());
                }
            }

            @Override
            protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximateNumber, long backgroundProcessingTimeMillis, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
                geneCallback.reportStatus(retriever.get(), message, -1, approximateNumber, -1, numberOfBytesDownloaded, -1);
            }
        };
        RangedAccessionRequest request = RangedAccessionRequest.create(Collections.singletonList(accession), Collections.singletonList(fetchMode));
        // createDocument loads the XML straight into nucleotideDocument, so the document handed to
        // the callback above is that same object.
        XmlRecordRetriever xmlRetriever = new XmlRecordRetriever(callback, "nuccore", false, "gb", "GBSet/GBSeq") {
            @Override
            public PluginDocument createDocument(Element documentXml) throws DatabaseServiceException, IOException {
                try {
                    nucleotideDocument.fromXML(documentXml);
                } catch (XMLSerializationException e) {
                    // XMLSerializationException is wrapped unchecked because createDocument
                    // doesn't declare it.
                    throw new RuntimeException(e);
                }
                return nucleotideDocument;
            }
        };
        xmlRetriever.setCheckDuplicates(false);
        retriever.set(xmlRetriever);
        // Runs synchronously, so once run returns, fullDocument holds the XML of the last record
        // added, if any.
        new DocumentFetchJob(request, retriever.get(), new URN[0]).run();
        // No record reaching the callback means NCBI returned nothing for this accession and
        // range.
        if(fullDocument.get() == null) {
            throw new DatabaseServiceException("<html><b>NCBI returned no results for accession " + accession + "</b><br/>" +
                    "<br/>You can try again later or " + contact + " if the problem persists.</html>",true);
        }
        try {
            nucleotideDocument.fromXML(fullDocument.get());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean isMatchingDocument(PluginDocument found, PluginDocument fullDoc) {
        return found instanceof GeneSummaryDocument && fullDoc instanceof NucleotideGeneDocument &&
                ((GeneSummaryDocument)found).getUid().equals(((NucleotideGeneDocument)fullDoc).getUid());
    }
}
