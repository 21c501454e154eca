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

public class BlastUtils {

    /**
     * @param hits  The query hits or non-hits to subset
     * @param selectionWithDocuments The selection containing the documents to subset
     * @param hitsSubset If true this method returns the hits subset, otherwise returns the non-hits subset
     * @return A list document containing all the documents whose <code>hitsSubset</code>-status is equal to the
     *   boolean value of the <code>hitsSubset</code> parameter
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *                                 In the event of a problem creating a document
     */
    public static DefaultSequenceListDocument createHitSubsetDocument(Collection<Integer> hits,
                                                                      SequenceSelectionWithDocuments selectionWithDocuments,
                                                                      final boolean hitsSubset)
            throws DocumentOperationException {

        final SequenceSelectionWithDocuments selection = selectionWithDocuments;
        // Returns null when the requested subset would be empty: no hits, or every sequence is a
        // hit.
        if ((hitsSubset && hits.size() == 0) || (!hitsSubset && hits.size() == selection.getSequences().size())) {
            return null;
        }

        // The alphabet is taken from the first sequence only, on the assumption that all selected
        // sequences share it.
        SequenceDocument.Alphabet alphabet = selection.getSequences().get(0) instanceof NucleotideSequenceDocument ?
                SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        SequenceListOnDisk.Builder listBuilder = new SequenceListOnDisk.Builder(false, alphabet, false);

        for (int i = 0; i < selection.getSequences().size(); i++) {
            boolean includeHit = hitsSubset && hits.contains(i);

            // Keeps hits when hitsSubset is true, and non-hits when it is false.
            if (!(includeHit || (!hitsSubset && !hits.contains(i)))) {
                continue;
            }
            listBuilder.addSequence(SequenceExtractionUtilities.removeGaps((SequenceDocument) selection.getSequences().get(i),
                    false), ProgressListener.EMPTY);
        }

        DefaultSequenceListDocument sequenceList = listBuilder.toSequenceListDocument(ProgressListener.EMPTY);
        sequenceList.setName(hitsSubset ? "Hits" : "No Hits");
        return sequenceList;
    }

    /**
     * Retrieves the underlying {@link com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument} and strips
     * it of all gap characters and basic whitespace characters
     *
     * @return The sequence from this doc
     */
    public static String getCleanSequenceString(SequenceDocument document) {
        String sequenceString;
        sequenceString = document.getSequenceString();
        sequenceString = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(SequenceUtilities.getSequenceType(document), sequenceString);
        // Question marks become the maximal ambiguity symbol before gaps and whitespace are
        // removed, for example "AC-?G" as nucleotides gives "ACNG".
        return sequenceString.replace("-", "").replaceAll("\\s+", "");
    }
    public static String getSearchText2(final Query query){
        String searchtext;
        if (query instanceof BasicSearchQuery) {
            BasicSearchQuery basic = (BasicSearchQuery) query;
            searchtext = basic.getSearchText();
        } else if(query instanceof AdvancedSearchQueryTerm){
            // Only the first value of an advanced term is used.
            searchtext = (String)((AdvancedSearchQueryTerm)query).getValues()[0];
        }else{
            throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
        }
        // Whitespace is removed so pasted sequences with line breaks search as one string.
        return searchtext.replaceAll("\\s", "");
    }

    public static int getExtendRange(Query query) {
        Boolean retrieveRange = (Boolean) query.getExtendedOptionValue("useExtendRange");
        // A missing or non-numeric range gives -1, the same as a disabled range.
        int toRetrieve = parseIntOrDefault((String) query.getExtendedOptionValue("extendRange"), -1);
        return applyIfEnabled(retrieveRange, toRetrieve);
    }

    private static int applyIfEnabled(Boolean isEnabled, int range) {
        // A null flag counts as disabled.
        if(isEnabled != null && isEnabled) {
            return range;
        }
        return -1;
    }

    public static boolean shouldFilterOnHavingHits(Options options) {
        return getOptionBoolean(options, "filterOnHavingHits");
    }

    public static int getMaxHits(Options options) {
        return getOptionIntOrDefault(options, "maxHits", 100);
    }

    public static int getMaxHitsFromQuery(Query query) {
        return getQueryIntOption(query, "maxHits", 100);
    }

    private static int getQueryIntOption(Query query, String optionName, int defaultVal) {
        return parseIntOrDefault((String)query.getExtendedOptionValue(optionName), defaultVal);
    }

    private static int getOptionIntOrDefault(Options options, String optionName, int defaultVal) {
        return parseIntOrDefault(options.getValueAsString(optionName), defaultVal);
    }

    private static int parseIntOrDefault(String valueAsString, int defaultVal) {
        try {
            // A null string throws NumberFormatException too, so absent options also fall back to
            // the default.
            return Integer.parseInt(valueAsString);
        } catch (NumberFormatException ex) {
            return defaultVal;
        }
    }

    private static boolean getOptionBoolean(Options options, String key) {
        return Boolean.valueOf(options.getValueAsString(key));
    }

    /**
     * Given a database, returns the full file path to the database
     *
     * @return the full file path to the database, including extension
     */
    public static String buildDatabaseFilePath(BlastFileManager manager, BlastDatabase db) {
        // The directory is joined with no separator, so it must already end with one. Databases
        // that are both nucleotide and protein get ".nt".
        return manager.getDatabaseDirectory() + db.databaseName +
                (db.isNucleotide ? ".nt" : db.isProtein ? ".aa" : "");
    }

    /**
     * Validates the fields required for an entry in our local BLAST database list.  It checks for empty values
     * and flags an error accordingly
     *
     * @param displayName  The name for the database that the user will see.  Must not be empty
     * @param databaseName The name as required by makeblastdb.  Must not be empty
     * @param description  The description of the database.  Must not be empty
     * @param nucleotide   flag for whether the data in this database is nucleotides
     * @param protein      flag for whether the data in this database is protein
     * @return an error message describing the problem with the information or null if everything is ok.
     */
    public static String validateDatabaseFields(String displayName, String databaseName, String description, boolean nucleotide, boolean protein) {
        String errorMessage = null;
        List<String> blankFields = new ArrayList<String>();

        addIfBlank("display name", displayName, blankFields);
        addIfBlank("database name", databaseName, blankFields);
        addIfBlank("description", description, blankFields);

        if (blankFields.size() > 0) {
            errorMessage = "Must enter non-empty values for " + StringUtilities.humanJoin(blankFields);
        } else if (!nucleotide && !protein) {
            errorMessage = "Database must be at least one of Nucleotide or Protein.  Please select one or both";
        }

        return errorMessage;

    }

    private static void addIfBlank(String fieldName, String field, List<String> blankFields) {
        // A null field is not counted as blank; only empty or whitespace-only values are reported.
        if (field != null && field.trim().equals("")) {
            blankFields.add(fieldName);
        }
    }
}
