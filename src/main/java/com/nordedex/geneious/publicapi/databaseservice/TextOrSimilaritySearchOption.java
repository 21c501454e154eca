/*
 * Defines an extended search option with an empty description, and three constant labels naming
 * the text, nucleotide-similarity and protein-similarity search types.
 */
package com.nordedex.geneious.publicapi.databaseservice;

public final class TextOrSimilaritySearchOption extends ExtendedSearchOption {
    public static final String TEXT_SEARCH_TYPE = "Text Search";
    public static final String NUCLEOTIDE_SIMILARITY_SEARCH_TYPE = "Nucleotide Similarity Search";
    public static final String PROTEIN_SIMILARITY_SEARCH_TYPE = "Protein Similarity Search";

    public TextOrSimilaritySearchOption(String code) {
        super(code, "");
    }
}
