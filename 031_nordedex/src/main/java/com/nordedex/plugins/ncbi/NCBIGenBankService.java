/*
 * Exposes one NCBI database, fixed by name and sequence type at construction, as a service whose
 * retriever reads GBSet/GBSeq XML and turns each record into a nucleotide or amino-acid document
 * according to that sequence type.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.DocumentRetriever;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import org.jdom.Element;

/**
 * @service NCBI Genbank and Genpept database
 */


public class NCBIGenBankService extends NCBIDatabaseService {

    private String sequenceType;
    private String databaseName;

    public NCBIGenBankService(String databaseName, String sequenceType) {
        super(databaseName);
        this.databaseName = databaseName;
        this.sequenceType = sequenceType;
    }

    @Override
    public DocumentRetriever getDocumentRetriever(Query query) {
        // Only "popset" sets the first flag and only "genome" sets the second; every other
        // database name passes false for both.
        boolean usePost = databaseName.equals("popset");
        boolean multipleIds = databaseName.equals("genome");
        return new JDomDocumentRetriever(query, databaseName, sequenceType, "GBSet", "GBSeq", usePost, multipleIds, false) {
            @Override
            public PluginDocument elementToDocument(Element seq, DelayedDocumentListener listener) {
                // The constructor accepts any sequence type, so a value other than "gb" or "gp"
                // fails only here, once per record being converted.
                if(getSequenceType(NCBIGenBankService.this).equals("gb")) {
                    return new NucleotideGenbankDocument(seq);
                } else if(getSequenceType(NCBIGenBankService.this).equals("gp")) {
                    return new AminoAcidGenbankDocument(seq);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        };
    }

    @Override
    public String getUniqueID() {
        // Both parts go into the ID, so services differ if either differs; for example
        // "nucleotide" with "gb" gives "NCBI_nucleotide_gb".
        return "NCBI_" + databaseName + "_" + sequenceType;
    }

    public static String getSequenceType(NCBIGenBankService service) {
        return service.sequenceType;
    }
}
