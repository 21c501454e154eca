package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.geneious.publicapi.documents.sequence.DefaultNucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.utilities.IntArrayList;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reader for quality scores files read in as part of {@link com.nordedex.plugins.nextGenSequencing.solid.QualDocumentFileImporter}
 */
public class QualityScoreReader {

    private final BufferedReader reader;

    public QualityScoreReader(BufferedReader reader) {
        this.reader = reader;
    }

    private String pendingLine = null;

    /**
     * @param sequenceName the name of the sequence, as it appears in the associated FASTA file.
     *        Can be null, in which case <code>readGraph</code> will not try match up with
     *        the sequences in the FASTA file and will just read the next graph.
     * @return the graph of the next sequence, or null if there are no more sequences
     * @throws IOException
     * @throws DocumentImportException
     */
    protected NucleotideGraph readGraph(String sequenceName) throws IOException, DocumentImportException {
        String line;
        if(pendingLine == null) {
            while(true) {
                line = reader.readLine();
                if(line == null || line.startsWith(">")) {
                    break;
                };
            }
            if(line == null) {
                return null;
            }
        } else {
            // A pending line is always the header that ended the previous record.
            assert pendingLine.startsWith(">");
            line = this.pendingLine;
            this.pendingLine = null;
        }
        // The name is the header without its '>', kept with any text after it.
        final String fastaSequenceName = line.substring(1);
        if(sequenceName != null && !fastaSequenceName.startsWith(sequenceName)) {
            throw new DocumentImportException("The quality file must contain the same list of sequences as the sequence file contains. Maybe you selected the wrong pair of files to import? Expected sequence name of \'" + sequenceName + "\' in quality file, but found sequence with name \'" + fastaSequenceName + "\'");
        }
        IntArrayList values = new IntArrayList();

        while(true) {
            line = reader.readLine();
            if(line == null || line.startsWith(">")) {
                break;
            }
            parseQualityValues(values, line);
        }
        if(line != null && line.startsWith(">")) {
            pendingLine = line;
        }
        int[] arrayValues = values.toIntArray();
        // Zero-length graphs are allowed when a header has no value lines.
        return DefaultNucleotideGraph.createNucleotideGraph(null, null, arrayValues, arrayValues.length, 0);
    }

    /**
     * Values are split on single spaces; empty pieces from repeated spaces are skipped, and trim
     * also removes tabs and other whitespace at each piece's ends. A value that is not an int
     * aborts the import.
     */
    private void parseQualityValues(IntArrayList values, String line) throws DocumentImportException {
        while(line.length() > 0) {
            String value;
            int spaceIndex = line.indexOf(' ');
            if(spaceIndex >= 0) {
                value = line.substring(0, spaceIndex);
                line = line.substring(spaceIndex+1);
            } else {
                value = line;
                line = "";
            }
            value = value.trim();
            if(value.length() > 0) {
                try {
                    values.add(Integer.parseInt(value));
                } catch(NumberFormatException e) {
                    throw new DocumentImportException("Invalid quality value [" + value + "]");
                }
            }
        }
    }

}
