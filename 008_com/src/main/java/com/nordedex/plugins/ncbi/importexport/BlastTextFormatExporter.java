/*
 * Writes the selected BLAST hits to one text file, grouping hits that share both a query sequence
 * and a database. export first builds the groups with groupHitsByQuery. This unwraps each combined
 * document to its alignment, rejects anything that is not a BLAST hit, and keys each hit in a
 * HashMap by query residues and database. Then, for each group, export writes a database and query
 * header, sorts the group's hits by e-value, and writes a summary table followed by each hit's
 * alignment text. Both writers get the same sorted list, so summary rows and alignments appear in
 * the same order. Groups are written in HashMap iteration order, which the code does not control.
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

/**
 * Exports BLAST hits in a format similar to the traditional NCBI text format.
 */
public class BlastTextFormatExporter extends DocumentFileExporter {

    @Override
    public String getFileTypeDescription() {
        return "Traditional BLAST text format";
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
        // Accepts one or more combined alignment documents; whether each one really holds a BLAST
        // hit is only checked later, in groupHitsByQuery.
        return new DocumentSelectionSignature[] {
                new DocumentSelectionSignature(CombinedAlignmentAndSequenceDocument.class, 1, Integer.MAX_VALUE)
        };
    }

    // compares documents by their e-value
    private static Comparator<AbstractBlastHitDocument> eValueComparator = new Comparator<AbstractBlastHitDocument>()
    {
        public int compare(AbstractBlastHitDocument o1, AbstractBlastHitDocument o2) {
            // Sorts ascending, so the smallest e-value comes first; both hits must have a non-null
            // e-value, or compareTo cannot be called.
            return o1.getEValue().compareTo(o2.getEValue());
        }};

    @Override
    public void export(File saveFile, PluginDocument[] documents, ProgressListener progressListener, Options options)
            throws IOException
    {
        // Grouping runs before the FileWriter is created, so a non-BLAST document throws before
        // the target file is opened or truncated.
        Map<QueryKey, List<AbstractBlastHitDocument>> queryToHits = groupHitsByQuery(documents);

        BufferedWriter writer = new BufferedWriter(new FileWriter(saveFile));
        for(Map.Entry<QueryKey, List<AbstractBlastHitDocument>> entry : queryToHits.entrySet()) {
            QueryKey queryKey = entry.getKey();

            //print the Database and Query info
            writer.write("Database: " + queryKey.database + '\n');
            // The sequence is null when the query document could not be loaded; in that case only
            // the database line is written for the group.
            if(queryKey.sequence != null) {
                writer.write("Query=\n");
                writer.write("Length=" + queryKey.sequence.length() + '\n');
            }
            writer.write("\n\n");

            //print the BLAST summary and alignments
            List<AbstractBlastHitDocument> hits = entry.getValue();
            // Sorts the list held in the map in place, which is harmless because the map is local
            // to this call.
            Collections.sort(hits, eValueComparator);
            writeSummary(writer, hits);
            writeAlignments(writer, hits);

            writer.write("\n\n\n\n");
        }
        writer.close();
    }

    private void writeSummary(BufferedWriter writer, List<AbstractBlastHitDocument> hits) throws IOException {
        // get column widths in order to line up e-values and scores
        int scoreWidth = 6, eValueWidth = 6;
        for(AbstractBlastHitDocument hit : hits) {
            // Reads the bitscore by its field code and renders it with toString, so every hit must
            // carry a bitscore value.
            scoreWidth = Math.max(scoreWidth, hit.getFieldValue(AbstractBlastHitDocument.bitscoreField.getCode()).toString().length());
            eValueWidth = Math.max(eValueWidth, hit.getEValue().toString().length());
        }

        //write header of columns
        writer.write(spaces(69) + padLeft("Score", scoreWidth) + "  " + padLeft("E  ", eValueWidth) + '\n');
        writer.write("Sequences producing significant alignments:");
        writer.write(spaces(25) + padLeft("(Bits)", scoreWidth) + "  " + padLeft("Value ", eValueWidth) + "\n\n");

        // write the summary
        for(AbstractBlastHitDocument hit : hits) {
            // truncate or pad the name and description to a fixed column width of 64 characters
            String nameAndDescription = hit.getName() + "  " + hit.getDescription();
            // Forces the name column to 64 characters. A 70-character string keeps its first 61
            // characters plus "..." (61+3=64). A 50-character string gets 63-50+1=14 spaces. A
            // string of exactly 64 gets zero, which spaces turns into "".
            if(nameAndDescription.length() > 64) {
                nameAndDescription = nameAndDescription.substring(0, 61) + "...";
            } else {
                nameAndDescription += spaces(63-nameAndDescription.length()+1);
            }

            String score = hit.getFieldValue(AbstractBlastHitDocument.bitscoreField.getCode()).toString();
            String eValue = hit.getEValue().toString();
            writer.write(nameAndDescription + "  " +
                    padLeft(score, scoreWidth) + "  " +
                    padLeft(eValue, eValueWidth) + '\n');
        }
    }

