package com.nordedex.plugins.spreadsheetsequenceimporter;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.SyntaxException;
import com.nordedex.utilities.parsing.implementations.SemanticsException;
import com.nordedex.utilities.parsing.implementations.f;
import com.nordedex.utilities.parsing.implementations.g;
import com.nordedex.utilities.parsing.implementations.y;

import java.util.ArrayList;
import java.util.List;

import unnamed.gN;

/**
 * Parses delimited text with CRLF line breaks, where values may be quoted with doubled quotes
 * inside. All rows must have the same number of values.
 */
class CsvParser extends g<List<List<String>>> {

    private char delimiter;
    private gN<String> newlineMatcher;

    public CsvParser(char delimiter) {
        this.delimiter = delimiter;
        this.newlineMatcher = (gN) new f("\r\n", false);
    }

    @Override
    public List<List<String>> a(y sequence) throws ParsingFailedException {
        List<List<String>> result = new ArrayList<List<String>>();

        int lineNum = 1;
        Integer valuesPerLine = null;
        List<String> line = new ArrayList<String>();

        int current;
        while (true) {
            String value;

            // b() marks the position and c() goes back to the last mark, so reading one character
            // and then resetting works as a peek.
            sequence.b();
            if (sequence.a() == '\"') {
                sequence.a(); // Eat "\""
                value = parseQuotedValue(sequence);
                current = sequence.a();
                if (current != '\"') {
                    throw new SyntaxException("Parsing a quoted string, expected a '\"'", sequence.b() - 1);
                }
            } else {
                sequence.c();
                value = parseUnquotedValue(sequence, delimiter, newlineMatcher);
            }

            sequence.b();
            current = sequence.a();
            // After a delimiter another value must follow, so a line that ends with a delimiter
            // gets a trailing empty value.
            if (current == delimiter) { // Value is a delimiter; there must be more values for this line to follow
                sequence.a(); // Eat
                line.add(value);
            } else { // Got something after a value that wasn't a delimiter, so it had better be the end of the line

                line.add(value); // If file is ONLY a single empty value we'll add it to the line, but later remove the line

                boolean EOF = false;
                if (current == -1) {
                    EOF = true;
                    sequence.c();
                } else {
                    // TODO: Doublecheck that this is right character to be checking for?
                    sequence.c();
                    try {
                        newlineMatcher.a(sequence);
                    } catch (ParsingFailedException e) {
                        throw new SyntaxException("Expected either a delimiter (" + delimiter + "), end of document or a linebreak (CRLF) on row " + lineNum + ", but got none", sequence.b() - 1);
                    }
                }
                // A line that holds one empty value, such as a blank line, is dropped and does not
                // fix the column count.
                if (line.size() == 1 && line.get(0).length() == 0) {
                    // TODO: should I throw up an error here?
                } else {
                    if (valuesPerLine == null) {
                        valuesPerLine = line.size();
                    } else if (line.size() != valuesPerLine){
                        // Rows after the first kept row must have the same number of values as
                        // that row.
                        throw new SemanticsException("Row "+lineNum+" had the wrong number of arguments, " +
                                "expected "+valuesPerLine+" but got "+line.size(), sequence.b()-1);
                    }
                    result.add(line);
                }

                if (EOF) {
                    break;
                }
                line = new ArrayList<String>();
                ++lineNum;
            }
        }
        return result;
    }

    private static String parseQuotedValue(y sequence) {
        StringBuffer value = new StringBuffer();
        int current;
        while (true) {
            sequence.b();
            current = sequence.a();

            // Input that ends inside a quoted value ends the value, and the caller then throws
            // because it finds no closing quote.
            if (current == -1) {
                sequence.a(); // Eat, meh.
                break;
            } else if (current == '\"') {
                // Two quotes in a row stand for one literal quote. A single quote ends the value,
                // and the reset leaves it for the caller to take.
                int peek = sequence.a();
                if (peek != -1 && peek == '\"') {
                    sequence.a();
                    value.append('\"');
                } else {
                    sequence.c();
                    break;
                }
            } else {
                sequence.a(); // Eat
                value.append((char)current);
            }
        }
        return value.toString();
    }

    private static String parseUnquotedValue(y sequence, char delimiter, gN<String> newlineMatcher) throws ParsingFailedException {
        // TODO: this method needs restructuring, seems complicated
        StringBuffer value = new StringBuffer();
        int current;
        while (true) {
            sequence.b();
            boolean isEndOfLine = false;
            // A CRLF that is found is not consumed, because the caller matches it again after the
            // value.
            try {
                newlineMatcher.a(sequence);
                isEndOfLine = true;
            } catch (ParsingFailedException ignore) {
            }
            sequence.c();
            if (isEndOfLine) {
                return value.toString();
            }

            sequence.b();
            current = sequence.a();
            if (current == delimiter || current == -1) {
                sequence.c();
                break;
            } else if (current == '\"') {
                // A quote is only allowed as the first character of a value.
                throw new SyntaxException("Cannot have double quote here", sequence.b() - 1);
            } else {
                value.append((char)current);
            }
        }
        return value.toString();
    }
}
