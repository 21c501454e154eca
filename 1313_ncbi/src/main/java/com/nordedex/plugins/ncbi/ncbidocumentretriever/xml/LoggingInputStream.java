/*
 * A pass-through InputStream: when NCBIPlugin.enabled is true at construction, every byte returned
 * by read() is copied into a buffered temp file. Bulk reads use InputStream's default methods,
 * which call read() for each byte, so those bytes are logged too. printLog prints the saved bytes
 * to standard output.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever.xml;

import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.plugins.ncbi.NCBIPlugin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read into a temporary file when {@link NCBIPlugin#enabled} is set, so it can be printed afterwards.
 */
public class LoggingInputStream extends InputStream{

    private final File logFile;
    private final OutputStream logStream;
    private InputStream source;

    public LoggingInputStream(InputStream source) throws IOException {
        this.source = source;
        // The flag is read once here; when it is false both log fields stay null and read and
        // close skip them.
        if(NCBIPlugin.enabled) {
             logFile = FileUtilities.createTempFile("ncbi", ".out", true);
            logStream = new BufferedOutputStream(new FileOutputStream(logFile));
        } else{
            logFile = null;
            logStream = null;
        }
    }

    @Override
    public int read() throws IOException {
        int read = source.read();
        if(logStream != null) {
            logStream.write(read);
        }
        return read;
    }

    @Override
    public int available() throws IOException {
        return source.available();
    }

    @Override
    public void close() throws IOException {
        if(logStream != null) {
            // The log is only flushed here, not closed, so the temp file holds everything read by
            // the time printLog runs after close.
            logStream.flush();
        }
        source.close();
    }

    public void printLog() throws IOException {
        if(NCBIPlugin.enabled) {
            // The flush pushes out bytes still held in the buffer before the whole file is read
            // back as text.
            logStream.flush();
            System.out.println("Output from NCBI:\n*********************************\n"+ FileUtilities.getTextFromFile(logFile) + "\n*********************************");
        }

    }
}
