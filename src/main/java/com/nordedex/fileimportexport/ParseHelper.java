package com.nordedex.fileimportexport;

import com.nordedex.geneious.plugins.ProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds the whole text in memory and walks it with a single index; line count and line start only
 * feed position() for error messages.
 */
public class ParseHelper {
    protected final String newlineString;
    protected final String s;
    protected int index;
    protected final int length;
    protected final ProgressListener progressListener;

    public static ParseHelper forFile(File inputFile, ProgressListener progressListener) throws IOException {
        // Reading the file gets the first 30% of the parent progress and parsing gets the
        // remaining 70%.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.3, 0.7);
        compositeProgressListener.setMessage("Scanning file");
        RangeProgressListener.ProgressListenerAdapter listener = new RangeProgressListener.ProgressListenerAdapter(compositeProgressListener);
        String fileText = StringUtilities.getTextFromReader(new InputStreamReader(ProgressInputStream.forBufferedFile(inputFile, listener)), true);
        compositeProgressListener.beginNextSubtask("Importing documents");
        return new ParseHelper(fileText, compositeProgressListener);
    }

    protected ParseHelper(String text, ProgressListener progressListener) {
        this.s = text;
        length = text.length();
        index = 0;
        newlineString = detectNewline();
        this.progressListener = progressListener;
    }

    private void checkCancelled() throws ImportCancelledException {
        // Progress is the fraction of characters consumed, so parsing 500 of 2000 characters
        // reports 0.25; a true return from the listener means the user cancelled.
        if(progressListener.setProgress(((double)index) / ((double)length))) {
            throw new ImportCancelledException();
        }
    }

    /**
     * Detects the style of newline used in this document. Either "\n"<br>
     * "\r\n", or "\r".
     * @return The detected newline String.
     */
    private String detectNewline() {
        // Only the first occurrence of each character is looked at, so a file with mixed newline
        // styles is handled as if it used the style of its first line break.
        int n = s.indexOf("\n");
        int r = s.indexOf("\r");
        if (r == -1) { // no carriage returns anywhere; this is the Unix style
            return "\n";
        } else if(r == n - 1) { // if r and n are adjacent then this file uses the Windows style
            return "\r\n";
        } else {
            return "\r";
        }
    }

    public boolean moreToParse() {
        // A single trailing newline at the very end counts as no more input, so a file ending in a
        // newline does not produce an extra empty line.
        boolean moreToParse = (index < length && !(index == length-newlineString.length() && s.substring(index, index + newlineString.length()).equalsIgnoreCase(newlineString)));
        if(!moreToParse) {
            progressListener.setProgress(1);
        }
        return moreToParse;
    }

    private int findLineEnd() {
        int lineEnd = s.indexOf(newlineString, index);
        return (lineEnd == -1) ? length : lineEnd;
    }

    public List<String> peekTokeniseCurrentLine() throws DocumentImportException, ImportCancelledException {
        // Restores the index and undoes the line counting done by tokeniseCurrentLine, so the next
        // call reads the same line again.
        int oldIndex = index;
        List<String> tokens = tokeniseCurrentLine();
        index = oldIndex;
        lineCount--;
        lineStart = index;
        return tokens;
    }

    /**
    * Get all the tokens on the current line, going to the next line if
    * necessary to find tokens.
    * <br><br>
    * If no tokens could be found for the rest of the file, throws a
    * {@link DocumentImportException} with the message "no more tokens".
    *
    * @return List of tokens on the current line, or the next line with tokens
    * @throws DocumentImportException
    * @throws ImportCancelledException
    */
    public List<String> tokeniseCurrentLine() throws DocumentImportException, ImportCancelledException {
        List<String> tokens = new ArrayList<String>();
        while (tokens.size() == 0 && moreToParse()) {
            int lineEnd = findLineEnd();
            // Each chompToken call moves index forward, so this loop always ends; empty strings
            // from runs of whitespace are dropped below.
            while (index < lineEnd) {
                String token = chompToken();
                if (!token.equals("")) {
                    tokens.add(token);
                }
            }
            lineCount++;
            lineStart = index;
            if (tokens.size() == 0) {
                // Blank lines are stepped over here; when a line has tokens, its newline has
                // already been consumed by chompToken.
                index += newlineString.length();
            }
        }
        if (tokens.size() == 0) {
            progressListener.setProgress(1);
            throw new DocumentImportException("no more tokens");
        }
        checkCancelled();
        return tokens;
    }

    /**
     * Returns the unparsed rest of the current line.
     * @param tokensToConsume the number of tokens to consume while moving to the end of the line.
     * @return the unparsed rest of the current line.
     */
    public String getUnparsedLine(int tokensToConsume) throws ImportCancelledException {
        int lineEnd = findLineEnd();
        // Stops early when the line runs out of tokens, so asking for more tokens than the line
        // holds is allowed.
        for(int i = 0; i < tokensToConsume && index < lineEnd; i++) {
            chompToken();
        }
        String line = (index < lineEnd) ? s.substring(index, lineEnd) : "";
        // Moves past the newline even on the last line, so index can end up beyond length.
        index = lineEnd + newlineString.length();
        lineCount++;
        lineStart = index;
        checkCancelled();
        return line;
    }

    public String position() {
        return "line " + lineCount + ", position " + (index - lineStart);
    }

    private int lineCount = 0;
    private int lineStart = 0;

    protected String chompToken() {
       // Assumes index < length; the loop returns "" if the text ends in whitespace.
       while (isWhitespace(s.charAt(index))) {
           index++;
           if (index == length) {
               return "";
           }
       }
       int p;
       for (p = index; p < length && !isWhitespace(s.charAt(p)); p++) {
           continue;
       }
       String result = s.substring(index, p);
       // Only when the token starts at a newline is the trailing whitespace left in place;
       // otherwise all following whitespace, newlines included, is skipped.
       if (index < length - newlineString.length() && s.substring(index, index+newlineString.length()).equalsIgnoreCase(newlineString)) {
           index = p;
           return result;
       }
       index = p;
       while (index < length && isWhitespace(s.charAt(index))) {
           index++;
       }
       return result;
    }

    protected boolean isWhitespace(char c) {
        // Both "\r" and "\n" count as whitespace when the newline is "\r\n", but only the detected
        // newline characters count otherwise.
        boolean atNewline = (newlineString.indexOf(c) != -1);
        return (c == ' ') || (c == '\t') || atNewline;
    }
}
