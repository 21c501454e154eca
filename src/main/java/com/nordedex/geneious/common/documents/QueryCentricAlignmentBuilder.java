package com.nordedex.geneious.common.documents;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one alignment from the pairwise alignments of a sequence search: the whole query is row 0 and each
 * search hit follows as a row aligned to it. Gaps that hits insert into the query are merged, so every
 * hit lines up with the same query columns.
 */
public class QueryCentricAlignmentBuilder {
    private final SequenceDocument query;
    private final String queryResidues;
    private final List<Hit> hits = new ArrayList<Hit>();

    /**
     * A hit's two rows, reduced to where the hit's query row lies in the whole query.
     */
    private static final class Hit {
        final String name;
        final String queryRow;
        final String hitRow;
        final int queryStart;

        Hit(String name, String queryRow, String hitRow, int queryStart) {
            this.name = name;
            this.queryRow = queryRow;
            this.hitRow = hitRow;
            this.queryStart = queryStart;
        }
    }

    public QueryCentricAlignmentBuilder(SequenceDocument query) {
        this.query = query;
        this.queryResidues = SequenceUtilities.removeGaps(query.getCharSequence()).toString();
    }

    /**
     * @param hit a pairwise alignment of (part of) the query with a hit sequence; the query is its contig
     *            reference sequence, or its first sequence if it has none
     * @throws DocumentOperationException if the alignment doesn't have two sequences or its query row is not part of the query
     */
    public void addSearchHit(SequenceAlignmentDocument hit) throws DocumentOperationException {
        if (hit.getNumberOfSequences() != 2) {
            throw new DocumentOperationException("Search hit " + hit.getName() + " has " + hit.getNumberOfSequences() + " sequences instead of 2");
        }
        int queryIndex = hit.getContigReferenceSequenceIndex() == 1 ? 1 : 0;
        SequenceDocument queryRow = hit.getSequence(queryIndex);
        SequenceDocument hitRow = hit.getSequence(1 - queryIndex);
        String gappedQuery = queryRow.getCharSequence().toString();
        String hitResidues = hitRow.getCharSequence().toString();
        String ungappedQuery = SequenceUtilities.removeGaps(gappedQuery).toString();
        int start = queryResidues.toUpperCase().indexOf(ungappedQuery.toUpperCase());
        if (start < 0) {
            throw new DocumentOperationException("The query part of search hit " + hit.getName() + " is not part of the query " + query.getName());
        }
        if (gappedQuery.length() != hitResidues.length()) {
            throw new DocumentOperationException("The rows of search hit " + hit.getName() + " have different lengths");
        }
        hits.add(new Hit(hitRow.getName(), gappedQuery, hitResidues, start));
    }

    /**
     * @return the alignment of the query with all hits added so far
     */
    public SequenceAlignmentDocument buildAlignment() throws DocumentOperationException {
        int n = queryResidues.length();
        // insertions[i]: the most columns any hit inserts before query residue i (i == n: after the last)
        int[] insertions = new int[n + 1];
        for (Hit hit : hits) {
            int[] hitInsertions = insertionsOf(hit, n);
            for (int i = 0; i <= n; i++) {
                insertions[i] = Math.max(insertions[i], hitInsertions[i]);
            }
        }
        boolean protein = SequenceUtilities.getAlphabet(query) == SequenceDocument.Alphabet.PROTEIN;
        List<SequenceDocument> rows = new ArrayList<SequenceDocument>();
        StringBuilder queryRow = new StringBuilder();
        for (int i = 0; i <= n; i++) {
            appendGaps(queryRow, insertions[i]);
            if (i < n) {
                queryRow.append(queryResidues.charAt(i));
            }
        }
        rows.add(createSequence(protein, query.getName(), queryRow));
        for (Hit hit : hits) {
            rows.add(createSequence(protein, hit.name, hitRow(hit, n, insertions)));
        }
        return new DefaultAlignmentDocument(query.getName() + " search hits", rows.toArray(new SequenceDocument[rows.size()]));
    }

    private static int[] insertionsOf(Hit hit, int n) {
        int[] result = new int[n + 1];
        int position = hit.queryStart;
        for (int column = 0; column < hit.queryRow.length(); column++) {
            if (hit.queryRow.charAt(column) == '-') {
                result[position]++;
            } else {
                position++;
            }
        }
        return result;
    }

    /**
     * @return the hit's residues placed in the columns of the merged alignment, with gaps everywhere else
     */
    private static CharSequence hitRow(Hit hit, int n, int[] insertions) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < hit.queryStart; i++) {
            appendGaps(row, insertions[i] + 1);
        }
        int position = hit.queryStart;
        int inserted = 0;
        for (int column = 0; column < hit.queryRow.length(); column++) {
            if (hit.queryRow.charAt(column) == '-') {
                row.append(hit.hitRow.charAt(column));
                inserted++;
            } else {
                appendGaps(row, insertions[position] - inserted);
                inserted = 0;
                row.append(hit.hitRow.charAt(column));
                position++;
            }
        }
        appendGaps(row, insertions[position] - inserted);
        for (int i = position; i < n; i++) {
            row.append('-');
            appendGaps(row, insertions[i + 1]);
        }
        return row;
    }

    private static void appendGaps(StringBuilder row, int count) {
        for (int i = 0; i < count; i++) {
            row.append('-');
        }
    }

    private static SequenceDocument createSequence(boolean protein, String name, CharSequence residues) {
        return protein ? new DefaultAminoAcidSequence(name, residues) : new DefaultNucleotideSequence(name, residues);
    }
}
