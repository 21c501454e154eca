/*
 * Offers the built-in sequence alignment as a document operation that accepts three kinds of
 * selection: one existing alignment to refine, one sequence list, or two or more sequences and
 * alignments. getOptions examines the selection to build AlignmentOptions, turning refinement on
 * only for a single alignment. performOperation receives those options back and gathers the
 * sequences with their source documents in the same way. It then calls
 * AlignmentImplementation.doAlignment and wraps the resulting alignment for the host. Each
 * selection check in getOptions runs before performOperation, so some inputs that getOptions
 * rejects are not checked again later.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.common.AlignmentOptions;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.SequenceAlignmentUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.AminoAcidSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.KeyStroke;

import jebl.util.ProgressListener;

class AlignmentOperation extends DocumentOperation {
    private final Icons alignmentIcon;

    public static final String GUIDE_TREE_SKIPPED = "guideTreeSkipped";

    public AlignmentOperation(Icons alignmentIcon) {
        this.alignmentIcon = alignmentIcon;
    }

    public GeneiousActionOptions getActionOptions() {
        // The shortcut is Shift plus A with the platform's menu modifier, which is Ctrl on Windows
        // and Linux and Cmd on macOS.
        KeyStroke keyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_A, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | KeyEvent.SHIFT_MASK);
        return new NordedexActionOptions(Program.name() + " Align", "Align sequences using the implementation built in to " + Program.name(), alignmentIcon, GeneiousActionOptions.Category.Alignment, GeneiousActionOptions.MainMenu.Tools, true, true, keyStroke, false, 0.35);
    }

    public String getHelp() {
        return null;
    }

    @Override
    public boolean loadDocumentsBeforeShowingOptions() {
        return true;
    }
    
    /**
     * For one selected document, the sequences are extracted so the options match their type. For
     * several documents, the selection itself is passed with refine left false.
     */
    public Options getOptions(AnnotatedPluginDocument... selectedDocuments) throws DocumentOperationException {
        AlignmentOptions o;
        boolean refine =  false;
        if(selectedDocuments.length == 1) {
            List<? extends SequenceDocument> seqDocumentsList;
            if(SequenceAlignmentDocument.class.isAssignableFrom(selectedDocuments[0].getDocumentClass())) {
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)selectedDocuments[0].getDocument();
                seqDocumentsList = alignment.getSequences();
                refine = true;
            }
            else{
                SequenceListDocument sequenceList = (SequenceListDocument)selectedDocuments[0].getDocument();
                int nucleotideSequencesCount = sequenceList.getNucleotideSequences().size();
                int proteinSequencesCount = sequenceList.getAminoAcidSequences().size();
                // A list must hold more than one sequence of a single type. For example, 3
                // nucleotides and 0 proteins selects the nucleotides, while 3 of each throws the
                // mixture error. One nucleotide and one protein matches neither branch, so the
                // list is reported as too small.
                if(nucleotideSequencesCount > 1) {
                    seqDocumentsList = sequenceList.getNucleotideSequences();
                    if(proteinSequencesCount > 1) {
                        throw new DocumentOperationException("You need to select a list of either nucleotide or protein sequences, not a mixture of both");
                    }
                }
                else if(proteinSequencesCount > 1) {
                    seqDocumentsList =  sequenceList.getAminoAcidSequences();
                    if(nucleotideSequencesCount > 1) {
                        throw new DocumentOperationException("You need to select a list of either nucleotide or protein sequences, not a mixture of both");
                    }
                }
                else {
                    throw new DocumentOperationException("Your sequence list does not contain enough sequences to align.");
                }
            }

            SequenceDocument[] sequences = seqDocumentsList.toArray(new SequenceDocument[0]);
            List<AnnotatedPluginDocument> documentsList = null;
            AnnotatedPluginDocument[] documents = documentsList != null ? documentsList.toArray(new AnnotatedPluginDocument[0]) : null;
            o = AlignmentImplementation.getAlignmentOptions(sequences, documents, refine);
        }
        else {
            o = AlignmentImplementation.getAlignmentOptions(null, selectedDocuments, refine);

        }

        return o;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Two or more loose nucleotide sequences or two or more amino acid sequences can be
        // aligned. A single alignment or sequence list is accepted only on its own.
        DocumentSelectionSignature sig1 = new DocumentSelectionSignature(NucleotideSequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature sig2 = new DocumentSelectionSignature(AminoAcidSequenceDocument.class, 2, Integer.MAX_VALUE);
        DocumentSelectionSignature sig3 = new DocumentSelectionSignature(SequenceAlignmentDocument.class, 1, 1);        // refinement alignment
        DocumentSelectionSignature sig4 = new DocumentSelectionSignature(SequenceListDocument.class, 1, 1);     // Sequence list
        return new DocumentSelectionSignature[]{sig1, sig2, sig3, sig4};
    }

    /**
     * Each sequence handed to doAlignment is paired with the document it came from and, where
     * known, its index in that document, so the result can reference its sources.
     */
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        AlignmentOptions alignmentOptions = (AlignmentOptions)options;
        DefaultAlignmentDocument alignedDocument;
        if(annotatedDocuments.length == 1) {    // Refinement or Alignment of a SequenceList
            AnnotatedPluginDocument[] documents = null;
            AnnotatedPluginDocument sequenceListDocument = null;
            SequenceDocument[] sequences;
            int[] sequenceIndicesInReferencedSequenceListDocuments;
            if(SequenceAlignmentDocument.class.isAssignableFrom(annotatedDocuments[0].getDocumentClass())) {        // Refinement
                SequenceAlignmentDocument alignment = (SequenceAlignmentDocument)annotatedDocuments[0].getDocument();

                List<SequenceDocument> seqDocumentsList = alignment.getSequences();
                sequences = seqDocumentsList.toArray(new SequenceDocument[0]);
                List<AnnotatedPluginDocument> documentsList = alignment.getReferencedDocuments();
                documents = documentsList != null ? documentsList.toArray(new AnnotatedPluginDocument[0]) : null;

                // Each referenced document gets the index the alignment records for it inside its
                // sequence list document.
                sequenceIndicesInReferencedSequenceListDocuments = new int[documents.length];
                for(int i = 0; i < documents.length; i++) {
                    sequenceIndicesInReferencedSequenceListDocuments[i] = alignment.getReferencedDocumentIndexInSequenceListDocument(i);
                }
            }
            else {
                // Every extracted sequence points back to the one list document, and its index is
                // its position in the extracted array. For example, 3 nucleotides give documents
                // [list, list, list] and indices [0, 1, 2].
                sequenceListDocument = annotatedDocuments[0];    // Alignment
                SequenceListDocument sequenceList = (SequenceListDocument)sequenceListDocument.getDocument();

                // This applies the same type choice as getOptions: nucleotides if there are more
                // than one, otherwise amino acids. The mixture and too-few cases were already
                // rejected when the options were built.
                if(sequenceList.getNucleotideSequences().size() > 1) {
                    sequences = sequenceList.getNucleotideSequences().toArray(new SequenceDocument[0]);
                }
                else {
                    sequences = sequenceList.getAminoAcidSequences().toArray(new SequenceDocument[0]);
                }

                sequenceIndicesInReferencedSequenceListDocuments = new int[sequences.length];
                documents = new AnnotatedPluginDocument[sequences.length];
                for(int i = 0; i < sequences.length; i++) {
                     documents[i] = sequenceListDocument;
                     sequenceIndicesInReferencedSequenceListDocuments[i] = i;
                }
            }

            // The alignment name is derived from the single selected document. The multi-document
            // path instead passes null for the name.
            String name = SequenceAlignmentUtilities.getAlignmentName(annotatedDocuments[0]);
            alignedDocument = AlignmentImplementation.doAlignment(
                    sequences, documents, sequenceIndicesInReferencedSequenceListDocuments, progressListener, name, alignmentOptions);
        }
        else { // Alignment of selected Sequences and/or SequenceAlignments
            // Loose sequences are added one by one, and each alignment in the selection
            // contributes all its member sequences, flattened into one list in selection order.
            List<SequenceDocument> sequenceDocuments = new ArrayList<SequenceDocument>(annotatedDocuments.length);
            for (AnnotatedPluginDocument doc: annotatedDocuments) {
                PluginDocument pluginDocument = doc.getDocument();
                if(pluginDocument instanceof SequenceDocument) {
                    SequenceDocument sequenceDocument = (SequenceDocument) pluginDocument;
                    sequenceDocuments.add(sequenceDocument);
                    // A zero-length sequence aborts the whole operation with an error naming that
                    // document, even though it has already been added to the list.
                    if (sequenceDocument.getSequenceLength() == 0) {
                            throw new DocumentOperationException("\"" + doc.getName() + "\" is a zero-length sequence.\n Alignments cannot contain zero-length sequences.");
                    }
                }
                else if(pluginDocument instanceof SequenceAlignmentDocument) { // note: probably redundant here but why not
                    sequenceDocuments.addAll(((SequenceAlignmentDocument)pluginDocument).getSequences());
                }
            }
            
            // Here the original selected documents are passed with no per-sequence indices, so
            // their count can differ from the sequence count whenever an alignment was expanded.
            alignedDocument = AlignmentImplementation.doAlignment(sequenceDocuments.toArray(new SequenceDocument[0]), annotatedDocuments, null, progressListener, null, alignmentOptions);
        }
        
        // A null alignment from doAlignment is passed through as a null result, not an empty list.
        return alignedDocument==null ? null : DocumentUtilities.createAnnotatedPluginDocuments(alignedDocument);
    }

    public String getUniqueId() {
        return "Geneious_Alignment";
    }
}
