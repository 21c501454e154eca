package com.nordedex.geneious.plugins.alignment;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

public class ExternalAlignment {
    /**
     * the sequences that we are aligning and their original names.
     */
    private final AlignmentSequences alignment;
    private final UnacceptedCharacterManager unacceptedCharacterManager;

    public static ExternalAlignment newInstance(AnnotatedPluginDocument[] documents, UnacceptedCharacterManagerGetter getter) throws DocumentOperationException {
        // Several documents are treated as individual sequences; a single one must be an alignment
        // or a sequence list, and an empty array fails on the index.
        if(documents.length > 1){
            return new ExternalAlignment(documents, getter);
        }
        return new ExternalAlignment(documents[0], getter);
    }

    /**
     * Creates an external alignment with many sequence document types. Each document must be a SequenceDocument.
     * All documents must be the same sequence type.
     *
     * @param documents documents to align
     * @param getter accessor for the UnacceptedCharacterManager
     * @throws DocumentOperationException
     */
    protected ExternalAlignment(AnnotatedPluginDocument[] documents, UnacceptedCharacterManagerGetter getter) throws DocumentOperationException {
        alignment = new AlignmentSequences(documents);
        // The manager may be null, in which case sequences are written and read back unchanged.
        this.unacceptedCharacterManager =  getter.getManager(alignment.getSequenceType());
    }

    /**
     * Creates an ExternalAlignment with either a SequenceAlignmentDocument or a SequenceListDocument
     *
     * @param document document to align
     * @param getter accessor for the UnacceptedCharacterManager
     * @throws DocumentOperationException
     */
    protected ExternalAlignment(AnnotatedPluginDocument document, UnacceptedCharacterManagerGetter getter) throws DocumentOperationException {
        alignment = new AlignmentSequences(document);
        this.unacceptedCharacterManager =  getter.getManager(alignment.getSequenceType());
    }

    public SequenceType getSequenceType() {
        return alignment.getSequenceType();
    }

    public int getSequenceCount() {
        return alignment.getSequenceCount();
    }

    public CharSequence getSequence(int i) {
        return getSequences()[i];
    }

    public CharSequence[] getSequences() {
        return alignment.getSequences();
    }

