/*
 * Prepares inputs for BLAST searches and reads their settings. One method splits a sequence
 * selection into a hits list or a no-hits list. Another strips a query sequence down to residue
 * characters. The rest read query text, maximum hits, extend range and hit filtering from either
 * Options or a Query's extended values. All integer settings go through one parser that falls back
 * to a default when a value is missing or malformed, and the extend range falls back to -1 unless
 * its use flag is set.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Collection;

import jebl.util.ProgressListener;

public class BlastUtils {

    /**
     * With returnSelected true, this keeps the sequences whose positions are in indices and names
     * the list "Hits". Otherwise it keeps the rest and names the list "No Hits". For example, with
     * five sequences and indices {1, 3}, true keeps 2 sequences and false keeps 3.
     */
    public static DefaultSequenceListDocument extractSequencesForBlast(Collection<Integer> indices, SequenceSelectionWithDocuments sequenceSelection, boolean returnSelected) throws DocumentOperationException {
        // Returns null when the chosen list would be empty: either no index is selected, or every
        // sequence is selected and the unselected ones were asked for.
        if((returnSelected && indices.size() == 0) || (!returnSelected && indices.size() == sequenceSelection.getSequences().size())) {
            return null;
        }
        // The first sequence sets the list's alphabet, so the selection is assumed to hold a
        // single sequence type.
        SequenceDocument.Alphabet alphabet = sequenceSelection.getSequences().get(0) instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, alphabet, false);
        for(int i=0; i < sequenceSelection.getSequences().size(); i++) {
            if(returnSelected && indices.contains(i) || !returnSelected && !indices.contains(i)) {
                builder.addSequence(sequenceSelection.getSequences().get(i), ProgressListener.EMPTY);
            }
        }
        DefaultSequenceListDocument empty = builder.toSequenceListDocument(ProgressListener.EMPTY);
        if(returnSelected) {
            empty.setName("Hits");
        } else {
            empty.setName("No Hits");
        }
        return empty;
    }

    public static String getCleanSequenceString(PluginDocument document) {
        SequenceDocument sequence = (SequenceDocument)document;
        String s = sequence.getSequenceString();
        String no10s = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(SequenceUtilities.getSequenceType(sequence), s);
        // Question marks are first replaced with the maximal ambiguity symbol for the sequence
        // type. Then gap dashes and all whitespace are removed, leaving only residue characters.
        return no10s.replace("-", "").replaceAll("\\s+", "");
    }

    public static String getQueryText(Query query) {
        String searchText;
        if(query instanceof BasicSearchQuery) {
            searchText = ((BasicSearchQuery) query).getSearchText().trim();
        } else if(query instanceof AdvancedSearchQueryTerm) {
            // Only the first value of an advanced term is used as the query text.
            searchText = (String) ((AdvancedSearchQueryTerm) query).getValues()[0];
        } else {
            throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
        }
        return searchText.trim();
    }

    public static int getExtendRange(Options options) {
        return resolveExtendRange((Boolean)options.getValue("useExtendRange"), getIntOption(options, "extendRange", -1));
    }

    public static int getExtendRangeFromQuery(Query query) {
        return resolveExtendRange((Boolean)query.getExtendedOptionValue("useExtendRange"), parseIntOrDefault((String)query.getExtendedOptionValue("extendRange"), -1));
    }

    /**
     * Returns the extend range only when the use flag is present and true. In every other case it
     * returns -1, which getHitRegion treats as no extension.
     */
    private static int resolveExtendRange(Boolean use, int extendRange) {
        int toReturn = -1;
        if(use != null && use) {
            toReturn = extendRange;
        }
        return toReturn;
    }

    public static boolean shouldFilterOnHavingHits(Options options) {
        return getBooleanOption(options, "filterOnHavingHits");
    }

    public static int getMaxHits(Options options) {
        return getIntOption(options, "maxHits", 100);
    }

    public static int getMaxHitsFromQuery(Query query) {
        return getExtendedIntOption(query, "maxHits", 100);
    }

    private static int getExtendedIntOption(Query query, String optionName, int defaultValue) {
        String extendedOptionValue = (String)query.getExtendedOptionValue(optionName);
        return parseIntOrDefault(extendedOptionValue, defaultValue);
    }

    private static int getIntOption(Options options, String optionName, int defaultValue) {
        String option = options.getValueAsString(optionName);
        return parseIntOrDefault(option, defaultValue);
    }

    private static boolean getBooleanOption(Options options, String optionName) {
        String option = options.getValueAsString(optionName);
        // Boolean.valueOf gives true only for a case-insensitive "true", so a missing or null
        // option reads as false.
        return Boolean.valueOf(option);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for malformed text, so
     * both give the default. For example, a missing maxHits yields 100.
     */
    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
