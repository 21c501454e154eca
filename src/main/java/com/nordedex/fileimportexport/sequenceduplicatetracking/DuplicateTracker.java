package com.nordedex.fileimportexport.sequenceduplicatetracking;

import com.nordedex.fileimportexport.fasta.FastaReader;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultAminoAcidSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns FASTA records into sequence documents, counting them and, when the file repeats names,
 * making each name unique by adding " (2)", " (3)" and so on to later occurrences. When the
 * alphabet is not given, each record is nucleotide if its residues are valid nucleotides and
 * protein otherwise. Outside alignments, gap characters are removed from the residues.
 */
public class DuplicateTracker {
    private final SequenceDocument.Alphabet alphabet;
    private final String fileName;
    private final Boolean alignmentHint;
    private final Date date;
    private final Map<String, Integer> nameCounts = new HashMap<String, Integer>();
    private boolean asAlignment = false;
    private boolean renameDuplicates = false;
    private int processedCount = 0;

    /**
     * @param alphabet      the alphabet of every sequence, or null to detect it per sequence
     * @param fileName      the name of the file being imported
     * @param alignmentHint whether the file is already known to be imported as an alignment or as
     *                      sequences (true), or null if the user may be asked
     * @param date          the creation date given to the documents
     */
    public DuplicateTracker(SequenceDocument.Alphabet alphabet, String fileName, Boolean alignmentHint, Date date) {
        this.alphabet = alphabet;
        this.fileName = fileName;
        this.alignmentHint = alignmentHint;
        this.date = date;
    }

    public String getFileName() {
        return fileName;
    }

    public Boolean getAlignmentHint() {
        return alignmentHint;
    }

    /**
     * Resets the tracker before documents are created.
     *
     * @param asAlignment       whether the documents will be the rows of an alignment
     * @param hasDuplicateNames whether the file repeats any name
     */
    public void prepare(boolean asAlignment, boolean hasDuplicateNames) {
        this.asAlignment = asAlignment;
        this.renameDuplicates = hasDuplicateNames;
        nameCounts.clear();
        processedCount = 0;
    }

    /**
     * @return a document for the record, or null if the record has no residues left
     */
    public SequenceDocument createDocument(FastaReader.FastaRecord record) {
        processedCount++;
        CharSequence residues = record.getSequence();
        if (!asAlignment) {
            residues = residues.toString().replace("-", "");
        }
        if (residues.length() == 0) {
            return null;
        }
        String name = uniqueName(record.getName());
        SequenceDocument.Alphabet recordAlphabet = alphabet;
        if (recordAlphabet == null) {
            recordAlphabet = SequenceUtilities.containsInvalidResidues(residues, SequenceDocument.Alphabet.NUCLEOTIDE, true, true) == null
                    ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN;
        }
        if (recordAlphabet == SequenceDocument.Alphabet.PROTEIN) {
            return new DefaultAminoAcidSequence(name, record.getDescription(), residues, date);
        }
        return new DefaultNucleotideSequence(name, record.getDescription(), residues, date);
    }

    private String uniqueName(String name) {
        if (!renameDuplicates) {
            return name;
        }
        Integer count = nameCounts.get(name);
        int next = count == null ? 1 : count + 1;
        nameCounts.put(name, next);
        return next == 1 ? name : name + " (" + next + ")";
    }

    /**
     * @return how many records have been passed to {@link #createDocument} since {@link #prepare}
     */
    public int getProcessedCount() {
        return processedCount;
    }
}
