/*
 * Reads VCF files line by line into the VcfDocumentSaver, which is cast from the generic saver and
 * so must be one. Definition lines go to a header collector, and the "#CHROM" line builds a record
 * parser with the sample names. Each later data line is parsed into annotations per track and
 * handed to the saver under its CHROM name. The record and file counts live on the reader, so one
 * reader used for several files reports totals across them.
 */
package com.nordedex.plugins.fileimportexport.vcf;

import com.nordedex.fileimportexport.annotationimporter.AnnotationReader;
import com.nordedex.fileimportexport.annotationimporter.DocumentSaver;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.google.common.collect.Multimap;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

/**
 * Reads one file in order: "##" definition lines, then the "#CHROM" column line that names the
 * tracks, then the data records.
 */
class VcfFileReader extends AnnotationReader {
    private static final String CHROM_HEADER_PREFIX = "#CHROM";

    private final boolean annotateVcfStyle;
    private final boolean prefixSampleNamesWithFileName;
    /**
     * Both counts keep growing across readFile calls on this reader and feed getReadResult.
     */
    private int recordCount = 0;
    private int fileCount = 0;

    VcfFileReader(boolean annotateVcfStyle, boolean prefixSampleNamesWithFileName) {
        this.annotateVcfStyle = annotateVcfStyle;
        this.prefixSampleNamesWithFileName = prefixSampleNamesWithFileName;
    }

    @Override
    public void readFile(File file, ProgressListener progressListener, DocumentSaver saver) throws IOException, DocumentImportException {
        VcfDocumentImporter.VcfDocumentSaver vcfSaver = (VcfDocumentImporter.VcfDocumentSaver) saver;
        VcfRecordParser lineParser = null;
        // One header collector per file, passed to that file's record parser.
        HeaderCollector headerParser = new HeaderCollector();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new ProgressInputStream(progressListener, file)))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("##")) {
                    if (MetaInfo.isHeaderLine(line)) {
                        headerParser.addMetaInfoLine(line);
                    }
                } else if (line.startsWith(CHROM_HEADER_PREFIX)) {
                    // column names
                    String[] tokens = line.split("\\t");
                    List<String> sampleNames = new ArrayList<String>();
                    // Columns 0 to 8 are fixed, so samples start at index 9.
                    for (int i = 9; i < tokens.length; i++) {
                        // With prefixing on, sample "S1" in "a.vcf" becomes track "a.vcf: S1", so
                        // same-named samples from differently named files get separate tracks.
                        sampleNames.add((prefixSampleNamesWithFileName ? (file.getName() + ": ") : "") + tokens[i]);
                    }
                    lineParser = new VcfRecordParser(annotateVcfStyle, file.getName(), sampleNames, headerParser);
                } else {
                    // The parser exists only after the "#CHROM" line, so any data line that comes
                    // before it fails the import.
                    if (lineParser == null) {
                        throw new DocumentImportException("No #CHROM line in file " + file.getName());
                    }
                    // Math.max turns a missing tab (-1) into 0, giving an empty name instead of an
                    // exception. parseLine then rejects such a line for having fewer than 8
                    // columns. Any "#" line other than "#CHROM" also arrives here.
                    String chromosome = line.substring(0, Math.max(0, line.indexOf('\t')));
                    Multimap<String, SequenceAnnotation> annotationsByTrack = lineParser.parseLine(line);
                    for (Map.Entry<String, Collection<SequenceAnnotation>> track : annotationsByTrack.asMap().entrySet()) {
                        vcfSaver.addAnnotations(chromosome, track.getKey(), track.getValue(), file);
                    }
                    recordCount++;
                }
            }
        }
        // Counted only once a file has been read to the end; a failure leaves the count unchanged.
        fileCount++;
    }

    @Override
    public String getReadResult() {
        // For example, "Read 1 VCF record from 2 files"; a count of exactly one drops the plural
        // "s".
        return "Read " + recordCount + " VCF record" + (recordCount == 1 ? "" : "s") + " from " + fileCount + " file" + (fileCount == 1 ? "" : "s");
    }
}
