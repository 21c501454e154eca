/*
 * Splits one line of delimited text into a list of field strings. For each field, parse looks at
 * one character: if quoting is enabled and it is a double quote, the field is read as quoted text;
 * otherwise it is read as a plain field that stops at the delimiter, end of input or a line end. A
 * delimiter after a field means another field follows, and anything else ends the line.
 * ParserInput's mark, commit and rewind let the code look ahead without consuming input. Line ends
 * are matched by the configured LineEnding, or by a lone CR or LF when none is set.
 */
package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.ParserInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parses a single line of delimited text into its fields. Each read is bracketed by a mark that is
 * either committed (consuming the input) or rewound (leaving it for the next read).
 */
class CsvLineParser extends com.nordedex.utilities.parsing.implementations.AbstractParser<List<String>> {
    private char delimiter;
    /**
     * When true, a field that starts with '"' is read as quoted and a bare '"' inside a plain
     * field throws; when false, quotes are ordinary characters.
     */
    private boolean quoted;
    /**
     * When null, any single CR or LF ends a plain field.
     */
    @Nullable
    private CsvDocumentParser.LineEnding lineEnding;


    public CsvLineParser(char delimiter, boolean quoted, @Nullable CsvDocumentParser.LineEnding lineEnding) {
        this.delimiter = delimiter;
        this.quoted = quoted;
        this.lineEnding = lineEnding;
    } 

    @Override
    public List<String> parse(ParserInput parser) throws ParsingFailedException {
        List<String> strings = new ArrayList<String>();
        while (true) {
            parser.mark();
            int next = parser.read();
            final String val;
            // If this is not a quote, the rewind below puts the character back so parseField reads
            // it as part of the field.
            if (quoted && next == '"') {
                parser.commit();
                val = parseQuoted(parser);
                 // parseQuoted stops just before the closing quote, so it is consumed here; if the
                 // input ran out inside the quotes, this read finds no quote and the exception
                 // follows.
                 if (parser.read() == '"') {
                 } else {
                     throw new SyntaxException("Parsing a quoted string, expected a '\"'", parser.mark()-1);
                 }
            } else {
                parser.rewind();
                val = parseField(parser, delimiter, !quoted);
            }
            strings.add(val);
            parser.mark();
            // For example "a,b" yields [a, b], and "a," yields [a, ""] because the empty input
            // after the comma still forms a field.
            next = parser.read();
            if (next == delimiter) {
            } else {
                // The line end stays unconsumed for the caller.
                parser.rewind();
                // a line with a single empty field is treated as having no fields
                if(strings.size() == 1 && strings.get(0).length() == 0) {
                    return Collections.emptyList();
                }
                return strings;
            }
            parser.commit();
        }
    }

    /**
     * Reads from just after the opening quote up to an unpaired quote or end of input, keeping
     * delimiters and newlines as text; for example ab""c" yields ab"c and leaves the final quote
     * unread.
     */
    private static String parseQuoted(ParserInput parser) {
        StringBuilder builder = new StringBuilder();
        while (true) {
            parser.mark();
            int next = parser.read();
            if (next == -1) {
                parser.commit();
                break;
            } else if (next == '"') {
                // a doubled quote is an escaped quote; a single one ends the field
                int afterNext = parser.read();
                if (afterNext != -1 && afterNext == '"') {
                    parser.commit();
                    builder.append('"');
                } else {
                    // This puts back both the quote and the character after it, so the caller can
                    // read the closing quote.
                    parser.rewind();
                    break;
                }

            } else {
                parser.commit();
                builder.append((char) next);
            }
        }
        return builder.toString();
    }

    private String parseField(ParserInput parser, char delimiter, boolean quotesAllowed) throws ParsingFailedException {
        StringBuilder builder = new StringBuilder();
        while (true) {
            parser.mark();
            // The line end is checked first because a multi-character LineEnding consumes its
            // sequence when it matches, and that sequence must be rewound.
            if (isLineEnd(parser)) {
                parser.rewind();
                break;
            }
            parser.rewind();
            parser.mark();
            int next = parser.read();
            if (next == delimiter || next == -1) {
                parser.rewind();
                break;
            } else if (!quotesAllowed && next == '"') {
                    parser.commit();
                    throw new SyntaxException("Cannot have double quote here", parser.mark()-1);
            }
            parser.commit();
            builder.append((char) next);
        }
        return builder.toString();
    }

    private boolean isLineEnd(ParserInput parser) {
        if (lineEnding != null) {
            return lineEnding.parse(parser);
        }
        return isNewline(parser.read());
    }

    private static boolean isNewline(int next) {
        return next == '\r' || next == '\n';
    }
}
