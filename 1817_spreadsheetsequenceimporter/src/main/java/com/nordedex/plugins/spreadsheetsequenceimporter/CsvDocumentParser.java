/*
 * Parses a whole delimited text source row by row, checks every row against the element count of
 * the first, and pushes accepted rows to a RowListener; the parse result itself is always null.
 * The first row is read with no known line ending, the ending after it is detected as CRLF, LF or
 * CR, and every later row must be separated by that same ending. A blank final row is tolerated,
 * and with ignoreTrailingIncompleteLine so is one mismatched final row; either is withheld from
 * the listener.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.parsers.Parser;
import com.nordedex.utilities.parsing.implementations.ParseSource;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

public class CsvDocumentParser implements Parser<Object> {
    private Format format;
    private RowListener rowListener;
    /**
     * When true, one non-empty row whose size differs from the first row's may end the input
     * without error.
     */
    private boolean ignoreTrailingIncompleteLine;

    public CsvDocumentParser(Format format, RowListener rowListener) {
        this(format, rowListener, false);
    }

    public CsvDocumentParser(Format format, RowListener rowListener, boolean ignoreTrailingIncompleteLine) {
        this.format = format;
        this.rowListener = rowListener;
        this.ignoreTrailingIncompleteLine = ignoreTrailingIncompleteLine;
    }

    @Override
    public Object parse(ParseSource source) throws ParsingFailedException {
        // Stays -1 until the first row fixes the column count that every later row is checked
        // against.
        int expectedSize = -1;
        final AtomicBoolean emptyRowSeen = new AtomicBoolean();
        // Null disables trailing-row tolerance; -1 means no mismatched row has been seen yet,
        // otherwise it holds that row's size.
        final AtomicInteger incompleteRowSize = ignoreTrailingIncompleteLine ? new AtomicInteger(-1) : null;
        int rowNumber = 1;
        LineEnding lineEnding = null;
        while(true) {
            List<String> row = format.getRowParser(lineEnding).parse(source);
            int rowSize = row.size();
            if(expectedSize == -1) {
                expectedSize = rowSize;
            } else {
                // source.mark() also returns the current position, which becomes the error offset.
                checkRowSize(rowSize, rowNumber, expectedSize, emptyRowSeen, incompleteRowSize, source.mark());
            }
            if(shouldEmitRow(rowSize, emptyRowSeen, incompleteRowSize)) {
                rowListener.rowParsed(row);
            }
            // peek at the next character to detect the end of the input
            source.mark();
            int next = source.read();
            source.reset();
            if(next == -1) {
                break;
            }
            // Only the first separator is detected; from then on the same ending is required, so a
            // file mixing LF and CRLF fails at the first change.
            if(lineEnding == null) {
                lineEnding = detectLineEnding(source);
                if (lineEnding == null) {
                    throw new SyntaxException("Expected a line ending (" + StringUtilities.join(",", LineEnding.names()) + ") here (character " +
                            (source.mark() - 1) + " ), but neither was found", source.mark() - 1);
                }
            } else {
                if(!lineEnding.parse(source)) {
                    throw new SyntaxException("Expected the line ending " + lineEnding.name() + " here (character " + source.mark() + ")", source.mark() - 1);
                }
            }
            rowNumber++;
        }
        return null;
    }

    /**
     * Withholds a flagged blank row and any row recorded as the tolerated mismatch; both are
     * acceptable only as the final row.
     */
    private static boolean shouldEmitRow(int rowSize, AtomicBoolean emptyRowSeen, @Nullable AtomicInteger incompleteRowSize) {
        if(rowSize == 0 && emptyRowSeen.get()) {
            return false;
        } else if(incompleteRowSize != null && incompleteRowSize.get() >= 0) {
            return false;
        }
        return true;
    }

    private static void checkRowSize(int rowSize, int rowNumber, int expectedSize, AtomicBoolean emptyRowSeen, @Nullable AtomicInteger incompleteRowSize, int position) throws SemanticsException {
        // A flagged empty or mismatched row followed by any further row is an error reported
        // against the earlier row: with sizes 3, 0, 3 the third row triggers "row 2 had 0
        // elements".
        if(emptyRowSeen.get()) {
            throw new SemanticsException(sizeMismatchMessage(expectedSize, rowNumber - 1, 0), position - 1);
        } else if (incompleteRowSize != null && incompleteRowSize.get() > 0) {
            throw new SemanticsException(sizeMismatchMessage(expectedSize, rowNumber - 1, incompleteRowSize.get()), position - 1);
        }
        // With a first row of 3 elements and a later row of 2: without tolerance this throws at
        // once; with tolerance the 2 is stored, the row is withheld, and the parse succeeds only
        // if no row follows.
        if(expectedSize != rowSize) {
            if(rowSize == 0) {
                emptyRowSeen.set(true);
            } else if(incompleteRowSize == null || incompleteRowSize.get() >= 0) {
                throw new SemanticsException(sizeMismatchMessage(expectedSize, rowNumber, rowSize), position - 1);
            } else {
                incompleteRowSize.set(rowSize);
            }
        }
    }

    private static String sizeMismatchMessage(final int expectedSize, final int rowNumber, final int rowSize) {
        return "Rows were of different sizes. First row had " + expectedSize + " elements but row " +
                rowNumber + " had " + rowSize + " elements";
    }

    public enum LineEnding {
        CRLF {
            @Override
            public boolean parse(ParseSource source) {
                // Consumes up to two characters and does not put them back on failure, so callers
                // must reset or abandon the parse.
                if(source.read() != '\r') {
                    return false;
                }
                if(source.read() != '\n') {
                    return false;
                }
                return true;
            }
        },
        LF {
            @Override
            public boolean parse(ParseSource source) {
                return source.read() == '\n';
            }
        },
        CR {
            @Override
            public boolean parse(ParseSource source) {
                return source.read() == '\r';
            }
        };


        public abstract boolean parse(ParseSource source);

        /**
         * A live view of the constant names in declaration order, used to list CRLF, LF and CR in
         * the error message.
         */
        public static List<String> names() {
            return Lists.transform(Arrays.asList(LineEnding.values()), new Function<CsvDocumentParser.LineEnding, String>() {
                @Nullable
                public String apply(@Nullable CsvDocumentParser.LineEnding input) {
                    return input.name();
                }
            });
        }
    }

    @Nullable
    private static LineEnding detectLineEnding(ParseSource source) {
        // Tries endings in declaration order, so CRLF must come before CR or a CRLF file would
        // match CR alone; a failed attempt resets to the mark.
        for (LineEnding lineEnding : LineEnding.values()) {
            source.mark();
            if(lineEnding.parse(source)) {
                source.read();
                return lineEnding;
            }
            source.reset();
        }
        return null;
    }

    public interface RowListener {
        /**
         * Called after each row is parsed.
         *
         * @param row The elements of the row
         */
        void rowParsed(List<String> row);
    }

    /**
     * A {@link RowListener} implementation that does nothing.
     */
    static final RowListener NO_OP_LISTENER = new RowListener() {
        @Override
        public void rowParsed(List<String> row) {
            //do nothing
        }
    };

    /**
     * Keeps every parsed row in arrival order, storing each list as the parser handed it over.
     */
    static class RowCollector implements RowListener {
        public final List<List<String>> rows = new ArrayList<List<String>>();

        @Override
        public void rowParsed(List<String> row) {
            rows.add(row);
        }
    }
}
