package com.nordedex.iseek.application.vmoptions;

import com.nordedex.utilities.parsing.ParsingFailedException;
import com.nordedex.utilities.parsing.implementations.StringParsable;
import com.nordedex.utilities.parsing.parsers.Parser;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the text of a VM options file into its options, using a parser for a single option.
 * Whitespace between options is skipped; empty options are left out.
 */
class OptionListParser implements Parser<List<String>> {
    /** Reads one option per line (the rest of the line, trimmed). */
    static final Parser<String> LINE_OPTION = new Parser<String>() {
        public String parse(StringParsable input) {
            StringBuilder option = new StringBuilder();
            while (!input.isAtEnd() && input.peek() != '\n' && input.peek() != '\r') {
                option.append(input.read());
            }
            return option.toString().trim();
        }
    };

    /**
     * Reads one option that ends at whitespace; whitespace inside double quotes belongs to the
     * option (the quotes are kept).
     */
    static final Parser<String> SPACE_SEPARATED_OPTION = new Parser<String>() {
        public String parse(StringParsable input) throws ParsingFailedException {
            StringBuilder option = new StringBuilder();
            boolean quoted = false;
            while (!input.isAtEnd() && (quoted || !Character.isWhitespace(input.peek()))) {
                char c = input.read();
                if (c == '"') {
                    quoted = !quoted;
                }
                option.append(c);
            }
            if (quoted) {
                throw new ParsingFailedException("Unterminated quote in option " + option);
            }
            return option.toString();
        }
    };

    private final Parser<String> optionParser;

    OptionListParser(Parser<String> optionParser) {
        this.optionParser = optionParser;
    }

    public List<String> parse(StringParsable input) throws ParsingFailedException {
        List<String> options = new ArrayList<String>();
        while (true) {
            while (!input.isAtEnd() && Character.isWhitespace(input.peek())) {
                input.read();
            }
            if (input.isAtEnd()) {
                return options;
            }
            String option = optionParser.parse(input);
            if (!option.isEmpty()) {
                options.add(option);
            }
        }
    }
}
