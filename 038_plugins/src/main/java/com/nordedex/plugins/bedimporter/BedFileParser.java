/*
 * Reads one BED-like file line by line and routes each record to the import task under the current
 * track. Header lines at the start are skipped, the first track is named after the file, and each
 * 'track ' line replaces it with a track parsed from its key=value pairs. Every other non-blank
 * line is split on tabs, or on u.a when tabs give too few tokens. The injected factory turns the
 * tokens into a BedRecord, which is passed on unless it asks to be skipped. Progress goes through
 * a throttled listener.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.c;
import com.nordedex.fileimportexport.annotationimporter.n;
import com.nordedex.fileimportexport.e;
import com.nordedex.geneious.publicapi.documents.DocumentNote;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.utilities.u;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Parses the contents of a single Bed-like document
 */
public class BedFileParser extends c<BedFileImportTask> {

    public SequenceDocument.Alphabet a() {
        return SequenceDocument.Alphabet.NUCLEOTIDE;
    }

    public List<DocumentNote> a_3() {
        return Collections.emptyList();
    }
    /**
     * Supplies the per-line record parser and the track used before any 'track ' line; the
     * implementation decides which record importer handles the tokens.
     */
    public interface BedImporterFactory {
        BedRecord createTokenParser(u t) throws DocumentImportException;
        n createTrackReader(String fileName);
    }

    private BedImporterFactory parserFactory;

    BedFileParser(BedImporterFactory parserFactory) {
        this.parserFactory = parserFactory;
    }

    /**
     * Wraps the caller's listener, forwarding messages, indeterminate state and cancellation
     * directly but thinning out progress updates.
     */
    private static class ThrottledProgressListener extends ProgressListener {
        private final ProgressListener delegate;
        private double lastProgress = 0;

        ThrottledProgressListener(ProgressListener delegate) {
            this.delegate = delegate;
        }

        /**
         * A value is forwarded only when it exceeds the last forwarded value by more than 0.02,
         * and dropped values don't move that baseline: after 0.10, 0.115 is dropped and 0.125 is
         * sent. Values at or below the baseline are never forwarded.
         */
        protected void _setProgress(double d) {
            // Save ourselves from updating too often
            if(lastProgress < d - 0.02) {
                delegate.setProgress(d);
                lastProgress = d;
            }
        }

        protected void _setIndeterminateProgress() {
            delegate.setIndeterminateProgress();
        }

        protected void _setMessage(String s) {
            delegate.setMessage(s);
        }

        @Override
        public boolean isCanceled() {
            return delegate.isCanceled();
        }
    }

    public void a(File file, ProgressListener progressListener, BedFileImportTask importTask) throws IOException, DocumentImportException {
        InputStreamReader r=null;
        try {
            final ThrottledProgressListener throttledProgressListener = new ThrottledProgressListener(progressListener);
            // We use a ProgressInputStream so we can report basic progress for large files
            ProgressInputStream is = new ProgressInputStream(throttledProgressListener, file);
            r = new InputStreamReader(is);
            BufferedReader br = new e(r);
            // Only header lines at the very start are skipped; at end of file the null line is not
            // a header, so an empty file ends this loop at once.
            String line = br.readLine();
            while (isHeaderLine(line)) {
                line = br.readLine();
            }
            // Records before the first 'track ' line fall under a track named after the file.
            n track = parserFactory.createTrackReader(file.getName());
            while (line != null) {
                // Blank and whitespace-only lines are ignored.
                if (!line.trim().equals("")) {
                    // A track line replaces the current track for every later record until the
                    // next track line.
                    if(line.startsWith("track ")) {
                        track = parseTrackLine(line);
                        if(track == null) {
                            throw new DocumentImportException("Invalid track line: "+line);
                        }
                    }
                    else {
                        // A new parser per line binds that line to the task and to the track
                        // current at this point.
                        new AnnotationLineParser(importTask, track).parseLine(line, parserFactory);
                    }
                }
                line = br.readLine();
            }
        }
        finally {
            // Runs on success and on failure alike, so the reader is always passed for closing.
            GeneralUtilities.attemptClose(r);
        }
    }

