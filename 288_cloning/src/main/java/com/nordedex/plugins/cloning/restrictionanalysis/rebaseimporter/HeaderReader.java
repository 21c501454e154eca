package com.nordedex.plugins.cloning.restrictionanalysis.rebaseimporter;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.importers.ListReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * An object of this class reads headers in REBASE files of the format "version proto.x" or "withrefm.x" where x is an integer.
 */
class HeaderReader {
    private final ListReader<RestrictionEnzyme> enzymes;
    private final String header;
    private final Date releaseDate;

    private static final String FORMAT_ERROR = "Document is not in proto or withrefm format";
    private static final String HEADER_DELIMITER = "=-=-";

    /**
     * Reads the file and parses the header.
     *
     * @param file The file to read.
     * @throws IOException If the file can't be read from.
     * @throws DocumentImportException If a problem occurs while parsing the file contents.
     */
    HeaderReader(File file) throws IOException, DocumentImportException {
        // The reader is closed only on the normal path; any exception thrown while parsing leaves
        // the file open.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        // The version word must look like "name.N" with an integer N, e.g. "withrefm.2104" gives
        // format name "withrefm"; anything else is rejected before the enzyme reader is chosen.
        String version = readVersionLine(reader);
        Format format = parseFormat(extractFormatName(version));
        enzymes = createEnzymeReader(format);
        header = version;
        // The release date is read after the version line from the same reader, so the header must
        // be parsed strictly in this order.
        releaseDate = readReleaseDate(reader);
        reader.close();
    }

    /**
     * Returns a reader object that can correctly parse the rest of the file assuming that the file does actually
     * follow the format specified by the header (that is part of the contract of this method)
     * @return A reader object that can correctly parse the rest of the file assuming that the file really is in the
     * format specified the header.
     */
    ListReader<RestrictionEnzyme> getEnzymes() {
        return enzymes;
    }

    /**
     * The last word of the first non-blank line of the REBASE file, which holds the format and the version.
     * @return The format and version word of the REBASE file
     */
    String getHeader() {
        return header;
    }

    /**
     * Returns the release date specified in the file.  If it cannot be found then the current time is used.
     *
     * @return The release date specified in the file.  If it cannot be found then the current time is used.
     */
    Date getReleaseDate() {
        return releaseDate;
    }

    private String readVersionLine(BufferedReader reader) throws IOException, DocumentImportException {
        return lastToken(readNonBlankLine(reader));
    }

    private enum Format {
        withrefm
    }

    /**
     * Throws NullPointerException if the file ends before a non-blank line is found, because
     * readLine returns null at end of stream.
     */
    private String readNonBlankLine(BufferedReader reader) throws IOException {
        String line = reader.readLine();
        while("".equals(line.trim())) {
            line = reader.readLine();
        }
        return line;
    }

    private ListReader<RestrictionEnzyme> createEnzymeReader(Format format) throws DocumentImportException {
        switch (format) {
            case withrefm: return new WithrefmEnzymeReader();
            default: throw new DocumentImportException("That's a neat trick since this enum has only one value");
        }
    }

    /**
     * Splitting on dots means a word with no dot or with more than one dot, e.g. "withrefm.1.2",
     * fails the two-token check.
     */
    private static String extractFormatName(String text) throws DocumentImportException {
        String[] tokens = text.split("\\.");
        if (tokens.length != 2 || !isInteger(tokens[1]))
            throw new DocumentImportException(FORMAT_ERROR);
        return tokens[0];
    }

    /**
     * A line of leading whitespace alone yields an empty first token, but the last token is still
     * taken, so only the final word matters.
     */
    private static String lastToken(String text) throws DocumentImportException {
        String[] words = text.split("\\s+");
        if (words.length == 0)
            throw new DocumentImportException(FORMAT_ERROR);
        return words[words.length - 1];
    }

    /**
     * Only names matching a Format constant exactly (case-sensitive) are accepted; "proto" is not
     * one, so proto files are rejected here.
     */
    private static Format parseFormat(String text) throws DocumentImportException {
        try {
            return Format.valueOf(text);
        } catch (IllegalArgumentException e) {
            throw new DocumentImportException(ProductInfo.getProductName() + " cannot import Rebase files in " + text + " format");
        }
    }

    private static boolean isInteger(String version) {
        try {
            Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }


    /**
     * Returns true once a second line containing the delimiter has been seen, leaving the reader
     * positioned on the line after it; returns false if the file ends first.
     */
    private boolean skipToSecondDelimiter(BufferedReader reader) throws IOException, DocumentImportException {
        // Throws NullPointerException on an empty remainder, since the first line is used before
        // the null check.
        String line = reader.readLine();
        boolean foundFirstDelimiter = false;
        boolean foundSecondDelimiter = false;

        while(!foundSecondDelimiter) {
            if(line.contains(HEADER_DELIMITER)) {
                if(foundFirstDelimiter) {
                    foundSecondDelimiter = true;
                } else {
                    foundFirstDelimiter = true;
                }
            }
            line = reader.readLine();

            if(line == null) {
                return false;
            }
        }

        return true;
    }

    private String readReleaseLine(BufferedReader reader) throws IOException, DocumentImportException {
        if(skipToSecondDelimiter(reader)) {
            return readNonBlankLine(reader);
        } else {
            return null;
        }
    }

    /**
     * The date is taken from the last 15 characters of the line, e.g. "...  Jan 01 2024" trims to
     * "Jan 01 2024".
     */
    private String extractDateText(String line) throws DocumentImportException {
        if (line.length() < 15) {
            throw new DocumentImportException("Release date line too short");
        }
        return line.substring(line.length() - 15).trim();
    }

    private Date parseReleaseDate(String dateText) throws DocumentImportException {
        try {
            // The month name is parsed in the default locale, so English month abbreviations may
            // fail to parse elsewhere.
            return new SimpleDateFormat("MMM dd yyyy").parse(dateText);
        } catch (ParseException e) {
            throw new DocumentImportException("Unparseable date: " + dateText);
        }
    }

    private Date readReleaseDate(BufferedReader reader) throws DocumentImportException, IOException {
        String releaseRaw = readReleaseLine(reader);
        // A missing delimiter pair falls back to the current time, but a present but malformed
        // date line is an import error.
        if(releaseRaw == null) {
            //couldn't find release date. Using the current date
            return new Date();
        }
        String releaseText = extractDateText(releaseRaw);
        return parseReleaseDate(releaseText);
    }
}
