package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.fileimportexport.samimporter.PositionTracker;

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
 * Writes a directory of "virtual" sectioned bam files. The reference is cut up into several regions, each region is written out to a physically separate BAM file.
*
 */
class SectionedBamWriter {

    private final File directory;
    private final List<File> sectionFiles;
    private final List<SAMFileWriter> sectionWriters;
    private boolean closed = false;
    private SAMFileWriter unalignedWriter;
    private File unalignedFile;
    private SAMFileHeader header;
    private final SAMFileWriterFactory writerFactory;

    /** section maps for each reference, created on demand
     */
    private Map<String,ReferenceSectionMap> sectionMaps = new HashMap<String,ReferenceSectionMap>();
    private Map<String,PositionTracker> referenceInfos;

    /**
     *
     * @param directory directory the section files are written to
     * @param initialHeader The header to be used to write the records
     * @param referenceInfos read positions for each reference
     */
    public SectionedBamWriter(File directory, SAMFileHeader initialHeader, Map<String,PositionTracker> referenceInfos) throws DocumentImportException, IOException {
        // The header is cloned so setting coordinate sort order does not change the caller's
        // header.
        SAMFileHeader header = initialHeader.clone();

        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);

        this.referenceInfos = referenceInfos;
        this.directory = directory;
        directory.mkdir();

        this.header = header;

        sectionFiles = new ArrayList<File>();
        sectionWriters = new ArrayList<SAMFileWriter>();
        // One section per sample position of the reference with the most positions.
        int sectionCount = countSections(referenceInfos);

        int maxRecordsInRam = 500000;

        // The in-memory record budget is shared across all section writers, e.g. 500000 / 10
        // sections = 50000 each; a section count of 0 throws here.
        writerFactory = new SAMFileWriterFactory().setMaxRecordsInRam(maxRecordsInRam / sectionCount);

        writeSectionFiles(directory, header, sectionCount);
    }

    //create the files and add a header
    private void writeSectionFiles(File directory, SAMFileHeader header, int sectionCount) throws IOException {
        for(int i = 0;i<sectionCount;i++) {
            File sectionFile = sectionFile(directory, i);
            sectionFiles.add(sectionFile);
            sectionFile.createNewFile();
            // Writers are made unsorted-presorted false, so each file sorts its own records by
            // coordinate within the RAM budget.
            SAMFileWriter bamWriter = writerFactory.makeBAMWriter(header, false, sectionFile);
            sectionWriters.add(bamWriter);
        }
    }

    private static int countSections(Map<String,PositionTracker> referenceInfos) {
        int max = 0;

        for(PositionTracker sequenceInfo : referenceInfos.values()) {
            max = Math.max(max, sequenceInfo.getSamplePositions().length);
        }        
        
        return max;
    }

    /**
     * As with the writer the numbers are 0 based
     * @param bamDirectory    containing all of the sections
     * @param section section number, or -1 for unaligned records
     *
     * @return a file for the section
     */
    public static File sectionFile(File bamDirectory, int section) {
        return new File(bamDirectory, section == -1 ? "unaligned" : "section" + section + ".bam");
    }

    private ReferenceSectionMap getSectionMap(String referenceName, PositionTracker positionTracker) {
        ReferenceSectionMap sectionMap = sectionMaps.get(referenceName);
        if(sectionMap == null) {
            sectionMap = ReferenceSectionMap.create(positionTracker.getSamplePositions(), positionTracker.maxEnd);
            sectionMaps.put(referenceName, sectionMap);
        }
        return sectionMap;
    }

    /**
     * Writes the record to the section for its alignment start, or to the unaligned file if it is not mapped.
     * @param record the record to write
     */
    public void addRecord(SAMRecord record) throws DocumentImportException {
        record.setHeader(header);
        int alignmentStart = record.getAlignmentStart();
        SAMFileWriter writer;
        // Alignment start 0 means unmapped; those records go to one lazily created presorted file.
        if(alignmentStart == 0) {
            if(unalignedFile == null) {
                File sectionFile = sectionFile(directory, -1);
                unalignedFile = sectionFile;
                unalignedWriter = writerFactory.makeBAMWriter(header, true, sectionFile);
            }
            writer = unalignedWriter;
        } else {
            String referenceName = record.getReferenceName();
            PositionTracker positionTracker = referenceInfos.get(referenceName);
            ReferenceSectionMap sectionMap = getSectionMap(referenceName, positionTracker);
            int section = sectionMap.getSection(alignmentStart);
            writer = sectionWriters.get(section);
            //hack!
            //might give issues writing multiple records
            if(sectionFiles.size() == 1) {
                record.setHeader(header);
            }
        }
        // A mate on the same reference keeps its reference name; any other mate reference is
        // cleared to -1.
        boolean mateIsSameReference = "=".equals(record.getMateReferenceName()) || record.getMateReferenceIndex().equals(record.getReferenceIndex());

        //fix up reference names/indexes for the section
        if(record.getReferenceIndex()!= -1) record.setReferenceName(record.getReferenceName());
        if(mateIsSameReference) {
            record.setMateReferenceName(record.getReferenceName());
        } else {
            record.setMateReferenceIndex(-1);
        }

        try {
            writer.addAlignment(record);
        } catch(Throwable t) {
            throw new RuntimeException(t);
        }
    }

    public void close() {
        // Idempotent: later calls do nothing.
        if(!closed && sectionWriters!=null) {
            for(SAMFileWriter writer : sectionWriters) {
                writer.close();
            }
            if(unalignedWriter != null) {
                unalignedWriter.close();
            }
        }
        closed = true;
    }


}
