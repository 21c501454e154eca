/*
 * Splits character input into rows of cells and passes each accepted row to a RowConsumer, using
 * the row parser that the chosen Format supplies. parse alternates between reading one row and
 * consuming one line ending; the ending found after the first row is then required between all
 * later rows. Every row must have as many cells as the first, with two exceptions: a single empty
 * row, or, when ragged rows are tolerated, a single row of another length. Either exception is
 * accepted only as the last row. Rows that fall under those exceptions are not passed to the
 * consumer.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SemanticsException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.CharacterInput;
import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import unnamed.Parser;

public class CsvDocumentParser implements Parser<Object> {
    /**
     * Receives each accepted row in input order; the list is the one the row parser returned.
     */
    public interface RowConsumer {
        void accept(List<String> row);
    }

    /**
     * Line terminators that may separate rows. Each parse reads characters from the reader and
     * reports whether they matched, so callers that are only trying an ending mark and reset
     * around it. CRLF is declared first, so findLineEnding, which tries values() in order, detects
     * "\r\n" as CRLF rather than stopping at CR.
     */
    public enum LineEnding {
        CRLF {
            public boolean parse(CharacterInput reader) {
                if (reader.read() != '\r') return false;
                if (reader.read() != '\n') return false;
                return true;
            }
        },
        LF {
            public boolean parse(CharacterInput reader) {
                return reader.read() == '\n';
            }
        },
        CR {
            public boolean parse(CharacterInput reader) {
                return reader.read() == '\r';
            }
        };

        public abstract boolean parse(CharacterInput reader);

        /**
         * Returns the constant names in declaration order (CRLF, LF, CR) as a lazily transformed
         * view; the syntax error message uses it to list the accepted endings.
         */
        public static List<String> names() {
            return Lists.transform(Arrays.asList(values()), new Function<LineEnding, String>() {
                public String nameOf(LineEnding lineEnding) {
                    return lineEnding.name();
                }

                @Override
                public String apply(LineEnding lineEnding) {
                    return nameOf(lineEnding);
                }
            });
        }
    }

    private Format format;
    private RowConsumer consumer;
    /**
     * When true, one row whose length differs from the first row is dropped instead of failing,
     * provided no row follows it, so input cut off partway through a row can still parse.
     */
    private boolean tolerateRaggedRows;

    public CsvDocumentParser(Format format, RowConsumer consumer) {
        this(format, consumer, false);
    }

    public CsvDocumentParser(Format format, RowConsumer consumer, boolean tolerateRaggedRows) {
        this.format = format;
        this.consumer = consumer;
        this.tolerateRaggedRows = tolerateRaggedRows;
    }

    /**
     * Always returns null, because results reach the caller only through the consumer. Throws
     * SyntaxException when a row is not followed by the expected line ending, and
     * SemanticsException from checkRowSizes on a size mismatch.
     */
    @Override
    public Object parse(CharacterInput reader) throws ParsingFailedException {
        int rowIndex = 1; // Start at row 1, so index corresponds to row in spreadsheet
        // -1 marks that no row has been read yet; the first row's length, even 0, becomes the
        // reference for every later row.
        int numberOfColumnsInFirstRow = -1;
        // Null until detected after the first row; the row parser is rebuilt from this value on
        // each pass, so the first row is parsed with null.
        LineEnding lineEnding = null;

        // Set once an empty row follows the first row; any row after that fails.
        AtomicBoolean encounteredEmptyRow = new AtomicBoolean();
        // Null means ragged rows are rejected outright; otherwise it holds -1 until a differently
        // sized row is seen, then that row's length.
        AtomicInteger raggedRowLength = tolerateRaggedRows ? new AtomicInteger(-1) : null;
        while (true) {
            Parser<List<String>> rowReader = format.getRowParser(lineEnding);
            List<String> row = rowReader.parse(reader);
            int lengthOfThisRow = row.size();
            if(numberOfColumnsInFirstRow == -1) {
                numberOfColumnsInFirstRow = lengthOfThisRow;
            } else {
                // The value returned by reader.mark() is used as the position that error offsets
                // are computed from.
                checkRowSizes(lengthOfThisRow, rowIndex, numberOfColumnsInFirstRow, encounteredEmptyRow, raggedRowLength, reader.mark());
            }

            // Example: with tolerance on and a first row of 3 cells, a final row of 2 cells sets
            // raggedRowLength to 2 and is dropped here instead of emitted.
            if(shouldEmitRow(lengthOfThisRow, encounteredEmptyRow, raggedRowLength)) {
                consumer.accept(row);
            }

            // Peek one character and rewind, so the end of input is detected without consuming
            // part of the next line ending.
            reader.mark();

            int next = reader.read();
            reader.reset(); // Reset to before we peeked at the next char

            if (next == -1) {
                break; // Nothing left to read
            }

            // Once set, lineEnding.parse must match at every later separator, so input that mixes
            // CRLF and LF separators fails with a SyntaxException.
            if (lineEnding == null) {
                lineEnding = findLineEnding(reader);
                if (lineEnding == null) {
                    throw new SyntaxException("Expected a line ending (" + StringUtilities.join(",", LineEnding.names()) + ") here (character " + (reader.mark() - 1) + " ), but neither was found", reader.mark() - 1);
                }
            } else if (!lineEnding.parse(reader)) {
                throw new SyntaxException("Expected the line ending " + lineEnding.name() + " here (character " + reader.mark() + ")", reader.mark() - 1);
            }
            rowIndex++;
        }

        return null;
    }

    /**
     * Drops the empty row that checkRowSizes just flagged and any row recorded as ragged; every
     * other row is emitted, including an empty first row, because the flag is never set for the
     * first row.
     */
    private static boolean shouldEmitRow(int lengthOfThisRow, AtomicBoolean encounteredEmptyRow, @Nullable AtomicInteger raggedRowLength) {
        boolean isEmptyRow = lengthOfThisRow == 0;
        if(isEmptyRow && encounteredEmptyRow.get()) {
            return false;
        }

        if(raggedRowLength != null && raggedRowLength.get() >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Runs for every row after the first. A row fails if an empty or ragged row came before it,
     * and the error then names that earlier row, hence rowIndex - 1. Example: a first row of 4
     * cells, an empty row 3 and then a row 4 fails with "row 3 had 0 elements". A mismatched
     * non-empty row is recorded when tolerance is on and rejected otherwise.
     */
    private static void checkRowSizes(int lengthOfThisRow, int rowIndex, int numberOfColumnsInFirstRow, AtomicBoolean encounteredEmptyRow, @Nullable AtomicInteger raggedRowLength, int consumed) throws SemanticsException {
        if(encounteredEmptyRow.get()) {
            throw new SemanticsException(describeSizeMismatch(numberOfColumnsInFirstRow, rowIndex - 1, 0), consumed - 1);
        }

        if(raggedRowLength != null && raggedRowLength.get() > 0) {
            throw new SemanticsException(describeSizeMismatch(numberOfColumnsInFirstRow, rowIndex - 1, raggedRowLength.get()), consumed - 1);
        }

        if(numberOfColumnsInFirstRow != lengthOfThisRow) {
            if(lengthOfThisRow == 0){
                encounteredEmptyRow.set(true);
                return;
            }

            if(raggedRowLength == null || raggedRowLength.get() >= 0) {
                throw new SemanticsException(describeSizeMismatch(numberOfColumnsInFirstRow, rowIndex, lengthOfThisRow), consumed - 1);
            } else {
                raggedRowLength.set(lengthOfThisRow);
            }
        }
    }

    private static String describeSizeMismatch(int numberOfColumnsInFirstRow, int rowIndex, int lengthOfThisRow) {
        return "Rows were of different sizes. First row had " + numberOfColumnsInFirstRow + " elements but row " + rowIndex + " had " + lengthOfThisRow + " elements";
    }

    @Nullable
    private static LineEnding findLineEnding(CharacterInput reader) {
        for (LineEnding ending : LineEnding.values()) {
            reader.mark(); // store current index
            if (ending.parse(reader)) {
                reader.read(); // eat end of line chars
                return ending;
            }
            reader.reset(); // reset reader before we tried parsing the end of line
        }
        return null;
    }

    /**
     * Keeps every emitted row in order; the sniffing parse uses it to hold all rows in memory.
     */
    static class RowCollector implements RowConsumer {
        public final List<List<String>> rows = new ArrayList<List<String>>();

        public void accept(List<String> row) {
            rows.add(row);
        }
    }

    /**
     * Discards every row, so a parse with it only reports whether the input is well formed.
     */
    final static RowConsumer NO_OP_CONSUMER = new RowConsumer() {
        public void accept(List<String> row) {
        }
    };
}
