/*
 * Wraps an input stream and, when NCBIPlugin.initialized is true at construction, copies the bytes
 * returned by read() into a temp file. printDebugOutput then prints that captured response to
 * standard output.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DebugTeeInputStream extends InputStream {

    private final File debugFile;
    private final OutputStream debugOut;

    private InputStream wrappedStream;

    public DebugTeeInputStream(InputStream stream) throws IOException {
        wrappedStream = stream;
        if(NCBIPlugin.initialized) {
            debugFile = FileUtilities.createTempFile("ncbi", ".out", true);
            debugOut = new FileOutputStream(debugFile);
        } else {
            debugFile = null;
            debugOut = null;
        }
    }

    @Override
    public int read() throws IOException {
        // Only the single-byte read is overridden. InputStream's inherited bulk reads call it once
        // per byte, so bulk reads are captured as well.
        int ret = wrappedStream.read();
        if(debugOut != null) {
            debugOut.write(ret);
        }
        return ret;
    }

    @Override
    public int available() throws IOException {
        return wrappedStream.available();
    }

    @Override
    public void close() throws IOException {
        wrappedStream.close();
    }

    public void printDebugOutput() throws IOException {
        // Prints the whole debug file between two lines of asterisks, with a heading.
        if(NCBIPlugin.initialized) {
            System.out.println("Output from NCBI:\n" +
                    "*********************************\n" +
                    FileUtilities.getTextFromFile(debugFile) +
                    "\n*********************************");
        }
    }
}
