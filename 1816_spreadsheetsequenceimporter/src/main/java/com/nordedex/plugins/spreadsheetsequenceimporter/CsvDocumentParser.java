/*
 * Reads delimited text row by row, checks that rows agree in length, and hands each accepted row
 * to a RowListener. parse2 asks the Format for a row parser for each row and passes each parsed
 * row through checkRowSize and then shouldEmitRow. It then peeks for the end of input and consumes
 * a line ending. The line ending is detected once, after the first row, from the LineEnding
 * constants, and every later row must end the same way. Two flags shared by those helpers record
 * whether an empty row or, when enabled, a short trailing row has been seen, so any row after one
 * of them fails.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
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
    /**
     * Format pattern with three %d slots filled in order: first-row size, row index, offending row
     * size; formatMismatchMessage depends on that order.
     */
    public static String rowSizeMismatchMessage = "Rows were of different sizes. First row had %d elements but row %d had %d elements";

    private Format format;
    private RowListener rowListener;
    /**
     * When true, one nonempty row of a different size is tolerated but not passed to the listener,
     * as long as no row follows it.
     */
    private boolean ignoreTrailingIncompleteLine;
    /**
     * May be null; parse2 then never stops for cancellation.
     */
    private ProgressListener progressListener;

    public CsvDocumentParser(Format format, RowListener rowListener) {
        // Defaults to no trailing-row tolerance and ProgressListener.EMPTY.
        this(format, rowListener, false, ProgressListener.EMPTY);
    }

    public CsvDocumentParser(Format format, RowListener rowListener, boolean ignoreTrailingIncompleteLine, ProgressListener progressListener) {
        this.format = format;
        this.rowListener = rowListener;
        this.ignoreTrailingIncompleteLine = ignoreTrailingIncompleteLine;
        this.progressListener = progressListener;
    }

    @Override
    public Object parse2(com.nordedex.utilities.parsing.implementations.ParseSource source) throws ParsingFailedException {
        // -1 until the first row fixes the expected size; rowIndex is one-based for error
        // messages.
        int rowSize = -1;
        int rowIndex = 1;
        // Null until detected after the first row, so the first row parser is requested without a
        // known ending.
        LineEnding lineEnding = null;
        AtomicBoolean firstEmptyRow = new AtomicBoolean();
        // Null disables trailing-row tolerance; otherwise -1 means no short row yet, and a
        // positive value is the size of the short row recorded.
        AtomicInteger incompleteRow = ignoreTrailingIncompleteLine ? new AtomicInteger(-1) : null;

        // Cancellation ends the loop normally, keeping the rows already emitted.
        while (progressListener == null || !progressListener.isCanceled()) {
            List<String> row = format.getRowParser(lineEnding).parse2(source);

            int newRowSize = row.size();
            // The first row is never checked and is always emitted, even if empty.
            if (rowSize == -1) {
                rowSize = newRowSize;
            } else {
                checkRowSize(format, newRowSize, rowIndex, rowSize, firstEmptyRow, incompleteRow, source.getPosition());
            }

            // A row that checkRowSize has just flagged as empty or short is not emitted.
            if (shouldEmitRow(newRowSize, firstEmptyRow, incompleteRow)) {
                rowListener.rowRead(row);
            }

            // peek at the next character to detect the end of the input
            source.mark();
            int c = source.read();

            // Resetting undoes the peek so the line ending or next row starts at that character.
            source.reset();

            if (c == -1) {
                break;
            }

            if (lineEnding == null) {
                // Detection tries CRLF before LF and CR, so a \r\n pair is not taken as a lone CR.
                lineEnding = detectLineEnding(source);
                if (lineEnding == null) {
                    throw new SyntaxException("Expected a line ending (" + StringUtilities.join(",", LineEnding.names()) + ") here (character " + (source.getPosition() - 1) + " ), but neither was found", source.getPosition() - 1);
                }
            } else {
                // Mixed endings fail: after LF was detected, a later \r is rejected because it is
                // not \n.
                if (!lineEnding.parse(source)) {
                    throw new SyntaxException("Expected the line ending " + lineEnding.name() + " here (character " + source.getPosition() + ")",source.getPosition() - 1);
                }
            }
            rowIndex++;
        }


        // Results go only to the RowListener; the return value is always null.
        return null;
    }

    /**
     * Later rows never reach this check once a row is flagged, because checkRowSize throws for
     * them first. An empty row after an empty first row has the same size, so it is not flagged
     * and is emitted.
     */
    private static boolean shouldEmitRow(int rowSize, AtomicBoolean firstEmptyRow, @Nullable AtomicInteger incompleteRow) {
        if (rowSize == 0 && firstEmptyRow.get()) {
            return false;
        }
        if (incompleteRow != null && incompleteRow.get() >= 0) {
            return false;
        }

        return true;
    }

    // A differing row is only tolerated if it is empty or (when enabled) the trailing incomplete line; any row after it is an error.
    private static void checkRowSize(Format format, int newRowSize, int rowIndex, int rowSize, AtomicBoolean firstEmptyRow, @Nullable AtomicInteger incompleteRow, int position) throws SemanticsException {
        // Example: first row has 3 fields, row 4 is empty and row 5 exists; the message blames row
        // 4 with 0 elements, hence rowIndex - 1.
        if (firstEmptyRow.get()) {
            throw new SemanticsException(formatMismatchMessage(rowSize, rowIndex - 1, 0), position - 1);
        }
        // Likewise for a recorded short row: first row 3, row 3 with 2, then a row 4 gives "row 3
        // had 2 elements".
        if (incompleteRow != null && incompleteRow.get() > 0) {
            throw new SemanticsException(formatMismatchMessage(rowSize, rowIndex - 1, incompleteRow.get()), position - 1);
        }
        if (rowSize != newRowSize) {
            if (newRowSize == 0) {
                firstEmptyRow.set(true);
            } else if (incompleteRow != null && incompleteRow.get() < 0) {
                incompleteRow.set(newRowSize);
            } else if (!format.equals(Format.CSV)) {
                throw new SemanticsException(CsvDocumentParser
                        .formatMismatchMessage(rowSize, rowIndex, newRowSize), position - 1);
            }
        }
    }

    private static String formatMismatchMessage(int rowSize, int rowIndex, int newRowSize) {
        return String.format(rowSizeMismatchMessage, rowSize, rowIndex, newRowSize);
    }

    @Nullable
    private static LineEnding detectLineEnding(com.nordedex.utilities.parsing.implementations.ParseSource source) {
        for (LineEnding lineEnding : LineEnding.values()) {
            source.mark();
            if (lineEnding.parse(source)) {
                source.dropMark();
                return lineEnding;
            }
            source.reset();
        }

        return null;
    }

    public static enum LineEnding {
        CRLF {
            @Override
            public boolean parse(com.nordedex.utilities.parsing.implementations.ParseSource source) {
                if (source.read() != '\r')
                    return false;
                if (source.read() != '\n')
                    return false;
                return true;
            }
        },
        LF {
            @Override
            public boolean parse(com.nordedex.utilities.parsing.implementations.ParseSource source) {
                return source.read() == '\n';
            }
        },
        CR {
            @Override
            public boolean parse(com.nordedex.utilities.parsing.implementations.ParseSource source) {
                return source.read() == '\r';
            }
        };

        public static List<String> names() {
            // Lists.transform gives a live view of the constant names, joined into the
            // missing-line-ending message.
            return Lists.transform(Arrays.asList(values()), new Function<LineEnding, String>() {
                public String apply(LineEnding input) {
                    return input.name();
                }
            });
        }

        /**
         * Consumes characters from source and reports whether they form this ending; on false the
         * characters read are not restored here.
         */
        public abstract boolean parse(com.nordedex.utilities.parsing.implementations.ParseSource source);
    }

    /**
     * Ignores every row, so parsing with it only checks the input.
     */
    static final RowListener discardingListener = new RowListener() {
        @Override
        public void rowRead(List<String> rowRead) { }
    };

    static class RowCollector implements RowListener {
        /**
         * Rows in the order parse2 emits them.
         */
        public final List<List<String>> rows = new ArrayList<List<String>>();

        @Override
        public void rowRead(List<String> rowRead) {
            rows.add(rowRead);
        }
    }

    public interface RowListener {
        void rowRead(List<String> rowRead);
    }
}
