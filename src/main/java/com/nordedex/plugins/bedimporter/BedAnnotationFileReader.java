/*
 * Parses BED text line by line and hands each annotation, keyed by the name in its first column,
 * to the BedDocumentSaver that readFile receives; any other saver type fails the cast. readFile
 * does the line filtering, column splitting, progress and error wrapping. parseFeature turns one
 * line's columns from BED's 0-based half-open coordinates into 1-based inclusive intervals. Both
 * counters keep running across every readFile call on the same instance and feed getReadResult.
 */
package com.nordedex.plugins.bedimporter;

import com.nordedex.fileimportexport.annotationimporter.AnnotationReader;
import com.nordedex.fileimportexport.annotationimporter.DocumentSaver;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Reads BED files: one annotation per feature line, on the sequence named in its first column.
 * Track, browser and comment lines are skipped.
 */
class BedAnnotationFileReader extends AnnotationReader {
    /**
     * Counts only lines whose annotation reached the saver; skipped header, comment and blank
     * lines are not counted.
     */
    private int featureCount = 0;
    private int fileCount = 0;

    @Override
    public void readFile(File file, ProgressListener progressListener, DocumentSaver saver) throws IOException, DocumentImportException {
        BedDocumentSaver bedSaver = (BedDocumentSaver) saver;
        // At least 1, so an empty file does not divide by zero in the progress calculation below.
        long length = Math.max(1, file.length());
        long read = 0;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            int lineNumber = 0;
            while ((line = reader.readLine()) != null) {
                lineNumber++;
                // Estimates bytes consumed as characters plus one terminator per line. Against the
                // file's byte length this can overshoot, so the next line clamps progress at 1.0.
                read += line.length() + 1;
                progressListener.setProgress(Math.min(1.0, (double) read / length));
                if (line.trim().isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
                    continue;
                }
                String[] columns = line.split("\t");
                // Fallback for space-separated lines: "chr1 10 20" gives one column when split on
                // tabs, then three when split on whitespace.
                if (columns.length < 3) {
                    columns = line.trim().split("\\s+");
                }
                try {
                    bedSaver.addAnnotation(columns[0], parseFeature(columns));
                } catch (DocumentImportException e) {
                    // lineNumber also counts skipped lines, so the reported number matches the
                    // line's position in the file.
                    throw new DocumentImportException("Line " + lineNumber + " of " + file.getName() + ": " + e.getMessage());
                }
                featureCount++;
            }
        }
        // Reached only when the whole file was read without an exception.
        fileCount++;
    }

    /**
     * Checks and turns the columns of one BED feature line into an annotation.
     */
    static SequenceAnnotation parseFeature(String[] columns) throws DocumentImportException {
        if (columns.length < 3) {
            throw new DocumentImportException("A BED line needs at least 3 columns (chromosome, start, end)");
        }
        try {
            int start = Integer.parseInt(columns[1]);
            int end = Integer.parseInt(columns[2]);
            // Rejects a negative start, or an end below the start.
            if (start < 0 || end < start) {
                throw new DocumentImportException("Invalid start and end: " + start + ", " + end);
            }
            // Without a name column, a 1-based label is built; for example, chromosome chr1 with
            // start 0 and end 100 gives "chr1:1-100".
            String name = columns.length > 3 ? columns[3] : columns[0] + ":" + (start + 1) + "-" + end;
            SequenceAnnotationInterval.Direction direction = SequenceAnnotationInterval.Direction.none;
            // Strand is column 6. Any value other than + or -, such as ".", leaves the direction
            // as none.
            if (columns.length > 5) {
                if (columns[5].equals("+")) {
                    direction = SequenceAnnotationInterval.Direction.leftToRight;
                } else if (columns[5].equals("-")) {
                    direction = SequenceAnnotationInterval.Direction.rightToLeft;
                }
            }
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            // Blocks are used only when all twelve columns exist and the block count is positive;
            // otherwise the feature becomes one interval.
            if (columns.length > 11 && Integer.parseInt(columns[9]) > 0) {
                String[] sizes = columns[10].split(",");
                String[] starts = columns[11].split(",");
                int blockCount = Integer.parseInt(columns[9]);
                for (int i = 0; i < blockCount; i++) {
                    // Block starts are offsets from the feature start. For example, start 100 with
                    // blockStarts "0,50" and blockSizes "10,20" gives intervals 101-110 and
                    // 151-170.
                    int blockStart = start + Integer.parseInt(starts[i].trim());
                    intervals.add(new SequenceAnnotationInterval(blockStart + 1, blockStart + Integer.parseInt(sizes[i].trim()), direction));
                }
            } else {
                // Converts 0-based half-open coordinates to 1-based inclusive ones, so start 0 and
                // end 100 become 1..100.
                intervals.add(new SequenceAnnotationInterval(start + 1, end, direction));
            }
            SequenceAnnotation annotation = new SequenceAnnotation(name, SequenceAnnotation.TYPE_MISC_FEATURE,
                    intervals.toArray(new SequenceAnnotationInterval[0]));
            if (columns.length > 4 && !columns[4].equals(".")) {
                annotation.addQualifier("score", columns[4]);
            }
            // Column 9 is kept as a colour unless it is "0" or ".".
            if (columns.length > 8 && !columns[8].equals("0") && !columns[8].equals(".")) {
                annotation.addQualifier("color", columns[8]);
            }
            return annotation;
        } catch (NumberFormatException e) {
            throw new DocumentImportException("Expected a number: " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            // Raised when column 11 or 12 lists fewer entries than the block count.
            throw new DocumentImportException("Fewer block sizes or starts than the block count");
        }
    }

    @Override
    public String getReadResult() {
        // Pluralises each count on its own, for example "Read 1 BED feature from 2 files".
        return "Read " + featureCount + " BED feature" + (featureCount == 1 ? "" : "s") + " from " + fileCount + " file" + (fileCount == 1 ? "" : "s");
    }
}
