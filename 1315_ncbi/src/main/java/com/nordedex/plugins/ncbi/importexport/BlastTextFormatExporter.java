/*
 * Writes selected BLAST hit documents to a plain-text report laid out like BLAST text output.
 * export first groups the hits by query sequence string and database, keeping first-seen order.
 * For each group it writes a database and query header and sorts the hits by ascending E-value. It
 * then writes a fixed-width summary table, followed by each hit's alignment text. HitGroupKey
 * supplies the null-tolerant equals and hashCode that the grouping map depends on.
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
import java.util.LinkedHashMap;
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

    /**
     * Accepts one or more combined alignment-and-sequence documents. groupByKey still rejects any
     * whose alignment is not a BLAST hit.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    /**
     * Orders hits by ascending E-value using the E-value objects' own compareTo.
     */
    private static Comparator<AbstractBlastHitDocument> eValueComparator = new Comparator<AbstractBlastHitDocument>() {
        public int compareEValues(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
            return o1.getEValue().compareTo(o2.getEValue());
        }

        @Override
        public int compare(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
            return compareEValues(o1,o2);
        }
    };

    @Override
    public void export(File file, PluginDocument[] documents, ProgressListener progressListener, Options options) throws IOException {
        // Grouping, which can throw, runs before the output file is opened, so a rejected
        // selection writes nothing.
        Map<HitGroupKey, List<AbstractBlastHitDocument>> groupedDocuments = groupByKey(documents);
        BufferedWriter writer = new BufferedWriter(new FileWriter(file));
        for(Map.Entry<HitGroupKey, List<AbstractBlastHitDocument>> entry : groupedDocuments.entrySet()){
            HitGroupKey key = entry.getKey();
            writer.write("Database: " + key.database + "\n");
            List<AbstractBlastHitDocument> hits = entry.getValue();
            // Query and Length lines appear only when the group's first alignment sequence was
            // found. The name comes from the first hit's sequence 0 and the length from the key's
            // sequence string.
            if(key.sequenceString != null) {
                writer.write("Query=" + (hits.isEmpty() ? "" : hits.get(0).getSequence(0).getName()) + "\n");
                writer.write("Length=" + key.sequenceString.length() + "\n");
            }
            writer.write("\n\n");
            // Sorting happens before both sections, so the summary and the alignments list hits in
            // the same order.
            Collections.sort(hits, eValueComparator);
            writeHitSummary(writer, hits);
            writeAlignments(writer, hits);
            writer.write("\n\n\n\n");
        }
        writer.close();
    }

    /**
     * Column widths start at 6 and grow to the longest bit-score and E-value text, so headers and
     * values right-align in shared columns. Each label is name, two spaces and description, always
     * 64 characters wide. A 70-character label becomes its first 61 characters plus '...', while a
     * 20-character label gets 44 trailing spaces.
     */
    private void writeHitSummary(BufferedWriter writer, List<AbstractBlastHitDocument> hits) throws IOException {
        int maxScoreWidth = 6;
        int maxEValueWidth = 6;
        for(AbstractBlastHitDocument hit : hits){
            maxScoreWidth = Math.max(maxScoreWidth, hit.getFieldValue(AbstractBlastHitDocument.BIT_SCORE_FIELD.getCode()).toString().length());
            maxEValueWidth = Math.max(maxEValueWidth, hit.getEValue().toString().length());
        }
        writer.write(spaces(69) + padLeft("Score", maxScoreWidth) + "  " + padLeft("E  ", maxEValueWidth) + "\n");
        writer.write("Sequences producing significant alignments:");
        writer.write(spaces(25) + padLeft("(Bits)", maxScoreWidth) + "  " + padLeft("Value ", maxEValueWidth) + "\n\n");
        for(AbstractBlastHitDocument hit : hits) {
            String begin = (hit.getName() + "  " + hit.getDescription());
            if(begin.length() > 64) {
                begin = begin.substring(0,61) + "...";
            } else {
                begin += spaces(63 - begin.length() + 1);
            }
            String score = hit.getFieldValue(AbstractBlastHitDocument.BIT_SCORE_FIELD.getCode()).toString();
            String eValue = hit.getEValue().toString();
            writer.write(begin + "  " + padLeft(score, maxScoreWidth) + "  " + padLeft(eValue, maxEValueWidth) + "\n");
        }
    }

    /**
     * Writes each hit's alignment text from SequenceUtilities.getBlastAlignmentText, with false as
     * the second argument, followed by a blank line.
     */
    private void writeAlignments(BufferedWriter writer, List<AbstractBlastHitDocument> hits) throws IOException {
        writer.write("\n\nALIGNMENTS\n");
        for(AbstractBlastHitDocument hit : hits) {
            String alignmentText = SequenceUtilities.getBlastAlignmentText(hit, false);
            writer.write(alignmentText + "\n\n");
        }
    }

    /**
     * Right-aligns text within width. Text already as wide or wider comes back unpadded, because
     * spaces returns an empty string for widths below 1. For example, padLeft("12.5", 6) gives two
     * spaces then 12.5.
     */
    private static String padLeft(String text, int width) {
        return spaces(width - text.length()) + text;
    }

    /**
     * Stops with an IOException at the first document whose alignment is not an
     * AbstractBlastHitDocument. The cast to CombinedAlignmentAndSequenceDocument relies on the
     * selection signature. LinkedHashMap keeps the groups in the order they are first seen.
     */
    private Map<HitGroupKey, List<AbstractBlastHitDocument>> groupByKey(PluginDocument[] documents) throws IOException {
        Map<HitGroupKey, List<AbstractBlastHitDocument>> groupedDocuments = new LinkedHashMap<HitGroupKey, List<AbstractBlastHitDocument>>();
        for(PluginDocument document : documents) {
            CombinedAlignmentAndSequenceDocument combinedDocument = (CombinedAlignmentAndSequenceDocument)document;
            SequenceAlignmentDocument alignmentDocument = combinedDocument.getAlignmentDocument();
            if(!(alignmentDocument instanceof AbstractBlastHitDocument)) {
                throw new IOException("Documents must be either NCBI or Custom BLAST hits");
            }
            AbstractBlastHitDocument blastHit = (AbstractBlastHitDocument)alignmentDocument;
            // The first sequence of the hit's alignment is used as the query. If it is null the
            // key's sequence string is null, which suppresses the Query and Length lines in
            // export.
            SequenceDocument mainSequence = (SequenceDocument) (blastHit.getAlignment().getSequences().get(0));
            String sequence = mainSequence != null ? mainSequence.getSequenceString() : null;
            HitGroupKey key = new HitGroupKey(sequence, blastHit.getDatabase());
            List<AbstractBlastHitDocument> group = groupedDocuments.computeIfAbsent(key, k -> new ArrayList<AbstractBlastHitDocument>());
            group.add(blastHit);
        }
        return groupedDocuments;
    }

    private static String spaces(int width) {
        if(width < 1) {
            return "";
        }
        char[] chars = new char[width];
        Arrays.fill(chars, ' ');
        return new String(chars);
    }

    /**
     * Grouping key made of the query residues and the database name. Two hits share a group only
     * when each pair of strings is equal or both are null.
     */
    private class HitGroupKey {
        String sequenceString;
        String database;

        private HitGroupKey(String sequenceString, String database) {
            this.sequenceString = sequenceString;
            this.database = database;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof HitGroupKey)) return false;

            HitGroupKey that = (HitGroupKey) o;

            if (database != null ? !database.equals(that.database) : that.database != null) return false;
            if (sequenceString != null ? !sequenceString.equals(that.sequenceString) : that.sequenceString != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier hash, with 0 for null fields, which matches equals.
            int result = sequenceString != null ? sequenceString.hashCode() : 0;
            result = 31 * result + (database != null ? database.hashCode() : 0);
            return result;
        }
    }
}
