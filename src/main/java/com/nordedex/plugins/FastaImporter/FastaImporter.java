/*
 * Imports FASTA files by reading each file twice with the jebl parser. The first pass sends every
 * sequence to a GapAwareCallback, which reports the sequence type, the sequence count, the longest
 * length and whether isAmbiguous holds. A fresh parser then reads the file again. It either pads
 * every sequence with gaps to build one alignment, or hands each sequence to the callback as a
 * separate document. The alphabet given to the constructor fixes the parser's type, or leaves it
 * open when null.
 */
package com.nordedex.plugins.FastaImporter;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.utilities.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import jebl.evolution.io.IllegalCharacterPolicy;
import jebl.evolution.io.ImportException;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Imports sequences from the FASTA file format
 */
class FastaImporter extends DocumentFileImporter {
    /**
     * Null lets the parser choose the type. Otherwise NUCLEOTIDE maps to the nucleotide type and
     * any other alphabet maps to amino acid.
     */
    private SequenceType sequenceType;
    /**
     * May be null, in which case createImporter keeps the parser's own policy.
     */
    private final IllegalCharacterPolicy characterPolicy;
    /**
     * Stays null unless the four-argument constructor is used, and the getters then fall back to
     * the standard FASTA name and extensions.
     */
    private String fileTypeName;
    private String[] permissibleExtensions;

    /**
     * Creates a Fasta importer which imports the specified type of sequence.
     *
     * @param alphabet        the Alphabet (nucleotide or amino acid) of the sequences you want to import.  This limits the parser to
     *                        only those sequences, and prevents mistakes with sequences of only nucleic acids being imported as protein.  A null alphabet will attempt to guess which alphabet to use.
     * @param characterPolicy the policy with which constructed sequences will treat the underlying character set. Recommended value is
     *                        {@link IllegalCharacterPolicy#askUser}
     */
    public FastaImporter(SequenceDocument.Alphabet alphabet, IllegalCharacterPolicy characterPolicy) {
        if (alphabet == null) {
            this.sequenceType = null;
        } else {
            this.sequenceType = (alphabet == SequenceDocument.Alphabet.NUCLEOTIDE) ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
        }
        this.characterPolicy = characterPolicy;
    }

    /**
     * Creates a Fasta importer which imports the specified type of sequence with a specified name and extension.
     *
     */
    public FastaImporter(SequenceDocument.Alphabet alphabet, IllegalCharacterPolicy characterPolicy, String fileTypeDescription, String[] extensions) {
        this(alphabet, characterPolicy);
        this.fileTypeName = fileTypeDescription;
        this.permissibleExtensions = extensions;
    }

    public String[] getPermissibleExtensions() {
        return permissibleExtensions != null ? permissibleExtensions : new String[]{".fasta", ".fas", ".fa", ".mpfa", ".fna", ".fsa", ".txt", ".seq"};
    }

    public String getFileTypeDescription() {
        return fileTypeName != null ? fileTypeName : "FASTA " + (sequenceType == null ? "autodetect" : sequenceType.getName());
    }

