/*
 * Writes cloning-validation results to a delimited text file named in the export options. export
 * goes through each contig's clones and then its unassigned reads, keeps only the reads in the
 * caller's list, and writes one row per variant, or one row of dash placeholders when a read has
 * no variants. writeRow fills each row in the same column order as HEADERS, quoting text and
 * whole-number cells. The Delimiter enum supplies the separator through toString, so it can be
 * appended to a builder directly.
 */
package com.nordedex.plugins.cloningvalidation.results;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.utilities.Interval;

import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import jebl.util.SafePrintWriter;

public class CloningValidationCSVExporter {
    /**
     * Twelve columns; the order must match the appends in writeRow, or values will land under the
     * wrong headings.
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

    public void export(
            CloningValidationStatistics cloningValidationStatistics,
            List<CloningValidationStatistics.ContigStatistics.Read> reads,
            CloningValidationExportCSVOptions exportOptions
    ) throws IOException {
        Delimiter delimiter = exportOptions.getDelimiter();
        // FileWriter replaces any existing file at this path rather than appending to it.
        SafePrintWriter writer = new SafePrintWriter(new FileWriter(exportOptions.getFile()));
        // Header names are written unquoted, unlike the data cells.
        writer.println(headerLine(delimiter));
        for (CloningValidationStatistics.ContigStatistics contigStatistics : cloningValidationStatistics.getContigStatistics()) {
            for (CloningValidationStatistics.ContigStatistics.Clone clone : contigStatistics.clones) {
                for (CloningValidationStatistics.ContigStatistics.Read read : clone.reads) {
                    // Membership uses the list's contains, so only the reads the caller passed in
                    // are exported.
                    if(!reads.contains(read)) {
                        continue;
                    }
                    if (read.variantCount == 0) {
                        // A read without variants still gets exactly one row, with index 0.
                        writeRow(contigStatistics, clone.name, read, writer, delimiter, 0);
                    } else {
                        for (int i = 0; i < read.variantCount; i++) {
                            writeRow(contigStatistics, clone.name, read, writer, delimiter, i);
                        }
                    }
                }
            }
            // Unassigned reads have no clone, so the read's own name fills the Clone column.
            for (CloningValidationStatistics.ContigStatistics.Read read : contigStatistics.unassignedReads) {
                if(!reads.contains(read)) {
                    continue;
                }
                if(read.variantCount == 0) {
                    writeRow(contigStatistics, read.name, read, writer, delimiter, 0);
                } else {
                    for (int i = 0; i < read.variantCount; i++) {
                        writeRow(contigStatistics, read.name, read, writer, delimiter, i);
                    }
                }
            }
        }
        writer.close();
    }

    private void writeRow(
            CloningValidationStatistics.ContigStatistics contigStatistics,
            String clone,
            CloningValidationStatistics.ContigStatistics.Read read,
            SafePrintWriter writer,
            Delimiter delimiter,
            int i
    ) throws IOException {
        StringBuilder line = new StringBuilder();
        line.append(quoteText(contigStatistics.referenceName)).append(delimiter);
        line.append(quoteText(clone)).append(delimiter);
        line.append(quoteText(read.name)).append(delimiter);
        line.append(quoteText(read.getValidationState().getIsValid())).append(delimiter);
        line.append(quoteNumber(read.variantCount)).append(delimiter);
        if (read.variantCount == 0) {
            // Six dashes stand in for the columns from Variant No. through Polymorphism Type.
            line.append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter)
                    .append("-").append(delimiter);
        }
        else {
            SequenceAnnotation annotation = read.variants.get(i);
            String change = annotation.getQualifierValue("Change");
            // The interval runs from the first part's minimum to the last part's maximum, so an
            // annotation split into 10–12 and 20–25 is written as one range from 10 to 25.
            String interval = new Interval(
                    annotation.getIntervals().get(0).getMinimumIndex(),
                    annotation.getIntervals().get(annotation.getIntervals().size() - 1).getMaximumIndex()).toString();
            String aminoAcidChange = annotation.getQualifierValue("Amino Acid Change");
            String codonChange = annotation.getQualifierValue("Codon Change");
            String polymorphismType = annotation.getQualifierValue("Polymorphism Type");
            // Variant numbers start at 1: loop index 0 is written as "1".
            line.append(quoteNumber(i + 1)).append(delimiter);
            line.append(quoteText(change)).append(delimiter);
            line.append(quoteText(interval)).append(delimiter);
            line.append(quoteText(aminoAcidChange)).append(delimiter);
            line.append(quoteText(codonChange)).append(delimiter);
            line.append(quoteText(polymorphismType)).append(delimiter);
        }
        // The last cell is unquoted, has no trailing delimiter and is rounded to two decimals, so
        // 38.456 becomes 38.46.
        line.append(String.format("%.2f", read.averageQuality));
        writer.println(line);
    }

    private String quoteText(String text) {
        // Empty values are written as a quoted dash so that no cell is blank.
        if (text.equals("")) {
            text = "-";
        }
        return "\"" + text + "\"";
    }
    private String quoteNumber(int number) {
        return "\"" + number + "\"";
    }

    private String headerLine(Delimiter delimiter) {
        return String.join(delimiter.toString(), HEADERS);
    }

    /**
     * Column separator choice; toString returns the literal separator character, which headerLine
     * and writeRow rely on.
     */
    public enum Delimiter {
        TAB("\t"), COMMA(",");

        private final String delimiter;

        Delimiter(String delimiter) {
            this.delimiter = delimiter;
        }

        @Override
        public String toString() {
            return delimiter;
        }
    }
}
