/*
 * Offers the built-in aligner as a document operation on the Tools menu. Selecting one alignment
 * document takes the rebuild path, where its rows and referenced documents go back into
 * AlignmentImplementation; selecting two or more sequences starts a fresh alignment. getOptions
 * and performOperation branch on the same input count, so each path gets options built for it.
 * After aligning, the guideTreeSkipped flag the aligner may have set on those options triggers a
 * warning.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.utilities.GuiUtils;

import java.awt.Event;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

public class AlignmentOperation extends DocumentOperation {

    /**
     * These icons are handed to the menu action options.
     */
    private final Icons icons;

    public AlignmentOperation(Icons icons) {
        this.icons = icons;
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The shortcut is Shift plus the platform's menu shortcut key plus A.
        final KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | Event.SHIFT_MASK);
        return new NordedexActionOptions(Program.getName(), "Use the alignment built in to " + Program.getName(), icons, GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MenuLocation.Tools, true, true, keyStroke, false, 0.35, false);
    }

    public String getHelp() {
        return null;
    }

    public Options getOptions(AnnotatedPluginDocument[] inputDocuments) throws DocumentOperationException {
        // The selection signatures admit a single document only when it is an alignment, which the
        // cast relies on. Absent referenced documents are passed as null.
        if (inputDocuments.length == 1) {
            SequenceDocument[] sequenceDocuments;
            SequenceAlignmentDocument alignmentDocument = (SequenceAlignmentDocument) inputDocuments[0].getDocument();
            sequenceDocuments = alignmentDocument.getSequences().toArray(new SequenceDocument[0]);
            List<AnnotatedPluginDocument> asList = alignmentDocument.getReferencedDocuments();
            AnnotatedPluginDocument[] annotatedDocuments = asList != null ? asList.toArray(new AnnotatedPluginDocument[0]) : null;
            return AlignmentImplementation.createAlignmentOptions(sequenceDocuments, annotatedDocuments, true);
        }
        else {

            // Only annotated documents are passed; their sequences are loaded later by
            // alignSequences.
            return AlignmentImplementation.createAlignmentOptions(null, inputDocuments, false);
        }
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts two or more nucleotide sequences, two or more protein sequences, or exactly one
        // alignment.
        DocumentSelectionSignature nucleotide = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature protein = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature signature3 = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);
        return new DocumentSelectionSignature[] { nucleotide, protein, signature3 };
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public List performOperation(AnnotatedPluginDocument[] inputDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {

        AlignmentOptions alignmentOptions = (AlignmentOptions)options;

        DefaultAlignmentDocument alignmentDocument;
        // Rebuilding passes refiningExisting as true and derives the name from the input
        // alignment's name.
        if(inputDocuments.length == 1) {
            SequenceDocument[] sequenceDocuments;
            SequenceAlignmentDocument alignmentDoc = (SequenceAlignmentDocument)inputDocuments[0].getDocument();
            sequenceDocuments = alignmentDoc.getSequences().toArray(new SequenceDocument[0]);

            List<AnnotatedPluginDocument> asList = alignmentDoc.getReferencedDocuments();
            AnnotatedPluginDocument[] annotatedDocuments = asList != null ? asList.toArray(new AnnotatedPluginDocument[0]) : null;
            alignmentDocument = AlignmentImplementation.alignSequences(sequenceDocuments, annotatedDocuments, progressListener, true, AlignmentPlugin.getAlignmentName(inputDocuments[0].getName()), alignmentOptions);
        } else {
            // reject zero-length sequences before aligning
            for (AnnotatedPluginDocument doc : inputDocuments) {
                // Only sequence documents are checked. The first zero-length one stops the
                // operation before any aligning, with its name in the message.
                if (doc.getDocument() instanceof SequenceDocument && ((SequenceDocument)doc.getDocument()).getSequenceString().length() == 0) {
                    throw new DocumentOperationException("\"" + doc.getName()+"\" is a zero-length sequence.\n" +
                            " Alignments cannot contain zero-length sequences.");
                }
            }
            // A fresh alignment passes no name.
            alignmentDocument = AlignmentImplementation.alignSequences(null, inputDocuments, progressListener, false, null, alignmentOptions);
        }

        if (alignmentDocument != null && options.getValue("guideTreeSkipped") != null) {   // null when the alignment was cancelled
            progressListener.setProgress(1.0); // mark progress complete before showing the message
            Dialogs.showMessageDialog(GuiUtils.getMainFrame(), "A guide tree could not be built because two or more sequences in the alignment would not overlap, so the alignment was built without one", "Problem building guide tree", 1);
        }
            
        // The result is wrapped as annotated documents, or null is returned when alignment was
        // cancelled or refused.
        return alignmentDocument == null ? null : DocumentUtilities.createAnnotatedPluginDocuments(alignmentDocument);
    }
}
