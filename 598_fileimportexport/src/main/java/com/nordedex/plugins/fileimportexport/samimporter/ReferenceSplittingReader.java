/*
 * Copies records that pass the filter into temporary BAM files, one per group of references plus
 * one for unmapped reads. The constructor builds the reference-to-writer map and the list of
 * writers. readAlignments then adds the names to the header, marks it unsorted and routes each
 * record to its writer. Writers open their file on the first write, so closeWriters must be called
 * afterwards to close those that were opened.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.CountingProgressListener;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileReader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.SAMFileWriterFactory;
import net.sf.samtools.SAMRecord;
import net.sf.samtools.SAMSequenceRecord;

public class ReferenceSplittingReader extends SamReaderBase {
    /**
     * Keyed by reference name, including UNMAPPED_REFERENCE; several names share one writer when
     * chunkSize exceeds 1.
     */
    Map<String, LazyBamWriter> writersByReference = new LinkedHashMap<String, LazyBamWriter>();
    List<LazyBamWriter> allWriters = new ArrayList<LazyBamWriter>();

    final int chunkSize;

    public ReferenceSplittingReader(List<String> referenceNames, CountingProgressListener progress) throws IOException {
        super( new ReadFilter.Options(referenceNames, true), progress, Collections.emptyMap());
        // Keeps group files to at most 100: 99 names give chunkSize 1, and 250 names give
        // chunkSize 3, hence 84 group writers plus the unmapped one.
        chunkSize = referenceNames.size() / 100 + 1;
        // The in-memory record limit shrinks as groups grow: 200000 * 5 / (2 * chunkSize) is
        // 500000 for chunkSize 1 and 166666 for chunkSize 3.
        SAMFileWriterFactory writerFactory = new SAMFileWriterFactory().setMaxRecordsInRam(200000 * 5 / (2 * chunkSize));
        for(int i = 0; i < referenceNames.size(); i+=chunkSize) {
            List<String> references = referenceNames.subList(i, Math.min(i+chunkSize, referenceNames.size()));
            LazyBamWriter writer = new LazyBamWriter(writerFactory, FileUtilities.createTempFile("reads", ".bam", true));
            for(int j = 0; j < references.size(); j++) {
                writersByReference.put(references.get(j), writer);
            }
            allWriters.add(writer);
        }
        LazyBamWriter extraWriter = new LazyBamWriter(writerFactory, FileUtilities.createTempFile("unmappedReads", ".bam", true));
        allWriters.add(extraWriter);
        writersByReference.put(UNMAPPED_REFERENCE, extraWriter);
    }

    @Override
    protected void readAlignments(SAMFileReader reader) throws DocumentImportException {
        // Records are grouped by reference, not sorted, so the header shared by all writers is
        // marked unsorted.
        header.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        // Adds each routed name, UNMAPPED_REFERENCE included, when absent, so the header given to
        // the writers lists every name a record may be sent under.
        for (String refName : writersByReference.keySet()) {
            if(header.getSequenceDictionary().getSequence(refName) == null) {
                header.addSequence(new SAMSequenceRecord(refName));
            }
        }
        for (Iterator<SAMRecord> iterator = reader.iterator(); iterator.hasNext();) {
            SAMRecord record = nextRecord(iterator);
            if(!filter.accept(record)) {
                continue;
            }
            record.setHeader(header);
            // Cancellation is checked only for records that pass the filter.
            if(listener.checkCanceled()) {
                throw new DocumentImportException.Canceled();
            }
            // The writer for this name opens its file with the current header on its first record.
            writersByReference.get(record.getReferenceName()).write(header, record);
        }
    }

    @Override
    public void handleRecord(SAMRecord record, boolean isFirstInPair) throws DocumentImportException {
        // readAlignments writes records itself and never calls handleRecord, so reaching it is an
        // error.
        throw new IllegalStateException("Shouldn't be called. We handle the elements directly in parseReads instead of calling super.parseReads");
    }

    /**
     * Only writers that received a record have an open writer to close.
     */
    @Override
    public void closeWriters() {
        for (LazyBamWriter lazy : allWriters) {
            if(lazy.writer != null) {
                lazy.writer.close();
            }

        }
    }

    /**
     * Defers making the BAM writer until a record arrives, so groups with no reads open none.
     */
    static class LazyBamWriter {
        private SAMFileWriter writer;
        private final SAMFileWriterFactory writerFactory;
        final File file;

        public LazyBamWriter(SAMFileWriterFactory writerFactory, File file) {
            this.writerFactory = writerFactory;
            this.file = file;
        }

        void write(SAMFileHeader header, SAMRecord record) throws DocumentImportException {
            try {
                if(writer == null) {
                    // Made with the header from the first write, presorted false and compression
                    // level 1; headers passed on later writes are not used for this file.
                    writer = writerFactory.makeBAMWriter(header, false, file, 1);
                }
                writer.addAlignment(record);
            }
            catch(RuntimeException e) {
                throw new DocumentImportException(e.getMessage(), e);
            }
        }
    }
}
