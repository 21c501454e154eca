/*
 * Writes selected BLAST hit documents to a plain-text report laid out like classic BLAST output.
 * Export first groups the hits by the pair of query sequence and database. For each group it
 * writes a header, sorts the group's hits by ascending E-value, and passes that one sorted list to
 * the score summary and then to the alignment section, so both sections list hits in the same
 * order. Summary column widths are computed from the group's own values before any row is written.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.ncbi.blast.AbstractBlastHitDocument;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class BlastTextFormatExporter extends DocumentFileExporter {
    public String getFileTypeDescription() {
        return "The traditional BLAST text format";
    }

    public String getDefaultExtension() {
        return ".txt";
    }

    public String getUniqueId() {
        return "blastText";
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Orders hits by ascending E-value, so the most significant hit comes first; it relies on the
     * E-value type's own compareTo.
     */
    private static Comparator<AbstractBlastHitDocument> eValueComparator = new Comparator<AbstractBlastHitDocument>() {
        public int compare(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
            return o1.getEValue().compareTo(o2.getEValue());
        }
    };

    public void export(File fileToWriteTo, PluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws IOException {
        // Grouping runs before the file is opened, so a non-BLAST document aborts with an
        // IOException before any output file is created.
        Map<QueryKey, List<AbstractBlastHitDocument>> grouped = groupByQuery(annotatedDocuments);
        BufferedWriter writer = new BufferedWriter(new FileWriter(fileToWriteTo));
        // Groups come out of a HashMap, so the order of queries in the file does not follow the
        // input order.
        for (Map.Entry<QueryKey, List<AbstractBlastHitDocument>> group : grouped.entrySet()) {
            QueryKey queryKey = group.getKey();
            writer.write("Database: " + queryKey.database + "\n");
            // The sequence is null when the hit's query document could not be loaded, and then the
            // Query and Length lines are left out.
            if(queryKey.sequence != null) {
                writer.write("Query=\n");
                writer.write("Length=" + queryKey.sequence.length() + "\n");
            }
            writer.write("\n\n");

            List<AbstractBlastHitDocument> hits = group.getValue();
            Collections.sort(hits, eValueComparator);

            writeScoreSummary(writer, hits);

            writeAlignments(writer, hits);
            writer.write("\n\n\n\n");
        }
        writer.close();
    }

    private void writeScoreSummary(BufferedWriter writer, List<AbstractBlastHitDocument> hits) throws IOException {
        // Both numeric columns are at least 6 characters wide and widen to the longest value in
        // this group; for example, a bit score printed as "1234.56" makes the score column 7 wide
        // for every row.
        int scoreWidth = 6;
        int eValueWidth = 6;
        for(AbstractBlastHitDocument hit : hits) {
            scoreWidth = Math.max(scoreWidth, hit.getFieldValue(AbstractBlastHitDocument.bitscoreField.getCode()).toString().length());
            eValueWidth = Math.max(eValueWidth, hit.getEValue().toString().length());
        }
        writer.write(spaces(69) + padLeft("Score", scoreWidth) + "  " + padLeft("E  ", eValueWidth) + "\n");

        writer.write("Sequences producing significant alignments:");
        writer.write(spaces(25) + padLeft("(Bits)", scoreWidth)+ "  " + padLeft("Value ", eValueWidth) + "\n\n");

        for (AbstractBlastHitDocument blastHitDocument : hits) {
            String firstColumn = blastHitDocument.getName() + "  " + blastHitDocument.getDescription();
            String firstColumnFormatted;
            // Keeps the first column exactly 64 characters: a 70-character text becomes its first
            // 61 characters plus "...", a 20-character text gets 63 - 20 + 1 = 44 trailing spaces,
            // and a text of exactly 64 gets none.
            if(firstColumn.length() > 64) {
                firstColumnFormatted = firstColumn.substring(0, 61) + "...";
            }
            else {
                firstColumnFormatted = firstColumn + spaces(63 - firstColumn.length() + 1);
            }
            String score = blastHitDocument.getFieldValue(AbstractBlastHitDocument.bitscoreField.getCode()).toString();
            String eValue = blastHitDocument.getEValue().toString();
            String toWrite = firstColumnFormatted + "  " + padLeft(score, scoreWidth) + "  " + padLeft(eValue, eValueWidth) + "\n";
            writer.write(toWrite);
        }
    }

    private void writeAlignments(BufferedWriter writer, List<AbstractBlastHitDocument> hits) throws IOException {
        writer.write("\n\nALIGNMENTS\n");
        for (AbstractBlastHitDocument blastHitDocument : hits) {
            String html = blastHitDocument.toHTML();
            // Line breaks are converted first because the regex's '.' does not match newlines, so
            // stripping then works within each line, removing everything from that line's first
            // '<' through its last '>'.
            String pureText = html.replace("<br>", "\n")
                    .replaceAll("</?.*>", "");
            writer.write(pureText + "\n\n");
        }
    }

    /**
     * A string already longer than the width comes back unchanged, not truncated, because spaces
     * returns an empty string for a zero or negative count.
     */
    private static String padLeft(String s, int length) {
        return spaces(length - s.length()) + s;
    }

    private Map<QueryKey, List<AbstractBlastHitDocument>> groupByQuery(PluginDocument[] docs) throws IOException {
        Map<QueryKey, List<AbstractBlastHitDocument>> map = new HashMap<QueryKey, List<AbstractBlastHitDocument>>();

        for (PluginDocument document : docs) {
            // The cast relies on the selection signature, which admits only
            // CombinedAlignmentAndSequenceDocument.
            SequenceAlignmentDocument alignmentDoc = ((CombinedAlignmentAndSequenceDocument)document).getAlignmentDocument();
            if(!(alignmentDoc instanceof AbstractBlastHitDocument)) {
                throw new IOException("Documents must be either NCBI or Custom BLAST hits");
            }
            AbstractBlastHitDocument hitDocument = (AbstractBlastHitDocument)alignmentDoc;
            // Only the first referenced document is taken as the query; if it is not loaded, the
            // key's sequence is null, and all such hits from one database share a single group.
            SequenceDocument referencedSequence = (SequenceDocument)hitDocument.getReferencedDocument(0).getDocumentOrNull();
            QueryKey q = new QueryKey(referencedSequence != null ? referencedSequence.getSequenceString() : null, hitDocument.getDatabase());
            List<AbstractBlastHitDocument> list = map.get(q);
            if(list == null) {
                list = new ArrayList<AbstractBlastHitDocument>();
                map.put(q, list);
            }
            list.add(hitDocument);
        }

        return map;
    }

    private static String spaces(int s) {
        if(s < 1) {
            return "";
        }
        char[] c = new char[s];
        Arrays.fill(c, ' ');
        return new String(c);
    }


    /**
     * Map key pairing a query's residue string with a database name; equals and hashCode both
     * treat null fields as matching null, so keys without a sequence still group together.
     */
    private class QueryKey {
        String sequence;
        String database;

        private QueryKey(String sequence, String database) {
            this.sequence = sequence;
            this.database = database;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof QueryKey)) return false;

            QueryKey queryKey = (QueryKey) o;

            if (database != null ? !database.equals(queryKey.database) : queryKey.database != null) return false;
            if (sequence != null ? !sequence.equals(queryKey.sequence) : queryKey.sequence != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = sequence != null ? sequence.hashCode() : 0;
            result = 31 * result + (database != null ? database.hashCode() : 0);
            return result;
        }
    }
}
