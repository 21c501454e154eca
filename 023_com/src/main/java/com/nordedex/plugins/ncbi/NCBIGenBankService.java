/*
 * Offers one NCBI sequence database as a search service, configured by the database name and a
 * sequence type code. The type code selects the icon, the unique id and the record prefix. A query
 * search pairs an IdSearchRetriever, which supplies ids, with an EutilsRetriever, which fetches
 * records, and runs both through a DocumentRetriever. Range requests and contig summary documents
 * are fetched instead through a ContigRetriever or the document's own ContigLoader. Search fields
 * extend the base set with a molecule-type field when this is enabled.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.plugins.DocumentRetrievalCanceledException;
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
import com.nordedex.plugins.ncbi.contig.ContigLoader;
import com.nordedex.plugins.ncbi.contig.ContigRetriever;
import com.nordedex.plugins.ncbi.documents.GenBankContigSummarySequence;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.DocumentRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.EutilsRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.FetchBatch;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSearchRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.IdSearchSource;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.RangeRequests;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.GenbankRecordHandler;
import unnamed.RecordHandler;

/**
 * Represents a searchable NCBI GenBank database with an underlying nucleotide or protein
 * sequence database.
 */
@SuppressWarnings("unused")
public class NCBIGenBankService extends NCBIDatabaseService {

    protected final String sequenceType;
    protected final String databaseName;
    /**
     * When true, getSearchFields adds a molecule-type query field.
     */
    private boolean showMoleculeType;

    public NCBIGenBankService(String databaseName, String sequenceType, boolean serviceFlag, boolean showMoleculeType) {
        super(databaseName);
        this.databaseName = databaseName;
        this.sequenceType = sequenceType;
        // serviceFlag is inherited; it is set here after the base constructor has run.
        this.serviceFlag = serviceFlag;
        this.showMoleculeType = showMoleculeType;
    }

    public Icons getIcons() {
        // Only the "gbc" type gets the nucleotide icon; any other type gets the protein icon.
        if(sequenceType.equals("gbc")) {
            return IconUtilities.getIcons("database16_nucleotide.png");
        }
        return IconUtilities.getIcons("database16_protein.png");
    }

    public void retrieve(Query query, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        Object limitSequenceSize = query.getExtendedOptionValue("limitSequenceSize");
        // An absent or empty option gives -1. For example, "5000" becomes 5000, while a
        // non-numeric value throws NumberFormatException.
        int maxSequenceLength = (limitSequenceSize == null || limitSequenceSize.equals("")) ? -1 : Integer.parseInt(limitSequenceSize.toString()) ;
        EutilsRetriever retriever = createRetriever(callback, maxSequenceLength);

        //Set up the source of ids for the query
        IdSearchSource queryRetrieverSource = createQueryRetriever(query);

        //Run the search
        DocumentRetriever documentRetriever = new DocumentRetriever(queryRetrieverSource, retriever, urns);
        documentRetriever.retrieve();
    }

    protected EutilsRetriever createRetriever(RetrieveCallback callback, int maxSequenceLength) {
        return new EutilsRetriever(callback, databaseName, false, sequenceType, maxSequenceLength) {
            @Override
            protected RecordHandler createHandler(RetrieveCallback callback, FetchBatch fetchBatch) {
                // Records are handled with the "GB" prefix for the "gp" type and with "INSD" for
                // every other type.
                return new GenbankRecordHandler("gp".equals(NCBIGenBankService.this.sequenceType) ? "GB" : "INSD", callback);
            }
        };
    }

    protected IdSearchSource createQueryRetriever(Query query) {
        return new IdSearchRetriever(query, databaseName);
    }

    public String getUniqueID() {
        // The "protein" database always uses "gpc". For example, database "nucleotide" with type
        // "gbc" gives "NCBI_nucleotide_gbc".
        return "NCBI_" + databaseName + "_" + ("protein".equals(databaseName)? "gpc" : sequenceType);
    }

    /**
     * Acts only on loaded contig summary documents whose URN is not already in urns; other
     * documents are ignored. Cancellation is checked after each load and aborts the loop. An
     * IOException is wrapped in a DatabaseServiceException.
     */
    public void retrieve(AnnotatedPluginDocument[] docs, RetrieveCallback callback, URN[] urns) throws DatabaseServiceException {
        for(AnnotatedPluginDocument doc : docs) {
            PluginDocument abstractDocument = doc.getDocumentOrNull();
            if(abstractDocument instanceof GenBankContigSummarySequence) {
                GenBankContigSummarySequence gdoc = (GenBankContigSummarySequence) abstractDocument;
                if(!Arrays.asList(urns).contains(gdoc.getURN())) {
                    ContigLoader loader = gdoc.getContigLoader();
                    try {
                        loader.loadContig(gdoc, this, callback, docs.length);
                        if(callback.isCanceled()) {
                            throw new DocumentRetrievalCanceledException();
                        }
                    }
                    catch(IOException ex) {
                        throw new DatabaseServiceException(ex, ex.getMessage(), true);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the first GenBankSequenceDocument whose URN equals the source's URN. It
     * returns -1 when there is no match or the source document is not loaded.
     */
    public int locateSummaryDocument(AnnotatedPluginDocument docSearchingFor, AnnotatedPluginDocument[] summaryDocs) {
        PluginDocument sourceDoc = docSearchingFor.getDocumentOrNull();
        if(sourceDoc == null) {
            return -1;
        }
        URN sourceUrn = sourceDoc.getURN();
        for(int i=0; i < summaryDocs.length; i++) {
            AnnotatedPluginDocument currentDoc = summaryDocs[i];
            PluginDocument currentAPD = currentDoc.getDocumentOrNull();
            if(currentAPD instanceof GenBankSequenceDocument && currentAPD.getURN().equals(sourceUrn)) {
                return i;
            }
        }
        return -1;
    }

    public void retrieveRanges(List<String> gidsToRetrieve, List<SequenceRange> ranges, RetrieveCallback callback) throws DatabaseServiceException {
        // The two lists are paired by index, so the gid at position i is fetched with the range at
        // position i.
        if(ranges.size() != gidsToRetrieve.size()) {
            throw new IllegalArgumentException("the length of 'ranges' must be equal to the length of 'gidsToRetrieve'");
        }
        retrieveDocuments(callback, RangeRequests.forRanges(gidsToRetrieve, ranges));
    }

    /**
     * Retrieves the documents for the ids given by <code>idSource</code>.
     *
     * @param callback receives the retrieved documents
     * @param idSource the ids to retrieve
     * @throws DatabaseServiceException
     */
    private void retrieveDocuments(RetrieveCallback callback, IdSearchSource idSource) throws DatabaseServiceException {
        // Always uses the "gb" type, and passes no URNs, so nothing is skipped.
        ContigRetriever retriever = new ContigRetriever(callback, databaseName, false, "gb", getUniqueID());
        DocumentRetriever documentRetriever = new DocumentRetriever(idSource, retriever, new URN[0]);
        documentRetriever.retrieve();
    }

    @Override
    public QueryField[] getSearchFields() {

        List<QueryField> fields = new ArrayList<QueryField>();
        // The base fields come first. The molecule-type field is added last and accepts only the
        // EQUAL condition.
        fields.addAll(Arrays.asList(super.getSearchFields()));
        if(showMoleculeType) {
            fields.add(new QueryField(DocumentField.MOLECULE_TYPE_FIELD, new Condition[]{Condition.EQUAL}));
        }
        return fields.toArray(new QueryField[0]);
    }

}
