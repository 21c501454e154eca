/*
 * Serves the NCBI genome database as a summary service. Searches run through GenomeIdSearch,
 * results become GenomeSummaryDocument instances, and full retrieval goes through its own retrieve
 * instead of the inherited retriever factory. Retrieval splits summaries by whether they carry a
 * key and downloads contig summaries for the keyed ones with GenBankDocumentRetriever. It then
 * passes those contigs to the nucleotide GenBank service for their full records, and the second
 * stage's progress starts from the bytes already downloaded. Summaries without a key are reported
 * as not downloadable, and a RefSeq-only checkbox, on by default, joins the inherited search
 * options.
 */
package com.nordedex.plugins.ncbi.genome;

import com.nordedex.geneious.publicapi.databaseservice.CheckboxSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.ExtendedSearchOption;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.plugins.ncbi.NCBIGenBankService;
import com.nordedex.plugins.ncbi.NCBISummaryService;
import com.nordedex.plugins.ncbi.ProgressRetrieveCallback;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.AbstractNcbiRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.GenBankDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class NCBIGenomeService extends NCBISummaryService {
    /**
     * Option name shared between the checkbox created here and GenomeIdSearch, which reads its
     * value back from the query.
     */
    protected static final String searchRefseqOnlyOption = "searchRefseqOnly";

    public NCBIGenomeService(String databaseName) {
        super(databaseName);
    }

    @Override
    protected PluginDocument createDocument(Element e) {
        return new GenomeSummaryDocument(e);
    }

    @Override
    protected AbstractNcbiRetriever createFullDocumentRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] retrievable, String database) {
        throw new IllegalArgumentException("This should be bypassed because retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[]) is overridden");
    }

    @Override
    protected boolean isSummaryFor(PluginDocument summary, PluginDocument doc) {
        if(!(summary instanceof GenomeSummaryDocument)) {
            return false;
        }
        String id = doc.getURN().element;
        String idWithoutVersion = ((GenomeSummaryDocument)summary).getIdentifier(true);
        String idWithVersion = ((GenomeSummaryDocument)summary).getIdentifier(false);
        return idWithoutVersion.equals(id) || idWithVersion.equals(id);
    }

    @Override
    protected IdSource createQueryRetriever(Query query) {
        return new GenomeIdSearch(query, getDatabaseName());
    }
    
    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean advancedSearch) {
        List<ExtendedSearchOption> options = new ArrayList<ExtendedSearchOption>();
        options.addAll(Arrays.asList(super.getExtendedSearchOptions(advancedSearch)));
        CheckboxSearchOption searchRefseqOnlyOption = new CheckboxSearchOption(NCBIGenomeService.searchRefseqOnlyOption, "RefSeq only", true);
        searchRefseqOnlyOption.setDescription("Search only sequences in the NCBI Reference Sequence database");
        options.add(searchRefseqOnlyOption);
        return options.toArray(new ExtendedSearchOption[0]);
    }
    
    @Override
    public void retrieve(AnnotatedPluginDocument[] annotatedPluginDocuments, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        ContigRetrieveCallback contigRetrieveCallback = new ContigRetrieveCallback(callback);
        List<AnnotatedPluginDocument> withKeys = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> withoutKeys = new ArrayList<AnnotatedPluginDocument>();
        for(AnnotatedPluginDocument doc : annotatedPluginDocuments) {
            if(((GenomeSummaryDocument)doc.getDocumentOrThrow(DatabaseServiceException.class)).getKey() != null) {
                withKeys.add(doc);
            }
            else {
                withoutKeys.add(doc);
            }
        }

        // The key-to-length and key-to-name maps are built from the same keyed documents, so both
        // share one key set.
        GenBankDocumentRetriever retriever = new GenBankDocumentRetriever(contigRetrieveCallback, mapSequenceLengths(withKeys), mapDocumentNames(withKeys));
        retriever.retrieve(urnsToNotRetrieve);
        if(!contigRetrieveCallback.documents.isEmpty()) {
            // Progress for the second download continues from the bytes counted during contig
            // retrieval, and no URNs are excluded at this stage.
            NCBIGenBankService.retrieveDocuments(
                    contigRetrieveCallback.documents.toArray(new AnnotatedPluginDocument[contigRetrieveCallback.documents.size()]),
                    new ProgressRetrieveCallback(callback, contigRetrieveCallback.getTotalBytesDownloaded()),
                    new URN[0],
                    (NCBIGenBankService) PluginUtilities.getGeneiousService("NCBI_nucleotide_gbc"));
        }
        // Keyless summaries are only reported, after all downloads have finished.
        reportUndownloadable(withoutKeys);
    }

    /**
     * Wraps the caller's callback during contig retrieval. Plain documents go straight through,
     * while annotated contig summaries are collected in documents for the second download stage,
     * and byte progress starts at zero.
     */
    private static class ContigRetrieveCallback extends ProgressRetrieveCallback {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        private final RetrieveCallback callback;

        ContigRetrieveCallback(RetrieveCallback callback) {
            super(callback, 0);
            this.callback = callback;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            // Checks that contig summaries never arrive as plain documents.
            assert !(document instanceof GenBankContigSummarySequence);
            callback.add(document, searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            // Each annotated document is expected to hold a contig summary, and it is kept here
            // instead of being passed to the caller.
            assert GenBankContigSummarySequence.class.isAssignableFrom(document.getDocumentClass());
            documents.add(document);
        }

        @Override
        protected void _setStatus(String message, long totalNumberOfDocuments, boolean hasAccurateProgress, long elapsedTime, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            super._setStatus(message, totalNumberOfDocuments, hasAccurateProgress, elapsedTime, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
        }
    }


    /**
     * Maps each key to the document's SEQUENCE_LENGTH field value. Callers pass only documents
     * with non-null keys, which the TreeMap needs, and a repeated key keeps the last document's
     * length.
     */
    private static Map<String, Integer> mapSequenceLengths(Iterable<AnnotatedPluginDocument> genomeSummaryDocuments) throws DatabaseServiceException {
        Map<String, Integer> keysToLengths = new TreeMap<String, Integer>();
        for(AnnotatedPluginDocument doc : genomeSummaryDocuments) {
            keysToLengths.put(
                    ((GenomeSummaryDocument)doc.getDocumentOrThrow(DatabaseServiceException.class)).getKey(),
                    (Integer) doc.getFieldValue(DocumentField.SEQUENCE_LENGTH));
        }
        return keysToLengths;
    }

    /**
     * Maps each key to the summary's name, with the same key rules as mapSequenceLengths.
     */
    private static Map<String, String> mapDocumentNames(Iterable<AnnotatedPluginDocument> genomeSummaryDocuments) throws DatabaseServiceException {
        Map<String, String> keysToNames = new TreeMap<String, String>();
        for(AnnotatedPluginDocument doc : genomeSummaryDocuments) {
            GenomeSummaryDocument genomeSummaryDocument = (GenomeSummaryDocument)doc.getDocumentOrThrow(DatabaseServiceException.class);
            keysToNames.put(genomeSummaryDocument.getKey(), genomeSummaryDocument.getName());
        }
        return keysToNames;
    }
}
