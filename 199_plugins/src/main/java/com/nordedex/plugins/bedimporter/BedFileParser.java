/*
 * Reads a BED-style text file line by line and passes each data record to a BedImportSession.
 * Header lines at the start of the file are skipped. Lines that start with "track " are parsed
 * into a BedDataSource that has a name and qualifiers. Every other non-blank line becomes a
 * record: it is split on tabs, or on whitespace as a fallback, and built by the injected
 * LineFactory. TokenLineHandler then drops filtered records and hands the rest to the session
 * under their chromosome. Progress is reported from the input stream through a throttled listener.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.ImportLineReader;
import com.nordedex.fileimportexport.annotationimporter.AnnotationFileParser;
import com.nordedex.fileimportexport.annotationimporter.support.AnnotationOutput;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.utilities.Tokens;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

public class BedFileParser extends AnnotationFileParser<BedImportSession> {
    /**
     * Used by parse to create the default track named after the file, and by LineParser to build
     * every record from its tokens.
     */
    private final LineFactory factory;

    /**
     * Imported annotations are always reported against nucleotide sequences.
     */
    public SequenceDocument.Alphabet getAlphabet() {
        return SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    /**
     * No document notes are produced, so an empty list is returned.
     */
    public List<DocumentNote> getDocumentNotes() {
        return Collections.emptyList();
    }

    BedFileParser(LineFactory factory) {
        this.factory = factory;
    }

    /**
     * Forwards a progress value only when it is more than 0.02 above the last value forwarded.
     * Messages, the indeterminate state and cancellation checks pass straight through to the
     * wrapped listener.
     */
    private static class ThrottledProgress extends ProgressListener {

        private final ProgressListener delegate;
        private double last = 0;


        ThrottledProgress(ProgressListener delegate) {

            this.delegate = delegate;
        }

        protected void _setProgress(double fractionCompleted) {
            // With last at 0.10, a report of 0.115 is dropped, while 0.13 is forwarded and becomes
            // the new last.
            if(last < fractionCompleted -.02) {
                delegate.setProgress(fractionCompleted);
                last = fractionCompleted;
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
    @Override
    public void parse(Options options, File input, ProgressListener progress, BedImportSession output) throws IOException, DocumentImportException {
        InputStreamReader inputStreamReader = null;
        try {
            // Progress comes from the stream as the file is read, not from the number of lines
            // parsed.
            ProgressInputStream progressInputStream = new ProgressInputStream(new ThrottledProgress(progress), input);
            inputStreamReader = new InputStreamReader(progressInputStream);
            BufferedReader reader = new ImportLineReader(inputStreamReader);

            String line = reader.readLine();
            // Headers are skipped only before the first data line, so a header later in the file
            // is parsed as a record. An empty file leaves line null, and the loop stops because
            // null is not a header.
            while(isHeaderLine(line)) {
                line = reader.readLine();
            }
            // Records that appear before any track line belong to a default track named after the
            // input file.
            BedDataSource track = factory.createTrack(input.getName());
            LineParser lineParser;
            while(line != null) {
                // Blank lines and lines of only whitespace are ignored.
                if(!line.trim().equals("")) {
                    // A track line replaces the current track for every record that follows it.
                    if(line.startsWith(TRACK_PREFIX)) {
                        track = parseTrackLine(line);
                        output.setTrack(track);
                        if(track == null) {
                            throw new DocumentImportException("Invalid track line: " + line);
                        }
                    } else {
                        // A new handler is created for each record line, using the current session
                        // and track.
                        lineParser = new TokenLineHandler(output, track);
                        lineParser.parseLine(line, factory);
                    }
                }
                line = reader.readLine();
            }
        } finally {
            // Runs whether parsing finishes or throws; closing the reader also closes the stream
            // beneath it.
            GeneralUtilities.attemptClose(inputStreamReader);
        }
    }

    /**
     * Builds records from tokenized lines and builds the default track for a file name; parse and
     * LineParser rely on it for every record.
     */
    public interface LineFactory {

        public BedRecord createLine(Tokens tokens) throws DocumentImportException;

        public BedDataSource createTrack(String fileName);
    }

    /**
     * Because of the trailing space, a bare "track" word, or "track" followed by a tab, is not
     * treated as a track line.
     */
    private static final String TRACK_PREFIX = "track ";

    /**
     * Reads space-separated key=value pairs after the prefix. The name key creates the track and
     * every other key becomes a qualifier. For example, track name=genes description="My genes"
     * visibility=2 gives a track named genes with the qualifiers description "My genes" and
     * visibility "2".
     */
    private static BedDataSource parseTrackLine(String trackLine) throws DocumentImportException {
        String line = trackLine.trim();
        assert line.startsWith(TRACK_PREFIX);
        int i = TRACK_PREFIX.length();
        BedDataSource hgTrack = null;
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        while(i < line.length()) {
            int start = i;
            int nextEqual = line.indexOf("=", start);
            int nextSpace = line.indexOf(" ", start);
            // Moves the key start past every space before the next '=', so in "a b=c" the key is
            // "b" and the stray word "a" is dropped.
            while(nextSpace != -1 && nextSpace < nextEqual) {
                start = nextSpace + 1;
                nextSpace = line.indexOf(" ", start);
            }
            // Parsing stops at the first remaining text that has no '=' or that ends in '=' with
            // nothing after it; anything after that point is ignored.
            if(nextEqual != -1 && nextEqual != line.length() -1) {
                String key = line.substring(start, nextEqual).trim();
                String value;

                int nextSpace1;
                int nextQuote;
                // A quoted value runs to the next double quote, so it may contain spaces; no
                // escapes are recognized. An opening quote at the end of the line, or a quote that
                // is never closed, ends parsing.
                if(line.charAt(nextEqual+1) == '"') {
                    if(nextEqual == line.length() -2) {
                        break;
                    }
                    nextQuote = line.indexOf("\"", nextEqual + 2);
                    if(nextQuote == -1) {
                        break;
                    }

                    value = line.substring(nextEqual +2 , nextQuote);
                    i = nextQuote +1;
                } else {
                    // An unquoted value ends at the next space or at the end of the line.
                    nextSpace1 = line.indexOf(" ", nextEqual + 1);
                    if(nextSpace1 == -1) {
                        nextSpace1 = line.length();
                    }
                    value = line.substring(nextEqual + 1, nextSpace1);
                    i = nextSpace1;
                }

                // When assertions are disabled, a second name key replaces the track built from
                // the first, and the qualifiers gathered so far are still applied to the new one.
                if("name".equals(key)) {
                    assert hgTrack == null;
                    hgTrack = new BedDataSource(value);
                } else {
                    qualifiers.add(new SequenceAnnotationQualifier(key, value));
                }

            } else {
                break;
            }
        }
        // A track line with no name is rejected even if other keys were parsed.
        if(hgTrack == null) {
            throw new DocumentImportException("track has no name");
        }
        hgTrack.setQualifiers(qualifiers);

        return hgTrack;
    }

    /**
     * Tab-only delimiter that reports it does not merge consecutive delimiters, so adjacent tabs
     * are not collapsed into one.
     */
    final static Tokens.Delimiter TAB_DELIMITER = new Tokens.Delimiter() {
        public boolean isDelimiter(char c) {
            return c == '\t';
        }

        public boolean mergesConsecutive() {
            return false;
        }
    };

    static abstract class LineParser {

        /**
         * Builds the record from tab tokens first. Only if that record is not valid is it rebuilt
         * from the same line split on whitespace. If neither version is valid, the error reports
         * the token count the record expects.
         */
        void parseLine(String line, LineFactory factory) throws DocumentImportException, IOException {

            Tokens tokens = tokenize(line, TAB_DELIMITER);
            boolean whitespace = false;
            BedRecord bedLine = factory.createLine(tokens);
            if(!bedLine.hasValidRecord()) {
                whitespace = true;
                bedLine = factory.createLine(tokenize(line, Tokens.WHITESPACE));
                if(!bedLine.hasValidRecord()) {
                    throw new DocumentImportException("Expected at least " + bedLine.getTokenCount() + " tokens on line " + line);
                }
            }

            try {
                handleTokens(bedLine);
            } catch (DocumentImportException e) {
                // After a whitespace fallback, the error points the user to the tab-delimited
                // format instead of passing on the cause. Tab-split lines keep the cause and its
                // message.
                if(whitespace) {
                    throw new DocumentImportException("Parse error on line: " + line + ". Expected at least " + bedLine.getTokenCount() + " tab-delimited tokens.");
                } else {
                    throw new DocumentImportException("Parse error on line: " + line + ": " + e.getMessage(), e);
                }
            }
        }

        abstract void handleTokens(BedRecord tokens) throws DocumentImportException, IOException ;
    }

    /**
     * Attaches the output's collector to each record that is not filtered and adds the record to
     * the session under its chromosome.
     */
    static class TokenLineHandler extends LineParser {
        private final BedImportSession sink;
        private final AnnotationOutput<AnnotationCollector> output;


        TokenLineHandler(BedImportSession sink, AnnotationOutput<AnnotationCollector> output) {
            this.sink = sink;
            this.output = output;
        }

        @Override
        void handleTokens(BedRecord line) throws DocumentImportException, IOException {
            String chromosome = line.getChromosome();

            // Filtered records are dropped before the collector is attached or the session sees
            // them.
            if(line.isFiltered()) {
                return;
            }

            line.setCollector(output.collector);
            sink.addRecord(chromosome, line);
        }
    }

    /**
     * Wraps the tokenizer's operation exception in an import exception and keeps the original as
     * its cause.
     */
    private static Tokens tokenize(String line, Tokens.Delimiter delimiter)throws DocumentImportException {
        try {
            return Tokens.parse(line, delimiter);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * A header is a column line starting with "chr\tstart\tend" or a line starting with "browser".
     * Null counts as no header, which ends the skip loop at end of file.
     */
    private static boolean isHeaderLine(String line) {
        return line != null  && (line.startsWith("chr\tstart\tend") || line.startsWith("browser"));
    }
}
