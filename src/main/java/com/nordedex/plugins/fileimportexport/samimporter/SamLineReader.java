/*
 * Reads a SAM text file line by line, skipping blank lines, while keeping a running character
 * count used for progress and for rewinding. The terminator found on the first line is added to
 * each line's length, so the count assumes one terminator style throughout the file. mark saves
 * the count, and reset reopens the file and skips that many characters.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import jebl.util.ProgressListener;

class SamLineReader {
    private long bytesRead = 0;
    private long markedBytes = 0;
    private BufferedReader reader;
    private File file;
    private ProgressListener listener;
    private final String lineTerminator;
    private long fileLength;

    SamLineReader(File file) throws IOException, DocumentImportException {
        this.file = file;
        this.reader = new BufferedReader(new FileReader(file));
        this.lineTerminator = detectLineEnding(file);
        this.fileLength = file.length();
    }

    // handles OS X and UNIX line endings, and DOS \r\n
    private static String detectLineEnding(File file) throws IOException, DocumentImportException {
        FileReader read = new FileReader(file);
        try {
            BufferedReader reader = new BufferedReader(read);
            char c = (char) reader.read();

            // give up with an informative error if the first line is unreasonably long

            int i = 0;
            while(c != '\n' && c != '\r') {
                if(i > 10000) {
                    throw new DocumentImportException("The first line in a SAM file shouldn't be this long!");
                }
                c = (char) reader.read();
                i++;
            }
            String lineTerminator = "" + c;
            char next = (char)reader.read();
            // Appends a following '\n' after '\r' to give \r\n, and also appends any following
            // '\r'.
            if((c != next && next == '\n') || next == '\r') {
                lineTerminator += next;
            }
            return lineTerminator;
        } finally {
            read.close();
        }
    }

    public String readLine() throws IOException {
        String line = reader.readLine();
        if(line != null) {
            bytesRead += line.length() + lineTerminator.length();
            if("".equals(line)) {
                // Blank lines are added to the count but skipped by reading the next line.
                return readLine();
            }
        }
        if(listener != null) {
            // the counted length can exceed the file length, so it is logged and clamped
            if (fileLength < bytesRead) {
                Logs.temp("read more than the file length! " + file.length() + " vs " + bytesRead );
            }
            listener.setProgress(((double)Math.min(fileLength, bytesRead)) / ((double)fileLength));
        }
        return line;
    }

    void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    void reset() throws IOException {
        reader.close();
        reader = new BufferedReader(new FileReader(file));
        // skip counts characters, which matches how bytesRead is built in readLine.
        reader.skip(markedBytes);
        bytesRead = markedBytes;
    }

    void mark() {
        markedBytes = bytesRead;
    }

    void close() throws IOException {
        reader.close();
    }
}
