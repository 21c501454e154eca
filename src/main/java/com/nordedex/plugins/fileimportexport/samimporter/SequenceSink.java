/*
 * Builds contig alignments from SAM/BAM reads. accept queues each reference that has a section in
 * the parser's header, reverse-complementing it when asked. makeContigs then reads the document
 * file once for the whole queued batch, through a processor from the read-processor factory. Each
 * reference that got placed reads becomes a contig handed to the import callback, with the
 * reference as row 0 and every row padded to one shared gapped layout. With separate references,
 * contigs are made at each accept call; otherwise they wait in pending until finish.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the references of one SAM/BAM file and turns each reference with its mapped reads into a
 * contig document (the reference first, then the reads, gapped where any read has an insertion).
 */
class SequenceSink implements ImportJob.SequenceCallback {
    private final File documentFile;
    private final DocumentFileImporter.ImportCallback callback;
    private final ImportProgress progress;
    private final FileImport parser;
    private final ReadProcessorFactory readProcessorFactory;
    /** References received and not yet made into contigs, by name. */
    private final Map<String, SequenceDocument> pending = new LinkedHashMap<String, SequenceDocument>();

    SequenceSink(File documentFile, DocumentFileImporter.ImportCallback callback, ImportProgress progress,
                 FileImport parser, ReadProcessorFactory readProcessorFactory) {
        this.documentFile = documentFile;
        this.callback = callback;
        this.progress = progress;
        this.parser = parser;
        this.readProcessorFactory = readProcessorFactory;
    }

    public void accept(ReferencedSequenceList sequences, boolean reverse) throws DocumentImportException, IOException {
        Map<String, SectionInfo> sections = parser.getSectionInfos();
        for (int i = 0; i < sequences.size(); i++) {
            SequenceDocument reference = sequences.getSequence2(i);
            // References whose name is not a section of the scanned header are dropped and never
            // reach a contig.
            if (!sections.containsKey(reference.getName())) {
                continue;
            }
            // Only the name and the reverse-complemented residues are carried over into the new
            // sequence.
            if (reverse) {
                reference = new DefaultNucleotideSequence(reference.getName(),
                        SequenceUtilities.reverseComplement(reference.getCharSequence()).toString());
            }
            // Because pending keeps insertion order, contigs come out in the order the references
            // arrived; a repeated name replaces the earlier sequence but keeps its slot.
            pending.put(reference.getName(), reference);
        }
        if (parser.hasSeparateReferences()) {
            makeContigs();
        }
    }

    /** Makes the contigs of all references received so far. */
    void finish() throws DocumentImportException, IOException {
        makeContigs();
    }

    private void makeContigs() throws DocumentImportException, IOException {
        if (pending.isEmpty()) {
            return;
        }
        // The batch is copied and pending is cleared before reading, so a later finish or accept
        // does not build these contigs again.
        Map<String, SequenceDocument> references = new LinkedHashMap<String, SequenceDocument>(pending);
        pending.clear();
        progress.setMessage("Reading " + documentFile.getName());
        Map<String, List<ReadProcessorFactory.PlacedRead>> reads = readProcessorFactory
                .createProcessor(new ReadSource(references.keySet()), false, references, progress.sectionProgress)
                .readFile(documentFile);
        for (Map.Entry<String, SequenceDocument> entry : references.entrySet()) {
            List<ReadProcessorFactory.PlacedRead> referenceReads = reads.get(entry.getKey());
            if (referenceReads == null) {
                continue; // no reads map to this reference
            }
            progress.referenceProgress.beginSubtask(entry.getKey());
            callback.addDocument(makeContig(entry.getValue(), referenceReads));
        }
    }

    /**
     * For reference ACGT, read one inserting TT and read two inserting G before position 2, the
     * width at 2 is 2. The reference row becomes AC--GT, read one writes TT and no gap there, and
     * read two writes G plus one gap, so every row has the same length.
     */
    private DefaultAlignmentDocument makeContig(SequenceDocument reference, List<ReadProcessorFactory.PlacedRead> reads) {
        String residues = reference.getSequenceString();
        int length = residues.length();
        // the widest insertion before each reference position (position length = after the end)
        int[] insertionWidths = new int[length + 1];
        for (ReadProcessorFactory.PlacedRead read : reads) {
            for (Map.Entry<Integer, String> insertion : read.insertions.entrySet()) {
                // The key is clamped into 0..length for the width table only, so a key of -1
                // counts at 0 and a key past the end counts at length.
                int position = Math.min(Math.max(insertion.getKey(), 0), length);
                insertionWidths[position] = Math.max(insertionWidths[position], insertion.getValue().length());
            }
        }
        List<SequenceDocument> rows = new ArrayList<SequenceDocument>();
        StringBuilder gappedReference = new StringBuilder();
        // The loop runs to length inclusive so that insertions after the last residue still get
        // gap columns.
        for (int position = 0; position <= length; position++) {
            appendGaps(gappedReference, insertionWidths[position]);
            if (position < length) {
                gappedReference.append(residues.charAt(position));
            }
        }
        rows.add(new DefaultNucleotideSequence(reference.getName(), gappedReference.toString()));
        for (ReadProcessorFactory.PlacedRead read : reads) {
            StringBuilder row = new StringBuilder();
            for (int position = 0; position <= length; position++) {
                String inserted = read.insertions.get(position);
                int width = insertionWidths[position];
                if (inserted != null) {
                    row.append(inserted);
                    // This never goes below zero, since each width is the maximum insertion length
                    // over all reads at that column.
                    width -= inserted.length();
                }
                appendGaps(row, width);
                if (position < length) {
                    // Columns outside start up to end() are gaps; inside that span, the residue
                    // comes from aligned at the offset from start.
                    row.append(position >= read.start && position < read.end() ? read.aligned.charAt(position - read.start) : '-');
                }
            }
            rows.add(readProcessorFactory.createSequence(read.name, row));
        }
        DefaultAlignmentDocument contig = new DefaultAlignmentDocument(reference.getName(), rows.toArray(new SequenceDocument[0]));
        contig.setContig(true);
        // Row 0 is always the gapped reference built above.
        contig.setContigReferenceSequenceIndex(0);
        return contig;
    }

    private static void appendGaps(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++) {
            builder.append('-');
        }
    }
}
