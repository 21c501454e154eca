/*
 * Imports quality files by pairing each .qual file with a file holding the bases, either CSFASTA
 * or plain FASTA, and emitting one nucleotide graph sequence per read with its quality values
 * attached. Both entry points end in importPair. The single-file importDocuments looks for a
 * matching file next to the quality file or asks the user. importDocumentsFromMultipleFiles works
 * out which of two given files holds the bases. importPair runs the chosen sequence importer with
 * a callback that reads the quality record for each sequence, sharing exception holders and a
 * cancel flag with it so an error stops the sequence import and is rethrown afterwards.
 */
package com.nordedex.plugins.nextGenSequencing.solid;

import com.nordedex.fileimportexport.ImportBufferedReader;
import com.nordedex.fileimportexport.fasta.FastaImporter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraph;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.utilities.FileChooserUtilities;
import com.nordedex.utilities.FileUtils;

import java.io.BufferedReader;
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
     * Candidate importers for the file holding the bases; getImporterFor chooses between them, and
     * importDocuments uses their extensions for name matching and the file chooser.
     */
    private final DocumentFileImporter csFastaImporter = new CsFastaDocumentFileImporter();
    private final FastaImporter fastaImporter = new FastaImporter(SequenceDocument.Alphabet.NUCLEOTIDE, FastaImporter.ImportDocumentType.Sequences);

    /**
     * Treated as one two-part extension when stripping the name of a quality file.
     */
    private static final String qualFastaExtension = ".qual.fasta";

    @Override
    public String[] getPermissibleExtensions() {
        return new String[] { ".qual", qualFastaExtension };
    }

    @Override
    public String getFileTypeDescription() {
        return "Quality (Phred scores)";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String textToExamine) {
        if (textToExamine == null) return AutoDetectStatus.REJECT_FILE;
        if (!textToExamine.startsWith(">")) return AutoDetectStatus.REJECT_FILE;
        int lineEnd = textToExamine.indexOf('\n');
        if (lineEnd >= 0 && lineEnd != textToExamine.length() - 1) {
            if (Character.isDigit(textToExamine.charAt(lineEnd + 1))) {
                return AutoDetectStatus.ACCEPT_FILE;
            }
            return AutoDetectStatus.REJECT_FILE;
        }
        return AutoDetectStatus.MAYBE;
    }
    
    @Override
    public File getPrimaryFileForMultipleFileImporter(List<File> files) {
        // Returns the sequence file of a pair when the other file auto-detects as quality data and
        // the sequence file has a sequence importer. Anything other than exactly two files, or a
        // pair where neither arrangement fits, gives null. When both arrangements fit, the second
        // file is returned.
        if (files.size() != 2) return null;
        File file1 = files.get(0);
        File file2 = files.get(1);

        String file1HeaderLines = readHeaderLines(file1);
        String file2HeaderLines = readHeaderLines(file2);

        boolean qual1 = tentativeAutoDetect(file1, file1HeaderLines) == AutoDetectStatus.ACCEPT_FILE;
        boolean qual2 = tentativeAutoDetect(file2, file2HeaderLines) == AutoDetectStatus.ACCEPT_FILE;
        boolean csfasta1 = getImporterFor(file1) != null;
        boolean csfasta2 = getImporterFor(file2) != null;
        if (qual1 && csfasta2) return file2;
        if (qual2 && csfasta1) return file1;
        return null;
    }

    @Override
    public void importDocumentsFromMultipleFiles(List<File> files, final ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {
        File sequenceFile = getPrimaryFileForMultipleFileImporter(files);
        if (sequenceFile == null) {
            throw new DocumentImportException("Unsupported files. These must be accepted by getPrimaryFileForMultipleFileImporter first");
        }
        // The quality file is whichever of the two files was not chosen as the sequence file.
        File qualFile = files.get(0) == sequenceFile ? files.get(1) : files.get(0);

        importPair(qualFile, sequenceFile, documentCallback, progressListener);
    }

    @Override
    public void importDocuments(File qualFile, ImportCallback documentCallback, ProgressListener progressListener)
            throws IOException, DocumentImportException
    {
        String message = "Select the associated file containing the sequence bases for " + qualFile.getName();
        final List<FileChooserUtilities.ExtensionFilter> extensions;
        // On Mac the chooser gets no extension filters; elsewhere it is limited to the CSFASTA and
        // FASTA extensions.
        if(SystemUtilities.isMac()) {
            extensions = Collections.emptyList();
        } else {
            final FileChooserUtilities.ExtensionFilter csfastaExtensions = FileChooserUtilities.getExtensionFilter(csFastaImporter);
            final FileChooserUtilities.ExtensionFilter plainFastaExtensions = FileChooserUtilities.getExtensionFilter(fastaImporter);
            extensions = Arrays.asList(csfastaExtensions, plainFastaExtensions);
        }

        File associatedFile = null;


        // First look for a file with the same base name and a sequence file extension:

        String filePath = qualFile.toString();
        // Example: reads.qual gives the base path reads, and reads.qual.fasta also gives reads
        // because the two-part extension is removed whole.
        int iLastDot = filePath.lastIndexOf('.');
        if(filePath.toLowerCase().endsWith(qualFastaExtension)) {
            iLastDot = filePath.length() - qualFastaExtension.length();
        }
        // A path with no dot at all skips name matching and goes straight to the chooser.
        if(iLastDot >= 0) {
            final String filePathWithoutExtension = filePath.substring(0, iLastDot);

            final List<String> toTry = new ArrayList<String>();
            // When the base path still has a dot, as in reads.csfasta from reads.csfasta.qual, the
            // base path itself is tried first.
            if (filePathWithoutExtension.contains(".")) {
                toTry.add("");
            }

            toTry.addAll(Arrays.asList(csFastaImporter.getPermissibleExtensions()));
            toTry.addAll(Arrays.asList(fastaImporter.getPermissibleExtensions()));

            // Every suffix is tried as given, then in lower case, then in upper case, and the
            // first existing file wins.
            final List<String> toTryInAllVariations = new ArrayList<String>();
            for (String each : toTry) {
                toTryInAllVariations.add(each);
                toTryInAllVariations.add(each.toLowerCase());
                toTryInAllVariations.add(each.toUpperCase());
            }
            
            for (String each : toTryInAllVariations) {
                File tentativeFile = new File(filePathWithoutExtension + each);
                if(tentativeFile.exists()) {
                    associatedFile = tentativeFile;
                    break;
                }
            }
        }

        if(associatedFile == null) {
            // A null selection means the user cancelled; otherwise only the first chosen file is
            // used.
            final FileChooserUtilities.Selection selectionWithFiles = FileChooserUtilities.chooseFiles(extensions, -1, false, true, FileUtils.FileSelectionType.FILES_ONLY, message, "Import", qualFile.getParent());
            if(selectionWithFiles == null) {
                throw new DocumentImportException.Canceled();
            }
            associatedFile = selectionWithFiles.getFiles()[0];
        }
        importPair(qualFile, associatedFile, documentCallback, progressListener);
    }

    /**
     * CSFASTA wins when it accepts outright; otherwise FASTA wins unless it rejects, and a CSFASTA
     * MAYBE is the last choice. Null means the header lines could not be read or neither importer
     * will take the file.
     */
    private DocumentFileImporter getImporterFor(File file) {

        String headerLines = readHeaderLines(file);
        if (headerLines == null) return null;

        AutoDetectStatus autoDetectStatus1 = fastaImporter.autoDetectFromText(headerLines);
        AutoDetectStatus autoDetectStatus2 = csFastaImporter.tentativeAutoDetect(file, headerLines);

        if(autoDetectStatus2 == DocumentFileImporter.AutoDetectStatus.ACCEPT_FILE) {
            return csFastaImporter;
        }
        if(autoDetectStatus1 != AutoDetectStatus.REJECT_FILE) {
            return fastaImporter;
        }
        if(autoDetectStatus2 != DocumentFileImporter.AutoDetectStatus.REJECT_FILE) {
            return csFastaImporter;
        }
        return null;
    }

    /**
     * Returns the first two non-comment lines, each ending in a newline, as text for the
     * auto-detect methods; null on an I/O failure.
     */
    private String readHeaderLines(File file) {
        BufferedReader reader = null;
        try {
            reader = new ImportBufferedReader(new FileReader(file));
            String lines = "";
            int headerLineCount = 0;
            while (headerLineCount < 2) {
                String line = reader.readLine();
                if (line == null) return null;    // fewer than two non-comment lines
                if (line.startsWith("#")) continue;   // comment lines are skipped
                lines += line + '\n';
                headerLineCount++;
            }
            return lines;
        }
        catch (IOException e) {
            return null;
        } finally {
            if (reader != null) {
                GeneralUtilities.attemptClose(reader);
            }
        }
    }

    public void importPair(File qualFile, File sequenceFile, ImportCallback documentCallback, ProgressListener progressListener) throws IOException, DocumentImportException {

        ProgressInputStream qualFileInputStream = null;

        // Chosen by file content, not by extension.
        DocumentFileImporter importer = getImporterFor(sequenceFile);
        if (importer == null) {
            throw new DocumentImportException("File " + sequenceFile.getName() + " must be either a fasta or csfasta format file");
        }

        // Errors raised inside the callback are kept here; the flag cancels the sequence import through cancelAware.
        final AtomicReference<DocumentImportException> importException = new AtomicReference<DocumentImportException>();
        final AtomicReference<IOException> ioException = new AtomicReference<IOException>();
        final AtomicBoolean cancelled = new AtomicBoolean(false);

        try {
            qualFileInputStream = new ProgressInputStream(progressListener, qualFile);
            final QualityValuesReader reader = new QualityValuesReader(new ImportBufferedReader(new InputStreamReader(qualFileInputStream)));
            // Called by the sequence importer once per sequence; each call asks the shared quality
            // reader for a graph, passing the sequence's name.
            DocumentFileImporter.ImportCallback csfastaCallback = new DocumentFileImporter.ImportCallback() {
                int count = 0;
                @Override
                public AnnotatedPluginDocument addDocument(PluginDocument document) {
                    SequenceDocument sequenceDocument = (SequenceDocument)document;
                    try {
                        String name = sequenceDocument.getName();
                        NucleotideGraph graph = reader.readGraph(name);

                        // A null graph means the quality file ran out before the sequences did;
                        // the error is stored, and the cancel flag stops the sequence importer.
                        if (graph == null) {
                            importException.set(new DocumentImportException("There are fewer sequences defined in the .qual file than the associated fasta file"));
                            cancelled.set(true);
                            return null;
                        }

                        // we then reconstruct the sequence, but with the graph as a parameter

                        String description = sequenceDocument.getDescription();
                        CharSequence characters = sequenceDocument.getCharSequence();
                        // Thrown here but caught below, so this error is also stored and cancels
                        // the import instead of escaping the callback.
                        if (graph.getSequenceLength() != characters.length()) {
                            throw new DocumentImportException("Sequence " + name + " has sequence length " + characters.length() + " but the length of the quality values is " + graph.getSequenceLength());
                        }

                        // The new document keeps the name, description and characters, including
                        // any terminal gaps from getCharSequence, with the graph attached.
                        DefaultNucleotideGraphSequence documentWithQualAdded = new DefaultNucleotideGraphSequence(
                                name, description, characters, null, graph);
                        count++;
                        // Messages are sent for each of the first 99 sequences and then for every
                        // 1,000th, e.g. 1,000 and 2,000.
                        if(count < 100 || count%1000 == 0) {
                            progressListener.setMessage(String.format("Importing sequence %,d", count));
                        }
                        documentCallback.addDocument(documentWithQualAdded);
                    } catch (IOException e) {
                        ioException.set(e);
                        cancelled.set(true);
                    } catch (DocumentImportException e) {
                        importException.set(e);
                        cancelled.set(true);
                    }
                    // The result is null whether or not the sequence was accepted.
                    return null;
                }

                @Override
                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document) {
                    throw new UnsupportedOperationException();
                }
            };

            try {
                // The wrapped listener drops the sequence importer's progress and messages;
                // progress comes from the ProgressInputStream over the quality file, and
                // cancellation comes from either the user or the callback.
                importer.importDocuments(sequenceFile, csfastaCallback, cancelAware(progressListener, cancelled));
            } catch(IOException e) {
                // Keep an exception already recorded by the callback
                ioException.compareAndSet(null, e);
            } catch(DocumentImportException ex) {
                importException.compareAndSet(null, ex);
            }

            // Import errors are rethrown before I/O errors when both were recorded.
            if(importException.get() != null) {
                throw importException.get();
            }
            if(ioException.get() != null) {
                throw ioException.get();
            }

            // After all sequences, one more read must find nothing; a further record means the
            // quality file has more entries than the sequence file.
            if (reader.readGraph(null) != null) {
                throw new DocumentImportException("There are more sequences defined in the .qual file than the associated fasta file");
            }
        } finally {
            // Closes the quality stream on every path, including errors.
            GeneralUtilities.attemptClose(qualFileInputStream);
        }
    }

    /**
     * Only cancellation passes through: isCanceled is true when the user cancels or when the
     * callback has set the shared flag.
     */
    private ProgressListener cancelAware(final ProgressListener listener, final AtomicBoolean canceled) {
        return new ProgressListener() {
            @Override
            protected void _setProgress(double fractionComplete) {
                // Only cancellation is forwarded; progress is ignored
            }
            @Override
            protected void _setIndeterminateProgress() {
            }
            @Override
            protected void _setMessage(String message) {
                // Messages are ignored
            }
            @Override
            public boolean isCanceled() {
                return listener.isCanceled() || canceled.get();
            }
        };
    }
}
