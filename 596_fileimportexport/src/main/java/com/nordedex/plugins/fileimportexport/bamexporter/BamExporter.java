/*
 * Writes the selected nucleotide sequences and alignments into one SAM-family file through a
 * writer supplied by the subclass via createWriter. export works in a fixed order. It rejects
 * duplicate document names and surfaces any failure stored in ExceptionOptions. When an index is
 * requested, it sorts alignments first and marks the header coordinate-sorted. It then adds
 * reference sequences and per-document read groups to the header. Only after that does it create
 * the writer from the header and write each document with its read groups. Last, it may rename the
 * index file to the ".bam.bai" form.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.d;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import net.sf.samtools.SAMFileHeader;
import net.sf.samtools.SAMFileWriter;
import net.sf.samtools.util.RuntimeIOException;

public abstract class BamExporter extends DocumentFileExporter {
    private final String formatName;
    private final String defaultExtension;
    /**
     * Passed to every options instance so the BAI checkbox and extension combo appear only for
     * formats that offer an index.
     */
    private final boolean offerBai;

    public BamExporter(String formatName, String defaultExtension, boolean offerBai) {
        this.formatName = formatName;
        this.defaultExtension = defaultExtension;
        this.offerBai = offerBai;
    }

    @Override
    public String getFileTypeDescription() {
        return formatName + " sequences/alignments";
    }

    @Override
    public String getDefaultExtension() {
        return defaultExtension;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    @Override
    public Options getOptions() {
        // Built without documents, using a default reference; getDocumentData later swaps in a
        // selection for the exported documents.
        return new BamExportOptions.WithAlignments(formatName, ConsensusReference.createDefault(), offerBai);
    }

    @Override
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] docs) {
        return BamExportOptions.createOptions(formatName, docs, offerBai);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] docs) {
        return BamExportOptions.createOptions(formatName, docs, offerBai);
    }

    /**
     * Fails on the first repeat. For example, names "a", "b", "a" throw when the second "a" is
     * added to the set.
     */
    private void checkUniqueNames(AnnotatedPluginDocument[] documents) throws IOException {
        Set<String> names = new HashSet<String>();
        for(AnnotatedPluginDocument pluginDocument : documents) {
            String name = pluginDocument.getName();
            if(!names.add(name)) {
                throw new IOException("Cannot export this set of documents.  Names must be unique.  More than one document has the name \"" + name + "\"");
            }
        }
    }

    public void export(File fileToWriteTo, AnnotatedPluginDocument[] documents, ProgressListener _progress, Options _options) throws IOException {
        checkUniqueNames(documents);
        // The three weights give one share each to the subtasks begun below, in order: reference
        // export, read-group compilation, and file writing.
        CompositeProgressListener progress = new CompositeProgressListener(_progress, 0.1, 0.1, 0.9);
        // Checked before the BamExportOptions cast, since ExceptionOptions is not a subtype. An
        // IOException is rethrown unchanged, and anything else is wrapped with its message and
        // cause.
        if(_options instanceof BamExportOptions.ExceptionOptions) {
            BamExportOptions.ExceptionOptions options = (BamExportOptions.ExceptionOptions)_options;
            if(options.exception instanceof IOException) {
                throw (IOException)options.exception;
            }
            throw new IOException(options.exception.getMessage(), options.exception);
        }
        BamExportOptions options = (BamExportOptions)_options;
        SAMFileHeader header = new SAMFileHeader();
        // Indexing needs coordinate-sorted output, so alignments are moved ahead of plain
        // sequences before any per-document work. The later loops rely on this reordered array.
        if(options.isExportBai()) {
            documents = sortAlignmentsFirst(documents);
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        }
        //first add references to file
        progress.beginSubtask("Exporting reference sequences");
        // May replace the options' cached selection, so it must run after the reordering above.
        ConsensusReference.ReferenceSelection refSelection = options.getDocumentData(documents);
        int refDocsCount = refSelection.getAlignmentCount();
        // Skipped when the selection has no alignments, so no SequenceExporter is created for
        // plain sequences.
        if(refDocsCount != 0) {
            SequenceExporter sequenceExporter = new SequenceExporter(options, refSelection, header, fileToWriteTo);
            int i = 0;
            for(SequenceDocument sequenceDocument : refSelection.getSequences()) {
                sequenceExporter.addSequence(sequenceDocument);
                // Pre-increment reports progress after each sequence; for example, the second of 4
                // gives 0.5.
                progress.setProgress((double)++i / refDocsCount);
            }
        }
        progress.beginSubtask("Compiling read groups");
        List<Map<String, PairStats>> allReadGroups = new ArrayList<Map<String, PairStats>>();
        // One subtask per document, begun at the top of each iteration.
        CompositeProgressListener documentProgress = new CompositeProgressListener(progress, documents.length);
        for(AnnotatedPluginDocument apd : documents) {
            documentProgress.beginSubtask();
            try {
                Map<String,PairStats> readGroups = PairStats.buildReadGroups(apd, documentProgress);
                for(Map.Entry<String, PairStats> entry : readGroups.entrySet()) {
                    header.addReadGroup(entry.getValue().getReadGroup());
                }
                // allReadGroups stays index-aligned with documents, and the writing loop reads it
                // by the same index, so the two arrays must not be reordered between these loops.
                allReadGroups.add(readGroups);
            } catch (DocumentOperationException e) {
                IOException exception = new IOException(e.getMessage());
                exception.initCause(e);
                throw exception;
            }
        }
        progress.beginSubtask("Exporting " + formatName + " file");
        SAMFileWriter writer = null;
        try {
            // The writer reports failures as the unchecked RuntimeIOException; rethrowIOException
            // always throws, so writer is non-null past this block.
            writer = createWriter(options, header, fileToWriteTo);
        }
        catch (RuntimeIOException e) {
            rethrowIOException(e);
        }
        int totalRefCount = refSelection.getSequenceCount();
        try {
            DocumentSamWriter samWriter = new DocumentSamWriter(options, refSelection, writer, header);
            // The count is three times the reference count when an index is written, otherwise the
            // count itself; for example, 4 references give 12 or 4.
            d progressListener = new d(progress, (long)totalRefCount * (options.isExportBai() ? 3 : 1));
            for(int i = 0; i < documents.length; i++) {
                samWriter.writeDocument(documents[i], allReadGroups.get(i), progressListener);
            }
        }
        finally {
            // Closed in finally so the file is released even if writing a document throws.
            writer.close();
        }
        // For example, exporting "/x/out.bam" checks for "/x/out.bai" and renames it to
        // "/x/out.bam.bai". The ".bam" test ignores case, and the first four characters removed
        // from the path are that extension.
        if(options.isExportBai() && options.usesBaiExtension() && fileToWriteTo.getName().toLowerCase().endsWith(".bam")) {
            File oldBai = new File(fileToWriteTo.getPath().substring(0, fileToWriteTo.getPath().length() - 4) + ".bai");
            if(oldBai.exists()) {
                File newBai = new File(fileToWriteTo.getPath() + ".bai");
                FileUtilities.renameToWithRetry(oldBai, newBai);
            }
        }
    }

    /**
     * Key 0 for alignment documents and 1 for others. Collections.sort is stable, so each group
     * keeps its original relative order.
     */
    private AnnotatedPluginDocument[] sortAlignmentsFirst(AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> docList = new ArrayList<AnnotatedPluginDocument>(Arrays.asList(documents));
        Collections.sort(docList, new Comparator<AnnotatedPluginDocument>() {
            @Override
            public int compare(AnnotatedPluginDocument o1, AnnotatedPluginDocument o2) {
                return (SequenceAlignmentDocument.class.isAssignableFrom(o1.getDocumentClass()) ? 0 : 1) - (SequenceAlignmentDocument.class.isAssignableFrom(o2.getDocumentClass()) ? 0 : 1);
            }
        });
        return docList.toArray(new AnnotatedPluginDocument[docList.size()]);
    }

    /**
     * Always throws: it unwraps an IOException cause directly, otherwise it wraps the runtime
     * exception as the cause.
     */
    private void rethrowIOException(RuntimeIOException e) throws IOException {
        if(e.getCause() instanceof IOException) {
            throw (IOException)e.getCause();
        }
        IOException exception = new IOException(e.getMessage());
        exception.initCause(e);
        throw exception;
    }

    /**
     * The header is complete when this is called, with references and read groups already added.
     */
    public abstract SAMFileWriter createWriter(BamExportOptions options, SAMFileHeader samFileHeader, File toFile);
}
