/*
 * Reads the raw sequence text as a string of the given length, starting right after the file
 * header, and reports where it ends.
 */
package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

import java.nio.channels.FileChannel;

public class SbdSequence {

    private final long start;
    private final long length;
    private final String sequence;

    SbdSequence(FileChannel channel, long start, long length) throws DocumentImportException {
        this.start = start;
        this.length = length;
        ChannelReader channelReader = new ChannelReader(channel);
        this.sequence = channelReader.readString(this.start, length);
    }

    public String getSequence() {
        return sequence;
    }

    /**
     * Start plus length; for example, a 48-byte header and 1000 residues give 1048.
     */
    public long getEnd() {
        return start + length;
    }
}
