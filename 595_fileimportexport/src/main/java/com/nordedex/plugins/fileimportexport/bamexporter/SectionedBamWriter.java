/*
 * Writes SAM records into a set of coordinate-sorted BAM files, one per section of a reference, so
 * they can be read back section by section. The constructor opens one writer per section, as many
 * as the reference with the most sections, inside the given directory. addRecord routes each
 * record by its alignment start through a SectionIndex built once per reference name, and sends
 * records without a start to a separate unaligned file. close finishes every file.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.samimporter.ReferenceReads;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SectionedBamWriter {
    private final List<File> sectionFiles;
    private final List<SAMFileWriter> writers;

    private boolean closed = false;

    private SAMFileWriter unalignedWriter;
    private File unalignedFile;

    private SAMFileHeader header;
    private final SAMFileWriterFactory writerFactory;
    private Map<String, SectionIndex> sectionsByReference = new HashMap<String, SectionIndex>();
    private Map<String, ReferenceReads> trims;
    private final File directory;

    public SectionedBamWriter(File directory, SAMFileHeader header, Map<String, ReferenceReads> trims) throws DocumentImportException, IOException {
        // The header is cloned before the sort order is changed, so the caller's header keeps its
        // own order.
        SAMFileHeader copy = header.clone();
        copy.setSortOrder(SAMFileHeader.SortOrder.coordinate);

        this.trims = trims;
        this.directory = directory;
        directory.mkdir();
        this.header = copy;
        sectionFiles = new ArrayList<File>();
        writers = new ArrayList<SAMFileWriter>();

        int maxSections = maxSections(trims);

        // the in-memory record budget is shared between the section writers
        int estimateForRamLimit = 500000 / maxSections;
        // Example: 4 sections allow 125000 records in RAM per writer.
        writerFactory = new SAMFileWriterFactory().setMaxRecordsInRam(estimateForRamLimit);
        for(int i = 0; i < maxSections; i++) {
            File sectionFile = sectionFile(directory, i);
            sectionFiles.add(sectionFile);
            // Every section file is created up front, so the numbering has no gaps even when a
            // section receives no record.
            sectionFile.createNewFile();
            // presorted false makes the writer sort records by coordinate itself.
            SAMFileWriter writer = writerFactory.makeBAMWriter(copy, false, sectionFile);
            writers.add(writer);
        }
    }

    /**
     * The largest section count over all references, or 0 for an empty map.
     */
    private static int maxSections(Map<String, ReferenceReads> trims) {
        int maxSections = 0;
        for(ReferenceReads reads : trims.values()) {
            int sections = reads.getSections().length;
            maxSections = Math.max(maxSections, sections);
        }
        return maxSections;
    }

    public static File sectionFile(File directory, int i) {
        // Index -1 names the unaligned file; any other index gives section<i>.bam.
        return new File(directory, i == -1 ? "unaligned" : "section" + (i) + ".bam");
    }

    /**
     * A SectionIndex is built once per reference name and then reused from the map.
     */
    private SectionIndex getSection(String name, ReferenceReads trim) {
        SectionIndex section = sectionsByReference.get(name);
        if(section == null) {
            section = SectionIndex.create(trim.getSections(), trim.referenceLength);
            sectionsByReference.put(name, section);
        }
        return section;
    }

    public void addRecord(SAMRecord record) throws DocumentImportException {
        record.setHeader(header);
        int alignmentStart = record.getAlignmentStart();
        SAMFileWriter writer;
        // An alignment start of 0 means the record has no position; such records go to the
        // unaligned file, opened on first use with presorted true because they have no coordinate
        // order.
        if(alignmentStart == 0) {
            if(unalignedFile == null) {
                unalignedFile = sectionFile(directory, -1);
                unalignedWriter = writerFactory.makeBAMWriter(header, true, unalignedFile);
            }
            writer = unalignedWriter;
        }
        else {
            String referenceName = record.getReferenceName();
            SectionIndex section = getSection(referenceName, trims.get(referenceName));
            int sectionIndex = section.sectionFor(alignmentStart);


            writer = writers.get(sectionIndex);
            if(sectionFiles.size() == 1) {
                record.setHeader(header);
            }
        }
        // A mate on the same reference gets an explicit reference name, and any other mate
        // reference index is cleared to -1.
        boolean mateOnSameReference = "=".equals(record.getMateReferenceName())
                || record.getMateReferenceIndex().equals(record.getReferenceIndex());


        if(record.getReferenceIndex() != -1) {
            record.setReferenceName(record.getReferenceName());
        }

        if(mateOnSameReference) {
            record.setMateReferenceName(record.getReferenceName());
        }
        else {
            record.setMateReferenceIndex(-1);
        }
        try {
            // Any failure from the writer is rethrown unchecked.
            writer.addAlignment(record);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }


    /**
     * Calls after the first do nothing, because of the closed flag.
     */
    public void close() {
        if(!closed && writers != null) {
            for(SAMFileWriter writer : writers) {
                writer.close();
            }
            if(unalignedWriter != null) {
                unalignedWriter.close();
            }
        }
        closed = true;
    }
}
