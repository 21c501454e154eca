/*
 * Parses MSF (PileUp) alignment text into a list of jebl BasicSequences, one per name listed in
 * the header. It reads the declared length and Type from the header and collects the Name: entries
 * up to the "//" line. It then reads interleaved blocks in which each line starts with a sequence
 * name followed by residues. Residues are gathered per sequence with spaces and tabs removed, all
 * sequences must end up the same length, and dots become the gap character of the chosen sequence
 * type.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Parses the contents of a MSF flat file.
 */
public class ExtractPileUp extends TextParserHelper {

    public ExtractPileUp(String textToParse) {
        super(textToParse);
    }

    public List parse() throws DocumentImportException {
        return parse(ProgressListener.EMPTY);
    }

    public List parse(ProgressListener progress) throws DocumentImportException {
        int seqs = 0;
        int length = 0;
        // read header
        skipPast("MSF:");
        length = readInt();
        expect("Type:");
        String type = nextToken();
        List names = new ArrayList();
        Map nameToIndex = new HashMap();
        // Each header line before the "//" separator contributes the token after "Name:", and
        // nameToIndex maps a name back to its position so that block lines can be matched out of
        // order.
        while (!onlyWhitespaceBefore("//")) {
            skipPast("Name:");
            String name = nextToken();
            nameToIndex.put(name, names.size());
            names.add(name);
            skipPast("\n");
        }
        consume("//");
        seqs = names.size();
        progress.setProgress(getProgress());
        char[][] chars = new char[seqs][];
        int[] positions = new int[seqs];

        for (int i = 0; i < chars.length; i++) {
            chars[i] = new char[length];
            positions[i] = 0;
        }
        int index = 0;
        while (true) {
            progress.setProgress(getProgress());
            String name = nextToken();
            if (name == null) break;
            // index predicts which sequence the next line belongs to by cycling through the names
            // in order; a line starting with another known name resets index to that sequence, and
            // lines whose first token is no known name are skipped.
            if (((String) names.get(index)).equals(name)) {
                // the common case
            } else {
                // not the next sequence, check whether it is another known sequence name
                Integer i = (Integer) nameToIndex.get(name);
                if (i != null) {
                    index = i;
                } else {
                    skipPast("\n");// not a sequence line, skip it
                    continue;
                }
            }

            String line = readLine();
            assert line != null;
            // Buffers start at the header length and grow by that length again whenever a line
            // might overflow; for example, with length 50, a buffer holding 45 characters that
            // receives a 10-character line becomes 100 long.
            if (positions[index] + line.length() >= chars[index].length) {
                char[] bigger = new char[chars[index].length + length];
                for (int i = 0; i < chars[index].length; i++) {
                    bigger[i] = chars[index][i];
                }
                chars[index] = bigger;
            }
            char[] seq = chars[index];
            char[] a = line.toCharArray();
            int pos = positions[index];
            for (int i = 0; i < a.length; i++) {
                char c = a[i];
                if (c != ' ' && c != '\t') {
                    seq[pos] = c;
                    pos++;
                }
            }
            positions[index] = pos;
            if (index + 1 == chars.length) index = 0; else index++;
        }

        // The first sequence's filled count becomes the alignment length, and any sequence with a
        // different count fails the whole import.
        length = positions[0];
        for (int i = 0; i < positions.length; i++) {
            if (positions[i] != length) {
                throw new DocumentImportException("Sequences in the file are not of identical length");
            }
        }

        List result = new ArrayList(seqs);
        // Type "P" selects amino acids, and any other type letter is treated as nucleotides.
        SequenceType seqType = type.equals("P") ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        for (int i = 0; i < seqs; i++) {
            String sequence = new String(chars[i], 0, positions[i]);
            sequence = sequence.replace(".", seqType.getGapState().getName());
            Taxon taxon = Taxon.getTaxon((String) names.get(i));
            result.add(new BasicSequence(seqType, taxon, sequence));
        }
        progress.setProgress(1.0);
        return result;
    }
}
