/*
 * Splits SAM records across per-section BAM files in one output directory, plus a separate file
 * for unmapped records. The constructor opens one writer per section index, with the count set by
 * the reference that has the most sections. addRecord picks a writer from the record's
 * clip-adjusted start, using a per-reference SectionLookup that is built on first use and then
 * cached. Mate fields are rewritten before each write, and close must be called once writing ends.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.samimporter.CigarUtilities;
import com.nordedex.plugins.fileimportexport.samimporter.SectionInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;

/**
 * Writes each record to the BAM file of the section it falls in, within the output directory.
 */
class BamSectionWriter {

    /**
     * One writer per section index, in the same order as sectionFiles; the index from
     * SectionLookup.getSection is used directly as a position in this list.
     */
    private final List<SAMFileWriter> writers;
    private boolean closed = false;
    /**
     * Created lazily by the first record with alignment start 0, so no unaligned file exists when
     * every record is mapped.
     */
    private SAMFileWriter unalignedWriter;
    private File unalignedFile;
    private SAMFileHeader header;
    private static SAMFileWriterFactory writerFactory = new SAMFileWriterFactory();
    /**
     * Cache of lookups keyed by reference name, filled by sectionFor so each reference's gap
     * arrays are turned into a lookup only once.
     */
    private Map<String, SectionLookup> referenceSections = new HashMap<String, SectionLookup>();
    private Map<String, SectionInfo> sectionsByReference;
    private final List<File> sectionFiles;
    private final File outputDir;

    public BamSectionWriter(File outputDir, SAMFileHeader header,
                            Map<String, SectionInfo> sectionsByReference) throws DocumentImportException, IOException {
        this.sectionsByReference = sectionsByReference;
        this.outputDir = outputDir;
        outputDir.mkdir();
        this.header = header;
        sectionFiles = new ArrayList<File>();
        writers = new ArrayList<SAMFileWriter>();
        // Writers are opened for every index up to the largest section count, so a reference with
        // fewer sections never touches the higher files. An empty map opens no writers at all.
        for (int i = 0; i < maxSectionCount(sectionsByReference); i++) {
            File sectionFile = sectionFile(outputDir, i);
            sectionFiles.add(sectionFile);
            sectionFile.createNewFile();
            writers.add(writerFactory.makeBAMWriter(header, false, sectionFile));
        }
    }

    /**
     * Takes the longest leading-gaps array over all references; for example, references with 3 and
     * 5 sections give 5, so section0.bam through section4.bam are created.
     */
    private static int maxSectionCount(Map<String, SectionInfo> sectionsByReference) {
        int count = 0;
        for (SectionInfo info : sectionsByReference.values()) {
            count = Math.max(count, info.getLeadingGaps().length);
        }
        return count;

    }

    /**
     * Index -1 names the unmapped-record file "unaligned"; any other index gives "section" plus
     * the index, so 2 gives section2.bam.
     */
    public static File sectionFile(File dir,int index) {
        return new File(dir, index == -1 ? "unaligned" : "section" + index + ".bam");
    }

    private SectionLookup sectionFor(String referenceName, SectionInfo sections) {
        SectionLookup lookup = referenceSections.get(referenceName);
        if (lookup == null) {
            lookup = SectionLookup.create(sections.getLeadingGaps(), sections.trailingGaps);
            referenceSections.put(referenceName, lookup);
        }
        return lookup;
    }

    public void addRecord(SAMRecord record) throws DocumentImportException {
        record.setHeader(header);
        int alignmentStart = record.getAlignmentStart();
        SAMFileWriter writer;
        // In SAM an alignment start of 0 marks an unmapped record, so these records skip the
        // section lookup.
        if (alignmentStart == 0) {
            if (unalignedFile == null) {
                File file = sectionFile(outputDir, -1);
                unalignedFile = file;
                unalignedWriter =
                        writerFactory.makeBAMWriter(header, true,
                                file);
            }
            writer = unalignedWriter;
        } else {
            // The start is moved left by the leading soft clip count so that clipped bases count
            // toward the section choice; for example, start 100 with a count of 5 is looked up as
            // 95.
            alignmentStart -= CigarUtilities.getLeadingSoftClip(record.getCigar());
            String referenceName = record.getReferenceName();
            final SectionInfo sectionInfo = sectionsByReference.get(referenceName);
            int section = sectionFor(referenceName, sectionInfo).getSection(alignmentStart);
            writer = writers.get(section);

            if (sectionFiles.size() == 1) {
                record.setHeader(header);
            }
        }
        // A mate counts as on the same reference when its reference name is "=" or its reference
        // index equals the record's. Such a mate gets the record's reference name written out
        // explicitly, and any other mate gets reference index -1, the SAM value for no reference.
        boolean mateOnSameReference = "=".equals(record.getMateReferenceName())
                || record.getMateReferenceIndex().equals(record.getReferenceIndex());
        if (record.getReferenceIndex() != -1) {
            record.setReferenceName(record.getReferenceName());
        }

        if (mateOnSameReference) {
            record.setMateReferenceName(record.getReferenceName());
        } else {
            record.setMateReferenceIndex(-1);
        }

        // Any failure from the writer, checked or not, is rethrown unchecked with the original as
        // its cause.
        try {
            writer.addAlignment(record);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The closed flag makes a second call do nothing, which RecordIterator.create relies on when
     * it closes both in its try block and in finally.
     */
    public void close() {
        if (!closed && writers != null) {
            for (SAMFileWriter writer : writers) {
                writer.close();
            }
            if (unalignedWriter != null) {
                unalignedWriter.close();
            }
        }
        closed = true;
    }
}
