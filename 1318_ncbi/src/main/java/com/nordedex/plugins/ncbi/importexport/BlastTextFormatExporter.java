/*
 * Writes BLAST hits to a plain-text file laid out like a BLAST text report. export first groups
 * the selected documents' alignments by query sequence and database. For each group it writes a
 * header, sorts the hits by ascending E-value, and writes a score table followed by one alignment
 * block per hit. The table's column widths are worked out from the sorted hits before any row is
 * written, and spaces and padLeft do all the padding. Groups come from a HashMap, so their order
 * in the file is not fixed.
 */
package com.nordedex.plugins.ncbi.importexport;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.CombinedAlignmentAndSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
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
    @Override
    public String getFileTypeDescription() {
        return "BLAST text format";
    }

    @Override
    public String getDefaultExtension() {
        return ".txt";
    }

    @Override
    public String getUniqueId() {
        return "blastText";
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts one or more combined alignment-and-sequence documents; groupHitsByQuery relies
        // on this for its cast.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Orders hits by ascending E-value, using the E-value's own compareTo.
     */
    private static Comparator<AbstractBlastHitDocument> hitComparator = new Comparator<AbstractBlastHitDocument>() {
        public int compareByEValue(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
            return o1.getEValue().compareTo(o2.getEValue());
        }

        public int compare(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
            return compareByEValue(o1, o2);
        }
    };

    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        Map<QueryKey, List<AbstractBlastHitDocument>> hitsByQuery = groupHitsByQuery(documents);
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        for(Map.Entry<QueryKey, List<AbstractBlastHitDocument>> entry : hitsByQuery.entrySet()) {
            QueryKey key = entry.getKey();
            writer.write("Database: " + key.database + "\n");
            List<AbstractBlastHitDocument> hits = entry.getValue();
            if(key.sequence != null) {
                String queryName = hits.isEmpty() ? "" : hits.get(0).getSequenceDocument(0).getName();
                writer.write("Query=" + queryName + "\n");
                writer.write("Length=" + key.sequence.length() + "\n");
            }
            writer.write("\n\n");

            // Sorting in place fixes the order used by both the table and the alignment section.
            Collections.sort(hits, hitComparator);

            writeSummaryTable(writer, hits);
            writeAlignments(writer, hits);
            writer.write("\n\n\n\n");
        }
        writer.close();
    }

    /**
     * Widths start at 6 characters and grow to the longest bit-score or E-value text, so the
     * numbers in every row line up right-aligned; e.g. an E-value printed as "1.2E-45" widens that
     * column to 7.
     */
    private void writeSummaryTable(BufferedWriter writer, List<AbstractBlastHitDocument> sortedHits) throws IOException {
        int bitScoreSpacing = 6;
        int eValueSpacing = 6;
        for(AbstractBlastHitDocument hit : sortedHits) {
            String bitScoreStr = hit.getFieldValue(AbstractBlastHitDocument.bitScoreField.getCode()).toString();
            String eValueStr = hit.getEValue().toString();
            bitScoreSpacing = Math.max(bitScoreSpacing, bitScoreStr.length());
            eValueSpacing = Math.max(eValueSpacing, eValueStr.length());
        }
        // The header spans two lines, with "Score" over "(Bits)" above the bit-score column and
        // "E" over "Value" above the E-value column.
        writer.write(spaces(69) + padLeft("Score", bitScoreSpacing) + "  " + padLeft("E  ", eValueSpacing) + "\n");
        writer.write("Sequences producing significant alignments:");
        writer.write(spaces(25) + padLeft("(Bits)", bitScoreSpacing) + "  " + padLeft("Value ", eValueSpacing) + "\n\n");
        for(AbstractBlastHitDocument hit : sortedHits) {
            // Name and description are fitted to exactly 64 characters. Longer text keeps its
            // first 61 characters plus "...", and shorter text is padded with spaces, e.g. 10
            // characters get 54 spaces.
            String name = hit.getName() + "  " + hit.getDescription();
            if(name.length() > 64) {
                name = name.substring(0, 64 - 3) + "...";
            }
            else {
                name += spaces(64 - 1 - name.length() + 1);
            }
            String bitScoreStr = hit.getFieldValue(AbstractBlastHitDocument.bitScoreField.getCode()).toString();
            String eValueStr = hit.getEValue().toString();
            writer.write(name + "  " + padLeft(bitScoreStr, bitScoreSpacing) + "  " + padLeft(eValueStr, eValueSpacing) + "\n");
        }
    }

    /**
     * Each hit's alignment text comes from SequenceUtilities.getBlastAlignmentText, with a blank
     * line between hits.
     */
    private void writeAlignments(BufferedWriter writer, List<AbstractBlastHitDocument> sortedHits) throws IOException {
        writer.write("\n\nALIGNMENTS\n");
        for(AbstractBlastHitDocument hit : sortedHits) {
            writer.write(SequenceUtilities.getBlastAlignmentText(hit, false) + "\n\n");
        }
    }

    /**
     * Right-aligns text by prefixing spaces. Text already as long as length or longer is returned
     * unchanged, since spaces yields "" for counts below one.
     */
    private static String padLeft(String toPad, int length) {
        return BlastTextFormatExporter.spaces(length - toPad.length()) + toPad;
    }

    /**
     * Hits are keyed on the query's full sequence string, not its name, so queries with identical
     * residues and the same database share a group, and a hit with no query sequence is keyed with
     * a null sequence. Any alignment that is not a BLAST hit ends the export with an IOException
     * before the file is opened.
     */
    private Map<QueryKey, List<AbstractBlastHitDocument>> groupHitsByQuery(PluginDocument[] blastHitDocuments) throws IOException {
        Map<QueryKey, List<AbstractBlastHitDocument>> hitsByQuery = new HashMap<QueryKey, List<AbstractBlastHitDocument>>();
        for(PluginDocument doc : blastHitDocuments) {
            SequenceAlignmentDocument alignment = ((CombinedAlignmentAndSequenceDocument) doc).getAlignmentDocument();
            if(alignment instanceof AbstractBlastHitDocument) {
                AbstractBlastHitDocument blastHitDocument = (AbstractBlastHitDocument) alignment;
                SequenceDocument query = blastHitDocument.getSequenceDocument(0);
                QueryKey key = new QueryKey(query != null ? query.getSequenceString() : null, blastHitDocument.getDatabase());
                List<AbstractBlastHitDocument> hits = hitsByQuery.get(key);
                if(hits == null) {
                    hits = new ArrayList<AbstractBlastHitDocument>();
                    hitsByQuery.put(key, hits);
                }
                hits.add(blastHitDocument);
            }
            else {
                throw new IOException("Documents must be either NCBI or Custom BLAST hits");
            }
        }
        return hitsByQuery;
    }

    /**
     * Returns n spaces, or an empty string when n is zero or negative.
     */
    private static String spaces(int n) {
        if(n < 1) {
            return "";
        }
        char[] result = new char[n];
        Arrays.fill(result, ' ');
        return new String(result);
    }

    /**
     * Grouping key for hits. equals and hashCode both accept null sequence or database, and two
     * null fields count as equal.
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
            if(this == o) return true;
            if(!(o instanceof QueryKey)) return false;

            QueryKey queryKey = (QueryKey) o;

            return !(database != null ? !database.equals(queryKey.database) : queryKey.database != null) && !(sequence != null ? !sequence.equals(queryKey.sequence) : queryKey.sequence != null);

        }

        @Override
        public int hashCode() {
            int result = sequence != null ? sequence.hashCode() : 0;
            result = 31 * result + (database != null ? database.hashCode() : 0);
            return result;
        }
    }
}
