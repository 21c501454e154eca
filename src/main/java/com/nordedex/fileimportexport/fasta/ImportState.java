package com.nordedex.fileimportexport.fasta;

import com.nordedex.fileimportexport.sequenceduplicatetracking.DuplicateTracker;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.util.HashSet;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * What a first pass over a FASTA file learns: how many sequences it holds, the longest length,
 * whether all have the same length or contain gaps, and whether any names repeat. Subclasses may
 * collect more.
 */
public class ImportState implements FastaReader.RecordHandler {
    private final SequenceDocument.Alphabet alphabet;
    private final DocumentFileImporter.ImportCallback importCallback;
    private final ProgressListener progressListener;
    private final DuplicateTracker duplicateTracker;
    private final Set<String> names = new HashSet<String>();
    private int sequenceCount = 0;
    private int maxSequenceLength = 0;
    private int minSequenceLength = Integer.MAX_VALUE;
    private boolean hasGaps = false;
    private boolean hasDuplicateNames = false;

    public ImportState(SequenceDocument.Alphabet alphabet, DocumentFileImporter.ImportCallback importCallback, ProgressListener progressListener, DuplicateTracker duplicateTracker) {
        this.alphabet = alphabet;
        this.importCallback = importCallback;
        this.progressListener = progressListener;
        this.duplicateTracker = duplicateTracker;
    }

    public void onRecord(FastaReader.FastaRecord record) throws DocumentImportException {
        sequenceCount++;
        int length = record.getSequence().length();
        maxSequenceLength = Math.max(maxSequenceLength, length);
        minSequenceLength = Math.min(minSequenceLength, length);
        if (!hasGaps && record.getSequence().toString().indexOf('-') >= 0) {
            hasGaps = true;
        }
        if (!names.add(record.getName())) {
            hasDuplicateNames = true;
        }
    }

    /**
     * @return the alphabet requested for the import, or null to detect it
     */
    public SequenceDocument.Alphabet getAlphabet() {
        return alphabet;
    }

    public DocumentFileImporter.ImportCallback getImportCallback() {
        return importCallback;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DuplicateTracker getDuplicateTracker() {
        return duplicateTracker;
    }

    public int getSequenceCount() {
        return sequenceCount;
    }

    public int getMaxSequenceLength() {
        return maxSequenceLength;
    }

    public boolean hasDuplicateNames() {
        return hasDuplicateNames;
    }

    /**
     * If the file looks like an alignment (several sequences that contain gaps or all have the same
     * length), asks the user whether to import it as one.
     *
     * @return true to import as an alignment
     */
    public boolean askImportAsAlignment() {
        boolean looksAligned = sequenceCount > 1 && (hasGaps || minSequenceLength == maxSequenceLength);
        if (!looksAligned) {
            return false;
        }
        return Dialogs.showYesNoDialog("The sequences in this file appear to be aligned. Do you want to import them as an alignment?",
                "Import as Alignment?", null, Dialogs.DialogIcon.QUESTION);
    }
}
