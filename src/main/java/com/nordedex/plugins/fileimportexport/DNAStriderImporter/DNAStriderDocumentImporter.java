/*
 * Reads a DNA Strider file into one sequence document. importDocuments opens the file and hands
 * the stream to importStream, which reads a fixed 112-byte header and checks its first three
 * bytes. It then takes the sequence length from a big-endian int at offset 28, reads that many
 * sequence bytes, and treats any remaining bytes as a description. The second header byte selects
 * protein or nucleotide, and the third marks circular topology. tentativeAutoDetect applies the
 * same three-byte check to the start of a file so the host can guess the format before importing.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import jebl.util.ProgressListener;

import org.jdom.Verifier;

class DNAStriderDocumentImporter extends DocumentFileImporter {

    // Reads a big-endian 32 bit int starting at pos
    static int readInt(byte b[], int pos) {
        // The first byte keeps its sign while later bytes are masked to 0..255, so bytes 00 00 01
        // 2C give 300 and a leading 0xFF gives a negative value.
        int i = b[pos];
        for (int k = pos + 1; k < pos + 4; k++) {
            i = (i << 8) + (b[k] & 0xff);
        }
        return i;
    }

    public void importDocuments(File f, ImportCallback documentImportCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // Closing in finally releases the stream even when importStream throws.
        FileInputStream fis = new FileInputStream(f);
        try {
            importStream(fis, f, documentImportCallback, progressListener);
        } finally {
            fis.close();
        }
    }

    public void importStream(FileInputStream fis, File f, ImportCallback documentImportCallback, ProgressListener progressListener) throws IOException, DocumentImportException {

        // A single read must fill the whole header; any shorter result rejects the file.
        byte b[] = new byte[112];
        if (fis.read(b) != b.length) {
            fis.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }

        // Check the first three bytes: 1st byte should be \0, 2nd between 1 and 4, 3rd 0 or 1
        char control = (char) b[0];
        char uiType = (char) b[1];
        char topology = (char) b[2];

        if (control != 0 || uiType <= 0 || uiType > 4 || topology < 0 || topology > 1) {
            fis.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }

        // A length whose top bit is set reads as negative and is rejected here, before any
        // allocation.
        int seqLength = readInt(b, 28);
        if (seqLength < 0) {
            throw new DocumentImportException("Negative sequence length");
        }

        byte[] sequence;
        // An allocation failure for a huge declared length becomes an import error instead of
        // escaping as an Error.
        try {
            sequence = new byte[seqLength];
        } catch (OutOfMemoryError ex) {
            throw new DocumentImportException("Seqence was too long");

        }
        if (fis.read(sequence) != sequence.length) {
            fis.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }
        // Bytes are decoded with the platform default charset and upper-cased before the sequence
        // is built.
        String sequenceString = new String(sequence).toUpperCase();

        String comment = null;

        // Bytes left after the header and sequence, measured from the file size, become the
        // description; a 1000-byte file with 800 sequence bytes leaves 1000 - 912 = 88.
        long rest = f.length() - (sequence.length + b.length);
        if (rest > 0) {
            byte[] rem = new byte[(int) rest];
            if (fis.read(rem) != rem.length) {
                fis.close();
                throw new DocumentImportException("not a valid DNA stride file");
            }
            comment = new String(rem);
            // Verifier returns a message when the text holds characters not allowed in XML
            // character data; such a description is dropped rather than failing the import.
            String problem = Verifier.checkCharacterData(comment);
            if (problem != null) {
                comment = null;
            }
        }

        PluginDocument seq;
        try {
            // Type byte 4 makes a protein sequence and 1 to 3 a nucleotide one; residues the
            // constructor rejects surface as an import error.
            if (uiType == 4) {
                seq = new DefaultAminoAcidSequence(f.getName(), comment, sequenceString, new Date(f.lastModified()));
            } else {
                seq = new DefaultNucleotideSequence(f.getName(), comment, sequenceString, new Date(f.lastModified()));
            }
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        // Topology byte 1 marks the sequence circular; 0 leaves the default.
        if (topology == 1) {
            ((DefaultSequenceDocument) seq).setCircular(true);
        }

        documentImportCallback.addDocument(seq);
        fis.close();
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".str", ".xdna"};
    }

    public String getFileTypeDescription() {
        return "DNA Strider sequences";
    }

    public String getUniqueId() {
        return "dnastrider";
    }

    public AutoDetectStatus tentativeAutoDetect(File f, String fileStart) {
        // Fewer than three characters cannot hold the header check and are rejected outright.
        if (fileStart.length() < 3) {
            return AutoDetectStatus.REJECT_FILE;
        }

        byte b[] = fileStart.substring(0, 3).getBytes();
        // Check the first three bytes: 1st byte should be \0, 2nd between 1 and 4, 3rd 0 or 1
        if (b[0] != 0 || b[1] <= 0 || b[1] > 4 || b[2] < 0 || b[2] > 1) {
            return AutoDetectStatus.REJECT_FILE;
        }
        // Only three bytes are examined, so a passing file is reported as MAYBE rather than a
        // firmer match.
        return AutoDetectStatus.MAYBE;
    }

}
