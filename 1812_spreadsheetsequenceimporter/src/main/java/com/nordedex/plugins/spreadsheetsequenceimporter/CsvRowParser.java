package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.AbstractParser;
import com.nordedex.utilities.parsing.implementations.ParseInput;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Parses CSV rows using the suppled field delimiter.
 */
class CsvRowParser extends AbstractParser<List<String>> {

    private char delimiter;
    private boolean quoted;
    @Nullable
    private CsvDocumentParser.LineEnding lineEnding;

    /**
     * @param delimiter character used as the field delimiter.
     * @param quoted whether the fields may be quoted with double quotes
     */
    public CsvRowParser(char delimiter, boolean quoted, @Nullable CsvDocumentParser.LineEnding lineEnding) {
        this.delimiter = delimiter;
        this.quoted = quoted;
        this.lineEnding = lineEnding;
    }

    /**
     * Reads one row and leaves the reader just before the line ending or end of input. An empty
     * line gives an empty list, not a list holding one empty field.
     */
    public List<String> parseRow(ParseInput reader) throws ParsingFailedException {

        List<String> fields = new ArrayList<String>();

        while (true) {
            reader.mark();

            int firstC = reader.read();
            String nextField;
            if (quoted) {
                // In quoted mode a field is quoted only when its first character is a quote;
                // otherwise a bare quote inside the field is a syntax error.
                if(firstC == '"') {
                    //surely we've found an opening double quote
                    reader.commit();

                    //drain out the quoted string
                    nextField = readQuotedString(reader);

                    //check for and read the closing double quote
                    if (reader.read() != '"') {
                        // Raised when end of input comes before the closing quote.
                        throw new SyntaxException("Parsing a quoted string, expected a '\"'", reader.getPosition() - 1);
                    }
                } else {
                    reader.reset();
                    nextField = readUnquotedField(reader, delimiter, false);
                }
            } else {
                // we could have a single, empty field, which could be an empty line
                reader.reset();
                // In unquoted mode quote characters are ordinary field content.
                nextField = readUnquotedField(reader, delimiter,  /*allowQuote*/true);
            }

            //save our new field
            fields.add(nextField);

            //if next char is the delimiter, read another field
            reader.mark();
            // Any character other than the delimiter ends the row; the reset below then pushes it
            // back unread.
            if (reader.read() != delimiter) {
                break;
            }
            reader.commit();
        }

        reader.reset();

        if (fields.size() == 1 && fields.get(0).length() == 0) {
            // We ignore empty lines by returning an empty list.
            return Collections.emptyList();
        }

        return fields;
    }

    /**
     * Reads the contents of a quoted field, unescaping doubled quotes.
     */
    private static String readQuotedString(ParseInput reader) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            reader.mark();
            int c = reader.read();

            // End of input inside a quoted field stops quietly; the missing closing quote is
            // reported by the caller.
            if (c == -1) {
                reader.commit();
                break;
            } else if (c != '"') {
                reader.commit();
                sb.append((char)c);
            } else {
                // We have a possible closing double quote.  Allow for escaped quotes.
                int nextNextC = reader.read();
                // A doubled quote ("") stands for one literal quote; a single quote is pushed back
                // so the caller can check it as the closing quote.
                if (nextNextC == -1 || nextNextC != '"') {
                    reader.reset();
                    break;
                } else {
                    reader.commit();
                    sb.append('"');
                }
            }
        }

        return sb.toString();
    }


    private String readUnquotedField(ParseInput reader, char delimiter, boolean allowQuote) throws ParsingFailedException {
        StringBuilder field = new StringBuilder();
        while (true) {
            reader.mark();
            // isLineEnd consumes input, so the reader is reset in both branches before the next
            // character is read.
            if (isLineEnd(reader)) {
                // Leave the line ending unread
                reader.reset();
                break;
            }
            reader.reset();
            
            reader.mark();
            int c = reader.read();
            if (c == delimiter || c == -1) {
                reader.reset();
                break;
            }
            if (!allowQuote && c == '"') {
                reader.commit();
                throw new SyntaxException("Cannot have double quote here", reader.getPosition() - 1);
            }
            reader.commit();
            field.append((char)c);
        }
        return field.toString();
    }

    private boolean isLineEnd(ParseInput reader) {
        // With no set line ending, a lone CR or LF ends the field.
        if (lineEnding != null) {
            return lineEnding.parse(reader);
        } else {
            return isNewlineChar(reader.read());
        }
    }

    private static boolean isNewlineChar(int charCode) {
        return charCode == 0x0d || charCode == 0x0a;
    }

    @Override
    public Object parse(ParseInput reader) throws ParsingFailedException {
        return parseRow(reader);
    }
}
