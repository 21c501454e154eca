/*
 * Reads the start of a Rebase file to learn its format and release date, and returns a parser for
 * the enzyme records without reading them. The constructor takes the last word of the first
 * non-blank line as the header and checks that it has the form name.integer. It maps the name to a
 * Format, picks the matching parser, then scans on to the second "=-=-" marker and parses the date
 * from the next non-blank line. Header, date and parser are fixed once constructed, and the
 * enzymes come later from a separate pass of that parser over the file.
 */
package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

class RebaseFile {

    enum Format {
        withrefm
    }

    private final EnzymeListParser<RestrictionEnzyme> parsedEnzymes;

    private final String headerLine;
    private final Date releaseDate;

    RebaseFile(File file) throws IOException, DocumentImportException {
        BufferedReader reader = new BufferedReader(new FileReader(file));
        String headerLine = readHeader(reader);
        // Example: a first line ending in withrefm.N, where N parses as an int, gives the name
        // withrefm and Format.withrefm; another suffix or an extra dot throws
        // DocumentImportException.
        Format format = parseFormat(extractFormatName(headerLine));
        parsedEnzymes = createParser(format);
        this.headerLine = headerLine;

        // Must come after readHeader, because the marker search goes on from where the header read
        // left the reader.
        releaseDate = readReleaseDate(reader);

        reader.close();
    }

    EnzymeListParser<RestrictionEnzyme> getEnzymes() {
        return parsedEnzymes;
    }

    String getHeader() {
        return headerLine;
    }

    Date getReleaseDate() {
        return releaseDate;
    }

    private String readHeader(BufferedReader reader) throws IOException, DocumentImportException {
        return lastToken(readFirstNonBlankLine(reader));
    }

    private String readFirstNonBlankLine(BufferedReader reader) throws IOException {
        String headerLine = reader.readLine();
        // A line of only spaces counts as blank, because the line is trimmed before the
        // comparison.
        while("".equals(headerLine.trim())) {
            headerLine = reader.readLine();
        }
        return headerLine;
    }

    private EnzymeListParser<RestrictionEnzyme> createParser(Format format) throws DocumentImportException {
        switch(format) {
            case withrefm: return new WithrefmParser();
        }

        throw new DocumentImportException("That's a neat trick since this enum has only one value");
    }

    private static String extractFormatName(String source) throws DocumentImportException {
        String[] tokens = source.split("\\.");
        if(tokens.length != 2 || !isInteger(tokens[1])) {
            throw new DocumentImportException("Document is not in proto or withrefm format");
        }

        return tokens[0];
    }

    private static String lastToken(String source) throws DocumentImportException {
        // Splitting on runs of whitespace makes the result the last word, however much space lies
        // between words.
        String[] tokens = source.split("\\s+");
        if(tokens.length == 0) {
            throw new DocumentImportException("Document is not in proto or withrefm format");
        }

        return tokens[tokens.length - 1];
    }

    private static Format parseFormat(String formatName) throws DocumentImportException {
        try {
            // valueOf is case-sensitive, so only the exact name withrefm is accepted; any other
            // name is reported back in the message.
            return Format.valueOf(formatName);
        } catch(IllegalArgumentException ex) {
            throw new DocumentImportException(Program.name() + " cannot import Rebase files in " + formatName + " format");
        }
    }

    private static boolean isInteger(String str) {
        try {
            Integer.parseInt(str);
        } catch (NumberFormatException ex) {
            return false;
        }
        return true;
    }

    /*
     * Reads past the second line containing "=-=-" and the line after it.
     * Returns false if the end of the file is reached first.
     */
    private boolean skipToMarker(BufferedReader reader) throws IOException, DocumentImportException {
        boolean firstMarker = false;
        boolean success = false;
        String line = reader.readLine();
        // Besides the documented behaviour, a file whose second marker is its very last line also
        // gives false, because the null check follows the read of the next line.
        while(!success) {
            if(line.contains("=-=-")) {
                if (firstMarker) {
                    success = true;
                } else {
                    firstMarker = true;
                }
            }
            line = reader.readLine();
            if(line == null) {
                return false;
            }
        }
        return true;
    }

    private String readReleaseDateLine(BufferedReader reader) throws IOException, DocumentImportException {
        if(skipToMarker(reader)) {
            return readFirstNonBlankLine(reader);
        }
        return null;
    }

    private String extractDateText(String dateLine) throws DocumentImportException {
        if(dateLine.length() < 15) {
            throw new DocumentImportException("Release date line too short");
        }

        // Uses the last 15 characters, trimmed; for a 40-character line that is the substring from
        // index 25.
        return dateLine.substring(dateLine.length() - 15).trim();
    }

    private Date parseDate(String dateText) throws DocumentImportException {
        try {
            // The pattern expects a month abbreviation, a day number and a year separated by
            // spaces, parsed in the default locale.
            return new SimpleDateFormat("MMM dd yyyy").parse(dateText);
        } catch (ParseException e) {
            throw new DocumentImportException("Unparseable date: " + dateText);
        }
    }

    private Date readReleaseDate(BufferedReader reader) throws DocumentImportException, IOException {
        String dateLine = readReleaseDateLine(reader);
        if(dateLine == null) {
            // With no second marker before end of file, the current time becomes the release date
            // instead of the import failing.
            return new Date();
        }
        return parseDate(extractDateText(dateLine));
    }
}
