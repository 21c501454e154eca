/*
 * Writes cloning validation statistics to a delimited text file, with one row per variant of each
 * selected read and a single row for a read with no variants. export walks every contig, first
 * through its read groups and then through its ungrouped read statistics, and skips any read not
 * in the selected list. writeRow builds each line in the same column order as HEADERS. The file
 * and the delimiter come from the options object, and the header line is written first using the
 * same delimiter.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jebl.util.SafePrintWriter;

public class CloningValidationCSVExporter {
    
    /**
     * Column order must match the order in which writeRow appends fields, twelve columns in all.
     */
    private static final String[] HEADERS = {
            "Reference",
            "Clone",
            "Sequence",
            "Validated",
            "Number of Variants",
            "Variant No.",
            "Nucleotide Change",
            "Interval",
            "Amino Acid Change",
            "Codon Change",
            "Polymorphism Type",
            "Contig Average Quality"
    };

    /**
     * toString returns the raw separator, so a Delimiter can be appended straight to a
     * StringBuilder or passed to String.join.
     */
    public enum Delimiter {
        TAB("\t"),
        COMMA(",");

        private final String delimiter;

        Delimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        @Override
        public String toString() {
            return delimiter;
        }
    }

    /**
     * Selection is tested with List.contains, so it depends on ReadStatistics equality. Rows from
     * a read group put the group name in the Clone column, while rows from the contig's own read
     * statistics put the read's sequence name there.
     */
    public void export(CloningValidationStatistics stats, List<CloningValidationStatistics.Contig.ReadStatistics> selectedReads, CloningValidationExportCSVOptions config) throws IOException {

        Delimiter delimiter = config.getDelimiter();
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(config.getFile()));
        writer.println(headerLine(delimiter));

        for (CloningValidationStatistics.Contig contig : stats.getContigs()) {
            for (CloningValidationStatistics.Contig.ReadGroup readGroup : contig.readGroups) {
                for (CloningValidationStatistics.Contig.ReadStatistics read : readGroup.reads) {
                    if (!selectedReads.contains(read)) {
                        continue;
                    }
                    // A read without variants still gets one row so it appears in the file; the
                    // index 0 passed here is ignored by writeRow in that case.
                    if (read.variantCount == 0) {
                        writeRow(contig, readGroup.name, read, writer, delimiter, 0);
                        continue;
                    }
                    // For example, variantCount 3 writes three rows with i = 0, 1, 2, shown as
                    // variant numbers 1 to 3.
                    for (int i = 0; i < read.variantCount; i++) {
                        writeRow(contig, readGroup.name, read, writer, delimiter, i);
                    }
                }
            }
            for (CloningValidationStatistics.Contig.ReadStatistics read : contig.readStatistics) {
                if (!selectedReads.contains(read)) {
                    continue;
                }
                if (read.variantCount == 0) {
                    writeRow(contig, read.sequenceName, read, writer, delimiter, 0);
                    continue;
                }
                for (int i = 0; i < read.variantCount; i++) {
                    writeRow(contig, read.sequenceName, read, writer, delimiter, i);
                }
            }
        }
        writer.close();
    }

    /**
     * i indexes read.variants, so variants must hold at least variantCount entries.
     */
    private void writeRow(CloningValidationStatistics.Contig contig, String reference, CloningValidationStatistics.Contig.ReadStatistics read, SafePrintWriter writer, Delimiter delimiter, int i) throws IOException {
        StringBuilder lineBuilder = new StringBuilder();
        lineBuilder.append(quote(contig.name));
        lineBuilder.append(delimiter);
        lineBuilder.append(quote(reference));
        lineBuilder.append(delimiter);
        lineBuilder.append(quote(read.sequenceName));
        lineBuilder.append(delimiter);
        lineBuilder.append(quote(read.getValidation().getIsValid()));
        lineBuilder.append(delimiter);
        lineBuilder.append(quote(read.variantCount));
        lineBuilder.append(delimiter);
        // Six dashes stand in for the columns from Variant No. to Polymorphism Type, each followed
        // by the delimiter, so quality still lands in the twelfth column.
        if (read.variantCount == 0) {
            lineBuilder.append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter);
        } else {
            SequenceAnnotation annotation = read.variants.get(i);
            String nucleotideChange = annotation.getQualifierValue("Change");
            // Collapses the annotation to one range, from the minimum of its first interval to the
            // maximum of its last; the interval list must be non-empty.
            Interval interval = new Interval(
                    ((SequenceAnnotationInterval) annotation.getIntervals().get(0)).getMinimumIndex(),
                    ((SequenceAnnotationInterval) annotation.getIntervals().get(annotation.getIntervals().size() - 1)).getMaximumIndex()
            );
            String aminoAcidChange = annotation.getQualifierValue("Amino Acid Change");
            String codonChange = annotation.getQualifierValue("Codon Change");
            String polymorphismType = annotation.getQualifierValue("Polymorphism Type");
            // Variant numbers are 1-based.
            lineBuilder.append(quote(i + 1));
            lineBuilder.append(delimiter);
            lineBuilder.append(quote(nucleotideChange));
            lineBuilder.append(delimiter);
            lineBuilder.append(quote(interval.toString()));
            lineBuilder.append(delimiter);
            lineBuilder.append(quote(aminoAcidChange));
            lineBuilder.append(delimiter);
            lineBuilder.append(quote(codonChange));
            lineBuilder.append(delimiter);
            lineBuilder.append(quote(polymorphismType));
            lineBuilder.append(delimiter);
        }
        // Quality is written unquoted with two decimals, and the default locale decides the
        // decimal separator.
        lineBuilder.append(String.format("%.2f", read.quality));

        writer.println(lineBuilder);
    }

    /**
     * An empty field is written as "-". The field must not be null, because field.equals would
     * throw.
     */
    private String quote(String field) {
        return "\"" + (field.equals("") ? "-" : field) + "\"";
    }


    private String quote(int field) {
        return "\"" + field + "\"";
    }

    /**
     * Unlike data fields, header names are not quoted.
     */
    private String headerLine(Delimiter delimiter) {
        return String.join(delimiter.toString(), HEADERS);
    }
}