    private void writeAlignments(BufferedWriter writer, List<AbstractBlastHitDocument> hits) throws IOException {
        // print the alignments
        writer.write("\n\nALIGNMENTS\n");
        for(AbstractBlastHitDocument hit : hits) {
            // Turns the hit's HTML rendering into plain text. "<br>" must become a newline before
            // tags are stripped, or the tag pattern would remove it and lose the line breaks.
            // Because '.' does not match a newline, each tag match is also confined to one line.
            // "&nbsp;" is decoded last.
            String alignment = hit.toHTML()
                    .replace("<br>", "\n")
                    .replaceAll("</?.*>", "")
                    .replace("&nbsp;", " ");
            writer.write(alignment + "\n\n");
        }
    }

    private static String padLeft(String value, int neededWidth) {
        // If the value is already wider than the target, spaces receives zero or a negative count
        // and returns "", so the value is written unpadded. For example, "12.5" at width 6 becomes
        // "  12.5".
        return spaces(neededWidth - value.length()) + value;
    }

    private Map<QueryKey, List<AbstractBlastHitDocument>> groupHitsByQuery(PluginDocument[] documents)
            throws IOException
    {
        Map<QueryKey, List<AbstractBlastHitDocument>> queryToHits =
                new HashMap<QueryKey, List<AbstractBlastHitDocument>>();
        for(PluginDocument doc : documents) {
            // Relies on the selection signature guaranteeing combined documents; the cast has no
            // other guard.
            SequenceAlignmentDocument alignment = ((CombinedAlignmentAndSequenceDocument)doc).getAlignmentDocument();
            if(!(alignment instanceof AbstractBlastHitDocument))
                throw new IOException("Documents must be either NCBI or Custom BLAST hits");
            AbstractBlastHitDocument hit = (AbstractBlastHitDocument)alignment;

            // Treats referenced document 0 as the query. If it cannot be loaded, the key's
            // sequence is null, so unloadable queries against the same database fall into one
            // group.
            SequenceDocument queryDoc = (SequenceDocument)hit.getReferencedDocument(0).getDocumentOrNull();
            String query = queryDoc != null ? queryDoc.getSequenceString() : null;
            // Keys by the full residue string rather than by document, so two query documents with
            // identical sequences and the same database share one group.
            QueryKey queryKey = new QueryKey(query, hit.getDatabase());
            List<AbstractBlastHitDocument> hits = queryToHits.get(queryKey);
            if(hits==null) {
                hits = new ArrayList<AbstractBlastHitDocument>();
                queryToHits.put(queryKey, hits);
            }
            hits.add(hit);
        }
        return queryToHits;
    }

    private static String spaces(int length) {
        // Zero or negative lengths yield an empty string, which padLeft and the name padding
        // depend on.
        if(length < 1)
            return "";

        char[] spaceChars = new char[length];
        Arrays.fill(spaceChars, ' ');
        return new String(spaceChars);
    }

    // used as a hashmap key for identifying BLAST hits that are for the same query.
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

            // Compares database then sequence with null treated as a distinct equal-to-itself
            // value, matching the null handling in hashCode below.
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
