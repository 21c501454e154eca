package com.nordedex.plugins.snapgene;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;

import org.apache.commons.lang3.StringUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.InputSource;

public class SnapGeneUtils {
    private SnapGeneUtils() {}

    /**
     *
     * @param range A substring of the xml file containing two numbers separated by a dash. The intervals are assumed to be 1-indexed (normal Genbank indexing)
     * @param direction The direction of the interval
     * @param sequenceLength The length of the sequence that the interval is located on.
     * @return The sequence annotation interval built from the parsed start and end
     * @throws NumberFormatException if the input is not in the expected format
     */
    public static SequenceAnnotationInterval parseInterval(String range, SequenceAnnotationInterval.Direction direction, int sequenceLength)
            throws NumberFormatException {
        // StringUtils.split drops empty tokens, so "-5-9" still yields two numbers, while "5-"
        // yields one and is rejected.
        String[] numbers = StringUtils.split(range, '-');
        if(numbers.length == 2) {
            int start = Integer.parseInt(numbers[0]);
            int end = Integer.parseInt(numbers[1]);
            //If end < start, then the annotation runs over the origin and end needs to be greater than the sequence length.
            if(end < start) {
                end += sequenceLength;
            }
            return new SequenceAnnotationInterval(start, end, direction);
        }

        throw new IllegalArgumentException("Not a valid interval string: " + range);
    }

    /**
     * Reads a Java unsigned short; ie a 16 bit unsigned integer, into an int. Smallest value = 0, largest value = 2^16 -1
     * @param buf The buffer to read from
     * @return an integer
     */
    public static int readUnsignedShort(ByteBuffer buf) {
        // Masking with 0xFFFF removes sign extension, so the bytes FF FF read as 65535 rather than
        // -1.
        return buf.getShort() & 0xFFFF; //Convert to an unsigned int
    }

    static Element parseXml(InputStream in) throws IOException, DocumentImportException {

        SAXBuilder builder = new SAXBuilder();
        // Every external entity or DTD is resolved to empty input, so parsing never fetches
        // referenced resources.
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        try {
            Document document = builder.build(in);

            return document.getRootElement();
        } catch (JDOMException e) {
            throw new DocumentImportException("Failed to read xml", e);
        }

    }
}
