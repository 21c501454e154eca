/*
 * Serves GenBank-style Entrez searches for one database, returning nucleotide documents when
 * sequenceType is "gbc" and amino acid documents when it is "gpc". A query retrieval pairs a
 * search-ID pager with an Entrez fetcher that reads INSDSeq records and hands each to
 * createDocument, applying an optional sequence-size limit taken from the query's extended
 * options. Nucleotide contig records come back as summary documents, which the second retrieve
 * overload later turns into assembled full documents through ContigRetriever. retrieveRanges
 * fetches given ranges of given IDs as GBSeq records, and search fields can gain a molecule-type
 * filter.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.QueryField;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.Condition;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EntrezFetchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.PagedRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeFetcher;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.SearchIdRetriever;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

public class NCBIGenBankService extends NCBIDatabaseService{
    /**
     * Valid values include "gbc" (nucleotide) or "gpc" (protein)
     */
    protected final String sequenceType;
    /**
     * Database name as passed to the constructor, used for the unique ID and for every Entrez
     * fetch and search this class starts.
     */
    protected final String databaseName2;
    /**
     * When true, getSearchFields appends an enumerated Molecule Type field; only the constructor
     * sets it.
     */
    private boolean includeMoleculeType = false;

    /**
     * Choices offered by the Molecule Type search field, in display order.
     */
    private static final String[] moleculeTypes;

    static {
        moleculeTypes = new String[] {"DNA", "RNA", "mRNA", "tRNA", "rRNA", "snoRNA", "snRNA", "scRNA", "pre-RNA", "genomic", "other"};
    }

    /**
     * truncatable is a field inherited from the parent service and is set here alongside this
     * class's own fields.
     */
    public NCBIGenBankService(String databaseName, String sequenceType, boolean truncatable, boolean includeMoleculeType) {
        super(databaseName);
        this.databaseName2 = databaseName;
        this.sequenceType = sequenceType;
        this.truncatable = truncatable;
        this.includeMoleculeType = includeMoleculeType;
    }

    public Icons getIcons() {
        // Any sequenceType other than "gbc" gets the protein icon.
        if(sequenceType.equals("gbc")) {
            return IconUtilities.getIcons("database16_nucleotide.png");
        } else {
            return IconUtilities.getIcons("database16_protein.png");
        }
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException{
        Object limitSequenceSizeValue = query.getExtendedOptionValue("limitSequenceSize");
        // A missing or empty option means no limit and gives -1; a value such as "5000" parses to
        // 5000, and a non-numeric value makes Integer.parseInt throw NumberFormatException.
        int limitSequenceSize = (limitSequenceSizeValue == null || limitSequenceSizeValue.equals("")) ? -1 : Integer.parseInt(limitSequenceSizeValue.toString());

        EntrezFetchRetriever documentFetcher = createDocumentRetriever(callback, limitSequenceSize);
        PagedRetriever retrievalTask = createRetrievalTask(query);

        DocumentRetriever retriever = new DocumentRetriever(retrievalTask, documentFetcher, urns);
        retriever.retrieve();
    }

    protected EntrezFetchRetriever createDocumentRetriever(RetrieveCallback callback, int limitSequenceSize) {
        // Final copy captured by the anonymous subclass below; it always equals limitSequenceSize.
        final int limit = limitSequenceSize;
        // The response root and record elements are INSDSet and INSDSeq, and each record is parsed
        // through createDocument so subclasses can override which document is built.
        return new EntrezFetchRetriever(callback, databaseName2,  false, "INSDSet", "INSDSeq", sequenceType, limitSequenceSize){
            @Override
            protected PluginDocument parseDocument(Element element) {
                return createDocument(element, limit);
            }
        };
    }

    protected PagedRetriever createRetrievalTask(Query query) {
        return new SearchIdRetriever(query, databaseName2);
    }

    protected PluginDocument createDocument(Element element, int sizeLimit) {
        if(sequenceType.equals("gbc")) {
            // Contig records become summary documents rather than full sequences; their parts are
            // fetched later by the other retrieve overload.
            if(NucleotideGenbankDocument.sequenceIsContig(element)) {
                // Checked only with assertions enabled: contig summaries are expected only from
                // the service whose ID is "NCBI_nucleotide_gbc".
                assert(getUniqueID().equals("NCBI_nucleotide_gbc"));
                return new NucleotideSummaryGenbankDocument(element, sizeLimit, true);
            }
            return new NucleotideGenbankDocument(element, sizeLimit, true);
        } else if(sequenceType.equals("gpc")) {
            return new AminoAcidGenbankDocument(element, sizeLimit, true);
        } else {
            // Reached for any sequenceType other than "gbc" or "gpc".
            throw new IllegalArgumentException();
        }
    }

    public String getUniqueID() {
         // For example, database "nucleotide" with type "gbc" gives "NCBI_nucleotide_gbc".
         return "NCBI_"+databaseName2+"_"+sequenceType;
    }

    @Override
    public void retrieve(AnnotatedPluginDocument[] alreadyDownloaded, RetrieveCallback callback, URN[] dontRetrieve) throws DatabaseServiceException {
        for(AnnotatedPluginDocument doc : alreadyDownloaded) {
            PluginDocument document = doc.getDocumentOrNull();
            // Only nucleotide summary documents are expanded; any other document, including one
            // whose content is not loaded and so is null, is skipped.
            if(document instanceof NucleotideSummaryGenbankDocument) {
                NucleotideSummaryGenbankDocument summaryDoc = (NucleotideSummaryGenbankDocument) document;
                // Exclusion is by URN equality, and the list is rebuilt for each summary document.
                List<URN> list = Arrays.asList(dontRetrieve);
                if(list.indexOf(summaryDoc.getURN()) >= 0)
                {
                    continue;
                }

                List<SequenceRange> contigs = summaryDoc.getContigs();
                try {
                    NucleotideGenbankDocument contigDocument = ContigRetriever.assembleContigDocument(summaryDoc, contigs, this, callback, alreadyDownloaded.length, 0);
                    // A null assembly or a true result from add both stop the whole retrieval with
                    // a cancellation.
                    if(contigDocument == null || callback.add(contigDocument, Collections.<String, Object>emptyMap())) {
                        throw new DocumentRetrievalCanceledException();
                    }
                } catch (ProgressInputStream.ProgressInterruptedIOException e) {
                    throw new DocumentRetrievalCanceledException();
                } catch (IOException e) {
                    throw new DatabaseServiceException(e, e.getMessage(), true);
                }
            }
        }
    }

    /** Returns the index of the summary document which corresponds to <code>original</code>*/
    public int locateSummaryDocument(AnnotatedPluginDocument original, AnnotatedPluginDocument[] results) {
        // A document whose content is not loaded cannot be matched, so -1 is returned.
        PluginDocument originalDoc = original.getDocumentOrNull();
        if(originalDoc == null) {
            return -1;
        }
        URN originalUrn = originalDoc.getURN();
        for(int i = 0; i < results.length; i++) {
            PluginDocument aDoc = results[i].getDocumentOrNull();
            // Only nucleotide GenBank documents are candidates; the first one with an equal URN
            // wins, and -1 means none matched.
            if(aDoc instanceof NucleotideGenbankDocument && aDoc.getURN().equals(originalUrn)) {
                return i;
            }
        }
        return -1;
    }

    public void retrieveRanges(List<String> gidsToRetrieve, List<SequenceRange> ranges, final RetrieveCallback callback) throws DatabaseServiceException {
        // The two lists are paired by index, so the ID at position i is fetched over the range at
        // position i.
        if(ranges.size() != gidsToRetrieve.size()) {
            throw new IllegalArgumentException("the length of 'ranges' must be equal to the length of 'gidsToRetrieve'");
        }
        final AtomicLong baseBytes = new AtomicLong();
        baseBytes.set(0);
        final AtomicLong totalBytes = new AtomicLong();
        totalBytes.set(0);
        // Wraps the caller's callback, passing cancellation checks and added documents through
        // unchanged and rewriting only status reports.
        RetrieveCallback callback2 = new RetrieveCallback(callback){
            protected boolean _isCanceled() {
                return callback.isCanceled();
            }

            protected void _add(PluginDocument document, Map<String, Object> properties) {
                callback.add(document, properties);
            }

            protected void _add(AnnotatedPluginDocument document, Map<String, Object> properties) {
                callback.add(document, properties);
            }

            protected void _setStatus(String documentName, long totalFragmentCount, boolean complete, long currentFragment, long bytesFetched, long totalBytesToFetch) {
                // The forwarded byte count is bytesFetched offset by baseBytes, which this method
                // sets to zero.
                totalBytes.set(baseBytes.get() + bytesFetched);
                callback.setStatus(documentName, totalFragmentCount, complete, currentFragment, totalBytes.get(), totalBytesToFetch);
            }    
        };
        RangeFetcher fetchRangesTask = RangeFetcher.fromRanges(gidsToRetrieve, ranges);
        // This fetcher reads GBSet and GBSeq records and passes null as the sequence type.
        EntrezFetchRetriever documentFetcher = new EntrezFetchRetriever(callback2, databaseName2,  false, "GBSet", "GBSeq", null){
            protected PluginDocument parseDocument(Element element) throws IOException, DatabaseServiceException {
                // Each returned record becomes a document through ContigRetriever under this
                // service's unique ID, using the fetcher's own callback.
                return ContigRetriever.fetchContigDocument(element, NCBIGenBankService.this.getUniqueID(), this.callback, 1,  RetrievalOptions.getDefault());
            }
        };
        // An empty URN array means no result is excluded.
        DocumentRetriever retriever = new DocumentRetriever(fetchRangesTask, documentFetcher, new URN[0]);
        retriever.retrieve();
    }

    @Override
    public QueryField[] getSearchFields() {
        List<QueryField> queryFields = new ArrayList<QueryField>();
        // Parent fields come first, so the optional molecule-type field is always last.
        queryFields.addAll(Arrays.asList(super.getSearchFields()));

        if(includeMoleculeType) {
            DocumentField moleculeType = DocumentField.createEnumeratedField(moleculeTypes, "Molecule Type", "Molecule Type", "moleculeType", true, true);
            // The molecule-type field allows only the EQUAL condition.
            queryFields.add(new QueryField(moleculeType, new Condition[] {Condition.EQUAL}));
        }
        return queryFields.toArray(new QueryField[0]);
    }
}
