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
import com.nordedex.utilities.AlignmentUtilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jebl.evolution.io.FastaExporter;
import jebl.evolution.sequences.BasicSequence;
import jebl.evolution.sequences.Sequence;
import jebl.evolution.sequences.SequenceType;
import jebl.evolution.taxa.Taxon;
import jebl.util.ProgressListener;

/**
 * Sequences to be aligned by an external program: written out as a fasta file and
 * turned back into an alignment document from the program's result file.
 */

public class ExternalAlignment {

    private final AlignmentSequences alignmentSequences;
    private final UnacceptedCharacterManager unacceptedCharacterManager;

    public static ExternalAlignment newInstance(AnnotatedPluginDocument[] annotatedDocuments, SequenceDocument.Alphabet alphabet, UnacceptedCharacterManagerGetter unacceptedCharacterManagerGetter) throws DocumentOperationException {
        // A single alignment keeps its own sequence references; anything else is treated as
        // separate sequences or lists.
        if (annotatedDocuments.length == 1 && SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {
            return new ExternalAlignment(annotatedDocuments[0], alphabet, unacceptedCharacterManagerGetter);
        } else {
            return new ExternalAlignment(annotatedDocuments, alphabet, unacceptedCharacterManagerGetter);
        }
    }

    protected ExternalAlignment(AnnotatedPluginDocument[] annotatedDocuments, SequenceDocument.Alphabet alphabet, UnacceptedCharacterManagerGetter unacceptedCharacterManagerGetter) throws DocumentOperationException {
        this.alignmentSequences = new AlignmentSequences(annotatedDocuments, alphabet);
        this.unacceptedCharacterManager = unacceptedCharacterManagerGetter.getManager(alphabet);
    }

    protected ExternalAlignment(AnnotatedPluginDocument annotatedDocument, SequenceDocument.Alphabet alphabet, UnacceptedCharacterManagerGetter unacceptedCharacterManagerGetter) throws DocumentOperationException {
        this.alignmentSequences = new AlignmentSequences(annotatedDocument, alphabet);
        this.unacceptedCharacterManager = unacceptedCharacterManagerGetter.getManager(alignmentSequences.getAlphabet());
    }

    public SequenceDocument.Alphabet getAlphabet() {
        return alignmentSequences.getAlphabet();
    }

    public int getSequenceCount() {
        return alignmentSequences.getSequenceCount();
    }

    public CharSequence getSequence(int i) {
        return getSequences().get(i);
    }

    public List<CharSequence> getSequences() {
        return alignmentSequences.getSequences();
    }

    /**
     * Exports this alignment as a fasta file
     * @param file the file to write to
     * @throws IOException if there is a problem writing the file
     */
    public void writeToFastaFile(File file) throws IOException {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            List<Sequence> sequences = new ArrayList<Sequence>();
            for (int i = 0; i < this.alignmentSequences.getSequenceCount(); i++) {
                // Sequences are named by their 1-based index, such as "1", "2" and so on, so the
                // result can be matched back after the external program reorders them.
                String name = "" + (i + 1);
                // Characters the program cannot accept are replaced before writing;
                // restoreOriginalResidues puts them back.
                CharSequence sequence = getAcceptedSequence(this.alignmentSequences.getSequence(i));
                SequenceType sequenceType = this.alignmentSequences.getAlphabet() == SequenceDocument.Alphabet.NUCLEOTIDE ? SequenceType.NUCLEOTIDE : SequenceType.AMINO_ACID;
                sequences.add(new BasicSequence(sequenceType, Taxon.getTaxon(name), sequence));
            }
            FastaExporter exporter = new FastaExporter(writer);
            exporter.exportSequences(sequences);
        } finally {
            GeneralUtilities.attemptClose(writer);
        }
    }

    private CharSequence getAcceptedSequence(CharSequence sequence) {
        if (unacceptedCharacterManager != null) {
            return unacceptedCharacterManager.getSequenceWithAcceptedCharacters(sequence);
        }
        return sequence;
    }

