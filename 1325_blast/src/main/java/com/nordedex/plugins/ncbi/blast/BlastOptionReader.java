/*
 * Static helpers that turn BLAST inputs into usable values: splitting a query selection into hit
 * and no-hit sequence lists, building a percent-encoded FASTA string from query sequences,
 * cleaning sequence text, pulling query text out of a search query, and reading numeric and
 * boolean settings from either an Options object or a query's extended option values. Both option
 * sources go through parseIntOrDefault, so a missing or non-numeric value falls back to a default
 * instead of throwing.
 */
package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.AdvancedSearchQueryTerm;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelectionWithDocuments;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class BlastOptionReader {
    /**
     * hits holds indices into selection.getSequences(), and wantHits picks whether the indexed
     * sequences or all the others are copied. Null is returned when the chosen set would be empty.
     * Example: with three sequences, hits {0, 2} and wantHits false, only sequence 1 is added and
     * the list is named "No Hits".
     */
    public static DefaultSequenceListDocument buildHitsDocument(Collection<Integer> hits, SequenceSelectionWithDocuments selection, boolean wantHits) throws DocumentOperationException {
        //there are no hits and we want the hits, or every sequence has hits and we want those without hits
        if( (wantHits && hits.size() == 0) || (!wantHits && hits.size() == selection.getSequences().size())) {
            return null;
        }

        // The alphabet for the whole list is decided by the first sequence alone, so the selection
        // is assumed to hold one kind of sequence.
        SequenceDocument.Alphabet alphabet = selection.getSequences().get(0) instanceof NucleotideSequenceDocument ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        SequenceListOnDisk.Builder builder = new SequenceListOnDisk.Builder(false, alphabet, false);
        for(int i = 0; i < selection.getSequences().size(); i++) {
            if( (wantHits && hits.contains(i)) || (!wantHits && !hits.contains(i))) {
                builder.addSequence(selection.getSequences().get(i), ProgressListener.EMPTY);
            }
        }

        DefaultSequenceListDocument document = builder.toSequenceListDocument(ProgressListener.EMPTY);
        document.setName(wantHits ? "Hits" : "No Hits");
        return document;
    }

    public static String toFastaQuery(List<SequenceDocument> sequences) {
        List<String> queries = new ArrayList<String>();
        int i = 0;
        for(SequenceDocument sequence : sequences) {
            // %3E and %0D%0A are percent-encoded '>' and CRLF, which gives FASTA headers numbered
            // from 1. Example: cleaned sequences ACGT and GG yield
            // %3E1%0D%0AACGT%0D%0A%3E2%0D%0AGG.
            queries.add("%3E" + (i+1) + "%0D%0A" + BlastOptionReader.getCleanSequence(sequence));
            i++;
        }
        return StringUtilities.join("%0D%0A", queries);
    }

    public static String getCleanSequence(SequenceDocument document) {
        SequenceType type = SequenceUtilities.getSequenceType(document);
        String sequence = document.getSequenceString();
        // Question marks are rewritten first, using the detected sequence type. Gap characters and
        // all whitespace are then stripped, so only residues remain.
        sequence = SequenceUtilities.replaceQuestionMarksWithMaximalAmbiguitySymbol(type, sequence);
        sequence = sequence.replace("-", "");
        return sequence.replaceAll("\\s+", "");
    }

    public static String getQueryText(Query query) {
         if (query instanceof BasicSearchQuery) {
                return ((BasicSearchQuery) query).getSearchText().trim();
            } else if (query instanceof AdvancedSearchQueryTerm) {
                // Only the first value of an advanced term is used, and it must be a String.
                String queryText = (String) ((AdvancedSearchQueryTerm)query).getValues()[0];
                return queryText.trim();
            } else {
                throw new IllegalArgumentException("blast can only handle basic and advanced term queries");
            }
    }

    public static int getExtendRange(Options options) {
        // Yields -1 unless useExtendRange is present and true. An absent or unparseable
        // extendRange also gives -1.
        return resolveExtendRange((Boolean) options.getValue("useExtendRange"), getIntOptionValue(options, "extendRange", -1));
    }

    public static int getExtendRangeFromQuery(Query query) {
        // Same rule as getExtendRange, but both settings come from the query's extended options,
        // where extendRange is held as a String.
        return resolveExtendRange((Boolean) query.getExtendedOptionValue("useExtendRange"), parseIntOrDefault((String) query.getExtendedOptionValue("extendRange"), -1));
    }

    private static int resolveExtendRange(Boolean useExtendRange, int extendRange) {
        int result = -1;
        if(useExtendRange != null && useExtendRange) {
            result = extendRange;
        }
        return result;
    }

    public static boolean shouldFilterOnHits(Options options) {
        return getBooleanOption(options, "filterOnHavingHits");
    }

    public static int getMaxHits(Options options) {
        return getIntOptionValue(options, "maxHits", BlastSearchEngine.defaultHitLimit);
    }

    public static int getMaxHitsFromQuery(Query query) {
        return getQueryIntOption(query, "maxHits", BlastSearchEngine.defaultHitLimit);
    }

    private static int getQueryIntOption(Query query, String key, int defaultValue) {
        return parseIntOrDefault((String) query.getExtendedOptionValue(key), defaultValue);
    }

    private static int getIntOptionValue(Options options, String key, int defaultValue) {
        return parseIntOrDefault(options.getValueAsString(key), defaultValue);
    }

    private static int parseIntOrDefault(String value, int defaultValue) {
        int result;
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for non-numeric
            // text, so a missing option also lands on defaultValue.
            result = Integer.parseInt(value);
        } catch(NumberFormatException e) {
            result = defaultValue;
        }
        return result;
    }

    private static boolean getBooleanOption(Options options, String key) {
        // Boolean.valueOf is true only for the text "true" in any letter case; null or any other
        // text gives false.
        return Boolean.valueOf(options.getValueAsString(key));
    }
}
