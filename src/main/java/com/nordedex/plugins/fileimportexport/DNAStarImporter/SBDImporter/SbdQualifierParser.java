package com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ByteUtilities;
import com.nordedex.plugins.fileimportexport.DNAStarImporter.SBDImporter.util.ChannelReader;

import java.nio.channels.FileChannel;
import java.util.HashMap;

/**
 * Parses the slash-prefixed, carriage-return separated qualifier lines after an annotation's
 * intervals.
 */
public class SbdQualifierParser {

    private final long start;
    private long position;
    private final FileChannel channel;
    private final HashMap<String, String> qualifiers = new HashMap<String, String>();
    private boolean foundEnd;

    /**
     * Qualifiers are made up of ASCII lines with a slash at the start.  Each qualifier is separated by carriage return (cr) characters.  The end of the qualifier section is followed by a null
     * byte and then the "e" character which marks the beginning of the next annotation header.
     *
     * @param channel The channel to read from
     * @param start The position in the channel where the qualifier section begins
     * @throws DocumentImportException
     */
    SbdQualifierParser(FileChannel channel, long start) throws DocumentImportException {
        this.start = start;
        this.position = this.start;
        this.channel = channel;
        parse();

    }

    private void parse() throws DocumentImportException {
        // Reads the section in 4096-byte windows; a qualifier crossing a window edge is recovered
        // using windowIndex, which holds its absolute offset from start.
        int arrayLength = 4096;
        byte[] bytes = new byte[arrayLength];
        foundEnd = false;

        int totalBytesRead = 0;
        ChannelReader reader;
        int slashIndex = -1;
        int windowIndex = -1;
        do {
            slashIndex = -1;
            reader = new ChannelReader(channel, this.position);
            int bytesRead = reader.peek(bytes);
            for (int i = 0; i < bytesRead; ++i) {
                if (slashIndex == -1 && windowIndex == -1 && bytes[i] == '/') {
                    slashIndex = i;
                    windowIndex = i + totalBytesRead;
                } else if (bytes[i] == '\r') {
                    if (slashIndex > -1) {
                        addLine(ByteUtilities.readString(bytes, slashIndex + 1, i));
                    }
                    if(slashIndex == -1) {
                        // the qualifier started in an earlier buffer, so read it from the channel
                        long qualifierEnd = totalBytesRead + start + i;
                        // The cast limits this path to files under 2 GiB.
                        int windowStart = (int) (windowIndex + start);
                        addLine(reader.readString(windowStart + 1, qualifierEnd - windowStart));
                    }
                    slashIndex = -1;
                    windowIndex = -1;
                } else if(bytes[i] == 0) {
                    // A null followed by 'e' means another annotation header follows; position is
                    // left on that null so the header parse begins there.
                    if(bytes[i+1] == SbdAnnotationHeader.SIGNATURE[1]) {
                        foundEnd = true;
                        position = start + totalBytesRead + i;
                    } else {
                        // A null not followed by 'e' ends the annotation list.
                        foundEnd = false;
                    }
                    return;
                }
            }
            totalBytesRead += bytesRead;
            position = totalBytesRead + start;
        } while(position <= reader.getSize());
    }

    private void addLine(String qualifierLine) {
        if(qualifierLine.contains("=")) {
            // Only the first '=' splits, so values may contain '='; lines without '=' are ignored.
            String[] splitQualifier = qualifierLine.split("=", 2);
            String value = splitQualifier[1];
            if(value != null && value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"') {
                // remove the string indicators
                value = value.substring(1, value.length() - 1);
            }
            // Repeated keys keep the last value.
            qualifiers.put(splitQualifier[0], value);
        }
    }

    public boolean isFoundEnd() {
        return foundEnd;
    }

    public long getPosition() {
        return position;
    }

    public HashMap<String, String> getQualifiers() {
        return qualifiers;
    }

    public String getQualifier(String qualifier) {
        return qualifiers.get(qualifier);
    }

    public void putQualifier(String key, String value) {
        qualifiers.put(key, value);
    }
}