    public AnnotatedPluginDocument getAlignmentDocument(File result, ProgressListener progress, String outputName, ScoreCalculator scoreCalculator, String warnings) throws DocumentOperationException {
        //import the alignment and restore the original sequence data
        List<SequenceDocument> rawAlignmentSequences = importAlignment(result).getSequences();
        // A result with fewer sequences only triggers a warning; the arrays below stay at full
        // size, so their missing slots remain null.
        boolean notAllSequencesPresentInAlignment = alignmentSequences.getSequenceCount() != rawAlignmentSequences.size();
        showMissingSequencesWarning(notAllSequencesPresentInAlignment, progress);
        Map<Integer, Integer> indexMap = mapSequenceIndices(rawAlignmentSequences);
        // The result is in the program's output order, which matches the newIndex positions filled
        // in below.
        CharSequence[] restoredAlignmentSequences = restoreOriginalResidues(rawAlignmentSequences);

        //create ReferencedSequence and sequence array for alignment document
        SequenceAlignmentDocument.ReferencedSequence[] referencedSequences = new SequenceAlignmentDocument.ReferencedSequence[alignmentSequences.getSequenceCount()];
        SequenceDocument[] sequences = new SequenceDocument[alignmentSequences.getSequenceCount()];
        for(Map.Entry<Integer, Integer> mapping : indexMap.entrySet()) {
            int newIndex = mapping.getKey();
            int originalIndex = mapping.getValue();
            referencedSequences[newIndex] = alignmentSequences.getReferencedDocument(originalIndex);
            sequences[newIndex] = alignmentSequences.getSequenceDocument(originalIndex);
        }

        List<SequenceAlignmentDocument.ReferencedSequence> referencedSequenceList = Arrays.asList(referencedSequences);
        // This removes references that do not match their sequences, so the list passed on can
        // differ from the array.
        AlignmentUtilities.removeNonMatchingReferencedSequences(referencedSequenceList, sequences);
        return DocumentUtilities.createAnnotatedPluginDocument(new DefaultAlignmentDocument(sequences, referencedSequenceList, restoredAlignmentSequences, outputName, scoreCalculator.getScore(restoredAlignmentSequences), warnings, ProgressListener.EMPTY));
    }

    /**
     * Given a list of sequenceDocuments, map the order they appear in this list to their original order
     * ie the order they appeared in the ExternalAlignment this ExternalAlignment was created from
     * @param unorderedSequenceDocuments the sequences, possibly with their order changed
     * @return a map from index in the unorderedSequenceDocuments list, to the original index of that document IF THE
     * ExternalAlignment WAS CREATED FROM A LIST OF SEQUENCE DOCUMENTS, or, the index of the document referenced by a SequenceAlignment if
     * that was the source of this alignment
     */
    private static Map<Integer, Integer> mapSequenceIndices(List<SequenceDocument> unorderedSequenceDocuments) {
        Map<Integer, Integer> indexMap = new LinkedHashMap<Integer, Integer>();
        for (int i = 0; i < unorderedSequenceDocuments.size(); i ++) {
            SequenceDocument sequenceDocument = unorderedSequenceDocuments.get(i);
            // A name that is not a number throws NumberFormatException, so the result file must
            // keep the names written by writeToFastaFile.
            int sequencePositionInOriginalAlignment = Integer.parseInt(sequenceDocument.getName()) - 1; //the name is the 1-based position of the sequence in the original alignment
            indexMap.put(i, sequencePositionInOriginalAlignment);
        }
        return indexMap;
    }

    /**
     * @param rawAlignmentSequences the sequences of the alignment returned by the external program
     * @return a list of the sequences in the alignment returned, with the correct residues substituted back in
     */
    @SuppressWarnings({"ForLoopReplaceableByForEach"})
    private CharSequence[] restoreOriginalResidues(List<SequenceDocument> rawAlignmentSequences) {
        Map<Integer, Integer> indexMap = mapSequenceIndices(rawAlignmentSequences);
        CharSequence[] restoredSequences = new CharSequence[rawAlignmentSequences.size()];
        for (int i = 0; i < restoredSequences.length; i++) {
            String alignmentSequence = rawAlignmentSequences.get(i).getSequenceString();
            // Each aligned row is paired with its original ungapped sequence so that replaced
            // characters can be restored. This assumes a manager exists, because no null check is
            // made here.
            restoredSequences[i] = unacceptedCharacterManager.restoreOriginalResiduesInAlignmentSequence(alignmentSequence, getSequence(indexMap.get(i)));
        }
        return restoredSequences;
    }

    private static void showMissingSequencesWarning(boolean notAllSequencesPresentInAlignment, ProgressListener progress) {
        if(notAllSequencesPresentInAlignment) {
            // tests don't like interactions with the UI
            if (!TestGeneious.isRunningTest()) {
                Dialogs.showMessageDialog("The alignment returned does not include all the sequences.", "Not all sequences included",
                        progress instanceof ProgressFrame ? ((ProgressFrame)progress).getWindow() : null, Dialogs.DialogIcon.WARNING);
            }
        }
    }

    private static SequenceAlignmentDocument importAlignment(File alignmentFile) throws DocumentOperationException {
        // An empty file is treated as the program producing nothing, before import is attempted.
        if (alignmentFile.length() == 0) {
            throw new DocumentOperationException("ClustalW did not produce an alignment");
        }

        try {
            List<AnnotatedPluginDocument> docs = PluginUtilities.importDocuments(alignmentFile, ProgressListener.EMPTY);
            SequenceAlignmentDocument result = null;

            // Only the first alignment in the imported documents is used.
            for (AnnotatedPluginDocument doc : docs) {
                if (SequenceAlignmentDocument.class.isAssignableFrom(doc.getDocumentClass())) {
                    result = (SequenceAlignmentDocument)doc.getDocument();
                    break;
                }
            }
            if (result == null) {
                throw new DocumentOperationException("we didn't get an alignment back!");
            }
            return result;

        } catch (DocumentImportException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        } catch (IOException e) {
            throw new DocumentOperationException(e.getMessage(), e);
        }
    }
}
