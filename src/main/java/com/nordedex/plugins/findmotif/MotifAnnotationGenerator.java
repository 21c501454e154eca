/*
 * Provides the "Find Motif..." menu action that turns a user-entered motif into annotations on the
 * selected sequences. The host queries the action options, selection signatures and help. It calls
 * getOptions to build a FindMotifOptions from the selection, then generateAnnotations with those
 * options. That call keeps only the selected sequences of the chosen type and hands them to an
 * AnnotationFinder. sequencesOf unwraps alignments and is shared with FindMotifOptions, so both
 * see the same sequences.
 */
package com.nordedex.plugins.findmotif;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.List;

import jebl.evolution.sequences.SequenceType;
import jebl.util.ProgressListener;

class MotifAnnotationGenerator extends SequenceAnnotationGenerator {
    public GeneiousActionOptions getActionOptions() {
        GeneiousActionOptions actionOptions =
                new GeneiousActionOptions("Find Motif...", "Find and annotate every occurrence of a motif in a sequence or alignment");
        // The action is marked as available only in the paid edition of the host.
        actionOptions.setProOnly(true);
        actionOptions.setMainMenuLocation(GeneiousActionOptions.MainMenu.Sequence, 0.22);
        return actionOptions;
    }

    public String getHelp() {
        return "Select one or more sequences or a sequence alignment to find and annotate every occurrence of a motif in the sequence(s)";
    }

    /**
     * The selection may be any number of nucleotide sequences, any number of amino acid sequences,
     * or exactly one alignment.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[] {
          new DocumentSelectionSignature(NucleotideSequenceDocument.class, 1, Integer.MAX_VALUE),
          new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 1, Integer.MAX_VALUE),
          new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
        };
    }

    public Options getOptions(AnnotatedPluginDocument[] documents, SelectionRange selectionRange)
            throws DocumentOperationException {
        return new FindMotifOptions(documents);
    }


    /**
     * The options object must be the FindMotifOptions built by getOptions, since it is cast
     * without a check.
     */
    public List<List<SequenceAnnotation>> generateAnnotations(
            AnnotatedPluginDocument[] documents,
            SelectionRange selectionRange,
            ProgressListener progress, Options options) throws DocumentOperationException {
        FindMotifOptions findMotifOptions = (FindMotifOptions) options;
        // Progress is set to indeterminate, since the search reports no per-document progress.
        progress.setIndeterminateProgress();
        String motifPattern = findMotifOptions.getMotifPattern();
        SequenceType sequenceType = findMotifOptions.getSequenceType();
        // With a mixed selection and "Nucleotide" chosen, amino acid sequences are dropped here
        // and are never searched.
        List<SequenceDocument> sequencesOfRelevantType = documentsOfType(documents, sequenceType);
        // The annotation lists come back in the order of the filtered sequences.
        return new AnnotationFinder(sequencesOfRelevantType, findMotifOptions.getAnnotationType(), findMotifOptions.getAnnotationName()).findAnnotations(
                motifPattern, findMotifOptions.isInterpretAmbiguities(),
                sequenceType);

    }

    /**
     * Compares each sequence's type with == against the chosen type, keeping matches in selection
     * order.
     */
    private List<SequenceDocument> documentsOfType(AnnotatedPluginDocument[] documents, SequenceType sequenceType) throws DocumentOperationException {
        List<SequenceDocument> sequencesOfRelevantType = new ArrayList<SequenceDocument>();
        for (SequenceDocument document : sequencesOf(documents)) {
            if (SequenceUtilities.getSequenceType(document) == sequenceType)
                sequencesOfRelevantType.add(document);
        }
        return sequencesOfRelevantType;
    }

    // An alignment contributes its member sequences; otherwise each selected document is a sequence.
    static List<SequenceDocument> sequencesOf(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        List<SequenceDocument> sequences;
        // Only the first document is checked; this relies on an alignment being selectable only on
        // its own.
        if(SequenceAlignmentDocument.class.isAssignableFrom(documents[0].getDocumentClass())) {
            sequences = ((SequenceAlignmentDocument) documents[0].getDocument()).getSequences();
        } else {
            sequences = new ArrayList<SequenceDocument>();
            // Every other document is cast to SequenceDocument, which holds for the sequence
            // signatures above.
            for (AnnotatedPluginDocument document : documents) sequences.add((SequenceDocument) document.getDocument());
        }
        return sequences;
    }

    public String getUniqueId() {
        return "FindMotif";
    }
}
