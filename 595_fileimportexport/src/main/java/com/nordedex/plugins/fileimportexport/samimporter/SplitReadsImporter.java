/*
 * Spreads the alignments of a SAM/BAM source over temporary files, grouping consecutive reference
 * names so that at most 100 files hold mapped reads, plus one file for UNMAPPED. The constructor
 * builds the name-to-writer map and the output list. parseReads adds any missing reference names
 * to the header, then streams each accepted record to the writer for its reference. Each writer
 * opens its file lazily, using the header as it stands at its first record. close must be called
 * afterwards to finish the writers that were opened.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Outputs the alignments into multiple temporary files. The reference sequences are grouped into at most 100 files, plus one file for unmapped reads.
 * For storing very large numbers of alignments.
 */
public class SplitReadsImporter extends AbstractSamReader {
    Map<String, SplitFileWriter> readerByName = new LinkedHashMap<String, SplitFileWriter>();
    List<SplitFileWriter> outputs = new ArrayList<SplitFileWriter>();
    final int groupSize;

    public SplitReadsImporter(List<String> refNames, CancellationChecker cancellationChecker, boolean sam) throws IOException {
        super(new ReadSource.ListSource(refNames, true), cancellationChecker, Collections.emptyMap());
        final int maxFiles = 100;
        // Example: 250 references give groupSize 3 and 84 files; 50 references give groupSize 1
        // and 50 files.
        groupSize = (refNames.size() / maxFiles) + 1;
        // The factory is shared by every writer, so the in-memory record limit is divided by the
        // group size; with groupSize 3 the limit is 166666.
        SAMFileWriterFactory factory = new SAMFileWriterFactory().setMaxRecordsInRam(500000 / groupSize);
        String extension = sam ? ".sam" : ".bam";
        for (int i = 0; i < refNames.size(); i += groupSize) {
            List<String> refs = refNames.subList(i, Math.min(i + groupSize, refNames.size()));
            SplitFileWriter reader = new SplitFileWriter(factory, FileUtilities.createTempFile("reads", extension, true));
            for (int j = 0; j < refs.size(); j++) {
                // Every reference in a group maps to the same writer.
                readerByName.put(refs.get(j), reader);  
            }
            outputs.add(reader);
        }
        SplitFileWriter unmapped = new SplitFileWriter(factory, FileUtilities.createTempFile("unmappedReads", extension, true));
        outputs.add(unmapped);
        readerByName.put(UNMAPPED, unmapped);
    }

    @Override
    protected void parseReads(SamReader xmlParser) throws DocumentImportException {
        // the records are spread over several output files, so the header gets no sort order
        header.setSortOrder(SAMFileHeader.SortOrder.unsorted);
        // This must finish before any record is written, because each writer is created with the
        // header at its first write.
        for (String refName : readerByName.keySet()) {
            if(header.getSequenceDictionary().getSequence(refName) == null && !refName.equals(UNMAPPED)) {
                header.addSequence(new SAMSequenceRecord(refName));
            }
        }
        Iterator<SAMRecord> iterator = xmlParser.iterator();
        while(iterator.hasNext()) {
            SAMRecord head = nextRecord(iterator);
            if(!filter.accept(head)) {
                continue;
            }
            head.setHeader(header);
            if(cancellationChecker.isCancelled()) {
                throw new DocumentImportException.Canceled();
            }
            // The writer is looked up by reference name, so only names given to the constructor,
            // or UNMAPPED, have an entry here.
            SplitFileWriter reader = readerByName.get(head.getReferenceName());
            reader.write(header, head);
        }
    }

    @Override
    public void parseRecord(SAMRecord xmlParser, boolean bypassFileFormatCheck) throws DocumentImportException {
        throw new IllegalStateException("Shouldn't be called. We handle the elements directly in parseReads instead of calling super.parseReads");
    }

    @Override
    public void close() {
        // close all the writers that were opened
        for (SplitFileWriter splittableReader : outputs) {
            // Writers for groups that received no record were never created, so they are skipped.
            if(splittableReader.writer != null) {
                splittableReader.writer.close();
            }
        }
    }

    static class SplitFileWriter {
        private SAMFileWriter writer;
        private final SAMFileWriterFactory factory;
        final File file;

        public SplitFileWriter(SAMFileWriterFactory factory, File file) {
            this.factory = factory;
            this.file = file;
        }

        void write(SAMFileHeader header, SAMRecord xmlParser) throws DocumentImportException {
            try {
                if(writer == null) {
                    // The format follows the temp file's extension; BAM output uses compression
                    // level 1, and both writers are created with presorted false.
                    if(file.getName().toLowerCase().endsWith(".sam")) {
                        writer = factory.makeSAMWriter(header, false, file);
                    } else {
                        writer = factory.makeBAMWriter(header, false, file, 1);
                    }
                }
                writer.addAlignment(xmlParser);
            } catch(RuntimeException ex) {
                // Runtime failures while creating the writer or adding the record are rethrown as
                // import errors with the same message.
                throw new DocumentImportException(ex.getMessage(), ex);
            }
        }
    }
}
