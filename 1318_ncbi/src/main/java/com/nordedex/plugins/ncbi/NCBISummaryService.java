/*
 * Provides the shared search-and-download logic for NCBI databases whose search results come back
 * as eSummary records. A query search gets IDs from an Entrez search and feeds them through a
 * DocumentBatchRetriever into an ESummaryRetriever, which hands each parsed element to the
 * subclass's createDocument. A second retrieve path takes summary documents the user already has,
 * collects their full document IDs and downloads them one per batch through a retriever the
 * subclass supplies. Subclasses also decide, through isSummaryFor, which summary document matches
 * a given full document.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentBatchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.ESummaryRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezSearchIdSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdListSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.jdom.Element;

public abstract class NCBISummaryService extends NCBIDatabaseService {
    /**
     * Holds the database name passed to the constructor, so getUniqueID can build an identifier
     * from it.
     */
    private final String serviceName;

    public NCBISummaryService(String ncbiDatabaseName) {
        super(ncbiDatabaseName);
        this.serviceName = ncbiDatabaseName;
    }

    @Override
    public Icons getIcons() {
        return IconUtilities.getIcons("database16_nucleotide.png", "database24_nucleotide.png",
               "database32_nucleotide.png", "database48_nucleotide.png", "database64_nucleotide.png");
    }

    @Override
    public void retrieve(Query query, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        // The ID source runs the search, and the ESummaryRetriever below turns each batch of IDs
        // into documents. DocumentBatchRetriever drives the two together and passes
        // urnsToNotRetrieve on to them.
        IdSource retriever = createQueryRetriever(query);
        List<String> applicationXPaths = new ArrayList<String>();
        // Both paths are passed, so elements found under either the DocumentSummarySet layout or
        // the DocSum layout of an eSummary result are turned into documents.
        applicationXPaths.add("eSummaryResult/DocumentSummarySet/DocumentSummary");
        applicationXPaths.add("eSummaryResult/DocSum");
        ESummaryRetriever retriever2 = createRetriever(callback, applicationXPaths);

        DocumentBatchRetriever worker = new DocumentBatchRetriever(retriever, retriever2, urnsToNotRetrieve);
        worker.download();
    }

    protected ESummaryRetriever createRetriever(RetrieveCallback callback, List<String> applicationXPaths) {
        // The anonymous subclass forwards each parsed element to this service's abstract
        // createDocument. Subclasses therefore control how documents are built without supplying a
        // retriever of their own.
        return new ESummaryRetriever(callback, getDatabaseCode(), true, null,
                                     applicationXPaths) {
            @Override
            public PluginDocument createDocument(Element thisElement) {
                return NCBISummaryService.this.createDocument(thisElement);
            }
        };
    }

    /**
     * A subclass can override this to obtain IDs some other way. The default runs an Entrez search
     * against this service's database code.
     */
    protected IdSource createQueryRetriever(Query query) {
        return new EntrezSearchIdSource(query, getDatabaseCode());
    }

    protected abstract PluginDocument createDocument(Element thisElement);

    @Override
    public void retrieve(AnnotatedPluginDocument[] annotatedDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        createDownloadRetriever(annotatedDocuments, callback).download();
    }

    /**
     * Each NCBISummaryDocument that has a full document ID adds that ID to the download list. One
     * without an ID goes to couldNotDownload. Documents of any other class are only recorded by
     * class name in invalidTypes. A DatabaseServiceException from getDocumentOrThrow propagates
     * and ends the method before any worker is built.
     */
    private DocumentBatchRetriever createDownloadRetriever(final AnnotatedPluginDocument[] annotatedDocuments, final RetrieveCallback callback) throws DatabaseServiceException {
        final List<String> accessions = new ArrayList<String>();
        final List<AnnotatedPluginDocument> couldNotDownload = new ArrayList<AnnotatedPluginDocument>();
        
        Set<String> invalidTypes = new HashSet<String>();
        
        for (AnnotatedPluginDocument annotatedDocument: annotatedDocuments) {
            PluginDocument thisDocument = annotatedDocument.getDocumentOrThrow(DatabaseServiceException.class);
            if(!(thisDocument instanceof NCBISummaryDocument)) {
                invalidTypes.add(thisDocument.getClass().getSimpleName());
            } else {
                String fullDocumentId = ((NCBISummaryDocument)thisDocument).getFullDocumentId();

                if (fullDocumentId != null) {
                    accessions.add(fullDocumentId);
                } else {
                    couldNotDownload.add(annotatedDocument);
                }
            }
        }

        // The subclass supplies the retriever that turns the downloaded records into documents. It
        // receives the whole input array, including documents whose IDs were not collected.
        AbstractNcbiRetriever downloadRetriever = createFullDocumentRetriever(callback, annotatedDocuments, getDatabaseCode());

        IdListSource idSource = new IdListSource(accessions) {
            @Override
            protected int getBatchSize() {
                // A batch size of one requests each accession separately, so three collected IDs
                // lead to three separate download batches.
                return 1;
            }
        };

        // No URNs are excluded on this path. The documents without a full ID go to the worker
        // together with the ID source.
        return new DocumentBatchRetriever(idSource, downloadRetriever, new URN[0], couldNotDownload);
    }

    /**
     * Does nothing for an empty list. Otherwise it gathers every failed document's name and
     * summary ID into one HTML message and throws it as a single DatabaseServiceException, so all
     * failures show at once. Each element must hold an NCBISummaryDocument, because the cast is
     * not checked.
     */
    public static void reportUndownloadable(final List<AnnotatedPluginDocument> couldNotDownload) throws DatabaseServiceException {
        if(!couldNotDownload.isEmpty()) {
            StringBuilder couldNotDownloadMessage = new StringBuilder();
            couldNotDownloadMessage.append("<html><b>Some full documents could not be downloaded, because the linked document is obsolete or has been removed from NCBI:</b><br/><br/>");
            for (AnnotatedPluginDocument annotatedPluginDocument : couldNotDownload) {
                NCBISummaryDocument notDownloaded = (NCBISummaryDocument) annotatedPluginDocument.getDocumentOrThrow(DatabaseServiceException.class);
                couldNotDownloadMessage.append(annotatedPluginDocument.getName()).append(" (Summary ID ")
                        .append(notDownloaded.getSummaryId()).append(")<br/>");
            }
            couldNotDownloadMessage.append("<br/></html>");
            throw new DatabaseServiceException(couldNotDownloadMessage.toString(), false);
        }
    }

    protected abstract AbstractNcbiRetriever createFullDocumentRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] annotatedDocuments, String databaseCode);

    /**
     * @return The index of the summary document for the specified document in the given list of summary documents.
     *         -1 if no such summary document is found in the list
     */
    @Override
    public int locateSummaryDocument(AnnotatedPluginDocument document, AnnotatedPluginDocument[] allDocuments) {
        // A document whose content cannot be obtained cannot be matched, so -1 is returned without
        // scanning.
        PluginDocument summaryDocument = document.getDocumentOrNull();
        if (summaryDocument == null) {
            return -1;
        }
        // This is a linear scan that returns the first match. getDocumentOrNull on a candidate may
        // give null, which is why isSummaryFor accepts a @Nullable first argument.
        for (int i = 0; i < allDocuments.length; i++) {
            if (isSummaryFor(allDocuments[i].getDocumentOrNull(), summaryDocument)) {
                return i;
            }
        }
        return -1;
    }

    protected abstract boolean isSummaryFor(@Nullable PluginDocument possibleSummaryDocument, PluginDocument documentToLookUp);

    @Override
    public String getUniqueID() {
        // For example, a service built with the database name "protein" reports "NCBI_protein".
        return "NCBI_" + serviceName;
    }
}
