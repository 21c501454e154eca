/*
 * Turns each CSFASTA record into a nucleotide sequence, relying on CsFastaRecordReader for parsing
 * and decoding and only shaping the result here.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceBuilder;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.plugins.nextGenSequencing.exception.IllegalDataException;

import java.io.IOException;
import java.io.Reader;

public class CsFastaNucleotideReader extends CsFastaRecordReader<DefaultNucleotideSequence> {

    public CsFastaNucleotideReader(Reader reader) throws IOException, IllegalDataException {
        super(reader);
    }

    @Override
    DefaultNucleotideSequence createRecord(String sequenceName, CharSequence cs) {
        // The header is cut by trimAfterPrimer before use, and the decoded text is stored
        // compactly via SequenceBuilder.
        String name = CsFastaNucleotideSequenceDocument.trimAfterPrimer(sequenceName);
        return new DefaultNucleotideSequence(name, SequenceBuilder.createCompactCharSequence(cs));
    }
}
