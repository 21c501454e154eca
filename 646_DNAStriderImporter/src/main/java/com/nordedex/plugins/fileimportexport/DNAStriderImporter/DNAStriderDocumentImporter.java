/*
 * Imports a DNA Strider file as a single sequence document. importDocuments reads a fixed 112-byte
 * header and checks its first three flag bytes. It then reads a big-endian sequence length at
 * offset 28, reads that many sequence bytes, and treats any bytes left after them as the
 * description. The type byte decides between an amino acid and a nucleotide sequence.
 * tentativeAutoDetect applies the same flag-byte ranges to the start of the first line.
 */
package com.nordedex.plugins.fileimportexport.DNAStriderImporter;

import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

import jebl.util.ProgressListener;

public class DNAStriderDocumentImporter extends DocumentFileImporter {

    // reads a big-endian 32-bit integer starting at offset
    public static int readInt(byte[] array, int offset) {
        // The first byte stays sign-extended, so it sets the sign of the result, while the three
        // later bytes are masked to 0-255 before being added; for bytes 00 00 01 02 the loop gives
        // 0, then 1, then 1<<8 + 2 = 258.
        int value = array[offset];
        for (int i=offset+1; i < offset+4; i++) {
            value <<= 8;
            value += (array[i] & 0x000000ff);
        }
        return value;
    }

    public void importDocuments(File file, ImportCallback documentCreationCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        FileInputStream inputStream = new FileInputStream(file);
        byte[] header = new byte[112];

        // A short read means the file is smaller than the header, so it is rejected before any
        // field is decoded.
        if (inputStream.read(header) != header.length) {
            inputStream.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }

        char isCyclic = (char)header[0];
        char type = (char)header[1];
        char mode = (char)header[2];

        // Byte 0 must be zero, byte 1 must be 1 to 4 and byte 2 must be 0 or 1; any other value
        // rejects the file.
        if (isCyclic != '\0' || type <= '\0' || type > '\004' || mode < '\0' || mode > '\001') {
            inputStream.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }

        int length = readInt(header, 28);
        // The length must fit in the bytes after the header, so for a 1112-byte file it may be at
        // most 1000; negative values are rejected before the buffer is allocated.
        if (length < 0 || length > file.length() - header.length) {
            inputStream.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }

        byte[] seqBytes;
        try {
            seqBytes = new byte[length];
        }
        catch (OutOfMemoryError ome) {
            throw new DocumentImportException("Seqence was too long");
        }

        if (inputStream.read(seqBytes) != seqBytes.length) {
            inputStream.close();
            throw new DocumentImportException("not a valid DNA stride file");
        }


        // The bytes are decoded with the platform default charset and upper-cased before reaching
        // the sequence constructors.
        String seqString = new String(seqBytes).toUpperCase();
        String description = null;
        // The earlier length check keeps this from going negative; when the file ends right after
        // the sequence it is zero and the description stays null.
        long extra = file.length() - (seqBytes.length+header.length);
        if (extra > 0) {
            byte[] descriptionBytes = new byte[(int)extra];
            if (inputStream.read(descriptionBytes) != descriptionBytes.length) {
                inputStream.close();
                throw new DocumentImportException("not a valid DNA stride file");
            }
            description = new String(descriptionBytes);
        }

        PluginDocument doc;

        try {
            // Type 4 gives an amino acid sequence; types 1 to 3 all give a nucleotide sequence.
            if (type == '\004') {
                doc = new DefaultAminoAcidSequence(file.getName(), description, seqString, new Date(file.lastModified()));
            } else {
                doc = new DefaultNucleotideSequence(file.getName(), description, seqString, new Date(file.lastModified()));
            }
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

        documentCreationCallback.addDocument(doc);
        inputStream.close();
    }

    public String[] getPermissibleExtensions() {
        return new String[]{".str"};
    }

    public String getFileTypeDescription() {
        return "DNA Strider";
    }

    /**
     * Passing the checks only ever yields MAYBE, never a firm accept.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String onlyFirstLineOfFile) {
        if (onlyFirstLineOfFile.length() < 3) {
            return AutoDetectStatus.REJECT_FILE;
        }
        byte[] header = onlyFirstLineOfFile.substring(0, 3).getBytes();
        if (header[0] != 0 || header[1] <= 0 || header[1] > 4 || header[2] < 0 || header[2] > 1) {
            return AutoDetectStatus.REJECT_FILE;
        }

        return AutoDetectStatus.MAYBE;
    }
}
