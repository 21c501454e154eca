/*
 * Static helpers used when running BLAST queries. They collect the query sequences with or without
 * hits into a new list, clean sequence strings, and read the search text and the extend-range,
 * max-hits and filter settings from a Query or Options. They also build and validate custom
 * database entries. Unparseable numbers fall back to defaults through parseIntOrDefault, and no
 * state is kept between calls.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.plugins.ncbi.blast.BlastDatabase;
import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jebl.util.ProgressListener;

public class BlastQueryUtilities {
    /**
     * With include true, keeps the sequences whose positions are in indices; with include false,
     * keeps the rest. For four sequences and indices {1, 3}, include gives sequences 1 and 3 named
     * "Hits", and exclude gives 0 and 2 named "No Hits".
     */
    public static DefaultSequenceListDocument createSelectedDocumentList(Collection<Integer> indices,
                                                                         SequenceSelectionWithDocuments queryDocuments,
                                                                         boolean include) throws DocumentOperationException {
        // Returns null instead of an empty list in two cases: when including with no indices, and
        // when excluding with as many indices as there are sequences.
        if((include && indices.size() == 0) || (!include && indices.size() == queryDocuments.getSequences().size())) {
            return null;
        }
        // The alphabet of the whole list is taken from the first sequence alone.
        SequenceDocument.Alphabet alphabet = queryDocuments.getSequences().get(0) instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;

        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, alphabet, false);

        for(int i = 0; i < queryDocuments.getSequences().size(); i++) {
            if(include && indices.contains(i) || (!include && !indices.contains(i))) {
                // Gaps are removed from each sequence before it is added to the list.
                builder.addSequence(SequenceExtractionUtilities.removeGaps(queryDocuments.getSequences().get(i), false), ProgressListener.EMPTY);
            }
        }
        DefaultSequenceListDocument list = builder.toSequenceListDocument(ProgressListener.EMPTY);
        list.setName(include ? "Hits" : "No Hits");
        return list;
    }
    public static String getCleanSequence(SequenceDocument sequenceDoc)
    {
        // Replaces '?' with the maximal ambiguity symbol for the sequence type, then strips '-'
        // gaps and all whitespace, so "AC-G T" becomes "ACGT".
        return SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(SequenceUtilities.getSequenceType(sequenceDoc), sequenceDoc.getSequenceString()).replace("-", "").replaceAll("\\s+", "");
    }

    public static String getSearchText2(Query query) {
        String searchQuery;
        if(query instanceof BasicSearchQuery) {
            searchQuery = ((BasicSearchQuery)query).getSearchText();
        } 
        else if(query instanceof AdvancedSearchQueryTerm) {
            // Only the first value of an advanced term is used, and it must be a String.
            searchQuery = (String)((AdvancedSearchQueryTerm)query).getValues()[0];
        }
        else {
            throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
        }

        // All whitespace is removed, including whitespace inside the text.
        searchQuery = searchQuery.replaceAll("\\s", "");
        return searchQuery;
    }

    /**
     * Returns -1 unless the useExtendRange option is true. In that case the extendRange option is
     * parsed, again falling back to -1 when it is missing or not a number; -1 is the value
     * mapHitRangeToExtracted treats as no shift.
     */
    public static int getExtendRange(Query query) {
        Boolean useExtend = (Boolean)query.getExtendedOptionValue("useExtendRange");
        return resolveExtendRange(useExtend, parseIntOrDefault((String)query.getExtendedOptionValue("extendRange"), -1));
    }

    private static int resolveExtendRange(Boolean useExtend, int range) {
        int extendRange = -1;
        // A null option counts as false.
        if(useExtend != null && useExtend) {
            extendRange = range;
        }
        return extendRange;
    }

    public static boolean shouldFilterOnHavingHits(Options options) {
        // Boolean.valueOf is true only for "true" in any letter case, so a missing value gives
        // false.
        return getBooleanOption(options, "filterOnHavingHits");
    }

    public static int getMaxHitsFromOptions(Options options) {
        // Falls back to 100 when the value is missing or not an integer; zero and negative numbers
        // are returned as given.
        return getIntOption(options, "maxHits", 100);
    }

    public static int getMaxHitsFromQuery(Query query) {
        return getIntExtendedOption(query, "maxHits", 100);
    }

    private static int getIntExtendedOption(Query query, String userDataOptionName, int defaultValue) {
        return parseIntOrDefault((String)query.getExtendedOptionValue(userDataOptionName), defaultValue);
    }

    private static int getIntOption(Options options, String userDataOptionName, int defaultValue) {
        return parseIntOrDefault(options.getValueAsString(userDataOptionName), defaultValue);
    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing value
            // also yields the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private static boolean getBooleanOption(Options options, String userDataOptionName) {
        return Boolean.valueOf(options.getValueAsString(userDataOptionName));
    }

    public static String buildDatabasePath(BlastProgram program, BlastDatabase database) {
        // Appends ".nt" for nucleotide databases, otherwise ".aa" for protein ones, otherwise
        // nothing; when both flags are set the nucleotide suffix wins.
        return program.getDatabasePathPrefix() + database.databaseName + (database.isNucleotide ? ".nt" : (database.isProtein ? ".aa" : ""));
    }

    public static String validateDatabaseInput(String displayName, String name, String description, boolean hasNucleotide, boolean hasProtein) {
        // Returns null for valid input and an error message otherwise. All blank fields are named
        // together in one message, before the alphabet check is made.
        List<String> errors = new ArrayList<String>();
        addIfBlank("display name", displayName, errors);
        addIfBlank("database name", name, errors);
        addIfBlank("description", description, errors);
        if(errors.size() > 0) {
            return "Must enter non-empty values for " + StringUtilities.humanJoin(errors);
        }
        if(!hasNucleotide && !hasProtein) {
            return "Database must be at least one of Nucleotide or Protein.  Please select one or both";
        }
        return null;
    }

    private static void addIfBlank(String fieldName, String value, List<String> errors) {
        // A null value is not reported; only empty or whitespace-only strings count as blank.
        if(value != null && value.trim().equals("")) {
            errors.add(fieldName);
        }
    }
}
