/*
 * Imports an RSF file. RsfParser turns the text into sequences with optional annotation lists, and
 * each sequence is rebuilt as a nucleotide or amino acid document with '-' removed. The documents
 * are then delivered either wrapped in one alignment document or one by one. Sequences whose
 * document constructor throws IllegalArgumentException are counted and left out. They are reported
 * by an exception thrown only after the others have been passed to the callback.
 */
package com.nordedex.importers;

import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

public class RSFDocumentImporter extends DocumentFileImporter {

    /**
     * Imports a file containing all the objects that you want to import.
     * You simply call the ImportCallback for each document.
     */
    @Override
    public void importDocuments(File file, ImportCallback callback,
                                ProgressListener progressListener) throws IOException,
                                DocumentImportException
    {
        String fileContents = FileUtilities.getTextFromFile(file);
        List<Sequence> alignmentSequences = getAlignmentSequences(fileContents);
        // alignmentLength ends as the common length when every sequence has the first one's
        // length, and as -1 otherwise; this later decides between an alignment and separate
        // documents.
        int alignmentLength = alignmentSequences.get(0).getLength();
        for (Sequence alignmentSequence : alignmentSequences) {
            if (alignmentLength != alignmentSequence.getLength()) {
                alignmentLength = -1;
                break;
            }
        }

        int numUnImportedSequences = 0;

        List<SequenceDocument> documents = new ArrayList<SequenceDocument>();
        List<String> unAlignedSequences = new ArrayList<String>();

        for (Sequence sequence : alignmentSequences) {
            SequenceDocument document = null;
            try {
                // The document constructors get the residues with every '-' gap removed, while the
                // gapped form is kept for the alignment.
                String unaligned = sequence.toString().replace("-", "");

                if (sequence.getSequenceType() == SequenceType.NUCLEOTIDE) {
                    document = new DefaultNucleotideSequence(sequence.getTaxon().getName(),
                                            "Sequence from "+file.getName(), unaligned, new Date(file.lastModified()));
                } else if (sequence.getSequenceType() == SequenceType.AMINO_ACID) {
                    document = new DefaultAminoAcidSequence(sequence.getTaxon().getName(),
                                            "Sequence from "+file.getName(), unaligned, new Date(file.lastModified()));
                } else {
                    // This RuntimeException is not caught by the IllegalArgumentException handler
                    // below, so it ends the whole import.
                    throw new RuntimeException("Sequence is neither nucleotide or amino acid!");
                }

                // RsfParser stores feature annotations under the 'annotations' attribute only when
                // a sequence has at least one.
                List annotations = (List) sequence.getAttribute("annotations");
                if(annotations != null) {
                    ((DefaultSequenceDocument)document).setAnnotations(annotations);
                }

            } catch (IllegalArgumentException e) {
                // A rejected sequence leaves document null, so it is neither added nor counted
                // among the gapped strings.
                numUnImportedSequences++;
            }
            if(document != null) {
                documents.add(document);
                unAlignedSequences.add(sequence.toString());
            }
        }
        // An alignment needs equal lengths and at least two valid sequences; e.g. lengths 120, 120
        // and 118 give -1, so three separate documents are added instead.
        if (alignmentLength > 0 && unAlignedSequences.size() > 1) {
            callback.addDocument(new DefaultAlignmentDocument(documents.toArray(new SequenceDocument[0]), unAlignedSequences.toArray(new String[0]), null, null, FileUtilities.getFileNameWithoutExtension(file), ProgressListener.EMPTY));
        } else {
            for (SequenceDocument document : documents) {
                callback.addDocument(document);
            }
        }

        // This is thrown only after the valid documents have already been passed to the callback.
        if(numUnImportedSequences > 0) {
            throw new DocumentImportException(numUnImportedSequences + " sequences in "+file.getName()+" were not valid sequences, and were not imported");            
        }
    }

    //uses the parsing code below to return a list of Sequences
    public static List<Sequence> getAlignmentSequences(String contents) throws DocumentImportException {
        // Parses without progress reporting and without building documents.
        return parseSequences(contents, ProgressListener.EMPTY);
    }
    private static List<Sequence> parseSequences(String data, ProgressListener progressListener) throws DocumentImportException {
        RsfParser parser = new RsfParser(data);
        return parser.parse(progressListener);
    }

    /**
     * @return the extensions of files that can be imported by this class.
     */
    public String[] getPermissibleExtensions() {
        return new String[]{
            ".rsf",
        };
    }


    /**
     * Accepts the file if its first part starts with the RSF header, rejects it otherwise.
     */
    public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFile) {
        // The first part is trimmed, so leading whitespace before the RSF header is accepted.
        return firstPartOfFile.trim().startsWith("!!RICH_SEQUENCE 1.0") ? AutoDetectStatus.ACCEPT_FILE : AutoDetectStatus.REJECT_FILE;
    }

    /**
     * @return The human readable name of the file type that is imported.
     */
    public String getFileTypeDescription() {
        return "Rich Sequence Format";
    }
}
