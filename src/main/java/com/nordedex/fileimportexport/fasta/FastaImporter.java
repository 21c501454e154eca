package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateTracker;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument.Alphabet;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities.ImportDocumentType;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.ImportSupport;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * A {@link com.nordedex.geneious.publicapi.plugin.DocumentFileImporter} for FASTA files.
 */
public class FastaImporter extends DocumentFileImporter {
    /**
     * When set, overrides the document type passed to every constructor and makes the duplicate
     * tracker always get an alignment hint of true.
     */
    public static ImportDocumentType forcedDocumentType;
    private Alphabet alphabet;
    private String fileTypeLabel;
    private String[] extensions;

    private final ImportDocumentType documentType;
    private final Boolean alignmentHint;

    /**
     * The alignment hint is true for Alignment or Sequences and null for AskUser; it follows the
     * passed type, not a forced override.
     */
    public FastaImporter(Alphabet alphabet, ImportDocumentType documentType) {
        this.alphabet = alphabet;
        this.documentType = forcedDocumentType != null ? forcedDocumentType : documentType;
        // A Boolean, so null can mean "no hint" and is not the same as false.
        this.alignmentHint = documentType != ImportDocumentType.AskUser ? true : null;
    }

    /**
     * Always uses AskUser, so the user is asked unless a forced document type is set.
     */
    public FastaImporter(Alphabet alphabet, String fileTypeLabel, String[] extensions) {
        this(alphabet, ImportDocumentType.AskUser);
        this.fileTypeLabel = fileTypeLabel;
        this.extensions = extensions;
    }

    /**
     * @return a copy of this importer (same alphabet, label and extensions) that imports as the given document type
     */
    public FastaImporter withImportDocumentType(ImportDocumentType documentType) {
        FastaImporter copy = new FastaImporter(alphabet, documentType);
        copy.fileTypeLabel = fileTypeLabel;
        copy.extensions = extensions;
        return copy;
    }

    @Override
    public String[] getPermissibleExtensions() {
        // Custom extensions, when given, replace the default list outright.
        if(extensions != null) {
            return extensions;
        }
        return new String[] {".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq"};
    }

    @Override
    public String getFileTypeDescription() {
        if(fileTypeLabel != null) {
            return fileTypeLabel;
        }
        return "FASTA " + describeAlphabet();
    }

    private String describeAlphabet() {
        if(alphabet == null) {
            return "Autodetect";
        }
        return alphabet == Alphabet.NUCLEOTIDE ? "nucleotide" : "amino acid";
    }

    /**
     * The ID comes from the label or alphabet, so two importers with the same label share an ID.
     */
    public String getUniqueId() {
        if(fileTypeLabel != null) {
            return "fasta" + fileTypeLabel;
        }
        return "fasta" + describeAlphabet();
    }

    /**
     * An importer with a fixed alphabet never claims a file here; only the autodetecting one (null
     * alphabet) goes on to a content check.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String documentData) {
        if (alphabet != null) {
            return AutoDetectStatus.REJECT_FILE;
        }
        return autoDetect(file, documentData);
    }

    /**
     * Accepts only when the first non-";" line starts with ">" and the next non-";" line reads as
     * nucleotide or protein. Empty data, a header with no sequence line, or any other first line
     * is rejected.
     */
    public AutoDetectStatus autoDetect(File file, String documentData) {
        AutoDetectStatus status;
        try {
            BufferedReader reader = new BufferedReader(new StringReader(documentData));
            String l = reader.readLine();
            // Lines starting with ";" are skipped as comments, before the header and again before
            // the first sequence line.
            while(l != null && l.startsWith(";")) {
                l = reader.readLine();
            }
            if(l == null) {
                status = AutoDetectStatus.REJECT_FILE;
            }
            else if(!l.startsWith(">")) {
                status = AutoDetectStatus.REJECT_FILE;
            }
            else {
                l = reader.readLine();
                while(l != null && l.startsWith(";")) {
                    l = reader.readLine();
                }
                // Only the first sequence line is checked, so later lines can still fail during
                // the real import.
                if(l == null || (!isValidSequence(l, Alphabet.NUCLEOTIDE) && !isValidSequence(l, Alphabet.PROTEIN))) {
                    status = AutoDetectStatus.REJECT_FILE;
                }
                else {
                    status = AutoDetectStatus.ACCEPT_FILE;                    
                }
            }
        } catch (IOException e) {
            // StringReader input should not fail, but any IOException counts as a rejection, not
            // an error.
            status = AutoDetectStatus.REJECT_FILE;
        }
        return status;
    }

    /**
     * @return the sequence name from a header line without surrounding whitespace
     */
    public static String cleanSequenceName(String name) {
        return name.trim();
    }

