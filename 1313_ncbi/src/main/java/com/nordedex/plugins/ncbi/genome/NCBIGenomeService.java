/*
 * Serves the NCBI genome database as a summary search. Searches run through GenomeSearchRetriever,
 * each result element becomes a GenomeSummaryDocument, and a RefSeq-only checkbox controls the
 * link filter. Full retrieval splits the chosen summaries by whether they have an accession. Those
 * that have one are fetched through GenBankDocumentRetriever together with their lengths and
 * names. Contig summaries that step returns are then fetched in full through the
 * NCBI_nucleotide_gbc GenBank service. Summaries without an accession are passed to
 * reportMissingDocuments.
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
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.GenBankDocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdGatherer;
import com.nordedex.plugins.ncbi.OffsetRetrieveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class NCBIGenomeService extends NCBISummaryService {

    public NCBIGenomeService(String databaseName) {
        super(databaseName);
    }

    @Override
    protected PluginDocument toDocument(Element rec) {
        return new GenomeSummaryDocument(rec);
    }

    @Override
    protected EutilsRetriever createFullRetriever(RetrieveCallback callback, AnnotatedPluginDocument[] documentsToRetrieve, String options) {
        // Full retrieval is handled by the overridden retrieve method below, so this factory only
        // throws.
        throw new IllegalArgumentException("This should be bypassed because retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[]) is overridden");
    }

    @Override
    protected boolean isSameSummary(PluginDocument oldSummary, PluginDocument newSummary) {
        // An old summary of any other type is never treated as the same. Otherwise the new summary
        // matches when its URN element equals either of the two identifier forms of the old
        // summary.
        if(!(oldSummary instanceof GenomeSummaryDocument)) {
            return false;
        }
        String newId = newSummary.getURN().element;
        String oldIdUnversioned = ((GenomeSummaryDocument)oldSummary).getIdentifier(true);
        String oldIdVersioned = ((GenomeSummaryDocument)oldSummary).getIdentifier(false);
        return oldIdUnversioned.equals(newId) || oldIdVersioned.equals(newId);    
    }

    @Override
    protected IdGatherer createQueryRetriever(Query query) {
        return new GenomeSearchRetriever(query, getDatabaseName());
    }

    /**
     * The same key is read back from the query by GenomeSearchRetriever.isRefseqOnly.
     */
    protected static final String REFSEQ_ONLY_OPTION = "searchRefseqOnly";

    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        CheckboxSearchOption searchRefseqOnly = new CheckboxSearchOption(REFSEQ_ONLY_OPTION, "RefSeq only", true);
        searchRefseqOnly.setDescription("Search only sequences in the NCBI Reference Sequence database");
        return new ExtendedSearchOption[]{searchRefseqOnly};
    }

    /**
     * Splits the retriever's output. Plain documents are forwarded straight to the caller's
     * callback, while annotated contig summaries are held in documents for a second fetch. The
     * offset starts at 0.
     */
    private static class SearchResultCollector extends OffsetRetrieveCallback {
        final List<AnnotatedPluginDocument> documents = new ArrayList<>();
        private final RetrieveCallback callback;
        SearchResultCollector(RetrieveCallback callback) {
            super(callback, 0L);
            this.callback = callback;
        }

        @Override
        protected void _add(PluginDocument aDocument, Map<String, Object> searchResultProperties) {
            // These assertions are checked only when assertions are enabled: plain documents must
            // not be contig summaries, and annotated ones must be.
            assert !(aDocument instanceof GenBankContigSummarySequence);
            callback.add(aDocument, searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            assert GenBankContigSummarySequence.class.isAssignableFrom(document.getDocumentClass());
            documents.add(document);
        }

        @Override
        protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            super._setStatus(message, totalNumberOfDocuments, approximated, predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
        }
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] documents, RetrieveCallback callback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        SearchResultCollector sequenceCollector = new SearchResultCollector(callback);
        List<AnnotatedPluginDocument> contigsWithAccession = new ArrayList<>();
        List<AnnotatedPluginDocument> contigsWithoutAccession = new ArrayList<>();
        for(AnnotatedPluginDocument document : documents) {
            // Unwrapping throws DatabaseServiceException if a summary cannot be loaded. A null
            // full-document id puts the summary in the no-accession group.
            if(((GenomeSummaryDocument)document.getDocumentOrThrow(DatabaseServiceException.class)).getFullDocumentId() != null) {
                contigsWithAccession.add(document);
            } else {
                contigsWithoutAccession.add(document);
            }
        }
        // Lengths and names are keyed by the version-stripped accession. Two summaries sharing an
        // accession collapse into one map entry, and the later one wins.
        GenBankDocumentRetriever retriever = new GenBankDocumentRetriever(sequenceCollector,
                getSequenceLengths(contigsWithAccession), getNames(contigsWithAccession));
        retriever.retrieve(urnsToNotRetrieve);

        // contig summaries collected above are fetched in full through the GenBank contig service
        if(!sequenceCollector.documents.isEmpty()) {
            // The second pass wraps the caller's callback with an offset taken from the
            // collector's getDownloaded value, so its progress carries on from the first pass.
            NCBIGenBankService.retrieveDocuments(
                    sequenceCollector.documents.toArray(new AnnotatedPluginDocument[sequenceCollector.documents.size()]),
                    new OffsetRetrieveCallback(callback, sequenceCollector.getDownloaded()), new URN[0],
                    (NCBIGenBankService)PluginUtilities.getGeneiousService("NCBI_nucleotide_gbc"));
        }
        // Summaries that lack an accession are reported only after both fetches have finished.
        reportMissingDocuments(contigsWithoutAccession);
    }

    private static Map<String, Integer> getSequenceLengths(Iterable<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        Map<String, Integer> m = new TreeMap<String, Integer>();
        for (AnnotatedPluginDocument document : documents) {
            // The SEQUENCE_LENGTH field value is cast to Integer, and a null value is stored as
            // null.
            m.put(((GenomeSummaryDocument) document.getDocumentOrThrow(DatabaseServiceException.class)).getFullDocumentId(), (Integer) document.getFieldValue(DocumentField.SEQUENCE_LENGTH));
        }
        return m;
    }

    private static Map<String, String> getNames(Iterable<AnnotatedPluginDocument> documents) throws DatabaseServiceException {
        Map<String, String> m = new TreeMap<String, String>();
        for (AnnotatedPluginDocument document : documents) {
            GenomeSummaryDocument doc = (GenomeSummaryDocument) document.getDocumentOrThrow(DatabaseServiceException.class);
            // The value is getName, so it is the Caption or else Assembly_Accession.
            m.put(doc.getFullDocumentId(), doc.getName());
        }
        return m;
    }
}
