/*
 * Splits a character source into rows using a row parser supplied by the format. Each accepted row
 * goes to a RowListener, and each row's field count is checked against the first row's. The line
 * ending is detected once, after the first row, and every later row break must use that same
 * ending. Some rows are held back and must be the last row: a zero-length row, or, with
 * ignoreTrailingIncompleteLine, the first row whose size differs. Any row after a held-back row
 * fails. Other size mismatches are errors unless the format is CSV, and parsing stops early when
 * the progress listener reports cancellation.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.CharacterSource;
import com.nordedex.utilities.parsing.parsers.Parser;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import jebl.util.ProgressListener;

public class CsvDocumentParser implements Parser<Object> {

    private Format format;
    private RowListener rowListener;
    /**
     * When true, one mismatched row is tolerated if nothing follows it, and that row is dropped
     * instead of raising an error.
     */
    private boolean ignoreTrailingIncompleteLine;
    /**
     * Template with three numbers: the first row's field count, the offending row number and that
     * row's field count.
     */
    public static String sizeMismatchMessage = "Rows were of different sizes. First row had %d elements but row %d had %d elements";
    private ProgressListener progressListener;

    public CsvDocumentParser(Format format, RowListener rowListener) {
        this(format, rowListener, false, ProgressListener.EMPTY);
    }

    public CsvDocumentParser(Format format, RowListener rowListener, boolean ignoreTrailingIncompleteLine, ProgressListener progressListener) {
        this.format = format;
        this.rowListener = rowListener;
        this.ignoreTrailingIncompleteLine = ignoreTrailingIncompleteLine;
        this.progressListener = progressListener;
    }


    @Override
    public Object parse(CharacterSource source) throws ParsingFailedException {
        // -1 means no row has been read yet; the first row's size becomes the reference for every
        // later row.
        int rowLength = -1;
        // One-based row number used in error messages.
        int currentRow = 1;
        // Stays null until it is detected after the first row, so the first row is parsed without
        // a known ending.
        LineEnding lineEnding = null;
        // Shared with the static helpers as mutable flags: emptyRow records a zero-length row,
        // incompleteLine holds the size of a tolerated mismatched row (-1 while there is none) and
        // is null when that tolerance is off.
        AtomicBoolean emptyRow = new AtomicBoolean();
        AtomicInteger incompleteLine = ignoreTrailingIncompleteLine ? new AtomicInteger(-1) : null;
        // A null progress listener means the loop runs until the source is exhausted.
        while(progressListener == null || !progressListener.isCanceled()) {
            List<String> row = (List<String>) format.getRowParser(lineEnding).parse(source);
            int thisRowLength = row.size();
            if(rowLength == -1) {
                rowLength = thisRowLength;
            } else {
                checkRowSize(format, thisRowLength, currentRow, rowLength, emptyRow, incompleteLine, source.getPosition());
            }
            if(shouldEmitRow(thisRowLength, emptyRow, incompleteLine)) {
                rowListener.rowRead(row);
            }

            // at this point, the next position is right after the current row
            source.mark();

            // Peeks one character and rewinds; -1 means the last row has been read, so no line
            // ending is required after it.
            int nextChar = source.read();
            source.reset();
            if(nextChar == -1) {
                break;
            }

            if(lineEnding == null) {
                // CRLF is tried before CR, so "\r\n" is never taken as a CR ending followed by a
                // row starting with '\n'.
                lineEnding = detectLineEnding(source);
                if(lineEnding == null) {
                    throw new SyntaxException("Expected a line ending (" + StringUtilities.join(",", LineEnding.names()) + ") here (character " + (source.getPosition() - 1) + " ), but neither was found", source.getPosition() - 1);
                }
            } else {
                if(!lineEnding.parse(source)) {
                    throw new SyntaxException("Expected the line ending " + lineEnding.name() + " here (character " + source.getPosition() + ")", source.getPosition() - 1);
                }
            }
            currentRow++;
        }

        // Rows are delivered only through the RowListener; the return value carries nothing.
        return null;
    }

    /**
     * Example: rows of 3 fields followed by a row of 0 fields set emptyRow in checkRowSize, so
     * that zero-length row is skipped here.
     */
    private static boolean shouldEmitRow(int thisRowLength, AtomicBoolean emptyRow, @Nullable AtomicInteger incompleteLine) {
        // an empty row that ended the table and an incomplete line that was recorded are not emitted
        if(thisRowLength == 0 && emptyRow.get()) {
            return false;
        }
        if(incompleteLine != null && incompleteLine.get() >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs for every row except the first. Example with ignoreTrailingIncompleteLine: rows of 3
     * and then 2 fields record 2 in incompleteLine and skip row 2; a third row then fails with
     * "First row had 3 elements but row 2 had 2 elements".
     */
    private static void checkRowSize(Format format, int thisRowLength, int currentRow, int rowLength, AtomicBoolean emptyRow, @Nullable AtomicInteger incompleteLine, int position) throws SemanticsException {
        // a row after an empty row is an error
        if(emptyRow.get()) {
            throw new SemanticsException(formatSizeMismatch(rowLength, currentRow - 1, 0), position - 1);
        }
        // a row after an incomplete line is an error
        if(incompleteLine != null && incompleteLine.get() > 0) {
            throw new SemanticsException(formatSizeMismatch(rowLength, currentRow - 1, incompleteLine.get()), position - 1);
        }
        if(rowLength != thisRowLength) {
            if(thisRowLength == 0) {
                emptyRow.set(true);
            } else if(incompleteLine != null && incompleteLine.get() < 0) {
                incompleteLine.set(thisRowLength);
            } else if(!format.equals(Format.CSV)) {
                throw new SemanticsException(formatSizeMismatch(rowLength, currentRow, thisRowLength), position - 1);
            }
        }
    }

    private static String formatSizeMismatch(int rowLength, int rowNumber, int actual) {
        return String.format(sizeMismatchMessage, rowLength, rowNumber, actual);
    }

    /**
     * Each candidate is tried from the same mark, and a failed attempt resets the source so the
     * next one starts at the same character. Returns null when none matches, leaving the source
     * where it started.
     */
    @Nullable
    private static LineEnding detectLineEnding(CharacterSource source) {
        for (LineEnding lineEnding : LineEnding.values()) {
            source.mark();
            if (lineEnding.parse(source)) {
                source.clearMark();
                return lineEnding;
            }
            source.reset();
        }
        return null;
    }

    public enum LineEnding {
        CRLF {
            // Both characters must match, so a lone '\r' fails here.
            @Override public boolean parse(CharacterSource source) {
                if (source.read() != '\r') {
                    return false;
                }
                if (source.read() != '\n') {
                    return false;
                }
                return true;
            }
        },
        LF {
            @Override public boolean parse(CharacterSource source) {
                return source.read() == '\n';
            }
        },
        CR {
            @Override public boolean parse(CharacterSource source) {
                return source.read() == '\r';
            }
        };

        public abstract boolean parse(CharacterSource source);

        /**
         * Enum constant names in declaration order, used in the error message that lists the
         * accepted endings.
         */
        public static List<String> names() {
            return Lists.transform(Arrays.asList(values()), new Function<LineEnding, String>() {
                public String apply(LineEnding lineEnding) {
                    return lineEnding.name();
                }
            });
        }
    }

    public interface RowListener {
        public void rowRead(List<String> row);
    }

    /**
     * Discards every row, so parsing with it only checks the structure and raises errors.
     */
    static final RowListener emptyRowListener = new RowListener() {
        @Override
        public void rowRead(List<String> row) {
        }
    };


    /**
     * Keeps every emitted row in arrival order in the public rows list.
     */
    static class RowCollector implements RowListener {
        public final List<List<String>> rows = new ArrayList<List<String>>();

        @Override
        public void rowRead(List<String> row) {
            rows.add(row);
        }
    }

}
