/*
 * Serves the NCBI Gene database. Gene summary XML becomes summary documents, with discontinued
 * records getting their own type. When full documents are requested, each Entrezgene element is
 * parsed into a NucleotideGeneDocument. A second, nested nuccore request for the gene's accession
 * range then fills in its sequence and annotations, and the name, description and empty
 * displayable fields are copied over from the matching summary. Status updates from the outer
 * retriever and from each nested fetch are combined in ProgressAggregatingCallback, keyed by
 * retriever. AtomicReference holders let callbacks built first reach retrievers created after
 * them.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ElementFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeSource;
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

import unnamed.Logger;

class NCBIGeneService extends NCBISummaryService {

    public NCBIGeneService(String databaseServiceName) {
        super(databaseServiceName);
    }

    @Override
    protected PluginDocument createSummaryDocument(Element document) {
        // A Status of "2" selects the discontinued type. Any other value, or a missing one, gives
        // a plain GeneSummaryDocument.
        if("2".equals(DiscontinuedGeneSummaryDocument.getElementText(document, "Status"))) {
            return new DiscontinuedGeneSummaryDocument(document);
        }
        return new GeneSummaryDocument(document);
    }

    @Override
    protected DocumentRetriever createRetriever(final RetrieveCallback callback, AnnotatedPluginDocument[] annotatedResults, String database) {
        // The wrapping callback is built before the ElementFetcher, so it reads the fetcher
        // through this holder to key its progress.
        final AtomicReference<AbstractRetriever> retrieverHolder = new AtomicReference<AbstractRetriever>();
        final ProgressAggregatingCallback progressCallback = new ProgressAggregatingCallback(callback);
        // Forwards adds, cancellation and property fields to progressCallback. Each status update
        // becomes a base value plus a count recorded under the outer retriever.
        RetrieveCallback wrappingCallback = new RetrieveCallback() {
            @Override
            protected boolean _isCanceled() {
                return progressCallback.isCanceled();
            }

            protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                progressCallback.add(pluginDocument, searchResultProperties);
            }

            protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> searchResultProperties) {
                progressCallback.add(annotatedPluginDocument, searchResultProperties);
            }

            @Override
            public void setPropertyFields(List<DocumentField> fields, DocumentField indexField) {
                progressCallback.setPropertyFields(fields, indexField);
            }

            @Override
            protected void _setStatus(String message, long totalCompleted, boolean makeProgressBar, long totalNumSteps, long numCompletedThisTime, long downloadSize) {
                // Example: the outer retriever reports 3 completed and 2 this time, and a nested
                // fetch last reported 5. The delegate then receives 3 completed and 7 this time.
                progressCallback.setBaseProgress(totalCompleted);
                progressCallback.reportProgress(retrieverHolder.get(), message, -1, makeProgressBar, -1, numCompletedThisTime, -1);
            }

            @Override
            public void issueWarning(String message, String title) {
                super.issueWarning(message, title);
            }
        };

        // Only GeneSummaryDocument results are indexed by gene uid, and a repeated uid keeps the
        // last summary.
        final Map<Object, GeneSummaryDocument> docsByUid = new HashMap<Object, GeneSummaryDocument>();
        for (AnnotatedPluginDocument element : annotatedResults) {
            final PluginDocument pluginDocument = element.getDocumentOrNull();
            if(pluginDocument instanceof GeneSummaryDocument) {
                GeneSummaryDocument geneSummary = (GeneSummaryDocument) pluginDocument;
                docsByUid.put(geneSummary.getGeneUid(), geneSummary);
            }

        }

        retrieverHolder.set(new ElementFetcher(wrappingCallback, database, false, null, "Entrezgene-Set/Entrezgene") {


            @Override
            public PluginDocument parseDocument(Element element) throws DatabaseServiceException, IOException {
                NucleotideGeneDocument doc = new NucleotideGeneDocument(element, -1);
                NucleotideGeneDocument resultDocument;
                try {
                    // Every parsed gene needs a summary among annotatedResults with the same uid,
                    // because summaryDocument is used below without a null check.
                    GeneSummaryDocument summaryDocument = docsByUid.get(doc.getUid());
                    // Blocks until the nested nuccore fetch has filled doc in place.
                    fetchFullRecord(doc, progressCallback);
                    resultDocument = doc;
                    copyDisplayableFields(summaryDocument, resultDocument);
                    String name = summaryDocument.getName();
                    if(name != null) {
                        String discontinued = doc.isDiscontinued() ? " (discontinued)" : "";
                        resultDocument.setName(name + discontinued);
                    }
                    String description = summaryDocument.getDescription();
                    if(description != null) {
                        resultDocument.setDescription(description);
                    }
                } catch (DatabaseServiceException e) {
                    // Only DatabaseServiceException is logged before being rethrown; an
                    // IOException passes straight through.
                    Logger.log("Error fetching full sequence for " + doc.getName());
                    throw e;
                }
                return resultDocument;
            }

        });
        // The cast holds only while ElementFetcher is a DocumentRetriever.
        return (DocumentRetriever) retrieverHolder.get();
    }


    /**
     * Fills only fields the full document lacks, so summary values never overwrite downloaded
     * ones.
     */
    private static void copyDisplayableFields(GeneSummaryDocument summaryDocument, NucleotideGeneDocument resultDocument) {
        for (DocumentField documentField : summaryDocument.getDisplayableFields()) {
            if(resultDocument.getFieldValue(documentField.getCode()) == null) {
                resultDocument.putFieldValue(documentField, summaryDocument.getFieldValue(documentField.getCode()));
            }
        }
    }

    /**
     * Retrieve nucleotide gene's sequence and annotations (if possible).  Throws an exception if it fails.
     *
     * @param xmlGene                  the gene document to fill with the full record
     * @param progressIndicator        receives the progress of the download
     * @throws com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException
     *          if something goes wrong
     */

    private static void fetchFullRecord(NucleotideGeneDocument xmlGene, ProgressAggregatingCallback progressIndicator) throws DatabaseServiceException {
        int start = xmlGene.getRangeStart();
        int end = xmlGene.getRangeEnd();
        AccessionLocation accLoc = xmlGene.getAccessionLocation();

        NCBIConstants loc = new NCBIConstants(start, end);
        String emailMessage = "if you think this is an error";
        String suggestions = "contact us (using the Support button in the Geneious toolbar)";


        // A value of -1 for start or end means no range. A missing accession takes precedence over
        // a missing range when the message is chosen.
        if(start == -1 || end == -1 || accLoc == null) {
            String err;
            if(accLoc == null)
                err = "had no accession to retrieve the full document from.";
            else
                err = "had no range specified to retrieve the full document from.";
            throw new DatabaseServiceException("<html><b>Document " + xmlGene.getName() + " (uid " + xmlGene.getUid() + ") " + err + "</b>" +
                                                "<br/><br/>This probably means that there is no sequence directly associated with this Gene record in the NCBI, but you may be able to access related sequences " +
                                                "by viewing <a href=\"" + NcbiUrls.getBaseUrl() + "gene/?term=" + xmlGene.getUid() + "\">" + xmlGene.getUid() + "</a> on the NCBI website." +
                                                "<br/><br/>Please " + suggestions + " " + emailMessage + ".<html>",
                        false);
        }

        final String accession = accLoc.getAccession();
        // Holds the XML of the document delivered to the callback. Still null after the task means
        // nothing arrived.
        final AtomicReference<Element> sequenceElement = new AtomicReference<Element>();
        // Lets the status callback key its progress by the fetcher, which is created after the
        // callback.
        final AtomicReference<ElementFetcher> fetcherReference = new AtomicReference<ElementFetcher>();
        RetrieveCallback callback = new RetrieveCallback() {
            @Override
            protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                if(pluginDocument instanceof AbstractGenbankDocument) {
                    // parseDocument below returns xmlGene itself, so this stores xmlGene's XML
                    // after it has been filled from the GBSeq element.
                    sequenceElement.set(pluginDocument.toXML());
                } else {
                    throw new IllegalArgumentException("Expected an AbstractGenbankDocument, got " + pluginDocument.getClass());
                }                
            }

            @Override
            protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> searchResultProperties) {
                throw new UnsupportedOperationException();
            }

            @Override
            protected void _setStatus(String message, long totalPreviouslyCompleted, boolean makeProgressBar, long totalNumSteps, long numCompletedThisTime, long downloadSizeInBytes) {
                progressIndicator.reportProgress(fetcherReference.get(), message, -1, makeProgressBar, -1, numCompletedThisTime, -1);
            }
        };
        RangeSource fetcher = RangeSource.forRanges(Collections.singletonList(accession), Collections.singletonList(loc));
        // Each "GBSet/GBSeq" element is loaded into xmlGene, and an XMLSerializationException is
        // rethrown unchecked.
        ElementFetcher elementFetcher = new ElementFetcher(callback, "nuccore", false, "gb", "GBSet/GBSeq") {
            @Override
            public PluginDocument parseDocument(final Element document) throws DatabaseServiceException, IOException {
                try {
                    xmlGene.fromXML(document);
                } catch (XMLSerializationException e) {
                    throw new RuntimeException(e);
                }
                return xmlGene;
            }
        };
        fetcherReference.set(elementFetcher);
        RetrievalTask task = new RetrievalTask(fetcher, fetcherReference.get(), new URN[0]);
        task.start();
        // Read right after start() returns, so this check relies on start() running the fetch to
        // completion.
        if(sequenceElement.get() == null) {
            throw new DatabaseServiceException("<html><b>NCBI returned no results for accession " + accession + "</b>" +
                    "<br/><br/>You can try again later or " + suggestions + " if the problem persists.</html>", true);
        }
        try {
            // Reloads xmlGene from the XML captured in the callback.
            xmlGene.fromXML(sequenceElement.get());
        } catch (XMLSerializationException e) {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected boolean isSummaryOf(PluginDocument pluginDocument, PluginDocument pluginDocument1) {
        // The order of arguments matters: the first must be the summary and the second the full
        // gene document, matched by uid.
        return pluginDocument instanceof GeneSummaryDocument && pluginDocument1 instanceof NucleotideGeneDocument &&
                ((GeneSummaryDocument)pluginDocument).getGeneUid().equals(((NucleotideGeneDocument)pluginDocument1).getUid());
    }

    /**
     * Used to combine progress from multiple sources of progress and present it as a single figure.
     */
    static class ProgressAggregatingCallback extends RetrieveCallback {
        private final RetrieveCallback delegate;
        /**
         * Latest completed count reported by each retriever. Access to the map is guarded by
         * synchronizing on it.
         */
        private final Map<AbstractRetriever, Long> progressByRequest = new HashMap<AbstractRetriever, Long>();
        /**
         * Stays -1 until setBaseProgress is first called.
         */
        private long baseProgress = -1;

        ProgressAggregatingCallback(RetrieveCallback delegate) {
            this.delegate = delegate;
        }

        @Override
        protected boolean _isCanceled() {
            return delegate.isCanceled();
        }

        protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
            delegate.add(pluginDocument, searchResultProperties);
        }

        protected void _add(AnnotatedPluginDocument annotatedPluginDocument, Map<String, Object> searchResultProperties) {
            delegate.add(annotatedPluginDocument, searchResultProperties);
        }

        @Override
        public void setPropertyFields(List<DocumentField> fields, DocumentField indexField) {
            delegate.setPropertyFields(fields, indexField);
        }

        @Override
        protected void _setStatus(String message, long totalPreviouslyCompleted, boolean makeProgressBar, long totalNumSteps, long numCompletedThisTime, long downloadSizeInBytes) {
            // Direct status calls are rejected; progress must come through reportProgress so that
            // it is attributed to a source.
            throw new UnsupportedOperationException("nothing should call RetrieveStatus.setStatus() on a GeneCallback.  Use the overloaded setStatus method instead.");
        }

        boolean reportProgress(AbstractRetriever source, String message, long totalPreviouslyCompleted, boolean makeProgressBar, long totalNumSteps, long numCompletedThisTime, long downloadSizeInBytes) {
            long progressSum = 0;
            Collection<Long> values;
            synchronized (progressByRequest) {
                // Each report replaces that source's previous count instead of adding to it. If A
                // reports 4 and then 6, A counts as 6, not 10.
                progressByRequest.put(source, numCompletedThisTime);
                values = new ArrayList<Long>(progressByRequest.values());
            }

            // Summed outside the lock, over a copy taken while the lock was held.
            for (long leafValue : values) {
                progressSum += leafValue;
            }
            // Passes -1 for total steps and download size, and ignores the caller's previous-total
            // and step arguments. The delegate's result is returned.
            boolean keepGoing = delegate.setStatus(message, baseProgress, makeProgressBar, -1, progressSum, -1);
            return keepGoing;
        }

        void setBaseProgress(long baseProgress) {
            this.baseProgress = baseProgress;
        }

        @Override
        public void issueWarning(String message, String title) {
            delegate.issueWarning(message, title);
        }
    }

}