    /**
     * Parses the key=value pairs after 'track ': the name key creates the BedTrack and every other
     * key becomes a qualifier attached to it. For example, track name=foo description="my track"
     * gives track foo with qualifier description = my track.
     */
    private static n parseTrackLine(String line) throws DocumentImportException {
        line = line.trim();
        assert line.startsWith("track ");
        int startIndex = "track ".length();
        n track = null;
        List<SequenceAnnotationQualifier> qualifiers = new ArrayList<SequenceAnnotationQualifier>();
        while (startIndex < line.length()) {
            int groupStart = startIndex;
            int equalsIndex = line.indexOf("=", groupStart);
            int space = line.indexOf(" ", groupStart);
            // Moves groupStart past every space before the '=', so the key is only the word just
            // before it and stray words without '=' are dropped.
            while(space != -1 && space < equalsIndex) {
                groupStart = space + 1;
                space = line.indexOf(" ", groupStart);
            }
            // Stops when no '=' remains or the '=' ends the line; text after the last complete
            // pair is ignored.
            if(equalsIndex == -1 || equalsIndex == line.length()-1) {
                break;
            }
            String name = line.substring(groupStart, equalsIndex).trim();
            String value;
            boolean startsWithQuote = (line.charAt(equalsIndex+1) == '"');
            // Quoted values run to the next double quote and may contain spaces; an opening quote
            // at the end of the line, or one with no closing quote, ends parsing.
            if(startsWithQuote) {
                 if(equalsIndex == line.length()-2) {
                    break;
                }
                int endIndex = line.indexOf("\"", equalsIndex+2);
                if(endIndex == -1) {
                    break;
                }
                value = line.substring(equalsIndex+2, endIndex);
                startIndex = endIndex+1;
            }
            else {
               // Unquoted values end at the next space or at the end of the line.
               int spaceIndex = line.indexOf(" ", equalsIndex+1);
               if(spaceIndex == -1) {
                   spaceIndex = line.length();
               }
               value = line.substring(equalsIndex+1, spaceIndex);
               startIndex = spaceIndex;
            }

            if("name".equals(name)) {
                assert track == null;
                track = new BedTrack(value);
            }
            else {
                qualifiers.add(new SequenceAnnotationQualifier(name, value));
            }
        }
        // A track line without name= fails the import.
        if(track == null) {
            throw new DocumentImportException("track has no name");
        }
        track.a(qualifiers);
        return track;
   }

    static abstract class LineParser {

        /**
         * Tabs are tried first, and the line is re-split with u.a only when the tab split gives
         * fewer tokens than the record needs; if both splits fall short, the exception gives the
         * minimum count. A parse error after the fallback reports that tab-delimited tokens were
         * expected and drops the cause, while after a tab split the original message and cause are
         * kept.
         */
        void parseLine(String trackLine, BedImporterFactory parserFactory) throws DocumentImportException, IOException {
            u tabTokens = tokenize(trackLine, TAB_DELIMITER);
            BedRecord tokenParser = parserFactory.createTokenParser(tabTokens);
            boolean tokensWereSpaceSeparated = false;
            if(!tokenParser.hasEnoughTokens()) {
                tabTokens = tokenize(trackLine, u.a);
                tokenParser = parserFactory.createTokenParser(tabTokens);
                if(!tokenParser.hasEnoughTokens()) {
                    throw new DocumentImportException("Expected at least "+tokenParser.getMinimumTokenCount()+" tokens on line " + trackLine);
                }
                tokensWereSpaceSeparated = true;
            }
            try {
                parseTokens(tokenParser);
            } catch (DocumentImportException e) {
                if(tokensWereSpaceSeparated) {
                    throw new DocumentImportException("Parse error on line: "+trackLine+". Expected at least "+tokenParser.getMinimumTokenCount()+" tab-delimited tokens.");
                }
                throw new DocumentImportException("Parse error on line: "+ trackLine + ": "+e.getMessage(), e);
            }
        }

        abstract void parseTokens(BedRecord tokenParser) throws DocumentImportException, IOException;
    }

    static class AnnotationLineParser extends LineParser {

        private final BedFileImportTask task;
        private final n track;

        AnnotationLineParser(BedFileImportTask task, n track) {
            this.task = task;
            this.track = track;
        }

        /**
         * Records whose shouldSkip is true never reach the task; the rest go to it with their
         * chromosome name and the current track.
         */
        void parseTokens(BedRecord tokenParser) throws DocumentImportException, IOException {
            final String chromosomeName = tokenParser.getChromosomeName();
            if(tokenParser.shouldSkip()) {
                return;
            }
            task.a(chromosomeName, tokenParser, track);
        }
    }

    /**
     * Splits on tab characters only; used for the first attempt in parseLine and by
     * auto-detection.
     */
    static final u.c TAB_DELIMITER = new u.c() {
        public boolean a(char c) {
            return c == '\t';
        }

        public boolean a() {
            return false;
        }
    };
    
    /**
     * Rewraps tokenizer failures as DocumentImportException, keeping the message and cause, so
     * callers handle a single exception type.
     */
    static u tokenize(String line, u.c delimiter) throws DocumentImportException {
        try {
            return u.a(line, delimiter);
        } catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * Lines starting with browser or with the chr, start, end column header separated by tabs
     * count as headers; null does not.
     */
    private static boolean isHeaderLine(String line) {
        return (line != null && (line.startsWith("chr\tstart\tend") || line.startsWith("browser")));
    }
}