    /*
    *  This writes the unaligned sequences to file in FASTA format using
    *  sequence names that are very short (1, 2, etc.) for passing to
    *  an external alignment tool.
    *  Unaccepted characters are replaced and their original residues restored later.
    */
    public void writeToFastaFile(File fastaFile) throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(fastaFile));
            List<Sequence> sequences = new ArrayList<Sequence>();
            for(int i = 0; i < alignment.getSequenceCount(); i++) {
                // name must be unique (even if restored later) or the external alignment program may complain
                String name = ""+(i+1);
                CharSequence charSequenceToWrite = acceptedCharacters(alignment.getSequence(i));
                sequences.add(new BasicSequence(getSequenceType(), Taxon.getTaxon(name), charSequenceToWrite));
            }
            new FastaExporter(writer).exportSequences(sequences);

        }
        finally {
            // The writer is closed even if export fails partway.
            GeneralUtilities.attemptClose(writer);
        }
    }

    private CharSequence acceptedCharacters(CharSequence charSequence) {
        if(unacceptedCharacterManager != null) {
            return unacceptedCharacterManager.getSequenceWithAcceptedCharacters(charSequence);
        }
        else {
            return charSequence;
        }
    }

    /*
     *  Read in an alignment, map it back to the original sequences and return it as AnnotatedPluginDocument.
     */
    public AnnotatedPluginDocument getAlignmentDocument(File alignmentFile, ProgressListener progressListener, String alignmentName, ScoreCalculator scoreCalculator, String extendedDescription) throws DocumentOperationException  {
        SequenceAlignmentDocument readInAlignment = readAlignment(alignmentFile);
        List<SequenceDocument> alignedSequences = readInAlignment.getSequences();
        // A short result only warns; the missing rows stay null in the arrays built below.
        warnIfSequencesMissing(alignment.getSequenceCount() != alignedSequences.size(), progressListener);
        Map<Integer, Integer> sequenceIndexMap = buildSequenceIndexMap(alignedSequences);
        // Rows are kept in the order the aligner returned them, not the input order.
        CharSequence[] sequences = restoredSequences(alignedSequences);

        // Sized by the input count, while the restored sequences are sized by the returned count;
        // they differ only when rows are missing.
        AnnotatedPluginDocument[] referenceDocuments = new AnnotatedPluginDocument[alignment.getSequenceCount()];
        SequenceDocument[] sequencesToBeInAlignment = new SequenceDocument[alignment.getSequenceCount()];
        int[] indexesInSource = new int[alignment.getSequenceCount()];
        for(Map.Entry<Integer, Integer> entry : sequenceIndexMap.entrySet()) {
            int resultingIndex = entry.getKey();
            int sourceIndex = entry.getValue();
            referenceDocuments[resultingIndex] = alignment.getReferencedDocument(sourceIndex);
            sequencesToBeInAlignment[resultingIndex] = alignment.getSequenceDocument(sourceIndex);
            indexesInSource[resultingIndex] = alignment.getIndexOfSequenceInReferencedSequenceListDocument(sourceIndex);
        }

        DefaultAlignmentDocument alignmentDocument = new DefaultAlignmentDocument(
                sequencesToBeInAlignment,
                referenceDocuments,
                indexesInSource,
                sequences,
                alignmentName,
                scoreCalculator.getScore(sequences),
                extendedDescription);
        return DocumentUtilities.createAnnotatedPluginDocument(alignmentDocument);
    }

    // We use the alignment file to calculate an index map between the aligned sequences and the unaligned
    // sequences.
    private Map<Integer, Integer> buildSequenceIndexMap(List<SequenceDocument> fixedAlignedSequences) {
        Map<Integer, Integer> sequenceIndexMap = new LinkedHashMap<Integer, Integer>();
        for (int i = 0; i < fixedAlignedSequences.size(); i++) {
            // Fails with NumberFormatException if the aligner renamed a row to something other
            // than the written number.
            int referencedIndex = Integer.parseInt(fixedAlignedSequences.get(i).getName()) - 1;
            sequenceIndexMap.put(i, referencedIndex);
        }
        return sequenceIndexMap;
    }

    // The aligned sequences get their original residues restored from
    // the unaligned versions and are returned.
    private CharSequence[] restoredSequences(List<SequenceDocument> shortNamedSequences) {
        Map<Integer, Integer> sequenceIndexMap = buildSequenceIndexMap(shortNamedSequences);
        CharSequence[] sequences = new CharSequence[shortNamedSequences.size()];
        for (int i = 0; i < sequences.length; i++) {
            String sequenceStringFromAlignment = shortNamedSequences.get(i).getSequenceString();
            // The original residues are taken from the input row this aligned row came from,
            // located through the name map.
            sequences[i] = unacceptedCharacterManager == null ? sequenceStringFromAlignment
                    : unacceptedCharacterManager.restoreOriginalResiduesInAlignmentSequence(sequenceStringFromAlignment, getSequence(sequenceIndexMap.get(i)));
        }
        return sequences;
    }

    private static void warnIfSequencesMissing(boolean sequenceMissing, ProgressListener progress) {
        if(sequenceMissing) {
            // No dialog is shown under tests, so the warning cannot block an automated run.
            if(!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("The alignment returned does not include all the sequences.",
                        "Not all sequences included",
                        progress instanceof ProgressFrame ? ((ProgressFrame) progress).getWindow() : null,
                        Dialogs.DialogIcon.WARNING);
            }
        }
    }

    /*
     * Attempt to read the alignment in the specified file and return it as a SequenceAlignmentDocument.
     * Import exceptions are rethrown as DocumentOperationExceptions.
     */
    private static SequenceAlignmentDocument readAlignment(File alignmentFile) throws DocumentOperationException {
        // An empty output file means the external tool produced nothing, so it is reported before
        // any import attempt.
        if(alignmentFile.length() == 0){
            throw new DocumentOperationException("ClustalW did not produce an alignment");
        }
        try {
            List<AnnotatedPluginDocument> alignmentDocuments = PluginUtilities.importDocuments(alignmentFile, ProgressListener.EMPTY);
            SequenceAlignmentDocument readInAlignment = null;
            // Only the first alignment among the imported documents is used.
            for(AnnotatedPluginDocument document : alignmentDocuments) {
                if(SequenceAlignmentDocument.class.isAssignableFrom(document.getDocumentClass())) {
                    readInAlignment = (SequenceAlignmentDocument) document.getDocument();
                    break;
                }
            }
            if(readInAlignment == null) {
            	throw new DocumentOperationException("we didn't get an alignment back!");
            }
            return readInAlignment;
        }
        catch(DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
        catch(IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }


}
