/*
 * Supplies blank reference sequences when the annotation importer base class cannot find the real
 * ones. Each blank sequence is named after a reference and filled with '?' up to the furthest end
 * recorded in the PositionTracker map taken from the SamRecordProcessor. The blanks are built into
 * an on-disk sequence list and sent to the SamImportJob callback, either all in one call or one
 * per call depending on whether the processor reports small input.
 */
package com.nordedex.plugins.fileimportexport.samimporter;

import com.nordedex.fileimportexport.annotationimporter.NameFrequencies;
import com.nordedex.fileimportexport.annotationimporter.SourceOptionValue;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListOnDisk;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jebl.util.ProgressListener;

public class BlankSequenceImporter extends com.nordedex.fileimportexport.annotationimporter.BaseAnnotationImporter {

    private SamRecordProcessor referenceSource;
    private Map<String, PositionTracker> references;
    private SamImportJob.ImportCallback sink;

    protected BlankSequenceImporter(SamRecordProcessor referenceSource, SamImportJob.ImportCallback sink) {
        super(false);
        this.referenceSource = referenceSource;
        references = referenceSource.getReferences();
        this.sink = sink;
    }

    /**
     * Any names still in requiredSequences after the base class has warned are imported as blank
     * sequences; an empty collection imports nothing.
     */
    @Override
    public void warnIfSomeMissing(Collection<String> requiredSequences,
                                  String filename,
                                  int missingBeforeSearch,
                                  ProgressListener progressListener) throws DocumentImportException, IOException {
        super.warnIfSomeMissing(requiredSequences, filename, missingBeforeSearch, progressListener);
        if (!requiredSequences.isEmpty()) {
            importBlankSequences(requiredSequences, progressListener);
        }
    }

    @Override
    public String _addSequences(com.nordedex.fileimportexport.annotationimporter.SequenceBatch sequencesToProcess,
                                ProgressListener progressListener, SourceOptionValue sourceOptionValue,
                                NameFrequencies nameToFrequency) throws DocumentImportException, IOException {
        // A null result from the base class leads to blank sequences for every name in the batch;
        // a non-null result is returned unchanged and nothing is imported.
        String result = super._addSequences(sequencesToProcess, progressListener, sourceOptionValue, nameToFrequency);
        if(result == null) {
             importBlankSequences(sequencesToProcess.getSequenceNames(), progressListener);
        }
        return result;
    }

    private List<NucleotideSequenceDocument> buildSequences(Map<String, PositionTracker> positions, Collection<String> sequences) throws DocumentImportException {
        List<NucleotideSequenceDocument> resultList;
        try {
            // Sequences go through an on-disk list builder and are then read back as nucleotide
            // documents; builder errors become import exceptions.
            SequenceListOnDisk.Builder resultBuilder = new SequenceListOnDisk.Builder(true, SequenceDocument.Alphabet.NUCLEOTIDE, false);
            for (String referenceName : sequences) {
                resultBuilder.addSequence(createBlankSequence(positions, referenceName), ProgressListener.EMPTY);
            }
            resultList = resultBuilder.toSequenceListDocument(ProgressListener.EMPTY).getNucleotideSequences();
        }
        catch (DocumentOperationException e) {
            throw new DocumentImportException(e.getMessage(), e);
        }
        return resultList;
    }

    private void importBlankSequences(Collection<String> sequences, ProgressListener listener) throws DocumentImportException, IOException {
        List<NucleotideSequenceDocument> sequenceList = buildSequences(references, sequences);
        // Small input sends every blank sequence in one callback. Otherwise each sequence gets its
        // own callback and a progress message, e.g. the second of three sequences named chr2 shows
        // "Importing blank sequence chr2 (2 of 3)".
        if(referenceSource.isSmallInput()) {
            SequenceDocumentList list = SequenceDocumentList.wrap(sequenceList);
            sink.importSequences(list, true);
        }
        else {
            int i = 0;
            for (SequenceDocument sequence : sequenceList) {
                listener.setMessage("Importing blank sequence " + sequence.getName() + " (" + (i++ + 1) + " of " + sequenceList.size() + ")");
                SequenceDocumentList list = SequenceDocumentList.wrap(Collections.singletonList((sequence)));
                sink.importSequences(list, true);
            }
        }
    }


    /**
     * Length is the tracker's maxEnd for that name, so a tracker with maxEnd 5 yields "?????". The
     * name must be a key of the map; a missing key makes get return null and the field access
     * throw NullPointerException.
     */
    public static DefaultNucleotideSequence createBlankSequence(Map<String, PositionTracker> references, String sequence) {
        int length = references.get(sequence).maxEnd;
        return new DefaultNucleotideSequence(sequence, CharSequenceUtilities.repeatedCharSequence("?", length));
    }
}
