package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

/**
 * Helper methods
 */
public class BlastUtilities {

    public static String getSequenceText(PluginDocument sequence) {
        SequenceDocument doc = (SequenceDocument)sequence;
        String seq = doc.getSequenceString();
        seq = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(SequenceUtilities.getSequenceType(doc), seq);
        // Strips gap characters and all whitespace after the '?' replacement, so the text sent is
        // only residues. For example, "AC-G T?" becomes "ACGT" followed by the maximal ambiguity
        // symbol.
        seq = seq.replace("-", "");
        seq = seq.replaceAll("\\s+", "");
        return seq;
    }

    /**
     * @return The text that was entered in the query field
     * @throws IllegalArgumentException If  the query is not of type BasicSearchQuery or AdvancedSearchQueryTerm
     */
    public static String getSearchText2(Query query) {
        String searchText;
        if(query instanceof BasicSearchQuery) {
            searchText = ((BasicSearchQuery)query).getSearchText().trim();
        }
        else if(query instanceof AdvancedSearchQueryTerm) {
            // Only the first value of an advanced term is used. It is cast to String, so a term
            // with no values or a non-string value throws here rather than reaching the
            // IllegalArgumentException below.
            searchText = (String) ((AdvancedSearchQueryTerm)query).getValues()[0];
        }
        else {
            throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
        }
        return searchText.trim();
    }

    /**
     * @return Range to extend query sequence and hit sequence to include in alignments
     */
    public static int getExtendRange(Options options) {
        // Returns -1 when extending is switched off, when the setting is missing, or when the
        // range text isn't a whole number. For example, a range of "50" with extending on gives
        // 50.
        return extendRangeIfEnabled((Boolean) options.getValue("useExtendRange"), Integer.valueOf(getIntOptionFromOptions(options, "extendRange", -1)));
    }

    /**
     * @return Range to extend query sequence and hit sequence to include in alignments
     */
    public static int getExtendRangeFromQuery(Query query) {
        return extendRangeIfEnabled((Boolean) query.getExtendedOptionValue("useExtendRange"), parseIntOrDefault((String) query.getExtendedOptionValue("extendRange"), -1));
    }

    private static int extendRangeIfEnabled(Boolean useExtendRange, int extendRange) {
        return useExtendRange == null || !useExtendRange ? -1 : extendRange;
    }

    /**
     * @return Maximum number of hits to retrieve from NCBI
     */
    public static int getMaxHits(Options options) {
        return getIntOptionFromOptions(options, "maxHits", 100);
    }

    /**
     * @return Maximum number of hits to retrieve from NCBI
     */
    public static int getMaxHitsFromQuery(Query query) {
        return getIntOption(query, "maxHits", 100);
    }

    private static int getIntOption(Query query, String optionName, final int defaultValue) {
        return parseIntOrDefault((String) query.getExtendedOptionValue(optionName), defaultValue);
    }

    private static int getIntOptionFromOptions(Options options, String optionName, final int defaultValue) {
        return parseIntOrDefault(options.getValueAsString(optionName), defaultValue);
    }

    /**
     * Returns the default for text that can't be parsed, such as "abc" or "". The catch only
     * handles NumberFormatException, so a null value also falls back to the default.
     */
    private static int parseIntOrDefault(String text, final int defaultValue) {
        int maxHits;
        try {
            maxHits = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            maxHits = defaultValue;
        }
        return maxHits;
    }
}