    /**
     * Skips leading ';' comment lines and requires the first other line to start with '>'. After
     * more ';' lines, the next line must be a valid nucleotide or amino-acid sequence. For example
     * ">a" then "ACGT" is accepted, while "ACGT" on the first line is rejected. An importer with a
     * fixed type always rejects, so only the detecting importers claim files.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstFewLines) {
        if (sequenceType != null) {
            return AutoDetectStatus.REJECT_FILE;
        }
        try {
            BufferedReader bufferedReader = new BufferedReader(new StringReader(firstFewLines));
            String line = bufferedReader.readLine();
            while(line != null && line.startsWith(";")) {
                   line = bufferedReader.readLine();
               }
            if (line == null) {
                return AutoDetectStatus.REJECT_FILE;
            } else {
                if (!line.startsWith(">")) {
                    return AutoDetectStatus.REJECT_FILE;
                } else {
                line = bufferedReader.readLine();
                    while(line != null && line.startsWith(";")) {
                    line = bufferedReader.readLine();
                    }
                if (line == null || (!isValidSequence(line, SequenceType.NUCLEOTIDE) && !isValidSequence(line, SequenceType.AMINO_ACID))) {
                    return AutoDetectStatus.REJECT_FILE;

                    }
                return AutoDetectStatus.ACCEPT_FILE;
                }
            }
        } catch (IOException e) {
            return AutoDetectStatus.REJECT_FILE;
        }
    }

    private boolean isValidSequence(String sequenceString, SequenceType sequenceType) {
        // The line is trimmed first, so surrounding whitespace does not count. It is valid when
        // containsInvalidResidues returns null.
        return SequenceUtilities.containsInvalidResidues(sequenceString.trim(), sequenceType, true, false) == null;
    }

    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {

        // Splits the progress bar in half: the first half covers the analysis pass and the second
        // half covers the import pass.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, .5, .5);

        compositeProgressListener.beginSubtask("Analyzing file contents");

        Utils.assertIsNotDispatchThread();

        // A directory is replaced by the first entry ending in ".txt" in listing order. If there
        // is none, the directory itself is passed to the parser.
        if(file.isDirectory()) {
            for(File contents : file.listFiles()) {
                if(contents.getName().endsWith(".txt")) {
                    file = contents;
                    break;
                }
            }
        }

        jebl.evolution.io.FastaImporter importer = createImporter(file);
        try {
            GapAwareCallback sniffer = new GapAwareCallback();
            importer.importSequences(sniffer, compositeProgressListener);
            // The first parser has already been read to the end, so a new one is needed to start
            // the file over for the second pass.
            importer = createImporter(file);

            if (sniffer.isAmbiguous()) {
                compositeProgressListener.beginSubtask("Importing alignment");
                importAsAlignment(file, callback, compositeProgressListener, sniffer.getSequenceType(), sniffer.getMaxLength(), importer);
            } else {
                compositeProgressListener.beginSubtask("Importing sequences");
                importSequencesIndividually(file, callback, compositeProgressListener, sniffer.getSequenceType(), importer, sniffer.getCount());
            }
        } catch (ImportException e) {
            // Parser failures reach the caller as DocumentImportException, with the original kept
            // as the cause.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    private jebl.evolution.io.FastaImporter createImporter(File file) throws FileNotFoundException {
        jebl.evolution.io.FastaImporter importer = new jebl.evolution.io.FastaImporter(file, sequenceType);
        if (characterPolicy != null) {
            importer.setIllegalCharacterPolicy(characterPolicy);
        }
        return importer;
    }

    /**
     * Each document goes to the callback as soon as it is parsed. The message counts documents
     * against the total found in the first pass, and a dialog appears afterwards if any sequence
     * had gaps stripped.
     */
    private void importSequencesIndividually(final File file, final ImportCallback callback, final ProgressListener progressListener, final SequenceType foundSequenceType, jebl.evolution.io.FastaImporter importer, final int numberOfSequences) throws ImportException, IOException {

        DuplicateNameResolver nameResolver = DuplicateNameResolver.createForSeparate(foundSequenceType, file.getName());
        Date creationDate = new Date(file.lastModified());
        final AtomicInteger count = new AtomicInteger(0);
        DocumentCreatingCallback documentCreatingCallback = new DocumentCreatingCallback(nameResolver, foundSequenceType, creationDate) {
            @Override
            protected void onDocument(Sequence seq, SequenceDocument doc) {
                progressListener.setMessage("Importing sequence " + count.incrementAndGet() + " of " + numberOfSequences);
                callback.addDocument(doc);
            }
        };
        importer.importSequences(documentCreatingCallback, progressListener);

        int numberOfGapStrippedSequences = documentCreatingCallback.getGapCount();
        if (numberOfGapStrippedSequences != 0) {
            Dialogs.showMessageDialog(gapStrippedMessage(documentCreatingCallback.getSequenceCount(), numberOfGapStrippedSequences), "Gaps stripped");
        }
    }

    /**
     * Gives "Gaps were stripped from the sequence." when one of one sequence was stripped. One of
     * five gives "One sequence contained gaps...", and three gives "3 sequences contained
     * gaps...".
     */
    private String gapStrippedMessage(int sequenceCount, int gapStripped) {
        if (gapStripped == 1) {
            if (sequenceCount == 1) {
                return "Gaps were stripped from the sequence.";
            } else {
                return "One sequence contained gaps.  Gaps were stripped from this sequence.";
            }
        }
        return "" + gapStripped + " sequences contained gaps.  Gaps were stripped from these sequences.";
    }

    /**
     * Every sequence is padded with '-' to the longest length measured in the first pass, so all
     * alignment rows have equal length. The documents and strings lists stay in the same order.
     */
    private void importAsAlignment(File file, ImportCallback callback, ProgressListener progressListener, final SequenceType foundSequenceType, final int numBasesInLongestSequence, jebl.evolution.io.FastaImporter importer) throws ImportException, IOException, DocumentImportException {
        Date creationDate = new Date(file.lastModified());
        final List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        final List<String> sequenceStrings = new ArrayList<String>();

        DuplicateNameResolver nameResolver = DuplicateNameResolver.createForAlignment(foundSequenceType, file.getName());
        importer.importSequences(new DocumentCreatingCallback(nameResolver, foundSequenceType, creationDate) {
                @Override
                protected void onDocument(Sequence seq, SequenceDocument doc) {
                    sequenceStrings.add(padWithGaps(seq.getString(), numBasesInLongestSequence));
                    documents.add(doc);
                }
            }, progressListener);

        String[] alignedSequences = sequenceStrings.toArray(new String[sequenceStrings.size()]);

        String name = FileUtilities.getFileNameWithoutExtension(file);
        // There must always be at least 1 sequence
        if (alignedSequences.length == 0) {
            throw new DocumentImportException("The file has no sequences in it");
        }
        // The alignment is named after the file without its extension.
        callback.addDocument(toAnnotatedPluginDocument(new DefaultAlignmentDocument(documents.toArray(new SequenceDocument[documents.size()]), null, alignedSequences, null, null, name)));
    }

    /**
     * Protected, so a subclass can change how the alignment is wrapped before it reaches the
     * callback.
     */
    protected AnnotatedPluginDocument toAnnotatedPluginDocument(DefaultAlignmentDocument doc) {
        return DocumentUtilities.createAnnotatedPluginDocument(doc);
    }

    /**
     * For example "ACG" with a length of 5 becomes "ACG--". A sequence already at or over the
     * length is returned unchanged.
     */
    private static String padWithGaps(String sequence, int expectedSequenceLength) {
        int gapsToAdd = expectedSequenceLength - sequence.length();
        if (gapsToAdd > 0) {
            StringBuilder padded = new StringBuilder(sequence);
            padded.append(CharSequenceUtilities.repeatedCharSequence("-", gapsToAdd));
            return padded.toString();
        } else {
            return sequence;
        }
    }
}
