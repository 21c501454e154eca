/*
 * Lists the NCBI database categories, including UNSUPPORTED.
 */
package com.nordedex.plugins.ncbi;

public enum NCBIProperties$DatabaseCategory {
    GENBANK, PUBMED,
    TAXONOMY, PMC, GENOME, GENE,
    STRUCTURE, DOMAINS, SNP, POPSET, UNSUPPORTED;
}
