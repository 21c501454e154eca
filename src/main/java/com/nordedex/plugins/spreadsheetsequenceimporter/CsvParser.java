package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.ParsingFailedException;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses delimited text with CRLF line breaks, where values may be quoted with doubled quotes
 * inside. All rows must have the same number of values.
 */
class CsvParser {

    private static final String NEWLINE = "\r\n";

    private final char delimiter;

    public CsvParser(char delimiter) {
        this.delimiter = delimiter;
    }

    /**
     * @return the rows of the text, each a list of its values; lines holding a single empty value
     * (blank lines) are left out
     * @throws ParsingFailedException if a quote is misplaced or not closed, or a row has a
     * different number of values than the first row
     */
    public List<List<String>> parse(String text) throws ParsingFailedException {
        List<List<String>> result = new ArrayList<List<String>>();
        int position = 0;
        int lineNum = 1;
        Integer valuesPerLine = null;
        List<String> line = new ArrayList<String>();

        while (true) {
            String value;
            if (position < text.length() && text.charAt(position) == '\"') {
                StringBuilder quoted = new StringBuilder();
                position = parseQuotedValue(text, position + 1, quoted);
                if (position >= text.length() || text.charAt(position) != '\"') {
                    throw new ParsingFailedException("Parsing a quoted string, expected a '\"' (character " + position + ")");
                }
                position++; // the closing quote
                value = quoted.toString();
            } else {
                int end = parseUnquotedValue(text, position);
                value = text.substring(position, end);
                position = end;
            }

            // After a delimiter another value must follow, so a line that ends with a delimiter
            // gets a trailing empty value.
            if (position < text.length() && text.charAt(position) == delimiter) {
                position++;
                line.add(value);
                continue;
            }
            // Anything else after a value has to be the end of the line or of the text.
            line.add(value); // If the text is ONLY a single empty value it is added here, but the line is dropped below
            boolean endOfText = position >= text.length();
            if (!endOfText) {
                if (!text.startsWith(NEWLINE, position)) {
                    throw new ParsingFailedException("Expected either a delimiter (" + delimiter + "), end of document or a linebreak (CRLF) on row " + lineNum + ", but got none");
                }
                position += NEWLINE.length();
            }
            // A line that holds one empty value, such as a blank line, is dropped and does not
            // fix the column count.
            if (!(line.size() == 1 && line.get(0).length() == 0)) {
                if (valuesPerLine == null) {
                    valuesPerLine = line.size();
                } else if (line.size() != valuesPerLine) {
                    // Rows after the first kept row must have the same number of values as
                    // that row.
                    throw new ParsingFailedException("Row " + lineNum + " had the wrong number of arguments, " +
                            "expected " + valuesPerLine + " but got " + line.size());
                }
                result.add(line);
            }
            if (endOfText) {
                break;
            }
            line = new ArrayList<String>();
            ++lineNum;
        }
        return result;
    }

    /**
     * Reads a quoted value starting just after its opening quote; two quotes in a row stand for
     * one literal quote.
     *
     * @return the position of the closing quote, or the end of the text if there is none
     */
    private static int parseQuotedValue(String text, int position, StringBuilder value) {
        while (position < text.length()) {
            char current = text.charAt(position);
            if (current == '\"') {
                if (position + 1 < text.length() && text.charAt(position + 1) == '\"') {
                    value.append('\"');
                    position += 2;
                } else {
                    return position;
                }
            } else {
                value.append(current);
                position++;
            }
        }
        return position;
    }

    /**
     * @return the position just after an unquoted value, which ends at a delimiter, a CRLF or the
     * end of the text
     * @throws ParsingFailedException if the value holds a quote; a quote is only allowed as the
     * first character of a value
     */
    private int parseUnquotedValue(String text, int position) throws ParsingFailedException {
        while (position < text.length() && !text.startsWith(NEWLINE, position)) {
            char current = text.charAt(position);
            if (current == delimiter) {
                break;
            }
            if (current == '\"') {
                throw new ParsingFailedException("Cannot have double quote here (character " + position + ")");
            }
            position++;
        }
        return position;
    }
}
