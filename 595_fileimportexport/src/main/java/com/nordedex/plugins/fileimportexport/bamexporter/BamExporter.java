/*
 * Writes the selected nucleotide documents into a SAM-family file through an htsjdk SAMFileWriter
 * that a subclass supplies via createWriter, optionally adding a BAM index. export first checks
 * that converted document names are distinct. It then uses the options' ConsensusSelection to
 * write reference contigs, builds read groups for each document with PairGroupTracker into a
 * shared SAMFileHeader, and only after that opens the writer and streams each document through
 * DocumentExporter. The header must be complete before createWriter is called. The per-document
 * read-group maps are matched to sources by list position, so both lists must keep the same order.
 */
package com.nordedex.plugins.fileimportexport.bamexporter;

import com.nordedex.geneious.plugins.CancellationChecker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileExporter;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.RuntimeIOException;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public abstract class BamExporter extends DocumentFileExporter {

    private final String formatName;
    private final String fileExtension;
    /**
     * Whether the options offer writing a BAM index; passed into every options object built here.
     */
    private final boolean offerBai;

    public BamExporter(String formatName, String fileExtension, boolean offerBai) {
        this.formatName = formatName;
        this.fileExtension = fileExtension;
        this.offerBai = offerBai;
    }

    @Override
    public String getFileTypeDescription() {
        return formatName + " sequences/alignments";
    }

    @Override
    public String getDefaultExtension() {
        return fileExtension;
    }

    /**
     * Accepts one or more nucleotide sequences, bounded only by Integer.MAX_VALUE.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
                DocumentSelectionSignature.forNucleotideSequences(1, Integer.MAX_VALUE, true)
        };
    }

    /**
     * Without documents, the panel is built from ConsensusReference.defaultSelection() and always
     * includes the alignment options.
     */
    public Options getOptions() {
        return new BamExportOptions.WithAlignments(formatName, ConsensusReference.defaultSelection(), offerBai);
    }

    /**
     * Batch export and the document-specific getOptions both go through create, so the options fit
     * the documents and may be WithoutAlignments or ExceptionOptions.
     */
    public Options getOptionsForBatchExport(AnnotatedPluginDocument[] documentsToExport) {
        return BamExportOptions.create(formatName, documentsToExport, offerBai);
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument[] documentsToExport) {
        return BamExportOptions.create(formatName, documentsToExport, offerBai);
    }

    /**
     * Throws IOException on the first repeated getSafeName value, so two documents whose converted
     * names coincide fail even if their original names differ. An empty list passes.
     */
    private void checkUniqueNames(List<DocumentExportItem> exportItems) throws IOException {
        Set<String> safeNames = new HashSet<>();
        for (SafeNameProvider exportItem : exportItems) {
            String safeName = exportItem.getSafeName();
            if(!safeNames.add(safeName)) {
                throw new IOException("Cannot export this set of documents. Each document in the result set must have a unique name, but more than one document has the name: \""+safeName+"\" after conversion to BAM suitable names.");
            }
        }
    }

    public void export(File file, AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws IOException {

        List<DocumentExportItem> sources = Arrays.stream(annotatedDocuments).map(document -> new DocumentExportItem(document)).collect(Collectors.toList());

        checkUniqueNames(sources);

        // The three weights split progress between exporting references (0.1), compiling read
        // groups (0.1) and writing the file (0.9), in the order the subtasks begin below.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, 0.1, 0.1, 0.9);
        // A failure deferred while building the options is rethrown here before any output is
        // written. It is thrown as is when it is already an IOException, and wrapped otherwise.
        if(options instanceof BamExportOptions.ExceptionOptions) {
            Exception exception = ((BamExportOptions.ExceptionOptions) options).exception;
            if(exception instanceof IOException) throw (IOException) exception;
            throw new IOException(exception.getMessage(), exception);
        }
        BamExportOptions bamExportOptions = (BamExportOptions) options;

        SAMFileHeader header = new SAMFileHeader();
        // A BAM index needs coordinate-sorted output, so alignments are moved ahead of other
        // documents. The sources are rebuilt from the new order, keeping the sources, the
        // read-group maps and the write order consistent.
        if(bamExportOptions.isExportBai()) {
            annotatedDocuments = sortAlignmentsFirst(annotatedDocuments);
            sources = Arrays.stream(annotatedDocuments).map(exportItem -> new DocumentExportItem(exportItem)).collect(Collectors.toList());
            header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        }

        compositeProgress.beginSubtask("Exporting reference sequences");

        // Builds a new selection only if the cached one does not match these sources, which can
        // happen after the reordering above.
        ConsensusReference.ConsensusSelection consensusSelection = bamExportOptions.prepareDocuments(sources);
        int sequenceCount = consensusSelection.getAlignmentCount();

        // With zero alignments, no reference contigs are written. Otherwise progress advances by
        // written over alignment count; for example, the third of four contigs reaches 0.75 of
        // this subtask.
        if(sequenceCount != 0) {
            ContigWriter contigWriter = new ContigWriter(bamExportOptions, consensusSelection, header, file);

            int sequencesWritten = 0;
            for (DocumentNameProvider contigId : consensusSelection.getContigs()) {
                contigWriter.addContig(contigId);
                ++sequencesWritten;
                compositeProgress.setProgress(((double)sequencesWritten)/sequenceCount);
            }
        }

        compositeProgress.beginSubtask("Compiling read groups");
        List<Map> alignmentGroups = new ArrayList<>();
        // Creates one progress subtask per source, so each document gets an equal share of the
        // read-group stage.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(compositeProgress, sources.size());
        for (DocumentExportItem source : sources) {
            compositeProgressListener.beginSubtask();
            try {
                // The read groups go into the header before the writer is created below. The map
                // is kept so the writing pass uses the same grouping for the source at the same
                // index.
                final Map<?, PairGroupTracker> readGroups = PairGroupTracker.groupByInsertSize(source, compositeProgressListener);
                for (PairGroupTracker tracker : readGroups.values()) {
                    header.addReadGroup(tracker.getReadGroup());
                }
                alignmentGroups.add(readGroups);
            } catch (DocumentOperationException e) {
                // The original DocumentOperationException is kept as the cause through initCause.
                IOException ioException = new IOException(e.getMessage());
                ioException.initCause(e);
                throw ioException;
            }
        }

        compositeProgress.beginSubtask("Exporting "+formatName+" file");

        SAMFileWriter writer = null;
        try {
            // createWriter may throw RuntimeIOException. rethrowAsIOException always throws, so
            // writer is non-null after this block.
            writer = createWriter(bamExportOptions, header, file);
        } catch (RuntimeIOException e) {
            rethrowAsIOException(e);
        }
        
        int sequences = consensusSelection.getContigCount();

        try {
            DocumentExporter documentExporter = new DocumentExporter(bamExportOptions, consensusSelection, writer, header);
            // The work total is the contig count, tripled when an index is written; for example, 5
            // contigs with an index gives 15.
            CancellationChecker checker = new CancellationChecker(compositeProgress, (long)sequences*(bamExportOptions.isExportBai() ? 3 : 1));
            for(int i=0; i<sources.size(); ++i) {
                documentExporter.writeDocument(sources.get(i), alignmentGroups.get(i), checker);
            }
        } finally {
            // The writer is closed even when writeDocument throws for some source.
            writer.close();
        }

        // Example: exporting to "reads.BAM" with the ".bam.bai" choice finds "reads.bai" beside it
        // and renames it to "reads.BAM.bai". File names not ending in ".bam" in any case are left
        // alone.
        if (bamExportOptions.isExportBai() && bamExportOptions.isBamBaiExtension()) {
            if (file.getName().toLowerCase().endsWith(".bam")) {
                // htsjdk will create a .bai file from the .bam file's path by swapping .bam for .bai
                File htsjdkBaiFile = new File(file.getPath().substring(0, file.getPath().length() - 4) + ".bai");
                if (Files.exists(htsjdkBaiFile.toPath())) {
                    FileUtilities.renameToWithRetry(htsjdkBaiFile, new File(file.getPath() + ".bai"));
                }
            }
        }
    }

    /**
     * Stable sort that puts alignment documents before all others while keeping the relative order
     * within each group. For example, [seq1, aln1, seq2, aln2] becomes [aln1, aln2, seq1, seq2].
     */
    private AnnotatedPluginDocument[] sortAlignmentsFirst(AnnotatedPluginDocument[] documents) {
        List<AnnotatedPluginDocument> documentList = new ArrayList<>(Arrays.asList(documents));
        Collections.sort(documentList, new Comparator() {
            private int compareAlignmentsFirst(AnnotatedPluginDocument a, AnnotatedPluginDocument b) {
                // 0 for alignments and 1 otherwise, so the difference below is -1, 0 or 1.
                int aNonAlignment = SequenceAlignmentDocument.class.isAssignableFrom(a.getDocumentClass()) ? 0 : 1;
                int bNonAlignment = SequenceAlignmentDocument.class.isAssignableFrom(b.getDocumentClass()) ? 0 : 1;

                return aNonAlignment - bNonAlignment;
            }

            public int compare(Object o1, Object o2) {
                return compareAlignmentsFirst((AnnotatedPluginDocument)o1, (AnnotatedPluginDocument)o2);
            }
        });
        return documentList.toArray(new AnnotatedPluginDocument[documentList.size()]);
    }

    /**
     * Throws an IOException cause directly. Any other cause is wrapped in a new IOException whose
     * cause is the RuntimeIOException itself. This method never returns normally.
     */
    private void rethrowAsIOException(RuntimeIOException e) throws IOException {
        if(e.getCause() instanceof IOException) {
            throw (IOException) e.getCause();
        }
        IOException ioException = new IOException(e.getMessage());
        ioException.initCause(e);
        throw ioException;
    }

    /**
     * Subclasses build the concrete writer from the prepared header and the target file.
     */
    public abstract SAMFileWriter createWriter(BamExportOptions bamExportOptions, SAMFileHeader header, File file);
}
