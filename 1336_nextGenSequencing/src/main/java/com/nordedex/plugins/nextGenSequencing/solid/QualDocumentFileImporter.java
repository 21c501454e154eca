/*
 * Imports quality-score files by pairing them with a file of bases and producing nucleotide
 * sequences that carry per-base quality graphs. Files are recognised from a 10000-character header
 * sample. A strategy chosen for the bases file then parses it and hands each sequence to an
 * intermediate callback. That callback reads the next quality record, checks that the lengths
 * match and forwards the combined sequence to the caller. Errors raised inside the callback are
 * stored and a shared stop flag is set; a wrapped progress listener reports that flag as
 * cancellation so parsing halts, and the stored error is rethrown afterwards.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.fileimportexport.fasta.FastaImportTask;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FileUtils;
import com.nordedex.utilities.FileChooserUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import jebl.util.ProgressListener;

public class QualDocumentFileImporter extends DocumentFileImporter {
    /**
     * These two importers serve three purposes: detecting the bases file's format, building the
     * file-chooser filters and supplying the extensions tried when looking for a sibling file.
     */
    private DocumentFileImporter csFastaImporter = new CsFastaDocumentFileImporter();
    private FastaImporter fastaImporter = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE);
    private static final String QUAL_FASTA_EXTENSION = ".qual.fasta";

    /**
     * Builds a nucleotide fasta parsing task bound to the given file; the override wraps any
     * alignment it produces directly into an annotated document.
     */
    private FastaImportTask createImporter(File file, Boolean asAlignment) {
        return new FastaImportTask(asAlignment, SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences, file) {
            @Override
            protected AnnotatedPluginDocument createAlignmentDocument(DefaultAlignmentDocument alignment) {
                return DocumentUtilities.createAnnotatedPluginDocument(alignment);
            }
        };
    }

    @Override
    public String[] getPermissibleExtensions() {
        return new String[]{".qual", ".qual.fasta"};
    }

    public String getFileTypeDescription() {
        return "QUAL quality/Phred scores";
    }

    /**
     * Accepts text whose first line starts with '>' and whose second line starts with a digit. For
     * example, ">r1\n12 30" is accepted and ">r1\nACGT" is rejected. Only ">r1", or ">r1\n" with
     * nothing after it, gives MAYBE, because the second line cannot be seen.
     */
    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
        if(contents == null) {
            return AutoDetectStatus.REJECT_FILE;
        }
        if(!contents.startsWith(">")) {
            return AutoDetectStatus.REJECT_FILE;
        }
        int firstLineEnd = contents.indexOf('\n');
        if(firstLineEnd < 0 || firstLineEnd == contents.length() - 1) {
            return AutoDetectStatus.MAYBE;
        }
        if(Character.isDigit(contents.charAt(firstLineEnd + 1))) {
            return AutoDetectStatus.ACCEPT_FILE;
        }else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Works only on exactly two files and returns the one holding bases, meaning the one
     * chooseStrategy recognises while the other is accepted as quality values. If both pairings
     * fit, the second file wins because it is checked first. An unreadable header yields null,
     * which both checks treat as unrecognised.
     */
    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> selectedFiles) {
        if(selectedFiles.size() != 2) {
            return null;
        }
        File file1 = selectedFiles.get(0);
        File file2 = selectedFiles.get(1);

        String file1Header = readHeader(file1);
        String file2Header = readHeader(file2);

        boolean file1Accepted = tentativeAutoDetect(file1, file1Header) == AutoDetectStatus.ACCEPT_FILE;
        boolean file2Accepted = tentativeAutoDetect(file2, file2Header) == AutoDetectStatus.ACCEPT_FILE;

        boolean file1Recognized = chooseStrategy(file1) != null;
        boolean file2Recognized = chooseStrategy(file2) != null;
        if(file1Accepted && file2Recognized) {
            return file2;
        }
        if(file2Accepted && file1Recognized) {
            return file1;
        }
        return null;
    }

    @Override
    public void importDocumentsFromMultipleFiles(List<File> files, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        // The primary file is recomputed here, so any list that does not form a valid pair is
        // refused.
        File underlyingMainFile = getPrimaryFileForMultipleFileImporter(files);
        if(underlyingMainFile == null) {
            throw new DocumentImportException("Unsupported files. These must be accepted by getPrimaryFileForMultipleFileImporter first");   
        }
        // Reference comparison is enough because underlyingMainFile is one of the objects taken
        // from this same list.
        File secondary = files.get(0) == underlyingMainFile ? files.get(1) : files.get(0);
        importPair(secondary, underlyingMainFile, callback, progressListener);
    }

    /**
     * Starts from a single quality file and first looks for a sibling file of bases beside it.
     * Only if none is found does it ask the user to pick one, with the chooser opening in the
     * quality file's directory.
     */
    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        String message = "Select the associated file containing the sequence bases for " + file.getName();
        List<FileChooserUtilities.FileTypeFilter> boxes;
        if (SystemUtilities.isMac()) {
            //no file type filters are offered on Mac
            boxes = Collections.emptyList();
        }
        else {
            FileChooserUtilities.FileTypeFilter csFastaItem = FileChooserUtilities.createFilter(csFastaImporter);
            FileChooserUtilities.FileTypeFilter fastaItem = FileChooserUtilities.createFilter(fastaImporter);
            boxes = Arrays.asList(csFastaItem, fastaItem);
        }

        // The full path string is used, so the candidates built below resolve in the same
        // directory as the quality file.
        String name = file.toString();
        int index = name.lastIndexOf('.');

        //deal with the case where extension is two parts eg.  qual.fasta
        if (name.toLowerCase().endsWith(QUAL_FASTA_EXTENSION)) {
            // For example, "reads.qual.fasta" is cut before ".qual.fasta" to give "reads" rather
            // than "reads.qual".
            index = name.length() - QUAL_FASTA_EXTENSION.length();
        }

        File sequenceFile = null;

        if(index >= 0) {
            name = name.substring(0, index);
            List<String> extensions = new ArrayList<String>();
            if(name.contains(".")) {
                //assume that if the file name contains foo.bar.qual and there's a foo.bar.fasta then its the obvious one
                extensions.add("");
            }
            // Candidates are tried in this order: the bare stem, then the csfasta extensions, then
            // the fasta extensions. Each is tried as given, lowercased and uppercased, and the
            // first file that exists is used.
            extensions.addAll(Arrays.asList(csFastaImporter.getPermissibleExtensions()));
            extensions.addAll(Arrays.asList(fastaImporter.getPermissibleExtensions()));
            List<String> possibleCasings = new ArrayList<String>();
            for (String extension : extensions) {
                possibleCasings.add(extension);
                possibleCasings.add(extension.toLowerCase());
                possibleCasings.add(extension.toUpperCase());
            }
            for (String possibleCasing : possibleCasings) {
                File possibleSequenceFile = new File(name + possibleCasing);
                if(possibleSequenceFile.exists()) {
                    sequenceFile = possibleSequenceFile;
                    break;
                }
            }
        }

        if(sequenceFile == null) {
            FileChooserUtilities.Selection selection = FileChooserUtilities.selectFiles(boxes, -1, false, true, FileUtils.FileSelectionType.FILES_ONLY, message, "Import", file.getParent());

            // Dismissing the chooser aborts the import as a cancellation, and only the first
            // selected file is used.
            if(selection == null) {
                throw new DocumentImportException.Canceled();
            }
            sequenceFile = selection.getSelectedFiles()[0];
        }

        importPair(file, sequenceFile, callback, progressListener);
    }

    /**
     * Picks how to parse a file of bases. A definite csfasta match comes first; otherwise any
     * result the fasta detector does not reject selects fasta parsing; failing that, a csfasta
     * MAYBE is accepted. An unreadable file, or one both detectors reject, gives null.
     */
    private ImportStrategy chooseStrategy(File qualFile) {
        String contents;
        contents = readHeader(qualFile);
        if(contents == null) {
            return null;
        }
        AutoDetectStatus fastaRestult = fastaImporter.autoDetect(contents);
        AutoDetectStatus csfastaResult = csFastaImporter.tentativeAutoDetect(qualFile, contents);
        if(csfastaResult == AutoDetectStatus.ACCEPT_FILE) {
            return new DirectCsFastaImport();
        }
        if(fastaRestult != AutoDetectStatus.REJECT_FILE) {
            return new QualityFastaImport(qualFile, getAlignmentOverride());
        }
        if(csfastaResult != AutoDetectStatus.REJECT_FILE) {
            return new DirectCsFastaImport();
        }
        return null;
    }

    /**
     * This method will only be called if we are pretty certain it is a QualityFasta file, if you want to force it either way, override.
     */
    protected Boolean getAlignmentOverride() {
        return null;
    }

    /**
     * importFile parses a bases file and pushes each sequence to the callback. getAssociatedName
     * supplies the name used to fetch the matching quality record, and null means the document's
     * own name is used.
     */
    private interface ImportStrategy {
        void importFile(File file, ProgressListener progressListener, ImportCallback callback) throws DocumentImportException, IOException;
        String getAssociatedName();
    }

    /**
     * Hands the whole parse to the csfasta importer, which has no separate record name to report.
     */
    private class DirectCsFastaImport implements ImportStrategy {
        @Override
        public void importFile(File file, ProgressListener progressListener, ImportCallback callback) throws DocumentImportException, IOException {
            csFastaImporter.importDocuments(file, callback, progressListener);
        }

        @Override
        public String getAssociatedName() {
            return null;
        }
    }

    /**
     * The parsing task is bound to the file at construction, so importFile ignores its file
     * argument. The name of the record currently being parsed serves as the lookup key for quality
     * records.
     */
    private class QualityFastaImport implements ImportStrategy {
        private final FastaImportTask importer;

        QualityFastaImport(File qualFile, Boolean asAlignment) {
            importer = createImporter(qualFile, asAlignment);
        }

        @Override
        public void importFile(File file, ProgressListener progressListener, ImportCallback callback) throws DocumentImportException, IOException {
            importer.importDocuments(progressListener, callback);
        }

        @Override
        public String getAssociatedName() {
            return importer.getCurrentSequenceName();
        }
    }

    /**
     * Loops because a single read may return fewer characters than requested, and stops at end of
     * stream. A short file gives a shorter string, and an empty file gives an empty one.
     */
    private static String readChars(File file, int chars) throws IOException {
        FileReader stream = new FileReader(file);
        try {
            char[] buffer = new char[chars];
            int totalRead = 0;
            int amountRead;
            while(totalRead < buffer.length && (amountRead = stream.read(buffer, totalRead, buffer.length - totalRead)) >= 0) {
                totalRead += amountRead;
            }
            return new String(buffer, 0, totalRead);
        }
        finally {
            GeneralUtilities.attemptClose(stream);
        }
    }

    /**
     * Turns an IOException into null, which every caller treats as an unrecognised file.
     */
    private String readHeader(File file1) {
        try {
            return readChars(file1, 10000);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * The first argument is read as quality values and the second is parsed as bases, as the calls
     * in importDocuments and importDocumentsFromMultipleFiles show.
     */
    public void importPair(File sequenceFile, File qualFile, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
        ProgressInputStream sequenceFileStream = null;
        // The strategy is chosen before any stream is opened, so an unrecognised bases file fails
        // without reading the quality file.
        ImportStrategy qualFileImporter = chooseStrategy(qualFile);
        if(qualFileImporter == null) {
            throw new DocumentImportException("File " + qualFile.getName() +
                    " must be either a fasta or csfasta format file");
        }
        try {
            // ImportCallback.addDocument cannot throw these checked exceptions, so the callback
            // stores them here and raises the stop flag instead.
            final AtomicReference<DocumentImportException> documentImportException = new AtomicReference<DocumentImportException>();
            final AtomicReference<IOException> ioException = new AtomicReference<IOException>();
            final AtomicBoolean stop = new AtomicBoolean(false);
            final ImportStrategy finalQualityFastaImporter = qualFileImporter;
            // Progress is measured by how far the quality stream has been read, because the
            // listener given to the parser discards its own progress.
            sequenceFileStream = new ProgressInputStream(progressListener, sequenceFile);
            final QualityValuesReader importer = new QualityValuesReader(new com.nordedex.fileimportexport.LineReader(new InputStreamReader(sequenceFileStream)));

            ImportCallback intermediateCallback = new ImportCallback() {
                int count = 0;

                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    SequenceDocument sequenceDocument = (SequenceDocument) document;
                    try {
                        String name = sequenceDocument.getName();
                        String associatedName = finalQualityFastaImporter.getAssociatedName();
                        // Quality records are consumed strictly in step with parsed sequences, one
                        // per document; null means the quality file has run out.
                        NucleotideGraph graph = importer.nextGraph(associatedName == null ? name : associatedName);
                        if(graph == null) {
                            documentImportException.set(new DocumentImportException("There are fewer sequences defined in the .qual file than the associated fasta file"));
                            stop.set(true);
                            return null;
                        }

                        String description = sequenceDocument.getDescription();
                        CharSequence sequence = sequenceDocument.getCharSequence();
                        // For example, a 50-base read paired with 48 scores throws here; the
                        // handler below stores the error and stops the parse.
                        if(graph.getSequenceLength() != sequence.length()) {
                            throw new DocumentImportException("Sequence "+name+" has sequence length "+sequence.length()+
                                    " but the length of the quality values is "+graph.getSequenceLength());
                        }
                        DefaultNucleotideGraphSequence qualSequence = new DefaultNucleotideGraphSequence(name, description, sequence, null, graph);
                        count++;
                        // Messages are shown for each of documents 1 to 99 and then only for every
                        // 1000th, which keeps updates rare on large files.
                        if(count < 100 || count % 1000 == 0){
                            progressListener.setMessage(String.format("Importing sequence %,d", count));
                        }
                        callback.addDocument(qualSequence);
                    }
                    catch (IOException e) {
                        ioException.set(e);
                        stop.set(true);
                    } catch (DocumentImportException e) {
                        documentImportException.set(e);
                        stop.set(true);
                    }
                    return null;
                }

                // Only plain documents are expected from the strategies, so an annotated document
                // here is unsupported.
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    throw new UnsupportedOperationException();
                }
            };
            try {
                qualFileImporter.importFile(qualFile, cancelOnFlag(progressListener, stop), intermediateCallback);
            } catch (IOException e) {
                // compareAndSet keeps the error that the callback recorded first, even when the
                // parser throws later because of the stop.
                ioException.compareAndSet(null, e);
            } catch (DocumentImportException e) {
                documentImportException.compareAndSet(null, e);
            }

            // A document error takes precedence over an I/O error when both were recorded.
            if(documentImportException.get() != null) {
                throw documentImportException.get();
            }
            if(ioException.get() != null) {
                throw ioException.get();
            }
            // Once parsing finishes, any quality record still left means the quality file holds
            // more entries than the bases file.
            if(importer.nextGraph(null) != null) {
                throw new DocumentImportException("There are more sequences defined in the .qual file than the associated fasta file");
            }
        }
        finally {
            GeneralUtilities.attemptClose(sequenceFileStream);
        }
    }

    /**
     * The returned listener drops all progress and messages from the parser. It reports
     * cancellation when either the user cancels or the stop flag is set, which is how a failure
     * inside the callback ends the parse.
     */
    private ProgressListener cancelOnFlag(final ProgressListener progressListener, final AtomicBoolean stop) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
                //do nothing
            }

            @Override
            protected void _setIndeterminateProgress() {
                //do nothing
            }

            @Override
            protected void _setMessage(String message) {
                //do nothing
            }

            public boolean isCanceled() {
                return progressListener.isCanceled() || stop.get();
            }
        };
    }
}
