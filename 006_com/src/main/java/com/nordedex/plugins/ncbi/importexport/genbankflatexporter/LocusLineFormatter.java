/*
 * Builds the fixed-column LOCUS line of a GenBank record from separate field values. The Date
 * overload turns a null date into the current time and formats it as day-month-year before calling
 * the String overload. The String overload joins the padded fields with single spaces, with two
 * spaces before the topology. Fixed widths come from AbstractFlatRecordWriter.padField, which pads
 * with spaces or truncates.
 */
package com.nordedex.plugins.ncbi.importexport.genbankflatexporter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class LocusLineFormatter {

    private LocusLineFormatter() {
    }

    static String formatLocusLine(String locus, int sequenceLength, boolean isNucleotide, String strandedness, String moleculeType, String topology, String division, Date updateDate) {
        if (updateDate == null){
            updateDate = new Date();
        }
        // Month text follows the default locale and is upper-cased later by formatDate.
        DateFormat dateParser = new SimpleDateFormat("dd-MMM-yyyy");
        return formatLocusLine(locus, sequenceLength, isNucleotide, strandedness, moleculeType, topology, division, dateParser.format(updateDate));
    }

    static String formatLocusLine(String locus, int sequenceLength, boolean isNucleotide, String strandedness, String moleculeType, String topology, String division, String updateDate) {
        // strandedness is inserted unpadded, so callers must supply exactly three characters to
        // keep later columns aligned.
        return formatLocusName(locus) +
                ' ' +
                formatLength(sequenceLength) +
                ' ' +
                formatUnit(isNucleotide) +
                ' ' +
                strandedness +
                formatMoleculeType(moleculeType) +
                "  " +
                formatTopology(topology) +
                ' ' +
                formatDivision(division) +
                ' ' +
                formatDate(updateDate);
    }

    private static String formatLocusName(String locus) {
        // Spaces become underscores and the name is padded or cut to 16, so "my seq" becomes
        // "my_seq" plus ten spaces.
        String newLocus = "LOCUS       " + padField(locus.replace(' ', '_'), 16, false);
        return newLocus;
    }

    private static String formatLength(int sequenceLength) {
        // Right-justified in 11 columns, so 1234 becomes seven spaces then "1234". Numbers longer
        // than 11 digits keep only their last 11 digits.
        return padField(sequenceLength, 11, true);
    }

    private static String formatDate(String date) {
        return date.toUpperCase();
    }

    private static String formatDivision(String division) {
        return padField(division, 3, false);
    }

    private static String formatTopology(String topology) {
        return padField(topology, 8, false);
    }

    private static String formatMoleculeType(String moleculeType) {
        return padField(moleculeType, 6, false);
    }

    private static String padField(Object field, int length, boolean rightJustify) {
        return AbstractFlatRecordWriter.padField(field, length, rightJustify);
    }

    private static String formatUnit(boolean nucleotide) {
        return nucleotide ? "bp" : "aa";
    }
}
