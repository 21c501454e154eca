/*
 * Pastes clipboard documents into the table after transforming each one. It reads the clipboard,
 * runs the transformation under a "Pasting" delay dialog, and hands the results to the transfer
 * handler. Each sequence, alignment or sequence list goes to one of three abstract adjust methods,
 * which the two nested subclasses implement to strip annotations or to reverse complement.
 * Failures become dialogs chosen by message text, and an empty result lets a subclass fall back to
 * an ordinary paste.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.components.DelayDialog;
import com.nordedex.core.documents.DocumentListSelection;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.ClipboardReader;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.DefaultSequenceListDocument;
import com.nordedex.geneious.publicapi.documents.sequence.ImmutableSequence;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceListDocument;
import com.nordedex.geneious.publicapi.implementations.DefaultAlignmentDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.TransferHandler;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Allows pasting of a documents into the doc table.
 */
public abstract class PasteAction extends AbstractAction {
 
    /**
     * Used both to throw and to recognise unsupported input in actionPerformed, so both uses must
     * keep the same text.
     */
    private static final String INVALID_INPUT_DOC = "Invalid Input Document";
    private final TransferHandler transferHandler;
    private final JComponent importingComponent;
    
    /**
     * Being private, this constructor can only be called by the nested classes. The name becomes
     * the action's NAME value, which actionPerformed compares against.
     */
    private PasteAction(TransferHandler transferHandler, JComponent importingComponent, String name) {
        super(name);
        this.transferHandler = transferHandler;
        this.importingComponent = importingComponent;
    }



    /**
     * Pastes copies with annotations removed, naming each result with a " - bases only" or " -
     * residues only" suffix.
     */
    public static class PasteWithoutAnnotationsAction extends PasteAction {
        /**
         * Run instead when the transformation yields no documents, so plain clipboard content
         * still pastes.
         */
        private Action standardPasteAction;
        public PasteWithoutAnnotationsAction(TransferHandler transferHandler, JComponent importingComponent, Action standardPasteAction) {
            super(transferHandler, importingComponent, "Paste Without Annotations");
            this.standardPasteAction = standardPasteAction;
        }

        protected SequenceDocument adjustSequence(SequenceDocument sequence) throws DocumentOperationException {
            String nameToOverrideSequenceNameWith = createOverrideName(sequence.getName(), SequenceUtilities.getAlphabet(sequence));
            return extractSequenceWithoutAnnotations(sequence, nameToOverrideSequenceNameWith);
        }

        /**
         * Any alphabet other than nucleotide, including null for mixed lists, gives "residues";
         * for example, nucleotide "gene1" becomes "gene1 - bases only".
         */
        private String createOverrideName(String origName, SequenceDocument.Alphabet alpha) {
            return origName + " - " + (alpha == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues") + " only";
        }

        private SequenceDocument extractSequenceWithoutAnnotations(SequenceDocument sequence, String nameToOverrideSequenceNameWith) {
            // Extracts the whole sequence as one interval from 1 to its length, keeping residues
            // only. A null name skips the override.
            SequenceExtractionUtilities.ExtractionOptions options = new SequenceExtractionUtilities.ExtractionOptions(new SequenceAnnotationInterval[]{new SequenceAnnotationInterval(1, sequence.getSequenceLength())});
            options.setResiduesOnly(true);
            if(nameToOverrideSequenceNameWith != null) {
                options.setOverrideName(nameToOverrideSequenceNameWith);
            }
            return SequenceExtractionUtilities.extract(sequence, options);
        }

        protected DefaultAlignmentDocument adjustAlignment(SequenceAlignmentDocument alignment, ProgressListener progressListener) throws DocumentOperationException {
            DefaultAlignmentDocument result = SequenceExtractionUtilities.withoutAnnotations(alignment, progressListener);
            // Builds the same suffix as createOverrideName, but from the alignment's sequence
            // type.
            result.setName(alignment.getName() + " - " + (SequenceUtilities.getAlphabet(alignment.getSequenceType()) == SequenceDocument.Alphabet.NUCLEOTIDE ? "bases" : "residues") + " only");
            return result;
        }

        protected DefaultSequenceListDocument adjustSequenceList(SequenceListDocument sequenceList, ProgressListener progressListener) throws DocumentOperationException {
            boolean hasAminoAcids = !sequenceList.getAminoAcidSequences().isEmpty();
            boolean hasNucleotides = !sequenceList.getNucleotideSequences().isEmpty();

            // A list holding both kinds gets null and so "residues". A list with no nucleotides,
            // including an empty one, gets PROTEIN.
            SequenceDocument.Alphabet alpha = (hasAminoAcids && hasNucleotides) ? null :
                    (hasNucleotides ? SequenceDocument.Alphabet.NUCLEOTIDE : SequenceDocument.Alphabet.PROTEIN);
            // Member sequences keep their own names; only the list name is overridden below.
            DefaultSequenceListDocument result = createNewSequenceListByTransformingSequences(sequenceList, null,
                    new SequenceDocument.Transformer() {
                        public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                            return extractSequenceWithoutAnnotations(sequence, null);
                        }
                    }, progressListener);
            // A list that is not a plugin document takes its base name from the newly built
            // result.
            String origName = sequenceList instanceof PluginDocument ? ((PluginDocument)sequenceList).getName() : result.getName();
            result.setName(createOverrideName(origName, alpha));
            return result;
        }

