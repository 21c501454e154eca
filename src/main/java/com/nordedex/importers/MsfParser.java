/*
 * Parses the text of an MSF (PileUp) alignment by moving TextScanner's cursor. It skips to 'MSF:'
 * for the declared length and reads the Type token. It then collects one name per 'Name:' header
 * line until '//'. After that it reads interleaved 'name residues' lines and appends each line's
 * non-blank characters to that name's growable char buffer. All rows must end with equal lengths,
 * and '.' is turned into the gap character of the chosen type.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

class MsfParser extends TextScanner {
    MsfParser(String input) {
        super(input);
    }
    
    public List<Sequence> getSequences() throws DocumentImportException {
        return parse(ProgressListener.EMPTY);
    }

    public List<Sequence> parse(ProgressListener progressListener) throws DocumentImportException
    {
        skipPast("MSF:");
        int msfLength = nextInt();
        if(msfLength < 0) {
            throw new DocumentImportException("Invalid MSF length: " + msfLength);
        }
        // expect requires 'Type:' right after the length, apart from whitespace, so any other
        // field in between makes the parse fail.
        expect("Type:");
        String type = nextToken();

        List<String> sequenceNames = new ArrayList<String>();
        Map<String, Integer> nameToIndex = new HashMap<String, Integer>();
        // Each header line contributes its Name: value; a repeated name keeps both list entries,
        // but the map points to the later index.
        while(!onlyWhitespaceBefore("//")) {
            skipPast("Name:");
            String name = nextToken();
            nameToIndex.put(name, sequenceNames.size());
            sequenceNames.add(name);
            skipPast("\n");
        }
        consume("//");

        progressListener.setProgress(getProgress());

        int numSequences = sequenceNames.size();
        // fields indexed by sequence index
        char[][] seqArrays = new char[numSequences][];
        int[] curLengths = new int[numSequences];
        // all sequences together cannot hold more residues than the input has characters
        int initialCapacity = Math.min(msfLength, originalLength / Math.max(numSequences, 1));
        for(int i = 0; i < numSequences; i++) {
            seqArrays[i] = new char[initialCapacity];
            curLengths[i] = 0;
        }

        // Data lines are expected in header order, so curSeqIx predicts the next name and only a
        // mismatch needs a map lookup.
        int curSeqIx = 0;

        // parse the sequence data
        while(true) {
            progressListener.setProgress(getProgress());
            String name = nextToken();
            if(name == null) {
                break;
            }
            if(!sequenceNames.get(curSeqIx).equals(name)) {
                // moved on to another sequence
                Integer ix = nameToIndex.get(name);
                // A line whose first token is not a declared name is dropped whole, and curSeqIx
                // stays where it was.
                if(ix == null) {
                    // this name is not in the list of names!
                    // skip past this line
                    skipPast("\n");
                    continue;
                }
                curSeqIx = ix;
            }
            String s = nextLine();
            assert(s != null);
            int curSeqLength = curLengths[curSeqIx];
            // See if we need to expand the buffer for the sequence.
            // This probably won't be an issue 99% of the time, but it's best to be safe.
            if(curSeqLength + s.length() >= seqArrays[curSeqIx].length) {
                char[] newSeq = new char[Math.max(curSeqLength + s.length() + 1, seqArrays[curSeqIx].length + initialCapacity)];
                for (int i = 0; i < seqArrays[curSeqIx].length; i++) {
                    newSeq[i] = seqArrays[curSeqIx][i];
                }
                seqArrays[curSeqIx] = newSeq;
            }
            char[] curSeqArray = seqArrays[curSeqIx]; // assign a reference to the buffer so we don't array index everything
            for(char c : s.toCharArray()) {
                if(c == ' ' || c == '\t') {
                    // skip spaces
                    continue;
                }
                curSeqArray[curSeqLength] = c;
                curSeqLength++;
            }
            curLengths[curSeqIx] = curSeqLength;
            // After each stored line the expected row advances, wrapping to 0 after the last name.
            if(curSeqIx + 1 == numSequences) {
                curSeqIx = 0;    
            } else {
                curSeqIx++;
            }
        }
        int seqLength = curLengths[0];
        for(int i = 0; i < curLengths.length; i++) {
            if(curLengths[i] != seqLength) {
                throw new DocumentImportException("Sequences in the file are not of identical length");
            }
        }

        List<Sequence> rval = new ArrayList<Sequence>(numSequences);
        // Only type 'P' means protein; any other Type value is read as nucleotide.
        SequenceType seqType = type.equals("P") ? SequenceType.AMINO_ACID : SequenceType.NUCLEOTIDE;
        for(int i = 0; i < numSequences; i++) {
            String residues = new String(seqArrays[i], 0, curLengths[i]).replace(".", seqType.getGapState().getName());
            BasicSequence seq = new BasicSequence(seqType, Taxon.getTaxon(sequenceNames.get(i)), residues);
            rval.add(seq);
        }
        progressListener.setProgress(1.0);
        return rval;
    }

}
