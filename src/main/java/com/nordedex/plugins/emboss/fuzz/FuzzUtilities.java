/*
 * Small helpers shared by the fuzz classes: closing without errors, creating temp files with
 * IOException wrapped as DocumentOperationException, and choosing the program name.
 */
package com.nordedex.plugins.emboss.fuzz;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

class FuzzUtilities {
    static void closeQuietly(Closeable closeable) {
        if(closeable == null) {
            return;
        }
        // Close failures are ignored, so this can safely run in finally blocks without hiding an
        // earlier exception.
        try {
            closeable.close();
        } catch (IOException ignored) { }
    }

    static File createTempFile(String prefix, String suffix) throws DocumentOperationException {
        try {
            return FileUtilities.createTempFile(prefix, suffix, false);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }

    static String programName(SequenceDocument.Alphabet alphabet) {
        // Only the NUCLEOTIDE alphabet gives "fuzznuc"; any other value, null included, gives
        // "fuzzpro".
        return "fuzz" + (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE ? "nuc" : "pro");
    }
}
