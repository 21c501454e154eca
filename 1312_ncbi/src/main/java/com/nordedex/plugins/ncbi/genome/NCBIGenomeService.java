/*
 * Serves a genome summary database: search hits become GenomeSummaryDocument objects, queries run
 * through a GenomeQueryRunner built from the query and database name, and a "RefSeq only" checkbox
 * is added to the inherited search options. Retrieval splits the requested summaries by whether
 * they carry a sequence id. Those that do go to a DocumentRetriever along with per-id length and
 * name maps. A ResultCollector forwards plain results to the caller's callback and holds back
 * contig summaries, which are then downloaded through the NCBI nucleotide GenBank service. The
 * createRetriever factory is not used by this retrieval path and throws if called.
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
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentSink;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.QueryRunner;
import com.nordedex.plugins.ncbi.SearchProgressAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;

public class NCBIGenomeService extends NCBISummaryService {
    protected static final String refseqOnlyOptionName = "searchRefseqOnly";

    public NCBIGenomeService(String databaseName) {
        super(databaseName);
    }

    @Override
    protected PluginDocument createDocument(Element hit) {
        return new GenomeSummaryDocument(hit);
    }

    @Override
    protected DocumentSink createRetriever(RetrieveCallback seqVecCallback, AnnotatedPluginDocument[] docs, String contentType) {
        // Throws on every call; the overridden retrieve below builds its own DocumentRetriever
        // instead of going through this factory.
        throw new IllegalArgumentException("This should be bypassed because retrieve(AnnotatedPluginDocument[], RetrieveCallback, URN[]) is overridden");
    }

    /*
     This is overridden to match either of the summary document's two identifiers
      */
    @Override
    protected boolean matchesDocument(PluginDocument oldDoc, PluginDocument newDoc) {
        // An old document of any other type never matches, even if its URN would.
        if (!(oldDoc instanceof GenomeSummaryDocument)) {
            return false;
        }
        // The new document's URN element is compared against both identifier forms of the old
        // summary. For example, if the old summary's two identifiers are "A" and "B", a new URN
        // element of either "A" or "B" counts as a match.
        String newId = newDoc.getURN().element;
        String accession = ((GenomeSummaryDocument) oldDoc).getIdentifier(true);
        String id = ((GenomeSummaryDocument) oldDoc).getIdentifier(false);
        return accession.equals(newId) || id.equals(newId);
    }

    @Override
    protected QueryRunner createQueryRunner(Query query) {
        return new GenomeQueryRunner(query, getDatabaseName());
    }

    @Override
    public ExtendedSearchOption[] getExtendedSearchOptions(boolean isAdvancedSearch) {
        List<ExtendedSearchOption> extendedSearchOptions = new ArrayList<ExtendedSearchOption>();
        // Inherited options come first, and the RefSeq checkbox is appended after them, checked by
        // default.
        extendedSearchOptions.addAll(Arrays.asList(super.getExtendedSearchOptions(isAdvancedSearch)));
        CheckboxSearchOption refseqOnlyOption = new CheckboxSearchOption(refseqOnlyOptionName, "RefSeq only", true);
        refseqOnlyOption.setDescription("Search only sequences in the NCBI Reference Sequence database");
        extendedSearchOptions.add(refseqOnlyOption);
        return extendedSearchOptions.toArray(new ExtendedSearchOption[0]);
    }

    /** We pass off all the GenBank retrieval to the GenBank service.
     */
    @Override
    public void retrieve(AnnotatedPluginDocument[] docs, RetrieveCallback seqVecCallback, URN[] urnsToNotRetrieve) throws DatabaseServiceException {
        final ResultCollector retrievedDocsCollector = new ResultCollector(seqVecCallback);

        List<AnnotatedPluginDocument> completeGenomes = new ArrayList<AnnotatedPluginDocument>();
        List<AnnotatedPluginDocument> partialGenomes = new ArrayList<AnnotatedPluginDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            // Every document passed in is cast to GenomeSummaryDocument, so this service expects
            // only its own summaries. A document that fails to load raises
            // DatabaseServiceException.
            GenomeSummaryDocument genome = (GenomeSummaryDocument) doc.getDocumentOrThrow(DatabaseServiceException.class);
            // A summary with a sequence id goes to the partial list. One whose id is null goes to
            // the complete list.
            if(genome.getSequenceId() != null) {
                partialGenomes.add(doc);
            } else {
                completeGenomes.add(doc);
            }
        }

        // Both maps are keyed by sequence id in a TreeMap. Two summaries with the same id
        // therefore collapse to the last one's length and name.
        DocumentRetriever partialGenomesRetriever = new DocumentRetriever(retrievedDocsCollector, collectSequenceLengths(partialGenomes), collectNames(partialGenomes));
        // Plain documents reach seqVecCallback directly through the collector, while contig
        // summaries pile up in genBankDocuments. The check below relies on them having been
        // gathered by the time this call returns.
        partialGenomesRetriever.retrieve(urnsToNotRetrieve);
        if(!retrievedDocsCollector.genBankDocuments.isEmpty()) {
            // The GenBank service is looked up by its registered id. Its progress adapter is
            // seeded with the number of documents the collector has already counted, so progress
            // continues on from the first stage.
            NCBIGenBankService genBankSearch = (NCBIGenBankService) PluginUtilities.getGeneiousService("NCBI_nucleotide_gbc");
            NCBIGenBankService.retrieveDocuments(
                    retrievedDocsCollector.genBankDocuments.toArray(new AnnotatedPluginDocument[retrievedDocsCollector.genBankDocuments.size()]),
                    new SearchProgressAdapter(seqVecCallback, retrievedDocsCollector.getDocumentCount()),
                    new URN[0],
                    genBankSearch);
        }
        collectSequenceLengths(completeGenomes);
    }

    /** Passes plain documents straight on to the callback and collects contig summaries
     * so they can be handed to the GenBank service.
     */
    private static class ResultCollector extends SearchProgressAdapter {
        /**
         * Contig summary documents withheld from the callback. retrieve reads this list after the
         * first stage to pass them on for full GenBank download.
         */
        final List<AnnotatedPluginDocument> genBankDocuments = new ArrayList<AnnotatedPluginDocument>();
        private final RetrieveCallback callback;

        ResultCollector(RetrieveCallback seqVecCallback) {
            // Counting starts at zero because this collector only sees the first retrieval stage.
            super(seqVecCallback, 0);
            this.callback = seqVecCallback;
        }

        @Override
        protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
            // The two _add overloads keep the split: bare plugin documents are never contig
            // summaries and go straight to the callback, while annotated documents are always
            // contig summaries and are queued.
            assert !(document instanceof GenBankContigSummarySequence);
            callback.add(document, searchResultProperties);
        }

        @Override
        protected void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
            assert GenBankContigSummarySequence.class.isAssignableFrom(document.getDocumentClass());
            genBankDocuments.add(document);
        }

        @Override
        protected void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
            super._setStatus(message, totalNumberOfDocuments, approximated, predictedTimeToRetrive, numberOfBytesDownloaded, totalNumberOfBytesToDownload);
        }
    }

    /**
     * Maps each summary's sequence id to its SEQUENCE_LENGTH field value. The TreeMap orders
     * entries by id, and a repeated id overwrites the earlier length.
     */
    private static Map<String, Integer> collectSequenceLengths(Iterable<AnnotatedPluginDocument> docs) throws DatabaseServiceException {
        Map<String,Integer> ret = new TreeMap<String,Integer>();
        for (AnnotatedPluginDocument doc : docs) {
            GenomeSummaryDocument genome = (GenomeSummaryDocument) doc.getDocumentOrThrow(DatabaseServiceException.class);
            ret.put(genome.getSequenceId(), (Integer)doc.getFieldValue(DocumentField.SEQUENCE_LENGTH));
        }
        return ret;
    }

    /**
     * Maps each summary's sequence id to its name, with the same ordering and overwrite rule as
     * collectSequenceLengths.
     */
    private static Map<String, String> collectNames(Iterable<AnnotatedPluginDocument> docs) throws DatabaseServiceException {
        Map<String,String> ret = new TreeMap<String,String>();
        for (AnnotatedPluginDocument doc : docs) {
            GenomeSummaryDocument genome = (GenomeSummaryDocument) doc.getDocumentOrThrow(DatabaseServiceException.class);
            ret.put(genome.getSequenceId(), genome.getName());
        }
        return ret;
    }
}
