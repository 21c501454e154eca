/*
 * Reads a BED-like file line by line and hands each data line to an annotation sink, together with
 * the track it falls under. parseFile wraps the progress listener in a throttle and skips leading
 * header lines. It then treats each non-blank line either as a track line, which replaces the
 * current track, or as a data line. Data lines are split on tabs first and on any whitespace as a
 * fallback, turned into a line object by the supplied LineFactory, and passed to the sink unless
 * filtered. Tokenizer failures are rethrown as DocumentImportException, so callers handle one
 * exception type.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.annotationimporter.AnnotationFileParser;
import com.nordedex.fileimportexport.annotationimporter.AnnotationTrack;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.utilities.Tokenizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Reads a BED-like file line by line and passes the parsed lines on to an annotation sink
 */
public class BedFileParser extends AnnotationFileParser<AnnotationSink> {

    @Override
    public SequenceDocument.Alphabet getAlphabet() {
        return SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    @Override
    public List<DocumentNote> getNotes() {
        return Collections.emptyList();
    }

    /**
     * Forwards a progress value only when it is more than 0.02 above the last forwarded one, so
     * frequent per-read updates do not flood the delegate. For example, after 0.10 is forwarded,
     * 0.11 is dropped and 0.13 is forwarded. Messages, indeterminate progress and cancellation
     * pass straight through.
     */
    private static class ThrottledProgressListener extends ProgressListener {
        private final ProgressListener delegate;
        private double lastReported = 0;
        ThrottledProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        protected void _setProgress(double progress) {
            if(lastReported < progress - 0.02) {
                delegate.setProgress(progress);
                lastReported = progress;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    /**
     * Supplies the format-specific parts: building a line object from tokens, and creating the
     * default track used before any track line.
     */
    public interface LineFactory {
        BedLineParser parseLine(Tokenizer tokenizer) throws DocumentImportException;

        AnnotationTrack createTrack(String name);
    }

    private LineFactory lineFactory;

    BedFileParser(LineFactory lineFactory) {
        this.lineFactory = lineFactory;
    }

    public void parseFile(File file, ProgressListener progressListener, AnnotationSink annotationSink) throws IOException, DocumentImportException {
        InputStreamReader reader = null;
        try {
            // The throttle must wrap the listener before the progress stream is built, because the
            // stream reports its read progress into that listener.
            progressListener = new ThrottledProgressListener(progressListener);
            ProgressInputStream progressStream = new ProgressInputStream(progressListener, file);
            reader = new InputStreamReader(progressStream);
            BufferedReader bedReader = new LineReader(reader);
            String nextLine = bedReader.readLine();

            //skip the header lines
            while (isHeaderLine(nextLine)) {
                nextLine = bedReader.readLine();
            }

            // Data lines before any track line belong to a track named after the file.
            AnnotationTrack track = lineFactory.createTrack(file.getName());
            while (nextLine != null) {
                if (!nextLine.trim().equals("")) {
                    // The prefix test is made on the untrimmed line, so a track line with leading
                    // spaces is parsed as data.
                    if (nextLine.startsWith(TRACK_PREFIX)) {
                        track = parseTrackLine(nextLine);
                        if (track == null) {
                            throw new DocumentImportException("Invalid track line: " + nextLine);
                        }
                    } else {
                        // A new line parser is made for each line, and it captures whichever track
                        // is current at that point.
                        new DocumentLineParser(annotationSink, track).parse(nextLine, lineFactory);
                    }
                }
                nextLine = bedReader.readLine();
            }
        } finally {
            // The reader is closed here even when an exception is thrown part way through the
            // file.
            GeneralUtilities.attemptClose(reader);
        }
    }

    private static final String TRACK_PREFIX = "track ";

    /**
     * Scans the key=value pairs after the "track " prefix. The key is the text after the last
     * space before each '=', so stray words without '=' are skipped. A quoted value runs to the
     * next double quote and may contain spaces; an unquoted one runs to the next space. For "track
     * name=x useScore=1", the first pass reads key name with value x and resumes at index 12. The
     * second pass skips that space, reads key useScore with value 1, and reaches the end. The name
     * key creates the NamedTrack, and every other key becomes a qualifier.
     */
    private static AnnotationTrack parseTrackLine(String nextLine) throws DocumentImportException {
        String trimmed = nextLine.trim();
        assert (trimmed.startsWith(TRACK_PREFIX));
        int nextSearchFrom = TRACK_PREFIX.length();

        //e.g. track name="b0" description="EDNRB repressors" color=139,0,255
        AnnotationTrack track = null;
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();

        while (nextSearchFrom < trimmed.length()) {
            int prefixEnd = nextSearchFrom;
            int equalsIndex = trimmed.indexOf("=", prefixEnd);
            int spaceIndex = trimmed.indexOf(" ", prefixEnd);
            while (spaceIndex != -1 && spaceIndex < equalsIndex) {
                prefixEnd = spaceIndex + 1;
                spaceIndex = trimmed.indexOf(" ", prefixEnd);
            }
            // The scan stops when no '=' remains or the '=' is the last character, and any
            // remaining text is ignored.
            if (equalsIndex == -1 || equalsIndex == trimmed.length() - 1) {
                break;
            }
            String key = trimmed.substring(prefixEnd, equalsIndex).trim();
            //is it quoted?
            String value;
            boolean quoted = trimmed.charAt(equalsIndex + 1) == '"';
            if (quoted) {
                // An opening quote as the final character, or a quote with no closing quote, also
                // ends the scan.
                if (equalsIndex == trimmed.length() - 2) {
                    break;
                }
                int endQuoteIndex = trimmed.indexOf("\"", equalsIndex + 2);
                if (endQuoteIndex == -1) {
                    break;
                }
                value = trimmed.substring(equalsIndex + 2, endQuoteIndex);
                nextSearchFrom = endQuoteIndex + 1;
            } else {
                spaceIndex = trimmed.indexOf(" ", equalsIndex + 1);
                if (spaceIndex == -1) {
                    spaceIndex = trimmed.length();
                }
                value = trimmed.substring(equalsIndex + 1, spaceIndex);
                nextSearchFrom = spaceIndex;
            }

            if ("name".equals(key)) {
                assert (track == null);
                track = new NamedTrack(value);
            } else {
                qualifiers.add(new SequenceAnnotationQualifier(key, value));
            }
        }

        // A track line without a name is rejected, including a line whose scan broke off before it
        // reached name.
        if (track == null) {
            throw new DocumentImportException("track has no name");
        }
        track.setQualifiers(qualifiers);
        return track;

    }

    /**
     * Splits on tabs only and does not merge two adjacent tabs, so an empty field between them
     * keeps its position.
     */
    static final Tokenizer.Delimiter TAB_DELIMITER = new Tokenizer.Delimiter() {

        public boolean isDelimiter(char ch) {
            return ch == '\t';
        }

        public boolean mergesConsecutiveDelimiters() {
            return false;
        }
    };

    abstract static class LineParser {
        /**
         * Tab splitting is tried first. If the resulting line reports isHeaderLine false, meaning
         * too few tokens, the line is re-split on whitespace and must then pass; otherwise the
         * error cites getBlockCount as the minimum token count. When handling fails on a
         * whitespace-split line, the error says tab-delimited tokens were expected instead of
         * passing on the underlying message.
         */
        void parse(String nextLine, LineFactory lineFactory) throws DocumentImportException, IOException {
            Tokenizer tokens = tokenize(nextLine, TAB_DELIMITER);
            BedLineParser bedLine = lineFactory.parseLine(tokens);

            boolean trySpaceDelimiter = false;
            if (!bedLine.isHeaderLine()) {
                //too few tab-delimited tokens, so retry with the whitespace delimiter
                trySpaceDelimiter = true;
                bedLine = lineFactory.parseLine(BedFileParser.tokenize(nextLine, Tokenizer.WHITESPACE));
                if (!bedLine.isHeaderLine()) {
                    throw new DocumentImportException("Expected at least " + bedLine.getBlockCount() + " tokens on line " + nextLine);
                }
            }

            try {
                handleTokens(bedLine);
            } catch (DocumentImportException e) {
                if (trySpaceDelimiter) {
                    throw new DocumentImportException("Parse error on line: " + nextLine + ". Expected at least " + bedLine.getBlockCount() + " tab-delimited tokens.");
                }
                throw new DocumentImportException("Parse error on line: " + nextLine + ": " + e.getMessage(), e);
            }
        }

        abstract void handleTokens(BedLineParser bedLine) throws DocumentImportException, IOException;
    }

    static class DocumentLineParser extends LineParser {
        private final AnnotationSink document;
        private final AnnotationTrack track;

        DocumentLineParser(AnnotationSink document, AnnotationTrack track) {
            this.document = document;
            this.track = track;
        }

        @Override
        void handleTokens(BedLineParser bedLine) throws DocumentImportException, IOException {
            String id = bedLine.getName();

            // Filtered lines are skipped silently. Other lines reach the sink keyed by the line's
            // name and tagged with the track that was current when this parser was made.
            if (bedLine.isFiltered())
                return;

            document.add(id, bedLine, track);
        }
    }

    /**
     * Wraps Tokenizer.of so that its DocumentOperationException surfaces as a
     * DocumentImportException, keeping the original as the cause.
     */
    static Tokenizer tokenize(String line, Tokenizer.Delimiter delimiter) throws DocumentImportException {
        try {
            return Tokenizer.of(line, delimiter);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }

    }

    //header lines that come before the data
    private static boolean isHeaderLine(String nextLine) {
        // A null line means end of input, and returning false here ends the header-skipping loop.
        if(nextLine == null){
            return false;
        }
        // A header line is either a "chr\tstart\tend" column heading or a line beginning with
        // "browser".
        return nextLine.startsWith("chr\tstart\tend") || nextLine.startsWith("browser");
    }
}
