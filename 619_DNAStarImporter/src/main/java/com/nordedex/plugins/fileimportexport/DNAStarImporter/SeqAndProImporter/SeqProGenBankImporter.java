/*
 * Extends the GenBank parser so that a block named "^^" is taken as the sequence. The one line
 * after that block name is stored under "INSDSeq_sequence", and every other block name falls
 * through to the inherited parsing. readSequenceBlock lets a "SEQUENCE" header line come before
 * that sequence line.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SeqAndProImporter;

import com.nordedex.fileimportexport.genbank.GenBankParser;

import java.io.BufferedReader;
import java.io.IOException;

import jebl.util.ProgressListener;

import org.jdom.Element;

public class SeqProGenBankImporter extends GenBankParser {

    public SeqProGenBankImporter(boolean withFeatureErrors) {
        super(withFeatureErrors);
    }

    @Override
    protected void parseBlock(String fName, Element root, BufferedReader reader, ProgressListener progress) throws IOException {
        // Trimming lets a marker with stray spaces still match.
        if (fName.trim().equalsIgnoreCase("^^")) {
            String nextLine = reader.readLine();
            // Only one line is read, so the whole sequence must sit on that line.
            writeSequence(root, nextLine, progress);
        } else {
            super.parseBlock(fName, root, reader, progress);
        }
    }

    protected boolean isEndMarker(String fName) {
        return fName.trim().equalsIgnoreCase("^^");
    }

    protected void readSequenceBlock(Element root, String nextLine, BufferedReader reader) throws IOException {
        String sequenceLine = nextLine;
        if (nextLine.contains("SEQUENCE")) {
            sequenceLine = reader.readLine();
        }

        // No listener is passed in here, so the empty one receives the progress message.
        writeSequence(root, sequenceLine, ProgressListener.EMPTY);
    }

    private void writeSequence(Element root, String sequenceLine, ProgressListener progress) throws IOException {
        progress.setMessage("Processing Sequence");

        addTextElement(root, "INSDSeq_sequence", sequenceLine);
    }
}
