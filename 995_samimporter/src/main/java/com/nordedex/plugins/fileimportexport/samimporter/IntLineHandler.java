/*
 * Parses each handled line as a decimal integer and stores it in the owner's parsedInt field;
 * non-numeric text throws NumberFormatException.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

class IntLineHandler extends HeaderParser.LineHandler {

    final HeaderParser.LineParser parser;

    IntLineHandler(HeaderParser.LineParser parser) {
        this.parser = parser;
    }

    @Override
    void handle(String line) {
        int i = Integer.parseInt(line);
        parser.owner.parsedInt = i;
    }
}
