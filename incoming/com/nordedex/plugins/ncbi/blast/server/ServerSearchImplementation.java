/*
 * Turns a BLAST option string into a multimap of flags to values. tokenize splits on whitespace
 * outside double quotes, then convertParameters pairs each flag with the next token unless that
 * token is itself a flag.
 */
package com.nordedex.plugins.ncbi.blast.server;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for running BLAST searches sent by a server.
 */
public final class ServerSearchImplementation {

    private ServerSearchImplementation() {
    }

    /**
     * Reads BLAST command line parameters, such as "-evalue 1e-5 -word_size 11 -ungapped", into flag to value
     * ("" for a flag without a value). Values may be quoted with double quotes.
     */
    public static Multimap<String, String> convertParameters(String parameters) {
        // A linked multimap keeps input order and repeated flags, so "-a 1 -a 2" gives both
        // entries.
        Multimap<String, String> result = LinkedListMultimap.create();
        if (parameters == null) {
            return result;
        }
        List<String> tokens = tokenize(parameters);
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // Stray tokens are skipped, so "x -e 5" yields only -e mapped to 5.
            if (!token.startsWith("-")) {
                continue;
            }
            String value = "";
            if (i + 1 < tokens.size() && !isFlag(tokens.get(i + 1))) {
                value = tokens.get(++i);
            }
            result.put(token, value);
        }
        return result;
    }

    private static boolean isFlag(String token) {
        // A dash followed by a digit or dot is a negative number, so in "-x -5" the -5 is the
        // value of -x; a lone "-" is not a flag either.
        return token.startsWith("-") && token.length() > 1 && !Character.isDigit(token.charAt(1)) && token.charAt(1) != '.';
    }

    private static List<String> tokenize(String text) {
        List<String> tokens = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            // Quote marks are dropped and only turn off splitting, so "a b" in quotes becomes one
            // token, a b.
            if (c == '"') {
                quoted = !quoted;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (current.length() > 0) {
                    tokens.add(current.toString());
                    current.setLength(0);
                }
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0) {
            tokens.add(current.toString());
        }
        return tokens;
    }
}
