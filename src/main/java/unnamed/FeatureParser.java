package unnamed;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Superclass of parsers for the features of Vector NTI documents: reads one feature entry, which may span
 * several lines, and turns it into annotations.
 */
abstract class FeatureParser {
    protected static final String QUOTE = "\"";

    /**
     * @return true if the line starts a feature this parser reads
     */
    public abstract boolean canParse(String line);

    protected abstract List<SequenceAnnotation> parseEntry(Entry entry, int seqLength) throws IOException, DocumentImportException;

    /**
     * @return how many closing parentheses beyond the first line end an entry of this parser
     */
    protected abstract int getParserVersion();

    /**
     * Reads the entry that starts on the line and turns it into annotations; annotations without
     * intervals are left out.
     */
    public List<SequenceAnnotation> parse(String line, BufferedReader reader, int seqLength) throws IOException, DocumentImportException {
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>();
        Entry entry = readMultiLineEntry(line, reader, getParserVersion());
        for (SequenceAnnotation annotation : parseEntry(entry, seqLength)) {
            if (!annotation.getIntervals().isEmpty()) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Joins the trimmed lines, separated by single spaces, until the text holds more than the required number
     * of closing parentheses.
     *
     * @return an entry with an empty header and the joined text as body
     */
    protected Entry readMultiLineEntry(String line, BufferedReader reader, int parensRequired) throws IOException, DocumentImportException {
        StringBuilder builder = new StringBuilder(line).append(" ");
        while (builder.toString().split("\\)").length <= parensRequired) {
            String next = reader.readLine();
            if (next == null) {
                throw new DocumentImportException("Feature starting with " + builder + " never finished");
            }
            builder.append(next.trim()).append(" ");
        }
        return new Entry("", builder.toString());
    }

    /**
     * @return the text between the enclosing double quotes
     * @throws DocumentImportException if the text is not enclosed by double quotes
     */
    protected static String unquote(String s) throws DocumentImportException {
        if (s.length() < 2) {
            throw new DocumentImportException("String wasn't enclosed by quotes");
        }
        if (!s.startsWith(QUOTE)) {
            throw new DocumentImportException("String " + s + " didn't start with " + QUOTE);
        }
        if (!s.endsWith(QUOTE)) {
            throw new DocumentImportException("String " + s + " didn't end with " + QUOTE);
        }
        return s.substring(1, s.length() - 1);
    }

    /**
     * The text of one feature entry: an optional header and the body.
     */
    static class Entry {
        final String header;
        final String body;

        Entry(String header, String body) {
            this.header = header;
            this.body = body;
        }
    }
}