        protected void pastePlainIfPossible(ActionEvent e) {
            standardPasteAction.actionPerformed(e);
        }
    }

    /**
     * Pastes reverse complements. Every adjust method rejects amino acid input with a "Cannot
     * reverse complement" message, which actionPerformed shows in its own dialog.
     */
    public static class PasteReverseComplementAction extends PasteAction  {
        public PasteReverseComplementAction(TransferHandler transferHandler, JComponent importingComponent) {
            super(transferHandler, importingComponent, "Paste Reverse Complement");
        }

        protected SequenceDocument adjustSequence(SequenceDocument sequence) throws DocumentOperationException {
            if(SequenceUtilities.getAlphabet(sequence) != SequenceDocument.Alphabet.NUCLEOTIDE) {
                throw new DocumentOperationException("Cannot reverse complement amino acid sequences");
            }

            return SequenceExtractionUtilities.reverseComplement(sequence);
        }

        protected DefaultAlignmentDocument adjustAlignment(SequenceAlignmentDocument alignment, ProgressListener progressListener) throws DocumentOperationException {
            if(SequenceUtilities.getAlphabet(alignment.getSequenceType()) != SequenceDocument.Alphabet.NUCLEOTIDE) {
                throw new DocumentOperationException("Cannot reverse complement amino acid alignments");
            }
            return SequenceExtractionUtilities.reverseComplement(alignment, progressListener);
        }

        protected DefaultSequenceListDocument adjustSequenceList(SequenceListDocument sequenceList, ProgressListener progressListener) throws DocumentOperationException {
            if(!sequenceList.getAminoAcidSequences().isEmpty()) {
                throw new DocumentOperationException("Cannot reverse complement Sequence Lists containing amino acid sequences");
            }
            // The threshold is 10,000 nucleotide sequences. Smaller lists send every sequence
            // through the extraction utility; larger lists use ImmutableSequence's own
            // reverseComplement where the sequence is one.
            final boolean smallList = sequenceList.getNucleotideSequences().size() < 10 * 1000;

            DefaultSequenceListDocument result = createNewSequenceListByTransformingSequences(sequenceList,
                                                    SequenceDocument.Alphabet.NUCLEOTIDE,
                                                    new SequenceDocument.Transformer() {
                                                        public SequenceDocument transformSequence(SequenceDocument sequence) throws DocumentOperationException {
                                                            if(sequence instanceof ImmutableSequence && !smallList) {
                                                                return ((ImmutableSequence)sequence).reverseComplement();
                                                            }else {
                                                                return SequenceExtractionUtilities.reverseComplement(sequence, true, smallList);
                                                            }
                                                        }
                                                    }, progressListener);
            String origName = sequenceList instanceof PluginDocument ? ((PluginDocument)sequenceList).getName() : result.getName();
            // Adds the " (reversed)" suffix that the name-column text editor leaves unselected
            // when editing.
            result.setName(origName + " (reversed)");
            return result;
        }
    }


    /**
     * Reads clipboard documents and transforms them inside a "Pasting" delay dialog. A null
     * clipboard read is reported as invalid input.
     */
    public List<AnnotatedPluginDocument> getResults() throws DocumentOperationException {
        final List<AnnotatedPluginDocument> docs = ClipboardReader.readDocuments();
        if(docs == null) {
            throw new DocumentOperationException(INVALID_INPUT_DOC);
        }
        return (List<AnnotatedPluginDocument>) DelayDialog.executeTaskOrThrow(null, "Pasting",
                progressListener -> getResultsFrom(docs, progressListener), true);

    }

