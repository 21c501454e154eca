/*
 * Reads a byte range from the channel as a string and keeps only characters in the 0–127 range,
 * removing all others.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

import java.nio.channels.FileChannel;

public class SbdString {

    private String value;
    private final long start;
    private final long end;

    SbdString(FileChannel channel, long start, long end) throws DocumentImportException {
        this.start = start;
        this.end = end;
        // Ranges of four bytes or fewer are not read, so getValue returns null for them; for
        // example, start 10 and end 14.
        if(this.end - this.start > 4) {
            value = readValue(channel);
        }
    }

    private String readValue(FileChannel channel) throws DocumentImportException {
        long length = end - start;
        return new ChannelReader(channel)
                .readString(start, length)
                .replaceAll("[^\\x00-\\x7F]", "");
    }

    public String getValue() {
        return value;
    }
}