    /**
     * The line is trimmed first so trailing whitespace or a carriage return does not count as an
     * invalid residue.
     */
    private static boolean isValidSequence(String sequence, Alphabet alphabetToTest) {
        return SequenceUtilities.containsInvalidResidues(sequence.trim(), alphabetToTest, true, false) == null;
    }

    @Override
    public void importDocuments(File file, ImportCallback importCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The first half of the progress bar covers the analysis pass, the second half the import
        // pass.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 0.5, 0.5);
        compositeProgressListener.beginSubtask("Analyzing file contents");
        ImportSupport.beforeImport();
        // For a directory, the first child ending in ".txt" is read. With no such child, the
        // directory itself goes on to the reader.
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                if (child.getName().endsWith(".txt")) {
                    file = child;
                    break;
                }
            }
        }
        FastaReader reader = new FastaReader();
        // A forced document type always gives a hint of true; otherwise the constructor's hint is
        // used, which may be null.
        Boolean forceHint = forcedDocumentType == null ? alignmentHint : Boolean.TRUE;
        ImportState importState = createImportState(importCallback,
                compositeProgressListener, new DuplicateTracker(alphabet, file.getName(), forceHint, new Date(file.lastModified())));
        // First full pass: this only fills importState (counts, maximum length, duplicate names),
        // and the file is read again for the real import.
        reader.read(file, importState, compositeProgressListener);
        if(compositeProgressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }


        // Checked before asking the user, so an empty file fails without a dialog.
        if(importState.getSequenceCount() == 0) {
            throw new DocumentImportException("The file doesn't contain any sequences or all sequences have 0 length");
        }

        if(isAlignmentImport(importState)) {
            compositeProgressListener.beginSubtask("Importing alignment");
            importAsAlignment(file, importCallback, compositeProgressListener, importState);
        }
        else {
            compositeProgressListener.beginSubtask("Importing sequences");
            importAsSequences(file, importCallback, compositeProgressListener, importState);
        }
    }

    /**
     * Subclass for importing with extra metadata.
     *
     * @return A subclass of ImportState that can be used to capture additional metadata and use it when creating the ImportDocuments.
     */
    protected ImportState createImportState(ImportCallback importCallback, ProgressListener progressListener,
                                            DuplicateTracker duplicateTracker) {
        return new ImportState(alphabet, importCallback, progressListener, duplicateTracker);
    }

    /**
     * Allows user to specify if this is to be imported as an alignment or as sequences
     *
     * @param importState Our state for this import
     * @return true if we are to import as an alignment, otherwise we'll import as sequences
     */
    private boolean isAlignmentImport(final ImportState importState) {
        // A fixed type skips the question; only AskUser defers to the import state.
        if (documentType != ImportDocumentType.AskUser) {
            return documentType == ImportDocumentType.Alignment;
        }

        return importState.askImportAsAlignment();
    }

    /**
     * Import the FASTA file as sequences.
     * @param file
     *            The file to import as sequences
     * @param importCallback
     *            The ImportCallback to add sequences to
     * @param progressListener
     *            A ProgressListener for reporting status and allowing for cancelation
     * @param importState
     *            The importState we are using
     * @throws IOException
     *             If there is a problem reading the file.
     * @throws DocumentImportException
     *             If there is a problem creating the document.
     */
    private void importAsSequences(File file, final ImportCallback importCallback, ProgressListener progressListener, final ImportState importState) throws IOException, DocumentImportException {
        final DuplicateTracker duplicateTracker = importState.getDuplicateTracker();
        // Must run before the second pass so the tracker knows whether to rename duplicates.
        duplicateTracker.prepare(false, importState.hasDuplicateNames());

        final AtomicInteger counter = new AtomicInteger(0);
        final int totalCount = importState.getSequenceCount();
        SequenceHandler handler = new SequenceHandler(duplicateTracker) {
            @Override
            protected void processDocument(SequenceDocument document) throws DocumentImportException {
                int count = counter.incrementAndGet();
                // Throttles progress messages: each of the first 999, then every 100th up to
                // 10,000, then every 1,000th. For example, 1,500 is shown but 1,550 is not.
                if(count < 1000 || (count < 10000 && count % 100 == 0) || (count % 1000) == 0) {
                    progressListener.setMessage(String.format("Importing sequence %,d of %,d", count, totalCount));
                }
                importCallback.addDocument(document);
                // The memory check is skipped after the last record, so a tight-memory import that
                // got every sequence still succeeds.
                if(recordCount() < totalCount) {
                    // The check runs after the document is handed on, so documents already added
                    // stay when the import stops.
                    if(SystemUtilities.isAvailableMemoryLessThan(40)) {
                        throw new DocumentImportException("Not enough memory to import all sequences");
                    }
                }

            }
        };
        FastaReader reader = new FastaReader();
        // Second pass, reading the file again and building documents one by one.
        reader.read(file, handler, progressListener);
    }

    /**
     * Imports the fasta file as an alignment
     * @param file
     *            The file to import as an alignment
     * @param importCallback
     *            The ImportCallback to add the alignment to
     * @param progressListener
     *            A ProgressListener for reporting status and allowing for cancelation
     * @param importState
     *            The importState we are using
     * @throws IOException
     *             If there is a problem reading the file.
     * @throws DocumentImportException
     *             If there is a problem creating the document.
     */
    private void importAsAlignment(File file, final ImportCallback importCallback, ProgressListener progressListener, final ImportState importState) throws IOException, DocumentImportException {
        Date lastModifiedDate = new Date(file.lastModified());
        final List<CharSequence> sequenceStrings = new ArrayList<CharSequence>();
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();

        final DuplicateTracker duplicateTracker = importState.getDuplicateTracker();
        // True tells the tracker that this is an alignment import.
        duplicateTracker.prepare(true, importState.hasDuplicateNames());

        SequenceHandler handler = new SequenceHandler(duplicateTracker) {
            @Override
            protected void processDocument(SequenceDocument sequenceDocument) throws DocumentImportException {
                // Each row is padded with "-" up to the longest length from the first pass, so all
                // rows are equal. For example, with a maximum of 10, "ACGT" becomes "ACGT------".
                CharSequence padded = padSequence(sequenceDocument.getCharSequence(), importState.getMaxSequenceLength());
                sequenceStrings.add(padded);
                documents.add(sequenceDocument);
                // As in the sequence import, the memory check is skipped after the final record.
                if(recordCount() < importState.getSequenceCount()) {
                    if(SystemUtilities.isAvailableMemoryLessThan(40)) {
                        throw new DocumentImportException("Not enough memory to import all sequences in the alignment");
                    }
                }
            }
        };
        // Two equal subtasks: reading the rows, then building the alignment document.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, 2);
        new FastaReader().read(file, handler, compositeProgressListener);

        compositeProgressListener.beginNextSubtask();
        CharSequence[] alignedSequences = sequenceStrings.toArray(new CharSequence[sequenceStrings.size()]);
        String name = FileUtilities.getFileNameWithoutExtension(file);
        // Can happen even after the first pass counted sequences, if the tracker rejects every
        // record.
        if (alignedSequences.length == 0) {
            throw new DocumentImportException("The file has no sequences in it");
        }
        DefaultAlignmentDocument alignment = new DefaultAlignmentDocument(
                documents.toArray(new SequenceDocument[documents.size()]),
                alignedSequences, null, null, name, compositeProgressListener);
        // Checks the caller's listener after the possibly long alignment build, so a cancel during
        // it adds nothing.
        if(progressListener.isCanceled()) {
            throw new DocumentImportException.Canceled();
        }
        importCallback.addDocument(toAnnotatedDocument(alignment));
    }

    /**
     * An overridable point for subclasses to wrap the alignment differently.
     */
    protected AnnotatedPluginDocument toAnnotatedDocument(DefaultAlignmentDocument alignment) {
        return DocumentUtilities.createAnnotatedPluginDocument(alignment);
    }

    /**
     * Pads the end of the alignedSequence with gaps to match the size of the alignment_size
     *
     * @param alignedSequence The characters of the sequence to pad
     * @param alignment_size  The size for the padded sequence
     * @return The original sequence padded with gaps on the end to match the size of the alignment.
     */
    private static CharSequence padSequence(CharSequence alignedSequence, int alignment_size) {
        // Zero or negative means the sequence is already at least as long; it is returned as is,
        // not truncated.
        int padLength = alignment_size - alignedSequence.length();
        if (padLength > 0) {
            StringBuilder alignedSeq = new StringBuilder(alignedSequence);
            alignedSeq.append(CharSequenceUtilities.repeatedCharSequence("-", padLength));
            return alignedSeq;
        } else {
            return alignedSequence;
        }
    }

    /**
     * Turns each FASTA record into a sequence document via the duplicate tracker and passes it on
     * to {@link #processDocument(SequenceDocument)}; records the tracker rejects are skipped.
     */
    private static abstract class SequenceHandler implements FastaReader.RecordHandler {
        private final DuplicateTracker tracker;

        /**
         * The tracker both builds documents and counts processed records, so recordCount reflects
         * its view, not this handler's calls.
         */
        SequenceHandler(final DuplicateTracker tracker) {
            this.tracker = tracker;
        }

        protected abstract void processDocument(SequenceDocument document) throws DocumentImportException;

        public void onRecord(FastaReader.FastaRecord record) throws DocumentImportException {
            SequenceDocument document = tracker.createDocument(record);
            // A null from the tracker means the record is dropped and processDocument is not
            // called.
            if(document == null) {
                return;
            }
            processDocument(document);
        }

        int recordCount() {
            return tracker.getProcessedCount();
        }
    }


}