    /**
     * Handles documents in clipboard order, following aliases first and skipping any whose
     * document cannot be loaded. A single unsupported type aborts the whole paste.
     */
    private List<AnnotatedPluginDocument> getResultsFrom(List<AnnotatedPluginDocument> documents, ProgressListener progressListener) throws DocumentOperationException {
        List<PluginDocument> results = new ArrayList<PluginDocument>();
        // Divides progress into one subtask per document. Each subtask begins before the cancel
        // check, so skipped documents still advance progress.
        CompositeProgressListener compositeProgressListener = new CompositeProgressListener(progressListener, documents.size());
        for(AnnotatedPluginDocument doc: documents) {
            compositeProgressListener.beginSubtask();
            // Cancellation is checked once per document and becomes Canceled, which
            // actionPerformed ignores without a message.
            if(progressListener.isCanceled()) {
                throw new DocumentOperationException.Canceled();
            }
            if(AliasDocument.isAlias(doc)) {
                doc = AliasDocument.followAlias(doc);
            }
            PluginDocument unalignedSequence = doc.getDocumentOrNull();
            if(unalignedSequence == null) {
                continue;
            }

            PluginDocument result;
            if(unalignedSequence instanceof SequenceDocument) {
                // Only single sequences have gaps removed before adjusting; alignments and lists
                // are passed as they are.
                SequenceDocument sequence = SequenceExtractionUtilities.removeGaps((SequenceDocument)unalignedSequence);

                result = adjustSequence(sequence);
            }else if(unalignedSequence instanceof SequenceAlignmentDocument) {
                // Alignments and lists get the composite listener for their own progress; single
                // sequences get none.
                result = adjustAlignment((SequenceAlignmentDocument)unalignedSequence, compositeProgressListener);
            }else if(unalignedSequence instanceof SequenceListDocument) {
                result = adjustSequenceList((SequenceListDocument)unalignedSequence, compositeProgressListener);
            }else {
                throw new DocumentOperationException(INVALID_INPUT_DOC);
            }
            // A null result from a subclass is dropped.
            if(result != null) {
                results.add(result);
            }
        }
        List<AnnotatedPluginDocument> formattedResults = DocumentUtilities.createAnnotatedPluginDocuments(results);
        return formattedResults;

    }

    /**
     * Pastes the results without selecting them afterwards. When there are no results it calls
     * pastePlainIfPossible, which does nothing unless a subclass overrides it.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            List<AnnotatedPluginDocument> showInTable = getResults();
            if(showInTable.isEmpty()) {
                pastePlainIfPossible(e);
                return;
            }
            DocumentListSelection toTransfer = new DocumentListSelection(showInTable, "", null);
            toTransfer.setSelectAfterTransfer(false);
            transferHandler.importData(importingComponent, toTransfer);
        } catch (DocumentOperationException.Canceled e1) {
            //do nothing
        } catch (DocumentOperationException e1) {
            String message = e1.getMessage();
            // Reverse complement errors from this class start with "Cannot reverse complement" and
            // are shown as they are. Renaming the action or rewording those messages changes which
            // dialog appears.
            if(getValue(AbstractAction.NAME).equals("Paste Reverse Complement") && message.startsWith("Cannot reverse complement")) {
                Dialogs.showMessageDialog(message, "Paste Reverse Complement Failed", null, Dialogs.DialogIcon.ERROR);
            }else if(message.equals(INVALID_INPUT_DOC)) {
                Dialogs.showMessageDialog("Cannot " + getValue(AbstractAction.NAME) + ".<br><br> This operation can only be used after copying all or part of individual sequences, or after copying entire sequence list and alignment documents.",
                        message, null, Dialogs.DialogIcon.ERROR);
            }else {
                // Any other failure goes to the general exception handler.
                ErrorUtilities.handleException(e1);
            }
        }
    }

    protected void pastePlainIfPossible(ActionEvent e) {
        //do nothing
    }

    /**
     * Returns the transformed sequence, or null to leave it out; throwing aborts the paste and
     * shows a dialog.
     */
    protected abstract SequenceDocument adjustSequence(SequenceDocument sequence) throws DocumentOperationException;

    /**
     * Transforms a whole alignment, reporting to the given listener; throwing aborts the paste.
     */
    protected abstract DefaultAlignmentDocument adjustAlignment(SequenceAlignmentDocument alignment, ProgressListener progressListener) throws DocumentOperationException;

    /**
     * Transforms a whole sequence list, reporting to the given listener; throwing aborts the
     * paste.
     */
    protected abstract DefaultSequenceListDocument adjustSequenceList(SequenceListDocument sequenceList, ProgressListener progressListener) throws DocumentOperationException;



    /**
     * Builds a new list by applying transform to each sequence. A list that is not a
     * DefaultSequenceListDocument is first rebuilt as one, holding both its nucleotide and amino
     * acid sequences.
     */
    private static DefaultSequenceListDocument createNewSequenceListByTransformingSequences(SequenceListDocument sequenceList, SequenceDocument.Alphabet alphabet, SequenceDocument.Transformer transform, ProgressListener progressListener) throws DocumentOperationException {
        DefaultSequenceListDocument refactorable;
        if(sequenceList instanceof DefaultSequenceListDocument) {
            refactorable = (DefaultSequenceListDocument) sequenceList;
        }else {
            refactorable = DefaultSequenceListDocument.forBothSequenceTypes(sequenceList.getNucleotideSequences(), sequenceList.getAminoAcidSequences());
        }
        DefaultSequenceListDocument results = refactorable.createNewDocumentByTransformingSequences(alphabet, transform, progressListener);
        // A cancelled transformation throws Canceled instead of returning its result.
        if(progressListener.isCanceled()) {
            throw new DocumentOperationException.Canceled();
        }
        return results;
    }
}
