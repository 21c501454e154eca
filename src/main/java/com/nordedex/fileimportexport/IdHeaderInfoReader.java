/*
 * Scans EMBL-style header lines to the end of the reader, picking out the name, first accession,
 * description, sequence type and circularity into a SequenceInfo. Missing type information
 * defaults to nucleotide and linear.
 */
package com.nordedex.fileimportexport;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import jebl.evolution.sequences.SequenceType;

/**
 * Reads an EMBL-style header (ID, AC and DE lines): the name from the ID line, the first accession, the
 * description, and the type and circularity stated on the ID line.
 */
public class IdHeaderInfoReader implements SequenceInfoReader {

    public SequenceInfo readSequenceInfo(BufferedReader reader) throws DocumentImportException, IOException {
        String name = null;
        String accession = null;
        StringBuilder description = new StringBuilder();
        SequenceType type = SequenceType.NUCLEOTIDE;
        boolean circular = false;
        // A mark is set before each read, so the reset after the loop goes back to the mark set
        // just before the read that ended the loop.
        reader.mark(999);
        String line = reader.readLine();
        while (line != null) {
            String[] tokens = line.trim().split("\\s+");
            String code = tokens[0];
            // For "ID   X56734; SV 1; linear; mRNA;", the name is "X56734" and the sequence is not
            // circular. A line ending in "AA." or containing " PRT;" marks an amino acid sequence.
            if (code.equals("ID") && tokens.length > 1) {
                name = stripSeparator(tokens[1]);
                String upper = line.toUpperCase();
                circular = upper.contains("CIRCULAR");
                if (upper.trim().endsWith("AA.") || upper.contains(" PRT;")) {
                    type = SequenceType.AMINO_ACID;
                }
            } else if (code.equals("AC") && tokens.length > 1 && accession == null) {
                accession = stripSeparator(tokens[1]);
            } else if (code.equals("DE") && line.length() > 2) {
                if (description.length() != 0) {
                    description.append(' ');
                }
                // Each DE line's text after its two-letter code is trimmed and joined to the
                // others with single spaces.
                description.append(line.substring(2).trim());
            }
            reader.mark(999);
            line = reader.readLine();
        }
        reader.reset();
        if (name == null) {
            throw new DocumentImportException("No ID line found in the header");
        }
        return new SequenceInfo(name, description.toString(), accession, type, new ArrayList<>(), circular);
    }

    private static String stripSeparator(String token) {
        // Drops one trailing semicolon, so "AB000263;" becomes "AB000263".
        return token.endsWith(";") ? token.substring(0, token.length() - 1) : token;
    }
}
