/*
 * Registers a document operation that aligns sequences with MUSCLE, taking two or more nucleotide
 * or protein sequences, or a single alignment or sequence list. The options shown to the user come
 * from getOptions as a MuscleOptions built from the same selection. performOperation wraps the
 * selected documents in an ExternalAlignment, casts the options back to MuscleOptions and passes
 * both, with an output name, to a.a, whose returned list is the result.
 */
package com.nordedex.plugins.muscle;

import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.alignment.ExternalAlignment;
import com.nordedex.geneious.plugins.alignment.UnacceptedCharacterManagerGetter;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.List;

import jebl.util.ProgressListener;

/**
 * A muscle plugin which allows users to perform muscle alignments and realignments from within Geneious
 */
final class MuscleOperation extends DocumentOperation {

    /**
     * Menu entry labelled MUSCLE in the Alignment category under the Tools main menu; the
     * remaining arguments go to NordedexActionOptions as written.
     */
    public GeneiousActionOptions getActionOptions() {
        return new NordedexActionOptions(
                "MUSCLE", "Align sequences using MUSCLE", null, GeneiousActionOptions.Category.Alignment,
                GeneiousActionOptions.MainMenu.Tools,
                false,
                false,
                null,
                true,
                0.4
        );
    }

    public String getHelp() {
        return null;
    }

    /**
     * Four accepted selections: two or more nucleotide sequences, two or more protein sequences,
     * exactly one alignment, or exactly one sequence list. MuscleOptions relies on these counts
     * when it tells the input kinds apart.
     */
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[]{
                new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE),
                new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE),
                new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1),
                new DocumentSelectionSignature(SequenceListDocument.class, 1, 1),
        };
    }

    public Options getOptions(final AnnotatedPluginDocument... annotatedDocuments) throws DocumentOperationException {
        return new MuscleOptions(annotatedDocuments);
    }

    /**
     * A single static instance shared by every run; its only use is as the argument to
     * ExternalAlignment.newInstance.
     */
    private static UnacceptedCharacterManagerGetter unacceptedCharacterManagerGetter = new b();

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        ExternalAlignment externalAlignment = ExternalAlignment.newInstance(annotatedDocuments, unacceptedCharacterManagerGetter);
        // The cast requires that the options are the MuscleOptions returned by getOptions for this
        // selection.
        MuscleOptions muscleOptions = (MuscleOptions) options;
        return a.a(externalAlignment, progress, muscleOptions, getOutputName(annotatedDocuments, muscleOptions));
    }

    /**
     * Returns null when several documents are selected. With one document, it returns that
     * document's refined name when refinement only is chosen, otherwise an alignment name derived
     * from the document.
     */
    static String getOutputName(AnnotatedPluginDocument[] annotatedDocuments, MuscleOptions muscleOptions) {
        if(annotatedDocuments.length > 1) return null;
        return muscleOptions.isRefinementOnly() ? SequenceAlignmentDocument.getRefinedName(annotatedDocuments[0].getName()) : SequenceAlignmentUtilities.getAlignmentName(annotatedDocuments[0]);
    }
}
