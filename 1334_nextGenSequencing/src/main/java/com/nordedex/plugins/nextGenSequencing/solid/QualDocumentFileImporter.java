/*
 * Imports reads paired with Phred quality scores from two files: one holding the bases, as CSFASTA
 * or FASTA, and one holding whitespace-separated integer scores under '>' headers. The pair comes
 * either from a two-file selection, where header sniffing decides the roles, or from a single
 * scores file, whose bases file is looked for beside it and otherwise chosen by the user in a
 * dialog. importSequencesWithQuality then runs an ImportStrategy over the bases file. A wrapping
 * callback reads the next score record for each imported sequence, checks that the lengths match
 * and emits a DefaultNucleotideGraphSequence. Errors raised inside the callback are parked in
 * shared atomics and turned into cancellation, then rethrown once the strategy returns.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.fileimportexport.LineReader;
import com.nordedex.fileimportexport.fasta.FastaFileImport;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ImportUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FileUtils;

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
     * Shared detectors and importers: besides sniffing headers, they supply the file-dialog
     * filters and the sibling extensions to try, and csFastaImporter also performs the CSFASTA
     * import itself.
     */
    private DocumentFileImporter csFastaImporter = new CsFastaDocumentFileImporter();
    private FastaImporter fastaImporter = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE);

    /**
     * Builds a nucleotide FASTA import of the bases file whose alignment results are wrapped
     * directly as annotated documents; the flag comes from getDefaultSequenceFlag.
     */
    private FastaFileImport createFastaImporter(File file, Boolean defaultSequenceFlag) {
        return new FastaFileImport(defaultSequenceFlag, SequenceDocument.Alphabet.NUCLEOTIDE, ImportUtilities.ImportDocumentType.Sequences, file) {
            protected AnnotatedPluginDocument createAnnotatedDocument(DefaultAlignmentDocument alignmentDocument) {
                return DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
            }
        };
    }

    public String[] getPermissibleExtensions() {
        return new String[] {".qual", qualFastaExtension};
    }

    public String getFileTypeDescription() {
        return "QUAL quality/Phred scores";
    }

    /**
     * Accepts only text whose first line starts with '>' and whose second line starts with a
     * digit, as score records do. For example, '>r1', a newline, then '20 31 7' is accepted, while
     * '>r1', a newline, then 'T0123' is rejected. A head with no complete second line gives MAYBE,
     * and a null head, as from an unreadable file, is rejected.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String contentsBeginning) {
        if (contentsBeginning == null) {
            return AutoDetectStatus.REJECT_FILE;
        }
        if (!contentsBeginning.startsWith(">")) {
            return AutoDetectStatus.REJECT_FILE;
        }
        int firstLineEnding = contentsBeginning.indexOf('\n');
        if (firstLineEnding < 0 || firstLineEnding == contentsBeginning.length()-1) {
            // Not enough content to get a single line
            return AutoDetectStatus.MAYBE;
        }
        if (Character.isDigit(contentsBeginning.charAt(firstLineEnding+1))) {
            return AutoDetectStatus.ACCEPT_FILE;
        } else {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    /**
     * Needs exactly two files. Returns the partner of the file that looks like scores, provided
     * that partner yields an import strategy; the first file is tested as the scores file before
     * the second. Example: for reads.csfasta and reads.qual it returns reads.csfasta. Each call
     * reads the head of both files and builds strategies only to test them.
     */
    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> filesToImport) {
        if(filesToImport.size() != 2) {
            return null;
        }
        File one = filesToImport.get(0);
        File two = filesToImport.get(1);
        String oneContentsBeginning = readHeader(one);
        String twoContentsBeginning = readHeader(two);
        boolean oneLooksGood = tentativeAutoDetect(one, oneContentsBeginning) == AutoDetectStatus.ACCEPT_FILE;
        boolean twoLooksGood = tentativeAutoDetect(two, twoContentsBeginning) == AutoDetectStatus.ACCEPT_FILE;
        boolean hasStrategyOne = createImportStrategy(one) != null;
        boolean hasStrategyTwo = createImportStrategy(two) != null;
        if(oneLooksGood && hasStrategyTwo) {
            return two;
        } else if(twoLooksGood && hasStrategyOne) {
            return one;
        } else {
            return null;
        }
    }

    public void importDocumentsFromMultipleFiles(List<File> filesToImport, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // qual receives the partner file that has an import strategy, and it is passed as the
        // qualityFile argument, which importSequencesWithQuality imports as bases. The other,
        // score-looking file goes in as sequenceFile and is parsed for scores.
        File qual = getPrimaryFileForMultipleFileImporter(filesToImport);
        if(qual != null) {
            File reads = filesToImport.get(0) == qual ? filesToImport.get(1) : filesToImport.get(0);
            importSequencesWithQuality(reads, qual, callback, progress);
        } else {
            throw new DocumentImportException("Unsupported files. These must be accepted by getPrimaryFileForMultipleFileImporter first");
        }
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progress) throws IOException, DocumentImportException {
        // Treats the chosen file as the scores file and looks for its bases file beside it,
        // falling back to a file dialog.
        String promptForSelectingReadFile = "Select the associated file containing the sequence bases for " + file.getName();
        List<FileUtils.ImporterFilter> filters;
        // On Mac the dialog gets no filters; elsewhere it is limited to CSFASTA and FASTA files.
        if(SystemUtilities.isMac()) {
            filters = Collections.emptyList();
        } else {
            FileUtils.ImporterFilter csfasta = FileUtils.createFilter(csFastaImporter);
            FileUtils.ImporterFilter fasta = FileUtils.createFilter(fastaImporter);
            filters = Arrays.asList(csfasta, fasta);
        }
        String qualFilePath = file.toString();
        // Strips the extension to get the base name. A name ending in .qual.fasta, in any case,
        // loses both parts, so reads.qual.fasta gives reads, and reads.qual also gives reads. With
        // no dot at all lastDot is -1 and the search is skipped.
        int lastDot = qualFilePath.lastIndexOf('.');
        if(qualFilePath.toLowerCase().endsWith(qualFastaExtension)) {
            lastDot = qualFilePath.length() - qualFastaExtension.length();
        }
        File associatedFile = null;
        if(lastDot >= 0) {
            String baseFileName = qualFilePath.substring(0, lastDot);
            List<String> extensionsToTryForBaseSeqName = new ArrayList<String>();
            // Trying the bare base first lets reads.csfasta.qual pair with reads.csfasta.
            if(baseFileName.contains(".")) { // The base name may already end with the sequence file's extension
                extensionsToTryForBaseSeqName.add("");
            }

            extensionsToTryForBaseSeqName.addAll(Arrays.asList((csFastaImporter.getPermissibleExtensions())));
            extensionsToTryForBaseSeqName.addAll(Arrays.asList((fastaImporter.getPermissibleExtensions())));

            // Each extension is tried as listed, then lower-case, then upper-case. For .csfasta
            // the candidates are .csfasta, .csfasta and .CSFASTA. The first file that exists wins,
            // and the empty suffix, when present, comes first.
            List<String> candidateExtensions = new ArrayList<String>();
            for (String extension : extensionsToTryForBaseSeqName) {
                candidateExtensions.add(extension);
                candidateExtensions.add(extension.toLowerCase());
                candidateExtensions.add(extension.toUpperCase());
            }
            for(String extension : candidateExtensions) {
                File candidate = new File(baseFileName + extension);
                if(FileUtilities.exists(candidate)) {
                    associatedFile = candidate;
                    break;
                }
            }
        }
        if(associatedFile == null) {
            // No sibling was found, so the user must pick the bases file. Only the first selected
            // file is used, and a null result means the dialog was dismissed, which cancels the
            // import.
            FileUtils.UserSelectedFiles multifilePrompt = FileUtils.promptForFiles(filters, -1, false, true, FileUtils.FileSelectionType.FILES_ONLY, promptForSelectingReadFile, "Import", file.getParent());
            if (multifilePrompt == null) {
                throw new DocumentImportException.Canceled();
            }
            associatedFile = multifilePrompt.getFiles()[0];
        }
        // The scores file goes in as sequenceFile and the found bases file as qualityFile, the
        // same roles as in the multi-file path.
        importSequencesWithQuality(file, associatedFile, callback, progress);
    }


    /**
     * How the bases file is read. When getDescription is non-null, it replaces each sequence's
     * name when score headers are matched.
     */
    private interface ImportStrategy {
        void importInto(File qual, ProgressListener progressListener, ImportCallback importCallback) throws DocumentImportException, IOException;
        String getDescription();
    }
    /**
     * Hands the whole file to the CSFASTA importer. It has no description, so score headers are
     * matched against sequence names.
     */
    private class DelegatingImportStrategy implements ImportStrategy {
        public void importInto(File qual, ProgressListener progressListener, ImportCallback importCallback) throws DocumentImportException, IOException {
            csFastaImporter.importDocuments(qual, importCallback, progressListener);
        }
        public String getDescription() { return null; }
    }
    /**
     * Bound to its file at construction; the file passed to importInto is not consulted.
     */
    private class QualFastaImportStrategy implements ImportStrategy {
        private final FastaFileImport importer;
        QualFastaImportStrategy(File qual, Boolean defaultSequenceFlag) {
            importer = createFastaImporter(qual, defaultSequenceFlag);
        }
        public void importInto(File qual, ProgressListener progressListener, final ImportCallback importCallback) throws DocumentImportException, IOException {
            importer.importDocuments(progressListener, importCallback);
        }
        public String getDescription() { return importer.getDescription(); }
    }

    /**
     * A single read may return fewer chars than asked, so it loops until numChars are in the
     * buffer or the file ends. A short or empty file yields a shorter or empty string, and the
     * reader is closed even on failure.
     */
    private static String readFileHead(File f, int numChars) throws IOException {
        FileReader fr = new FileReader(f);
        try {
            char[] buffer = new char[numChars];
            int totalCharsRead = 0;
            while(totalCharsRead < numChars) {
                int justRead = fr.read(buffer, totalCharsRead, numChars - totalCharsRead);
                if(justRead < 0) {
                    break;
                }
                totalCharsRead += justRead;
            }
            return new String(buffer, 0, totalCharsRead);
        } finally {
            GeneralUtilities.attemptClose(fr);
        }
    }

    /**
     * Gives the first 10,000 chars for sniffing, or null if the file cannot be read.
     */
    private String readHeader(File file) {
        String contents;
        try {
            contents = readFileHead(file, 10000);
        } catch(IOException e) {
            contents = null;
        }
        return contents;
    }

    /**
     * Picks how to read a bases file from its head. A definite CSFASTA match wins; failing that,
     * any FASTA result other than REJECT chooses FASTA, and a CSFASTA MAYBE comes next. Null means
     * neither format fits, including when the file is unreadable.
     */
    private ImportStrategy createImportStrategy(File qual) {
        String contents = readHeader(qual);
        if(contents == null) {
            return null;
        }
        AutoDetectStatus fastaFileLikelyhood = fastaImporter.autoDetectFromContents(contents); // This might accept the sequence document file, so use the non-file based method
        AutoDetectStatus CsFastaFileLikelyhood = csFastaImporter.tentativeAutoDetect(qual, contents);
        if(CsFastaFileLikelyhood == AutoDetectStatus.ACCEPT_FILE) {
            return new DelegatingImportStrategy();
        } else if(fastaFileLikelyhood != AutoDetectStatus.REJECT_FILE) {
            return new QualFastaImportStrategy(qual, getDefaultSequenceFlag());
        } else if(CsFastaFileLikelyhood != AutoDetectStatus.REJECT_FILE) {
            return new DelegatingImportStrategy();
        } else {
            return null;
        }
    }

    /**
     * Flag handed to the FASTA import of the quality file; null by default.
     */
    protected Boolean getDefaultSequenceFlag() {
        return null;
    }

    /**
     * Compound extension that is stripped whole when looking for the sibling file and is also
     * offered as a permissible extension.
     */
    private static final String qualFastaExtension = ".qual.fasta";

    /**
     * Imports qualityFile as the bases through the strategy and reads score records from
     * sequenceFile in lockstep, one per imported sequence. The strategy is chosen before any
     * stream is opened, so an unrecognised file fails without sequenceFile ever being read.
     */
    public void importSequencesWithQuality(File sequenceFile, File qualityFile, final ImportCallback importCallback, final ProgressListener progressListener) throws IOException, DocumentImportException {
        ProgressInputStream sequenceStream = null;
        final ImportStrategy strategy = createImportStrategy(qualityFile);
        if(strategy == null) {
            throw new DocumentImportException("File " + qualityFile.getName() + " must be either a fasta or csfasta format file");
        }
        try {
            final AtomicReference<DocumentImportException> importErrorReference = new AtomicReference<DocumentImportException>();
            final AtomicReference<IOException> ioExceptionReference = new AtomicReference<IOException>();
            final AtomicBoolean isCanceled = new AtomicBoolean(false);
            // Progress is reported from the bytes consumed of sequenceFile, the score stream,
            // because the listener handed to the strategy below is muted.
            sequenceStream = new ProgressInputStream(progressListener, sequenceFile);
            final QualityScoreReader qualityScoreReader = new QualityScoreReader(new LineReader(new InputStreamReader(sequenceStream)));
            // addDocument cannot throw checked exceptions, so failures are stored in the
            // references and isCanceled is set. The strategy then sees cancellation through
            // cancelOnErrorListener.
            ImportCallback sequenceCallback = new ImportCallback() {
                int numSequencesAdded = 0;
                public AnnotatedPluginDocument addDocument(PluginDocument plugDoc) {
                    SequenceDocument seqDoc = (SequenceDocument)plugDoc;
                    try {
                        final String sequenceName = seqDoc.getName();
                        String strategyDescription = strategy.getDescription();
                        // The score header must start with the given name, or with the strategy
                        // description, so records are paired by order and checked by prefix.
                        NucleotideGraph qualityScores = qualityScoreReader.readGraph(strategyDescription != null ? strategyDescription : sequenceName);
                        // Running out of score records before the bases run out is an error.
                        if(qualityScores == null) {
                            importErrorReference.set(new DocumentImportException("There are fewer sequences defined in the .qual file than the associated fasta file"));
                            isCanceled.set(true);
                            return null;
                        }
                        String description = seqDoc.getDescription();
                        CharSequence sequence = seqDoc.getCharSequence();
                        // Each score list must have one value per base; for example, a 50-base
                        // read with 49 scores fails here.
                        if(qualityScores.getSequenceLength() != sequence.length()) {
                            throw new DocumentImportException("Sequence " + sequenceName + " has sequence length " + sequence.length() +" but the length of the quality values is " + qualityScores.getSequenceLength());
                        }
                        DefaultNucleotideGraphSequence result = new DefaultNucleotideGraphSequence(sequenceName, description , sequence, null, qualityScores);
                        numSequencesAdded++;
                        // Reports each of the first 99 sequences, then only 1000, 2000 and so on.
                        if(numSequencesAdded < 100 || numSequencesAdded % 1000 == 0) {
                            progressListener.setMessage(String.format("Importing sequence %,d", numSequencesAdded));
                        }
                        importCallback.addDocument(result);
                    } catch (IOException e) {
                        ioExceptionReference.set(e);
                        isCanceled.set(true);
                    } catch (DocumentImportException e) {
                        importErrorReference.set(e);
                        isCanceled.set(true);
                    }
                    // The wrapped result goes to importCallback, so null is returned to the
                    // strategy.
                    return null;
                }
                // Only plain plugin documents can be paired with scores.
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument plugDoc) {
                    throw new UnsupportedOperationException();
                }
            };

            try {
                // compareAndSet keeps an error already stored by the callback over whatever the
                // strategy throws afterwards, such as on cancellation.
                strategy.importInto(qualityFile, cancelOnErrorListener(progressListener, isCanceled), sequenceCallback);
            } catch(IOException e) {
                ioExceptionReference.compareAndSet(null, e);
            } catch(DocumentImportException e) {
                importErrorReference.compareAndSet(null, e);
            }
            // Import errors are reported before I/O errors when both occurred.
            if(importErrorReference.get() != null) {
                throw importErrorReference.get();
            }
            if(ioExceptionReference.get() != null) {
                throw ioExceptionReference.get();
            }

            // A score record left over after all sequences means the two files do not correspond.
            if(qualityScoreReader.readGraph(null) != null) {
                throw new DocumentImportException("There are more sequences defined in the .qual file than the associated fasta file");
            }
        } finally {
            // The score stream is closed on every path, including the early throws.
            GeneralUtilities.attemptClose(sequenceStream);
        }
    }

    /**
     * Muted listener for the strategy: progress and messages are dropped. It reports cancellation
     * when the user cancels the outer listener or the callback has flagged an error.
     */
    private ProgressListener cancelOnErrorListener(final ProgressListener progressListener, final AtomicBoolean isCanceled) {
        return new ProgressListener() {
            protected void _setProgress(double fractionCompleted) {
            }
            protected void _setIndeterminateProgress() {
            }
            protected void _setMessage(String message) {
            }
            public boolean isCanceled() {
                return progressListener.isCanceled() || isCanceled.get();
            }
        };
    }

    @Override
    public boolean supportsAddingDocumentsInBackgroundThread() {
        return true;
    }
}
