package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.m;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Used to parse rows of delimited values when given a single delimiter.
 */
class DelimitedRowParser extends com.nordedex.utilities.parsing.implementations.k<List<String>> {

    private char delimiter;
    private boolean quoted;
    @Nullable
    private CsvDocumentParser.LineEnding lineEnding;

    public DelimitedRowParser(char delimiter, boolean quoted, @Nullable CsvDocumentParser.LineEnding lineEnding) {
        this.delimiter = delimiter;
        this.quoted = quoted;
        this.lineEnding = lineEnding;
    }

    /**
     * Parses one row and stops before the line ending, which is left in the input for the caller.
     * A row holding only one empty field is returned as an empty list.
     */
    public List<String> parseRow(m in) throws ParsingFailedException {
        List<String> fields = new ArrayList<String>();
        String field;
        do {
            // Each c() marks a position that a later g() rewinds to, which gives one character of
            // lookahead.
            in.c(); // Get us a section to save us incase the values to parse are not there
            int nextChar = in.a();

            if(quoted) {
                if(nextChar == '"') {
                    in.d(); // skip over first quote
                    field = parseQuotedField(in);
                    // A quoted field must end with a quote. Reaching end of input inside the
                    // quotes is reported here, at the last position read.
                    if(in.a() != '"') {
                        throw new SyntaxException("Parsing a quoted string, expected a '\"'", in.f() - 1);
                    }
                } else {
                    in.g();
                    // Quotes are not allowed inside an unquoted part
                    field = parseUnquotedField(in, delimiter, false);
                }
            } else {
                in.g();
                field = parseUnquotedField(in, delimiter, true);
            }
            fields.add(field);

            in.c();
            nextChar = in.a();
            if(nextChar == delimiter) {
                in.d();
            } else {
                // We've reached the end of the row
                break;
            }
        } while(true);
        in.g();

        // This also empties a row that was a lone empty quoted field "".
        if(fields.size() == 1 && fields.get(0).length() == 0) {
            // We have trailing blank line
            return Collections.emptyList();
        }
        return fields;
    }

    /**
     * Returns a substring from the reader that allows a quoted field.
     * This function is called after the opening quote has been consumed by the reader.
     * This function does not consume the closing quote but leaves it unconsumed in the reader.
     *
     * @param reader  the reader to read the quoted field from.
     * @return  Substring that is a quoted field, string with quotes removed.
     */
    private static String parseQuotedField(m reader) {
        StringBuilder body = new StringBuilder();
        while(true) {
            reader.c();
            int nextChar = reader.a();
            int nextCharm2;
            // A doubled quote "" inside a quoted field stands for one literal quote. Line endings
            // and delimiters inside the quotes are kept as field text.
            if(nextChar != -1 && nextChar == '"' && (nextCharm2 = reader.a()) != -1 && nextCharm2 == '"') {
                // we have an escaped quote
                reader.d();
                body.append('"');
            } else if(nextChar == '"') {
                // leave the closing quote in the reader
                reader.g();
                break;
            } else if(nextChar == -1) {
                reader.d();
                break;
            } else {
                reader.d();
                body.append((char) nextChar);
            }
        }
        return body.toString();
    }

    private String parseUnquotedField(m reader, char delimiter, boolean innerQuotesAllowed) throws ParsingFailedException {
        StringBuilder value = new StringBuilder();
        while(true) {
            reader.c();
            // The line ending is checked before the delimiter. When a LineEnding is given, only
            // that sequence ends the line; otherwise a lone CR or LF does.
            if(atLineEnd(reader)) {
                reader.g();
                break;
            }
            reader.g();
            reader.c();
            int nextChar = reader.a();
            if(nextChar == delimiter || nextChar == -1) {
                reader.g();
                break;
            } else if(!innerQuotesAllowed && nextChar == '"') {
                // In non-true TSV format we don't allow having a quote character inside unquoted strings, otherwise
                // we get mixed up with quotes that delimit strings. In true TSV format the specification only defines
                // tabs and newlines as having significance, so an unquoted string can have any characters other than
                // tabs and newlines.
                reader.d();
                // The quote is consumed first so that f() - 1 points at the quote.
                throw new SyntaxException("Cannot have double quote here", reader.f() - 1);
            } else {
                reader.d();
                value.append((char) nextChar);
            }
        }
        return value.toString();
    }

    private boolean atLineEnd(m reader) {
        if(lineEnding != null) {
            return lineEnding.parse(reader);
        }

        int nextChar = reader.a();
        return isLineEndChar(nextChar);
    }

    private static boolean isLineEndChar(int nextChar) {
        return nextChar == '\r' || nextChar == '\n';
    }

    @Override
    public Object b(m input) throws ParsingFailedException {
        return parseRow(input);
    }
}
