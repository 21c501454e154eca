/*
 * Imports a DNA Strider file as a single sequence document. importDocuments opens the file and
 * passes the stream to importStream, which reads a 112-byte header and checks its first three
 * bytes. It then reads a sequence whose length is stored in the header and treats any trailing
 * bytes as description text. The result is a protein or nucleotide document, marked circular if
 * the header says so, handed to the callback. tentativeAutoDetect applies the same three-byte
 * check to the start of the file's contents.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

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

    // Reads a big-endian 32-bit integer starting at offset.
    static int readInt(byte[] data, int offset) {
        // The first byte is cast without masking, so its sign carries into the result, while the
        // later bytes are masked to 0..255; for example, bytes 00 00 01 02 give (1 << 8) + 2 =
        // 258.
        int result = (int) data[offset];
        for (int i = offset + 1; i < offset + 4; i++)
            result = (result << 8) + (0xFF & data[i]);
        return result;
    }

    /**
     * The finally block closes the stream whether importStream returns or throws.
     */
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileInputStream inputStream = new FileInputStream(file);
        try {
            importStream(inputStream, file, importCallback, progressListener);
        } finally {
            inputStream.close();
        }
    }


    public void importStream(FileInputStream fis, File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {

        byte[] info = new byte[112];
        if (fis.read(info) != info.length) {
            fis.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }
        char c1 = (char) info[0];
        char c2 = (char) info[1];
        char c3 = (char) info[2];
        // Header: first byte 0, second byte the sequence type (4 = protein), third byte the circular flag.
        if (c1 != (char) 0 || c2 <= (char) 0 || c2 > (char) 4 || c3 > (char) 1) {
            fis.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }
        // The sequence length is the big-endian int in header bytes 28 to 31, and the residues
        // follow the header directly.
        int seqLen = readInt(info, 28);
        if (seqLen < 0) {
            throw new DocumentImportException("Negative sequence length");
        }

        byte[] seq;
        // A huge length can make the allocation fail, so the OutOfMemoryError is turned into an
        // import error.
        try {
            seq = new byte[seqLen];
        } catch (OutOfMemoryError e) {
            throw new DocumentImportException("Seqence was too long");
        }
        if (fis.read(seq) != seq.length) {
            fis.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }
        // The bytes are decoded with the platform default charset and upper-cased before the
        // document is built.
        String s = (new String(seq)).toUpperCase();
        String text = null;
        // Extra is whatever follows the header and sequence; for example, a 1000-byte file with
        // 500 residues leaves 388 bytes of text.
        long extra = file.length() - (seq.length + info.length);
        if (extra > 0) {
            byte[] buffer = new byte[(int) extra];
            if (fis.read(buffer) != buffer.length) {
                fis.close();
                throw new DocumentImportException("not a valid DNA stride file");
            } else {
                text = new String(buffer);
                // checkCharacterData returns a message when the text holds characters that XML
                // does not allow, and in that case the description is dropped.
                if (Verifier.checkCharacterData(text) != null) text = null;
            }
        }
        DefaultSequenceDocument dsd;
        try {
            if (c2 == (char) 4) {
                dsd = new DefaultAminoAcidSequence(file.getName(), text, s, new Date(file.lastModified()));
            } else {
                dsd = new DefaultNucleotideSequence(file.getName(), text, s, new Date(file.lastModified()));
            }
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        if (c3 == (char) 1) dsd.setCircular(true);
        callback.addDocument(dsd);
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

    public AutoDetectStatus tentativeAutoDetect(File file, String contentsStart) {
        // Inputs of fewer than three characters are rejected; otherwise the three header bytes are
        // re-encoded with the default charset and checked the same way as in importStream.
        if (contentsStart.length() < 3) return AutoDetectStatus.REJECT_FILE;
        byte[] start = (contentsStart.substring(0, 3)).getBytes();
        if (start[0] == 0 && start[1] > (byte) 0 && start[1] <= (byte) 4 && start[2] >= (byte) 0 && start[2] <= (byte) 1) {
            return AutoDetectStatus.MAYBE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
