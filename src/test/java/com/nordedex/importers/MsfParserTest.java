/*
 * Feeds MSF text straight to the parser. The header before "//" names two sequences of length 8,
 * and the body gives them in two interleaved blocks of four residues. The parser must join each
 * name's blocks in order, so "one" becomes ACGT + TTGG, and must read "." as the gap "-". A
 * negative declared length must be refused with DocumentImportException.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import jebl.evolution.sequences.Sequence;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class MsfParserTest {

    @Test
    public void readsInterleavedBlocksAndDotGaps() throws DocumentImportException {
        String msf = "preamble\n MSF: 8 Type: N Check: 1 ..\n"
                + " Name: one Len: 8\n Name: two Len: 8\n//\n"
                + "one ACGT\ntwo AC.T\n\none TTGG\ntwo TTG.\n";
        List<Sequence> sequences = new MsfParser(msf).getSequences();
        assertEquals(2, sequences.size());
        assertEquals("one", sequences.get(0).getTaxon().getName());
        assertEquals("ACGTTTGG", sequences.get(0).getString());
        assertEquals("AC-TTTG-", sequences.get(1).getString());
    }

    @Test(expected = DocumentImportException.class)
    public void refusesNegativeLength() throws DocumentImportException {
        new MsfParser("MSF: -3 Type: N\n//\n").getSequences();
    }
}
